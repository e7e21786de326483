/*
 * Runs on the IntentService worker thread, one archive at a time. onHandleIntent passes the
 * archive and its parent folder to unzip. unzip first checks every entry path and the total size,
 * then writes the files while publishing each entry name in entryName. Success deletes the
 * archive, logs an event and broadcasts to this package only.
 */
package com.beldario.appid1028.map_module;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1028.helper.FlurryUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Unzips the downloaded map archive (the ZIP_PATH extra) into the folder it lies in, deletes it
 * and broadcasts DOWNLOAD_FINISHED (also when unpacking fails). entryName holds the entry being written, "" when idle.
 */
public class UnZipService extends IntentService {

    public static final String ZIP_PATH = "zip_path";
    public static final String DOWNLOAD_FINISHED = "com.beldario.supermap.downloadfinished";
    public static final String NO_SPACE = "Unzip error. No free space.";
    static final String TAG = "UnZipService";

    /**
     * Read from another thread, hence volatile. It holds an entry name while unpacking, NO_SPACE
     * when the archive did not fit, and "" when done or idle.
     */
    public static volatile String entryName = "";

    public UnZipService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra(ZIP_PATH);
        if (path == null) {
            entryName = "";
            return;
        }
        File archive = new File(path);
        Log.d(TAG, "Start unzip " + archive);
        try {
            // The archive is deleted only after a full unzip, so a refused or failed archive stays
            // on disk.
            if (!unzip(archive, archive.getParentFile())) {
                // entryName keeps the no-space message for the progress thread.
                return;
            }
            archive.delete();
            Map<String, String> map = new HashMap<String, String>();
            map.put("vector", "unzip through service finished");
            FlurryUtil.logEvent("map", map);
            entryName = "";
            sendBroadcast(new Intent(DOWNLOAD_FINISHED).setPackage(getPackageName()));
        } catch (Exception e) {
            Log.e(TAG, "Unzip failed", e);
            FlurryUtil.onError(TAG, "unzip", e);
            entryName = "";
            // The screen re-checks the map: Download is offered again and the world map stays.
            sendBroadcast(new Intent(DOWNLOAD_FINISHED).setPackage(getPackageName()));
        }
    }

    /**
     * Checks every entry before writing any: an entry that leaves the folder refuses the whole
     * archive (IOException). Returns false, with the no-space message, when the unpacked size
     * does not fit.
     */
    static boolean unzip(File archive, File folder) throws IOException {
        ZipFile zipFile = new ZipFile(archive);
        try {
            // The trailing separator matters. For folder /data/maps, the entry ../mapsx/a resolves
            // to /data/mapsx/a, which would pass a check against /data/maps without the separator.
            String base = folder.getCanonicalPath() + File.separator;
            long size = 0;
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                if (!new File(folder, entry.getName()).getCanonicalPath().startsWith(base)) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                // getSize is -1 when the size is unknown. Such entries add 0, so the sum can come
                // in under the real size.
                size += Math.max(0, entry.getSize());
            }
            // When space is short, nothing has been written yet, and the method returns false
            // without touching the folder.
            if (folder.getUsableSpace() < size) {
                entryName = NO_SPACE;
                return false;
            }
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Set before each entry is written, so the progress thread shows the file being
                // written.
                entryName = entry.getName();
                File out = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are made here too, since an archive need not list directory
                // entries before their files.
                out.getParentFile().mkdirs();
                InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    IOUtils.copy(in, os);
                } finally {
                    // Both streams are closed even when the copy fails; the exception still
                    // reaches onHandleIntent.
                    os.close();
                    in.close();
                }
            }
            return true;
        } finally {
            zipFile.close();
        }
    }
}
