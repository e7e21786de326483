/*
 * Lists the user's saved points that have coordinates, sorted by name regardless of case, and
 * returns the tapped one to the calling screen. Rows are read once in onCreate and copied into the
 * points list. The adapter and the click handler both use that list, so a list position maps
 * straight to its row.
 */
package com.beldario.appid1028.map_module;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.beldario.appid1028.R;
import com.beldario.appid1028.activities.SubActivity;
import com.beldario.appid1028.database.UserTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's saved points (user_db.sqlite, user_point = 1) by name. A tap returns the point's
 * latitude, longitude and name with RESULT_OK to the caller (the directions picker).
 */
public class FavoriteListActivity extends SubActivity {

    private final List<HashMap<String, String>> points = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_list);

        // createTableIfNotExists runs first so the select works on a fresh install, before the
        // table exists.
        UserTable table = new UserTable(this);
        table.createTableIfNotExists();
        SparseArray<HashMap<String, String>> rows = table.select(new String[]{"name", "address", "latitude", "longitude"},
                "user_point=? AND latitude<>'' AND longitude<>''", new String[]{"1"}, "name COLLATE NOCASE ASC");
        // The rows are already in memory, so the database can be closed before the list is built.
        table.closeDatabase();
        for (int i = 0; i < rows.size(); i++) {
            points.add(rows.valueAt(i));
        }

        ListView list = (ListView) findViewById(R.id.favorite_list_lv);
        // With no rows, the empty view is shown in place of the list.
        list.setEmptyView(findViewById(R.id.favorite_list_empty));
        list.setAdapter(new SimpleAdapter(this, points, android.R.layout.simple_list_item_2,
                new String[]{"name", "address"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> point = points.get(position);
                sendEvent("favorites", "choose", point.get("name"));
                Intent result = new Intent();
                // The coordinates go back as doubles. The query has already dropped rows whose
                // latitude or longitude is empty.
                result.putExtra("latitude", Double.parseDouble(point.get("latitude")));
                result.putExtra("longitude", Double.parseDouble(point.get("longitude")));
                result.putExtra("name", point.get("name"));
                // setResult must come before finish so the caller receives RESULT_OK with these
                // extras.
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public void setActionBarTitle() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(getString(R.string.screens_favorites));
        }
    }

    @Override
    public void setTag() {
        TAG = "FavoriteListActivity";
    }
}
