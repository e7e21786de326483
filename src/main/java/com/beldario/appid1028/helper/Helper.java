/*
 * Answers context-based questions used around the app: the external data folder, network state,
 * unit conversion, free storage, whether the installed database and map are current, and the
 * language to use for data. The database and map checks open their files themselves and return 0
 * or false when a file, table or value is absent or cannot be read as a number.
 */
package com.beldario.appid1028.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import com.beldario.appid1028.database.DbManager;
import com.beldario.appid1028.database.VersionTable;

import org.oscim.tiling.source.mapfile.MapFileTileSource;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Device and storage helpers: the app's data folder, connectivity, free space, and the installed
 * data's build dates.
 */
public class Helper {

    private static final String TAG = "Helper";
    /**
     * Languages the app's data (catalogue names, texts) is made in.
     */
    private static final List<String> DATA_LANGS = Arrays.asList("en", "ru", "de", "es", "fr", "it", "ja", "ko", "pt", "zh");

    private final Context context;

    public Helper(Context context) {
        this.context = context;
    }

    /**
     * The app's data folder on external storage, ending with a separator; created if missing.
     */
    public String getMobotexFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "mobotex");
        // A failure to create the folder is only logged; the path is still returned.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.d(TAG, "Can not create " + folder);
        }
        return folder.getAbsolutePath() + File.separator;
    }

    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, the result is false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public float dipToPixel(float dip) {
        // For example, at a density of 2.0, a value of 16 dip gives 32 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    /**
     * The POI database's size in bytes, as the configuration gives it.
     */
    public long getDbSize(MyPreferencesManager preferences) {
        // The float preference is truncated to whole bytes; a missing key gives 0.
        return (long) preferences.loadFloatPreferences("db_size_server");
    }

    public boolean isHaveFreeSpaceForDb(MyPreferencesManager preferences) {
        // The comparison is strict, so free space exactly equal to the size is not enough.
        return getFreeSpaceOnStorage() > getDbSize(preferences);
    }

    /**
     * Free bytes on external storage; 0 when it is not mounted.
     */
    public long getFreeSpaceOnStorage() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both values are cast to long before multiplying; 4096-byte blocks times a million blocks
        // would overflow an int.
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    /**
     * The installed POI database's build (its version table's "sqlite" value, in seconds); 0 when
     * there is none.
     */
    public long getDbUpdateSeconds() {
        // An empty path returns 0 without opening any database.
        String dbPath = new Settings().getDbFileName(context, TAG);
        if (dbPath.isEmpty()) {
            return 0;
        }
        long seconds = 0;
        DbManager versionTable = new VersionTable(context, dbPath);
        try {
            if (versionTable.isTableExistsWithoutCreating()) {
                SparseArray<HashMap<String, String>> rows = versionTable.select(new String[]{"sqlite"});
                if (rows != null && rows.size() != 0) {
                    // Any failure, including a missing row or a non-numeric value, is caught
                    // below, logged, and leaves 0.
                    seconds = Long.parseLong(rows.get(0).get("sqlite"));
                }
            }
        } catch (RuntimeException e) {
            Log.d(TAG, "getDbUpdateSeconds: " + e.getMessage());
        } finally {
            // The database is closed whether the read succeeded or not.
            versionTable.closeDatabase();
        }
        return seconds;
    }

    /**
     * True when the server's map build date (seconds, "map_build_date_v3_server_<appId>") is newer
     * than the creation date in the installed offline map's header.
     */
    public boolean isMapHaveUpdate() {
        String appId = new Settings().getAppId(context);
        // For an app id of X, the path is mobotex/offlineMapX-gh/offlineMapX.map.
        File mapFile = new File(getMobotexFolder() + "offlineMap" + appId + "-gh/offlineMap" + appId + ".map");
        if (!mapFile.isFile()) {
            return false;
        }
        long serverSeconds;
        try {
            // A server value that is absent or not a number means no update is reported.
            serverSeconds = Long.parseLong(Prefs.getMapDateFromServer(appId).trim());
        } catch (NumberFormatException e) {
            return false;
        }
        MapFileTileSource source = new MapFileTileSource();
        if (!source.setMapFile(mapFile.getAbsolutePath()) || !source.open().isSuccess()) {
            return false;
        }
        // The map header's date is in milliseconds; dividing by 1000 gives seconds to compare with
        // the server value.
        long mapSeconds = source.getMapInfo().mapDate / 1000;
        source.close();
        return serverSeconds > mapSeconds;
    }

    /**
     * "user_lang_pref" when the user chose one, else the device language when the data is made in
     * it, else "en".
     */
    public String getPersistLang() {
        String userLang = new MyPreferencesManager(context).loadStringPreferences("user_lang_pref");
        if (!userLang.isEmpty()) {
            return userLang;
        }
        // For example, a device language of "uk" is not in the list, so "en" is returned.
        String deviceLang = Locale.getDefault().getLanguage();
        return DATA_LANGS.contains(deviceLang) ? deviceLang : "en";
    }
}
