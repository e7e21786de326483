/*
 * Tracks a map download queued with the platform DownloadManager. The download id is read from one
 * of three stored long preferences, chosen by object type. startProgress starts a background
 * thread that queries the download row once a second, works out a percentage and posts it to a
 * progress bar, a percent label and a DownloadButton on the UI thread. The volatile downloading
 * flag links that loop to stopProgress and to the loop's own end conditions. isDownloading is a
 * one-time check whether the same stored download is running now.
 */
package com.beldario.appid1028.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1028.menu.DownloadButton;

public class ProgressManager {

    /**
     * The activity supplies the DownloadManager service and the UI thread that the view updates
     * run on.
     */
    Activity activity;
    DownloadManager dm;
    /**
     * This is the source of the stored download ids that getEnqueue reads.
     */
    MyPreferencesManager myPreferencesManager;
    /**
     * Cleared by stopProgress, by a successful or failed download, or by a missing row. The
     * polling loop ends after its current pass.
     */
    public volatile boolean downloading = false;
    final String LOG_TAG = "ShowProgress";

    public ProgressManager(Activity activity, MyPreferencesManager myPreferencesManager) {
        this.activity = activity;
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.myPreferencesManager = myPreferencesManager;
    }

    public void stopProgress() {
        downloading = false;
    }

    /**
     * Returns true only when a row exists for the stored id and its status is STATUS_RUNNING.
     * Pending or paused downloads give false.
     */
    public boolean isDownloading(int objectType) {
        DownloadManager.Query q = new DownloadManager.Query();
        long enqueue = getEnqueue(objectType);
        Log.d(LOG_TAG, "enqueue = " + enqueue);
        q.setFilterById(enqueue);
        Cursor cursor = dm.query(q);
        // проверяем загружается ли файл
        if (cursor.moveToFirst()) {
            if (cursor.getInt(cursor
                    .getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {
                cursor.close();
                return true;
            }
        }
        cursor.close();
        return false;
    }

    public void startProgress(final ProgressBar progressBar,
                              final TextView textProgress, final DownloadButton button, final int objectType) {
        // The flag is set before the thread starts, so the loop's first test sees true. A second
        // call starts another thread polling on the same flag, and stopProgress ends both.
        downloading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (downloading) {
                    // The sleep comes before each query. The first update therefore appears about
                    // a second after start, and a stop takes effect within one pass.
                    SystemClock.sleep(1000);
                    DownloadManager.Query q = new DownloadManager.Query();
                    // The id is read again on every pass, so a new id stored under the same key is
                    // followed from the next query on.
                    long enqueue = getEnqueue(objectType);
                    Log.d(LOG_TAG, "enqueue = " + enqueue);
                    q.setFilterById(enqueue);
                    Cursor c = dm.query(q);
                    int bytes_total, bytes_downloaded, dl_progress;
                    if (c != null && c.moveToFirst()) {
                        bytes_downloaded = c.getInt(c
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // получаем размер
                        bytes_total = c
                                .getInt(c
                                        .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // получаем статус
                        int statusCode = c
                                .getInt(c
                                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (statusCode == DownloadManager.STATUS_SUCCESSFUL
                                || statusCode == DownloadManager.STATUS_FAILED) {
                            // On success the loop still updates the views in this pass and stops
                            // afterwards; a failed download is not shown.
                            downloading = false;
                        }

                        // если размер не определен, пропускаем
                        // (DownloadManager reports an unknown size as -1; a failed download is
                        // skipped too)
                        if (bytes_total <= 0 || statusCode == DownloadManager.STATUS_FAILED) {
                            c.close();
                            continue;
                        }
                        // определяем в процентах сколько скачалось
                        dl_progress = (int) (bytes_downloaded * 100L / bytes_total);

                        // Final copies let the anonymous Runnable capture this pass's values.
                        final int bytes_downloaded_final = bytes_downloaded;
                        final int bytes_total_final = bytes_total;
                        final int dl_progress_final = dl_progress;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Views change only while downloaded differs from total. The pass
                                // that sees a finished download therefore leaves the last posted
                                // figure in place.
                                if (button != null && bytes_downloaded_final != bytes_total_final) {
                                    button.setType("cancel", dl_progress_final, false, false);
                                }
                                if (progressBar != null && bytes_downloaded_final != bytes_total_final) {
                                    progressBar.setProgress(dl_progress_final);
                                }
                                if (textProgress != null && bytes_downloaded_final != bytes_total_final) {
                                    textProgress.setText(dl_progress_final + "%");
                                }
                            }
                        });
                    } else {
                        // end update progress if c is empty
                        downloading = false;
                    }
                    // Closes the cursor on paths that reach here. The skip branch above already
                    // closed it before continuing.
                    if(c!=null){
                        c.close();
                    }
                }
                // end while loop
            }
        }).start();
    }

    private long getEnqueue(int objectType) {
        // 0 selects the vector download id and 1 the raster one. Any other value selects the
        // database id.
        if (objectType == 0) {
            return myPreferencesManager
                    .loadLongPreferences("download_helper_enqueue_vector");
        } else if (objectType == 1) {
            return myPreferencesManager
                    .loadLongPreferences("download_helper_enqueue_raster");
        } else {
            return myPreferencesManager
                    .loadLongPreferences("download_helper_enqueue_db");
        }
    }
}
