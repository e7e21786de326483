/*
 * Ends the start flow once the POI database download finishes. The hashes come in through the
 * setters and must be in place before the broadcast arrives. onReceive ignores every download
 * except the one whose id was stored under download_helper_enqueue_db. It reads that download's
 * status from DownloadManager, updates preferences and analytics, and always calls
 * startMainActivity.
 */
package com.beldario.appid1028.start;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1028.helper.DownloadHelper;
import com.beldario.appid1028.helper.FirebaseUtil;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.Settings;

/**
 * Waits for the POI database download that StartInitActivity started. On its completion a
 * successful download records the server hash and clears the update flag; either way the map
 * opens.
 */
public class StartDownloadReceiver extends BroadcastReceiver {
    private final StartInitActivity activity;
    private final DownloadHelper downloadHelper;
    private final MyPreferencesManager prefs;
    private final FirebaseUtil firebase;
    /**
     * Empty or null marks a first install in the event names.
     */
    private String oldHash = "";
    /**
     * The hash of the database being downloaded. It is saved only after a successful download, and
     * only when it is not empty.
     */
    private String dbHash;

    public StartDownloadReceiver(StartInitActivity activity, DownloadHelper downloadHelper,
                                 MyPreferencesManager prefs, FirebaseUtil firebase) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.prefs = prefs;
        this.firebase = firebase;
    }

    public void setOldHash(String oldHash) {
        this.oldHash = oldHash;
    }

    public void setDbHash(String dbHash) {
        this.dbHash = dbHash;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // -1 is the fallback when the extra is missing, so such broadcasts are ignored.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Other downloads (the offline map) finish through the same broadcast.
        if (id == -1 || id != prefs.loadLongPreferences("download_helper_enqueue_db")) {
            return;
        }
        // The event names tell a first download from an update, as in checkDbUpdate.
        String user = oldHash == null || oldHash.equals("") ? "new_user" : "old_user";
        if (isSuccessful(context, id)) {
            if (dbHash != null && !dbHash.equals("")) {
                prefs.saveStringPreferences("sqlite_hash_" + new Settings().getAppId(context), dbHash);
            }
            // Clears the update flag that SettingsActivity and AppDataLoader set to 1.
            prefs.saveIntPreferences("is_db_need_update", 0);
            firebase.logEvent(user + "_db_downloaded", new Bundle());
        } else {
            Log.e("StartDownloadReceiver", "database download failed: " + id);
            firebase.logEvent(user + "_db_downloadFailed", new Bundle());
            // drop the failed entry; the map opens with the database already on the device
            downloadHelper.stopDownload(2);
        }
        // Both branches reach this call, so a failed download still leaves the start screen.
        activity.startMainActivity();
    }

    /**
     * A finished download counts only if its DownloadManager row is still there with
     * STATUS_SUCCESSFUL; an empty cursor or any other status is a failure. The cursor is closed in
     * finally even if reading the column throws.
     */
    private boolean isSuccessful(Context context, long id) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(id));
        try {
            return cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(
                    DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        } finally {
            cursor.close();
        }
    }
}
