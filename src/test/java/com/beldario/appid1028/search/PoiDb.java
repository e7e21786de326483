package com.beldario.appid1028.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.beldario.appid1028.activities.SearchGlActivity;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.start.AppDataLoader;
import com.beldario.appid1028.tools.MapStartHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** Test fixture: the region's configuration, a small POI database at the OBB patch path, the map screen. */
public final class PoiDb {
    private PoiDb() {
    }

    public static String path() {
        Application app = RuntimeEnvironment.getApplication();
        return new MapStartHelper(app, "1028", new MyPreferencesManager(app)) {
            @Override
            public void updateZipStatus(String status) {
            }
        }.getObbDBPath();
    }

    /** Bundled config applied (Ljubljana borders); with a database: places, categories, authors, addresses. */
    public static void setUp(boolean withDb) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDataLoader loader = new AppDataLoader(app, new MyPreferencesManager(app), "1028");
        loader.applyAppData(loader.loadAppData());
        if (!withDb) return;
        File file = new File(path());
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE markers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, icon_url, name NOT NULL,"
                + " latitude FLOAT NOT NULL, longitude FLOAT NOT NULL, more_info_url, description, favorite BOOL, map_name TEXT,"
                + " map_id INTEGER, recommended BOOL, user_point BOOL, server_id INTEGER, country, city, address, gallery,"
                + " gallery_author TEXT, author TEXT, updated BOOL)");
        db.execSQL("INSERT INTO markers (name, latitude, longitude, map_id, server_id, address, description, gallery, gallery_author) VALUES"
                + " ('Zoo Ljubljana', 46.0530, 14.4710, 21, 501, 'Vecna pot 70', 'A zoo on the hill.', 'http://127.0.0.1:9/zoo.jpg', '7'),"
                + " ('Zoom Cafe', 46.0500, 14.5000, 22, 502, '', '', '', ''),"
                + " ('Castle', 46.0490, 14.5080, 21, 503, 'Grajska planota 1', 'The castle.', '', '')");
        db.execSQL("CREATE TABLE map_list_first (id INTEGER PRIMARY KEY, map_id INTEGER, map_name_en TEXT)");
        db.execSQL("INSERT INTO map_list_first (map_id, map_name_en) VALUES (2, 'Sights'), (1, 'Food')");
        db.execSQL("CREATE TABLE map_list (id INTEGER PRIMARY KEY, map_id INTEGER, map_id_first INTEGER, map_name_en TEXT)");
        db.execSQL("INSERT INTO map_list (map_id, map_id_first, map_name_en) VALUES (21, 2, 'Museums'), (22, 1, 'Cafes'), (23, 2, 'Parks')");
        db.execSQL("CREATE TABLE author (id INTEGER PRIMARY KEY, authorId, author, authorUrl, license)");
        db.execSQL("INSERT INTO author (authorId, author, authorUrl, license) VALUES ('7', 'Ana Novak', '', 'CC BY-SA 4.0')");
        db.execSQL("CREATE VIRTUAL TABLE addr_search_virtual USING fts4 (address, latitude, longitude)");
        db.execSQL("INSERT INTO addr_search_virtual VALUES ('Zoisova cesta 12', '46.0450', '14.5000')");
        db.close();
    }

    public static SearchGlActivity launch() {
        SearchGlActivity activity = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
