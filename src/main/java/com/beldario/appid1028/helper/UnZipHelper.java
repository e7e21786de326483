/*
 * Extracts a downloaded zip archive into the archive's own folder on a background AsyncTask. It
 * reports percent progress to optional views and deletes the archive once every entry is written.
 * unzipEntry writes one entry at a time, creating folders as needed and refusing any entry whose
 * resolved path leaves the target folder. On success the task logs an event and, when the activity
 * is a DownloadMapActivity, refreshes its toolbar and map status and calls onMapReady. On any
 * exception it stops, and entries already written stay on disk along with the zip.
 */
package com.beldario.appid1028.helper;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid1028.activities.DownloadMapActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipHelper {

    static final String LOG_TAG = "UnZipHelper";

    public void unzipFile(final Activity activity, File zipFile,
                          final ProgressBar progressBar, final TextView textProgress) {

        // A result of 1 marks success and null marks failure. onPostExecute acts only on that
        // difference.
        AsyncTask<File, Integer, Integer> task = new AsyncTask<File, Integer, Integer>() {

            @Override
            protected Integer doInBackground(File... params) {
                Log.d(LOG_TAG, "Start unzip");
                // try-with-resources closes the archive on both success and failure, before the
                // zip is deleted.
                try (ZipFile zipFile = new ZipFile(params[0])) {

                    // size() counts directory entries too, so folders also advance the percentage.
                    int size = zipFile.size();

                    Enumeration entries = zipFile.entries();
                    int i = 0;

                    while (entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) entries.nextElement();

                        // Entries land in the zip's parent folder. For example, an entry dir/file
                        // becomes <parent>/dir/file.
                        unzipEntry(zipFile, entry, params[0].getParent());
                        // Entries done out of size, in percent: with 3 entries 33, 66, 100.
                        i++;
                        publishProgress(i * 100 / size);
                    }

                } catch (IOException ioex) {
                    Log.d(LOG_TAG, "IOException", ioex);
                    return null;
                } catch (Exception ex) {
                    // This catch also covers the RuntimeException from createDir, so a folder that
                    // cannot be made ends the task as a failure.
                    Log.d(LOG_TAG, "Exception", ex);
                    return null;
                }
                // delete zip file
                params[0].delete();
                // Reaching this point means every entry was written. A failed run returns earlier
                // and so keeps the zip.
                return 1;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                // Both views are needed. If either one is null, no progress is shown.
                if (progressBar != null && textProgress != null) {
                    progressBar.setProgress(progress[0]);
                    textProgress.setText(progress[0] + "%");
                }

            }

            @Override
            protected void onPostExecute(Integer result) {
                Log.d(LOG_TAG, "Finished unzip");
                // A failed run ends silently, with no event and no activity refresh.
                if(result==null){
                    return;
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("vector", "unzip through activity finished");
                FlurryUtil.logEvent("map", map);
                // Any other activity gets only the logged event.
                if (activity instanceof DownloadMapActivity) {
                    DownloadMapActivity downloadMapActivity = (DownloadMapActivity) activity;
                    downloadMapActivity.updateDownloadToolbar();
                    downloadMapActivity.updateMapStatus(downloadMapActivity.getMapStatus());
                    downloadMapActivity.onMapReady();
                }
            }
        };
        // From Honeycomb on, execute() runs tasks one at a time on a serial executor. The thread
        // pool lets this unzip run alongside other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, zipFile);
        else
            task.execute(
                    zipFile);
    }

    /**
     * Unzips an entry from the given zipFile to the given location
     *
     * @param zipFile  the zip file
     * @param entry    the entry to unzip
     * @param location the location of the file
     * @throws java.io.IOException   thrown when there was a problem writing to the file
     * @throws java.util.zip.ZipException thrown when there's a problem reading from the zip file
     */
    private static void unzipEntry(ZipFile zipFile, ZipEntry entry,
                                   String location) throws IOException {
        // reject entries that would land outside the target folder
        String locationPath = new File(location).getCanonicalPath() + File.separator;
        // Canonical paths resolve "..". With location /d, the entry "../x" resolves to /x, which
        // lacks the "/d/" prefix and is rejected. The trailing separator also stops /dx from
        // passing as inside /d.
        if (!new File(location, entry.getName()).getCanonicalPath().startsWith(locationPath)) {
            throw new IOException("Entry is outside of the target dir: " + entry.getName());
        }

        // A directory entry only creates the folder. If mkdirs fails, createDir throws.
        if (entry.isDirectory()) {
            File dir = new File(location, entry.getName());
            if (!dir.exists()) {
                createDir(dir);
            }
            return;
        }

        // create directory structure
        File outputFile = new File(location, entry.getName());
        // Parent folders are created even when the archive has no directory entries for them.
        File parent = outputFile.getParentFile();
        if (!parent.exists()) {
            createDir(parent);
        }

        // unzip file
        BufferedInputStream inputStream = new BufferedInputStream(
                zipFile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(
                new FileOutputStream(outputFile));
        // finally closes both streams even when the copy fails. Closing the buffered output first
        // flushes its remaining bytes to the file.
        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }

    private static void createDir(File dir) {
        // Turns a failed mkdirs into an unchecked exception, which doInBackground's general catch
        // reports as a failed result.
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }
}
