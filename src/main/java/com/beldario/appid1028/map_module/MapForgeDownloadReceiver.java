/*
 * Listens to DownloadManager broadcasts for the screen that asked for the map. A notification
 * click brings that screen to the front. A completion for the stored download id unregisters the
 * receiver and reads the download status. On failure it cleans up; on success it hands the archive
 * to UnZipService and, on DownloadMapActivity, starts the unzip progress thread.
 */
package com.beldario.appid1028.map_module;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.beldario.appid1028.activities.DownloadMapActivity;
import com.beldario.appid1028.callbacks.ActionCallbacks;
import com.beldario.appid1028.helper.DownloadHelper;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.MyPreferencesManager;

/**
 * Waits for the offline map download (the id under download_helper_enqueue_vector). On success
 * it starts UnZipService on "<mobotex>/<mapName>.zip"; on failure it removes the download and
 * re-arms the download toolbar. A tap on the download notification brings the map screen back.
 */
public class MapForgeDownloadReceiver extends BroadcastReceiver {

    static final String TAG = "MapForgeDownloadReceiver";

    private Activity activity;
    private DownloadHelper downloadHelper;
    private String mapName;

    public MapForgeDownloadReceiver(Activity activity, DownloadHelper downloadHelper, String mapName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.mapName = mapName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "action = " + action);
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent front = new Intent(activity, activity.getClass());
            // NEW_TASK is needed because the given context need not be an activity.
            // REORDER_TO_FRONT reuses the running screen instead of stacking a new one.
            front.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(front);
            return;
        }
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            return;
        }
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Completions of other downloads carry other ids and are ignored. A missing id extra reads
        // as -1.
        if (id != new MyPreferencesManager(context).loadLongPreferences("download_helper_enqueue_vector")) {
            return;
        }
        try {
            // The receiver is unregistered at the first matching completion, so it handles one
            // download. The catch covers a receiver that was already removed.
            context.getApplicationContext().unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Receiver was not registered");
        }

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
        // A null cursor or a missing row counts as failure, the same as a status other than
        // successful.
        boolean success = c != null && c.moveToFirst()
                && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        if (c != null) {
            c.close();
        }
        if (!success) {
            Log.d(TAG, "Map download failed");
            downloadHelper.stopDownload(0);
            // Activities that do not implement ActionCallbacks get no toolbar refresh.
            if (activity instanceof ActionCallbacks) {
                ((ActionCallbacks) activity).updateDownloadToolbar();
            }
            return;
        }

        // The folder path is joined with no separator, so it must end in one. For /maps/ and
        // mapName city, the archive is /maps/city.zip.
        String zipPath = new Helper(context).getMobotexFolder() + mapName + ".zip";
        // Set before the service starts so the progress thread sees a running unzip.
        UnZipService.entryName = mapName + ".zip";
        Intent unzip = new Intent(context, UnZipService.class);
        unzip.putExtra(UnZipService.ZIP_PATH, zipPath);
        context.startService(unzip);
        if (activity instanceof DownloadMapActivity) {
            ((DownloadMapActivity) activity).startUnzipProgressThread();
        }
    }
}
