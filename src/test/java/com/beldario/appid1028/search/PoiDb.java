/*
 * Builds what the search tests run against. setUp applies the app's bundled region data and, when
 * asked, writes a small SQLite database at the path MapStartHelper reports. That database holds
 * three markers, a two-level category list, one author row and an FTS4 address table. The tests
 * call setUp before launch. The other helpers then drive the started activity through the main
 * looper, the network shadow and its views.
 */
package com.beldario.appid1028.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.*;
import android.widget.*;

import com.beldario.appid1028.activities.*;
import com.beldario.appid1028.database.*;
import com.beldario.appid1028.fragment.InfoWindowFragment;
import com.beldario.appid1028.helper.*;
import com.beldario.appid1028.start.AppDataLoader;
import com.beldario.appid1028.tools.MapStartHelper;

import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;

/** Test fixture: the bundled region config, a small POI database at the OBB patch path, the map screen. */
public final class PoiDb {
    private PoiDb() {
    }

    public static void setUp(boolean withDb) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        AppDataLoader loader = new AppDataLoader(app, prefs, "1028");
        // The bundled config is applied first. Every marker below lies within the bounds noted
        // alongside; for example, the zoo sits at 46.053, 14.471.
        loader.applyAppData(loader.loadAppData()); // Ljubljana: lat 45.99-46.11, lon 14.42-14.60
        if (!withDb) return;
        File file = new File(new MapStartHelper(app, "1028", prefs) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath());
        // SQLite cannot create a file in a missing folder, so the parent folders are made first.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The CREATE statement comes from MarkersTable, so the columns match the app's own. The
        // INSERT below names its columns and fails if one is missing.
        db.execSQL(new MarkersTable(app, file.getPath()).getCreateTable());
        // Two names begin with Zo and the third does not, so a query for Zo should list just those
        // two. The first row's gallery_author matches the author row's authorId.
        db.execSQL("INSERT INTO markers (name, latitude, longitude, map_id, server_id, address, description, gallery, gallery_author) VALUES"
                + " ('Zoo Ljubljana', 46.053, 14.471, 21, 501, 'Vecna pot 70', 'A zoo.', 'http://127.0.0.1:9/z.jpg', '7'),"
                + " ('Zoom Cafe', 46.05, 14.5, 22, 502, '', '', '', ''), ('Castle', 46.049, 14.508, 21, 503, '', 'A castle.', '', '')");
        db.execSQL("CREATE TABLE map_list_first (id INTEGER PRIMARY KEY, map_id INTEGER, map_name_en TEXT)");
        db.execSQL("INSERT INTO map_list_first (map_id, map_name_en) VALUES (2, 'Sights'), (1, 'Food')");
        // Each map_list row points at a top-level category through map_id_first; map 23 has no
        // markers.
        db.execSQL("CREATE TABLE map_list (id INTEGER PRIMARY KEY, map_id INTEGER, map_id_first INTEGER, map_name_en TEXT)");
        db.execSQL("INSERT INTO map_list (map_id, map_id_first, map_name_en) VALUES (21, 2, 'Museums'), (22, 1, 'Cafes'), (23, 2, 'Parks')");
        db.execSQL("CREATE TABLE author (id INTEGER PRIMARY KEY, authorId, author, authorUrl, license)");
        db.execSQL("INSERT INTO author (authorId, author, authorUrl, license) VALUES ('7', 'Ana Novak', '', 'CC BY-SA 4.0')");
        db.execSQL("CREATE VIRTUAL TABLE addr_search_virtual USING fts4 (address, latitude, longitude)");
        db.execSQL("INSERT INTO addr_search_virtual VALUES ('Zoisova cesta 12', '46.045', '14.5')");
        db.close();
    }

    public static SearchGlActivity launch() {
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Inserts one row of column, value pairs; returns its id. */
    public static long add(DbManager table, Object... pairs) {
        table.createTableIfNotExists();
        ContentValues values = new ContentValues();
        // Even places hold column names and odd places hold values, each stored as a string:
        // add(t, "map_id", 21) puts "21", and a null value becomes "null". An odd count throws on
        // the missing last value.
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return table.insert(values);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void setOffline() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is how the connectivity shadow reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    public static InfoWindowFragment sheet(SearchGlActivity activity) {
        return (InfoWindowFragment) activity.getSupportFragmentManager().findFragmentByTag("InfoWindowActivity");
    }

    public static String text(SearchGlActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
