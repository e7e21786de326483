/*
 * Queues files with the system DownloadManager and stores each request's id in preferences, one
 * slot per kind of object, so a later call can cancel it. startDownloadSQLite places the POI
 * database at the path MapStartHelper gives. beginDownload checks free space first and places maps
 * in the mobotex folder. Both go through enqueue, which prepares the target folder and file before
 * handing over the request.
 */
package com.beldario.appid1028.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1028.R;
import com.beldario.appid1028.tools.MapStartHelper;

import java.io.File;

/**
 * Starts and stops the system DownloadManager's downloads of the POI database and the offline
 * map; each enqueue id is saved under the key ProgressManager polls (object type 0 vector map,
 * 1 raster map, 2 database).
 */
public class DownloadHelper {

    private static final String TAG = "DownloadHelper";
    /**
     * This array is indexed by the slot getKey picks: 0, 1 or 2.
     */
    private static final String[] ENQUEUE_KEYS = {"download_helper_enqueue_vector", "download_helper_enqueue_raster", "download_helper_enqueue_db"};

    private final Activity activity;
    private final DownloadManager downloadManager;
    private final MyPreferencesManager preferences;
    private final Helper helper;
    private final MapStartHelper mapStartHelper;

    public DownloadHelper(Activity activity) {
        this.activity = activity;
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        preferences = new MyPreferencesManager(activity);
        helper = new Helper(activity);
        // Only its path and free-space methods are used here, so zip status updates are dropped.
        mapStartHelper = new MapStartHelper(activity, new Settings().getAppId(activity), preferences) {
            @Override
            public void updateZipStatus(String status) {
            }
        };
    }

    /**
     * Downloads the POI database to the OBB patch path, replacing the file there.
     */
    public void startDownloadSQLite(String url) {
        File dbFile = new File(mapStartHelper.getObbDBPath());
        // Always uses slot 2 and a visible notification, titled with the app's name.
        enqueue(url, dbFile, activity.getString(R.string.app_name), 2, true);
    }

    /**
     * Downloads into the mobotex folder. Returns false, with a message, when
     * MapStartHelper.isHaveFreeSpace finds less than 1.5 times the map's size (bytes) free.
     */
    public boolean beginDownload(float size, String url, String fileName, int objectType, boolean visible) {
        if (!mapStartHelper.isHaveFreeSpace()) {
            // The size only feeds this message. For a size of 209715200 bytes, the message asks
            // for 300 Mb.
            Toast.makeText(activity, "Error. No free space. You have: " + (helper.getFreeSpaceOnStorage() / 1024 / 1024)
                    + " Mb. You need: " + (long) (size * 1.5f / 1024 / 1024) + " Mb.", Toast.LENGTH_LONG).show();
            return false;
        }
        // getMobotexFolder ends with a separator, so fileName is appended directly.
        enqueue(url, new File(helper.getMobotexFolder() + fileName), fileName, objectType, visible);
        return true;
    }

    public void stopDownload(int objectType) {
        // Cancels whichever download was last enqueued for this slot.
        downloadManager.remove(preferences.loadLongPreferences(getKey(objectType)));
    }

    private void enqueue(String url, File target, String title, int objectType, boolean visible) {
        File folder = target.getParentFile();
        // If the folder cannot be created, an exception is thrown before anything is queued.
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("Can not create " + folder);
        }
        // An old file at the target is removed first. If that fails, it is only logged, and the
        // download is still enqueued.
        if (target.exists() && !target.delete()) {
            Log.d(TAG, "Can not delete " + target);
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDestinationUri(Uri.fromFile(target));
        request.setNotificationVisibility(visible ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                : DownloadManager.Request.VISIBILITY_HIDDEN);
        long id = downloadManager.enqueue(request);
        Log.d(TAG, "enqueue " + id + ": " + url + " -> " + target);
        // A new download overwrites the id of an earlier one of the same kind, so only the latest
        // can be stopped.
        preferences.saveLongPreferences(getKey(objectType), id);
    }

    /**
     * For example, an object type of 5 maps to the database key.
     */
    private String getKey(int objectType) {
        // Same choice as ProgressManager: 0 vector, 1 raster, anything else the database.
        return ENQUEUE_KEYS[objectType == 0 || objectType == 1 ? objectType : 2];
    }
}
