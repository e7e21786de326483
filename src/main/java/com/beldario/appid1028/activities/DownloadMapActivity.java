/*
 * Adds fetching and unpacking of the region's offline map to the map screen. onCreate wires the
 * download toolbar, button and status text, and registers a receiver for the unzip-finished
 * broadcast. updateDownloadToolbar then hides the toolbar or shows the map size and arms the
 * button. startDownload first needs storage permission (request 544, continued in
 * onRequestPermissionsResult). It then reloads a map that already passes the check, copies one
 * when isObbMapExist reports one, or queues a DownloadManager job with a completion receiver.
 * onResume and onPause start and stop progress polling, and onResume also unzips a finished zip.
 */
package com.beldario.appid1028.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beldario.appid1028.R;
import com.beldario.appid1028.ads.AppPromoHelper;
import com.beldario.appid1028.callbacks.ActionCallbacks;
import com.beldario.appid1028.helper.DownloadHelper;
import com.beldario.appid1028.helper.ProgressManager;
import com.beldario.appid1028.helper.UnZipHelper;
import com.beldario.appid1028.helper.UnzipReceiver;
import com.beldario.appid1028.helper.V4Helper;
import com.beldario.appid1028.map_module.MapForgeDownloadReceiver;
import com.beldario.appid1028.map_module.UnZipService;
import com.beldario.appid1028.menu.DownloadButton;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public abstract class DownloadMapActivity extends BaseMapActivity implements ActionCallbacks {

    protected DownloadHelper downloadHelper;
    private UnzipReceiver unzipReceiver;
    private MapForgeDownloadReceiver mapForgeReceiver;
    private ProgressBar progressBar;
    private ProgressManager progressManager;
    private LinearLayout downloadToolbar;
    private DownloadButton downloadButton;
    public android.support.b.a.a.a_2 logger = new android.support.b.a.a.a_2("DownloadGlActivity");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        downloadToolbar = findViewById(R.id.open_gl_download_toolbar);

        downloadButton = findViewById(R.id.open_gl_download_btn);
        progressBar = findViewById(R.id.open_gl_download_pb);
        statusText = findViewById(R.id.open_gl_download_status);
        downloadButton.setBackGround(mapMode);


        downloadButton.setOnMapDownload(this);

        progressManager = new ProgressManager(this, preferences);
        downloadHelper = new DownloadHelper(this);


        IntentFilter unzipIntentFilter = new IntentFilter("com.beldario.supermap.downloadfinished");
        unzipReceiver = new UnzipReceiver(this);
        this.registerReceiver(unzipReceiver, unzipIntentFilter);
        updateDownloadToolbar();
    }

    /**
     * Resets the button to its start state using the two existence flags from mapStartHelper, and
     * sets the bar to 0. The click listener gets the unpacked map folder, named from the stored
     * map name plus "-gh/".
     */
    public void setupDownloadButton() {
        Log.d("DownloadGlActivity", "readyToDownload");
        Log.d("DownloadGlActivity", "isObbMapExist: " + mapStartHelper.isObbMapExist());
        Log.d("DownloadGlActivity", "checkIsMapExists: " + mapStartHelper.checkIsMapExists());
        downloadButton.setType("startDownload", 0, mapStartHelper.isObbMapExist(), mapStartHelper.checkIsMapExists());
        progressBar.setProgress(0);

        String offlineMapNameStr = getOfflineMapName();
        final File currentMapFolder = new File(helper.getMobotexFolder() + offlineMapNameStr + "-gh/");
        downloadButton.setMyOnClickListener(this, currentMapFolder);
    }

    /**
     * Hides the download toolbar only when storage is writable and the map passes its md5 check.
     * Otherwise it shows the size and re-arms the download button.
     */
    @Override
    public void updateDownloadToolbar() {
        Log.d("DownloadGlActivity", "checkBtn");
        if (hasStoragePermission() && getMapStatus()) {
            Log.d("DownloadGlActivity", "Offline map exist");
            downloadToolbar.setVisibility(View.GONE);
        } else {
            Log.d("DownloadGlActivity", "Offline map NOT exist");
            showMapSize();
            downloadToolbar.setVisibility(View.VISIBLE);
            setupDownloadButton();
        }
    }


    /**
     * Polls UnZipService.entryName from a background thread. After a one-second wait, it posts
     * "Unzip: <entry>" to statusText on the UI thread once per second. It stops when the name is
     * empty or equals the no-free-space message; an interrupt or other exception ends it with a
     * log line.
     */
    public void startUnzipProgressThread() {
        Log.d("Test", "Start 1");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Test", "Start 2");
                try {
                    Thread.sleep(1000);
                    while (true) {
                        // An empty name ends the loop as soon as it is checked after the first
                        // wait, so nothing is shown if unzipping has not set a name by then.
                        if (UnZipService.entryName.equals("")) {
                            break;
                        } else {
                            Log.d("Test", "entryName: " + UnZipService.entryName);
                            Thread.sleep(1000);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (statusText != null)
                                        statusText.setText(String.format("Unzip: %s", UnZipService.entryName));
                                }
                            });
                            // The no-free-space text is shown once before the loop ends, because
                            // the UI post happens before this check.
                            if (UnZipService.entryName.equals("Unzip error. No free space.")) {
                                break;

                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("DownloadGlActivity", e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Shows the stored byte count divided by 1048576 with two decimals; for example, 52428800
     * bytes gives "50.00 Mb". An unparseable value shows a toast and "0.00 Mb". String.format uses
     * the default locale, so the decimal mark can be a comma.
     */
    private void showMapSize() {
        String size = preferences.loadStringPreferences("offline_map_file_size_v3");
        float sizeBytes = 0;
        try {
            sizeBytes = Float.parseFloat(size);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Map size error", Toast.LENGTH_SHORT).show();
        }
        float sizeMb = sizeBytes / 1048576; //Bytes to mb
        String sizeText = String.format("%.2f", sizeMb) + " Mb";
        if (statusText != null)
            statusText.setText(sizeText);
    }

    /**
     * Clears every layer and destroys the map. loadMap then finds the empty layer list and
     * replaces the map view with a new one.
     */
    private void clearMapViews() {
        if (drawingView != null) {
            drawingView.destroyDrawingCache();
        }
        if (map != null) {
            map.layers().clear();
            map.destroy();
        }
    }

    @Override
    public void startDownload() {
        Log.d("DownloadGlActivity", "startDownload");
        // Request code 544 is the one onRequestPermissionsResult handles. When permission is
        // missing this returns, and the download starts again from there once permission is
        // granted.
        if (!requestStoragePermission(544)) {
            return;
        }

        // A map that is already present and valid is only reloaded. The old map is torn down first
        // so loadMap builds a new view, and then the toolbar is hidden.
        if (getMapStatus()) {
            clearMapViews();
            loadMap(getOfflineMapPath());
            updateDownloadToolbar();

            return;
        }

        if (mapStartHelper.isObbMapExist()) {
            copyMapAsync();

        } else {
            final String offlineMapNameStr = this.getOfflineMapName();

            // Starting of download with DownloadManager
            mapForgeReceiver = new MapForgeDownloadReceiver(this, downloadHelper, offlineMapNameStr);
            // The receiver is registered on the application context for both completion and
            // notification-click events, so it does not depend on this activity instance.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
            this.getApplicationContext().registerReceiver(mapForgeReceiver, intentFilter);

            String currentMapSource = getDownloadUrl();

            Log.d("DownloadGlActivity", "url: " + currentMapSource);

            // The progress UI is switched on only when beginDownload reports that the job started.
            // The file is saved as the map name plus ".zip".
            if (downloadHelper.beginDownload(getExpectedMapSize(), currentMapSource, offlineMapNameStr + ".zip", 0, true)) {
                showDownloadProgress();
            }
        }
    }

    /**
     * mapStartHelper.copyMap runs on the thread pool. onPostExecute runs on the UI thread, where
     * loading the map and updating the toolbar can touch views.
     */
    private void copyMapAsync() {
        Log.d("DownloadGlActivity", "copyMapAsync");
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mapStartHelper.copyMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onCopyDone();
            }

            protected void onCopyDone() {
                loadMap(DownloadMapActivity.this.getOfflineMapPath());
                DownloadMapActivity.this.updateDownloadToolbar();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Example: ".../region.zip" becomes ".../region-v4.zip" when V4Helper requires v4 for this
     * appId, and ".../region-v3.zip" otherwise. replace changes every ".zip" in the URL.
     */
    private String getDownloadUrl() {
        String url = preferences.loadStringPreferences("offline_map_url");
        if (V4Helper.isMapMustV4(this.appId)) {
            url = url.replace(".zip", "-v4.zip");
        } else {
            url = url.replace(".zip", "-v3.zip");
        }
        return url;
    }

    /**
     * Stops progress polling before stopping the download, using the same id 0 that beginDownload
     * and startProgress use.
     */
    @Override
    public void cancelDownload() {
        progressManager.stopProgress();
        downloadHelper.stopDownload(0);
    }

    /**
     * Binds the progress manager to the bar and button, and turns the button into a cancel button.
     */
    public void showDownloadProgress() {
        progressManager.startProgress(this.progressBar, null, this.downloadButton, 0);
        downloadButton.setType("cancel", 0, false, false);
    }

    @Override
    public void onResume() {
        Log.d("DownloadGlActivity", "onResume");
        super.onResume();
        // The toolbar is checked again on every resume, and polling restarts to balance the
        // stopProgress call in onPause.
        updateDownloadToolbar();
        progressManager.startProgress(this.progressBar, null, this.downloadButton, 0);

        // Start unzip if it's already downloaded
        String offlineMapNameStr = getOfflineMapName();
        final File futureMapFile = new File(helper.getMobotexFolder() + offlineMapNameStr + ".zip");

        // Unzips only when no download is running, no .map file is present, and the zip on disk
        // has exactly the expected size. Example: an expected size of 52428800 and a 52428800-byte
        // zip starts unzipping, while a 52000000-byte zip does not.
        if (!progressManager.isDownloading(0) && !offlineMapExists() && futureMapFile.exists() && futureMapFile.length() == getExpectedMapSize()) {
            UnZipHelper unZipHelper = new UnZipHelper();
            unZipHelper.unzipFile(this, futureMapFile, null, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

    @Override
    public void onDestroy() {
        // Unregisters the unzip receiver that onCreate registered.
        super.onDestroy();

        if (unzipReceiver != null) {
            unregisterReceiver(unzipReceiver);
        }
    }

    /**
     * Returns 0 when the size preference is missing, empty or not a number. showMapSize reads the
     * same key.
     */
    private float getExpectedMapSize() {

        String size = preferences.loadStringPreferences(("offline_map_file_size_v3"));
        float result = 0;
        if (size != null && !size.equals("")) {
            try {
                result = Float.parseFloat(size);
            } catch (NumberFormatException e) {
            }

        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code used in startDownload. On denial, a non-cancelable dialog
            // picks the help page by device language, with a separate page for "ru".
            case 544: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    prepareStorage();
                    // Once permission is granted, the folder is created and startDownload runs
                    // again, now passing the permission check.
                    this.startDownload();
                } else {
                    // permission denied: show a dialog with a link to the help page
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage("No permission to read external storage.");
                    alertDialogBuilder.setPositiveButton("Help", (dialog, which) -> {
                        if (Locale.getDefault().getLanguage().equals("ru")) {
                            new AppPromoHelper().openLink(this, "http://vendor.example/ru/site/faq");
                        } else {
                            new AppPromoHelper().openLink(this, "http://vendor.example/en/site/faq");
                        }
                    });
                    alertDialogBuilder.setNegativeButton("OK", (dialog, which) -> {
                    });
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.show();
                }
                return;
            }
        }
    }

    /**
     * Returns true when storage may be written already; otherwise asks for the permission with
     * this request code (onRequestPermissionsResult goes on) and returns false.
     */
    protected boolean requestStoragePermission(int requestCode) {
        if (hasStoragePermission()) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /**
     * Creates the app's data folder once writing is allowed.
     */
    protected void prepareStorage() {
        // A folder that can't be created is only logged.
        File folder = new File(helper.getMobotexFolder());
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e("DownloadGlActivity", "Can't create " + folder);
        }
    }

    /**
     * Returns null, so this class supplies no entries.
     */
    @Override
    SparseArray<HashMap<String, String>> getEntries() {
        return null;
    }
}
