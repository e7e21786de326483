// Stand-in for the maker's separate region-binder module (com.beldario.mapbinder.MapBinderActivity,
// not available here): a small working replacement written from its caller
// binder_module/RegionBindActivity. It lists the regions of the POI database's map_list (map_id,
// map_name_<lang>) that isRegionEnabled accepts, marks the region the user is in, and hands a tap
// to openRegion(appId, name).
package com.beldario.mapbinder;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1028.binder_module.BindHelper;
import com.beldario.appid1028.callbacks.PairCallback;
import com.beldario.appid1028.helper.MyPreferencesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class MapBinderActivity extends AppCompatActivity {
    private static final String TAG = "MapBinderActivity";
    /** In the maps folder: a JSON array of regions {id, name, coordinate_1..4}, read by BindHelper. */
    private static final String REGIONS_FILE = "regions.json";

    /** The host's map mode (2 map, 1 guide); it colours the action bar. */
    protected int mapMode;
    private File databaseFile;
    private String mapsFolder = "";
    private final List<String> ids = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private ListView listView;

    public void setDatabaseFile(File databaseFile) {
        this.databaseFile = databaseFile;
    }

    public void setMapsFolder(String mapsFolder) {
        this.mapsFolder = mapsFolder;
    }

    protected abstract void logFlurryEvent(String category, String action, String label);

    protected abstract void logFirebaseEvent(String action);

    protected abstract Location getCurrentLocation();

    protected abstract boolean isRegionEnabled(String regionId);

    public abstract String getAppId2();

    public abstract void openRegion(String appId, String name);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (mapMode != 0) {
                bar.setBackgroundDrawable(new ColorDrawable(mapMode == 2 ? 0xFF1565C0 : 0xFF00796B));
            }
        }
        loadRegions();

        FrameLayout root = new FrameLayout(this);
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                logFirebaseEvent("binder_item_click");
                openRegion(ids.get(position), names.get(position));
            }
        });
        TextView empty = new TextView(this);
        empty.setText("No regions found");
        empty.setGravity(Gravity.CENTER);
        root.addView(listView);
        root.addView(empty);
        listView.setEmptyView(empty);
        setContentView(root);

        logFlurryEvent("binder", "open", String.valueOf(ids.size()));
        logFirebaseEvent("binder_open");
    }

    @Override
    public void onResume() {
        super.onResume();
        markCurrentRegion();
    }

    /**
     * Reads the enabled regions from map_list, names in the screen's language (English when the
     * database has no column for it). A missing or unreadable database leaves the list empty.
     */
    private void loadRegions() {
        ids.clear();
        names.clear();
        if (databaseFile == null || !databaseFile.isFile()) {
            Log.d(TAG, "no database: " + databaseFile);
            return;
        }
        String lang = getResources().getConfiguration().locale.getLanguage();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            Cursor cursor;
            try {
                cursor = queryRegions(db, lang.matches("[a-z]{2,3}") ? lang : "en");
            } catch (SQLiteException e) {
                cursor = queryRegions(db, "en");
            }
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                if (id != null && cursor.getString(1) != null && isRegionEnabled(id)) {
                    ids.add(id);
                    names.add(cursor.getString(1));
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
            Log.e(TAG, "regions: " + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private Cursor queryRegions(SQLiteDatabase db, String lang) {
        String column = "map_name_" + lang;
        return db.rawQuery("SELECT DISTINCT map_id, " + column + " FROM map_list ORDER BY " + column, null);
    }

    /**
     * Checks the region containing the current location: from the regions file when present, else
     * this app's own region when its borders contain the location. Unknown location: none.
     */
    private void markCurrentRegion() {
        listView.clearChoices();
        Location location = getCurrentLocation();
        if (location == null) {
            return;
        }
        BindHelper bindHelper = new BindHelper(new MyPreferencesManager(this));
        final String[] found = new String[1];
        bindHelper.setCallback(new PairCallback() {
            @Override
            public void handlePair(String name, String id) {
                found[0] = id;
            }
        });
        bindHelper.findRegion(location.getLatitude(), location.getLongitude(),
                new File(mapsFolder, REGIONS_FILE).getPath());
        if (found[0] == null && bindHelper.containsPoint(location.getLatitude(), location.getLongitude())) {
            found[0] = getAppId2();
        }
        int position = ids.indexOf(found[0]);
        if (position >= 0) {
            listView.setItemChecked(position, true);
            listView.setSelection(position);
            logFlurryEvent("binder", "location region", "ID = " + found[0]);
        }
    }
}
