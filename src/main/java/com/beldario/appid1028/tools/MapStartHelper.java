/*
 * Prepares offline map data on device storage. It copies the bundled world map asset and extracts
 * the main expansion (.obb) archive into the helper's map folder. It checks that the extracted
 * files exist and match their .md5 companions, compares free external space with the stored map
 * size, and tests the database version against a required one. appId, set in the constructor or by
 * updateAppId, forms the map folder and file names the checks use. Subclasses implement
 * updateZipStatus to hear about each extracted file entry.
 */
package com.beldario.appid1028.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid1028.database.DbManager;
import com.beldario.appid1028.database.VersionTable;
import com.beldario.appid1028.helper.FlurryUtil;
import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.Settings;
import com.beldario.appid1028.helper.V4Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public abstract class MapStartHelper {

    private Context context;
    private Helper helper;
    public static final String TAG = "StartHelper";
    public static final String PATCH = "patch";
    private static final String MAIN = "main";

    private MyPreferencesManager myPreferencesManager;

    private String appId = "";

    public MapStartHelper(Context context, String appId, MyPreferencesManager myPreferencesManager){
        this.appId = appId;
        this.context = context;
        helper = new Helper(context);
        this.myPreferencesManager = myPreferencesManager;
    }


    /**
     * Later checks build their paths from the new id, so this changes which map folder they
     * inspect.
     */
    public void updateAppId(String appId){
        this.appId = appId;
    }

    /**
     * Copies the world.map asset into the internal files dir and overwrites any earlier copy.
     * IOException is only logged and the partial copy removed, so callers see no failure.
     */
    public void copyWorldMap() {
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;

        try {
            in = assetManager.open("world.map");

                String mapPath = context.getFilesDir() + File.separator + "world.map";
                out = new FileOutputStream(mapPath);

                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                out.flush();

            out.close();
            in.close();

        } catch (IOException e) {
            Log.d(TAG, "IOException");
            // A partial copy would count as present, so it is removed.
            new File(context.getFilesDir(), "world.map").delete();
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Only presence in the internal files dir is checked, not size or content.
     */
    public boolean checkIsWorldMapExists(){

        File worldMap = new File(context.getFilesDir() + File.separator + "world.map");

        if (worldMap.exists()) {
                Log.d(TAG, "World map exist");
                return true;
        }else{
            return false;
        }
    }

    /**
     * Both the folder "offlineMap<appId>-gh" and, inside it, "offlineMap<appId>.map" must exist,
     * with the names appended directly to the helper's folder path. For example, appId "7" needs
     * offlineMap7-gh/offlineMap7.map.
     */
    public boolean checkIsMapExists(){

            File map = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh");

            if (map.isDirectory()){
                File mapFile = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh" + "/offlineMap" + appId + ".map");
                    if (mapFile.exists()){
                        Log.d(TAG, "Map exist");
                        return true;
                    }else{
                        return false;
                    }
            }else{
                return false;
            }

    }

    /**
     * Returns false only in four cases: a map required to be V4 that is not, a data file without a
     * pair, a digest mismatch, or an exception while checking. A missing folder, a folder that
     * cannot be listed and a folder without any .md5 file all count as valid.
     */
    public boolean checkIsMapFilesValid() {

            File mapFolder = new File(helper.getMobotexFolder() + "offlineMap" + appId + "-gh");

            if (mapFolder.isDirectory()){
                File[] mapFiles = mapFolder.listFiles();
                if (mapFiles == null) {
                    Log.d(TAG, "No folder");
                    return true;
                }else{

                    // The V4 requirement is tested before the digests, so a V3 map is rejected
                    // even when its .md5 files match.
                    if (V4Helper.isMapMustV4(appId) && !V4Helper.isV4Map(appId, helper.getMobotexFolder())) {
                        Log.d(TAG, "Map should be V4, but this is V3 map.");
                        return false;
                    }

                    if (isHaveMd5Files(mapFiles)) {
                        if (!isAllFilesHavePair(mapFiles)) {
                            Log.d(TAG, "Not all files have pair");
                            return false;
                        } else {
                            for (File mapFile : mapFiles) {
                                if (mapFile.getAbsolutePath().endsWith(".md5")) {
                                    try {

                                        // The data file's path is the .md5 path with ".md5"
                                        // removed, so edges.md5 holds the digest of edges.
                                        File realFile = new File(mapFile.getAbsolutePath().replace(".md5", ""));

                                        // This is exact string equality with the lowercase
                                        // 32-digit hex from calculateMD5. The .md5 file must hold
                                        // just that text, without a trailing newline or uppercase
                                        // digits. A missing data file gives a null digest, which
                                        // never matches.
                                        if (!FileUtils.readFileToString(mapFile).equals(calculateMD5(realFile))){
                                            Log.d(TAG, "Invalid md5. Sent md5: " + FileUtils.readFileToString(mapFile) + ", generated md5: " + calculateMD5(realFile) + ". File: " + realFile.getAbsolutePath());
                                            return false;
                                        }
                                    } catch (Exception e) {
                                        FlurryUtil.onError(TAG, "checkIsMapFilesValid", e);
                                        Log.d(TAG, "Invalid md5: " + e.getMessage());
                                        return false;
                                    }
                                }
                            }
                        }
                    }else{
                        Log.d(TAG, "No md5 files");
                        return true;
                    }

                }
            }

        Log.d(TAG, "Md5 is valid !!!");
        return true;
    }

    /**
     * Every non-.md5 file needs a sibling named file + ".md5". An .md5 without a data file passes
     * here but fails later in the digest loop.
     */
    private boolean isAllFilesHavePair(File[] files) {
        for (File file : files) {
            if (!file.getAbsolutePath().endsWith(".md5")) {
                if (!new File(file.getAbsolutePath() + ".md5").exists()) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean isHaveMd5Files(File[] files) {
        for (File file : files) {
            if (file.getAbsolutePath().endsWith(".md5")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when MD5 is unavailable or the file cannot be opened, and throws
     * RuntimeException on a read error. The caller treats null as a mismatch and catches the
     * exception.
     */
    private String calculateMD5(File file) {

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;

        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value non-negative, and toString(16) drops leading zeros, which
            // the %32s padding restores. A digest starting with byte 0x0a gives 31 digits "a…"
            // that become "0a…".
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            output = String.format("%32s", output).replace(' ', '0');

            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * Failure is only logged, so callers learn the outcome by checking the extracted files
     * afterwards.
     */
    public void copyMap(){
            String expansionPath = getAPKExpansionFiles(MAIN);
            Log.d(TAG, "expansionPath: " + expansionPath);
            File expansionFile = new File(expansionPath);
            if (expansionFile.exists()){
                        if (startUnZip(expansionFile)) {
                            Log.d(TAG, "Map copied success");
                            return;
                        }
            }
        Log.d(TAG, "Map not copied");
    }

    /**
     * getAPKExpansionFiles returns "" when no main expansion file is found, and a File built from
     * "" does not exist, so the result is then false.
     */
    public boolean isObbMapExist(){
        String expansionPath = getAPKExpansionFiles(MAIN);
        File expansionFile = new File(expansionPath);
        Log.d(TAG, "expansionFile: " + expansionFile);
        Log.d(TAG, "expansionFile.exists(): " + expansionFile.exists());
        if (expansionFile.exists()) {
            return true;
        }else{
            return false;
        }
    }

    private boolean startUnZip(File expansionFile){
        if (unzipFile(expansionFile, helper.getMobotexFolder())){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Requires free space of at least 1.5 times the stored map size in bytes; a stored size of 200
     * MiB needs 300 MiB free. Without mounted external storage it shows a toast and returns false.
     */
    public boolean isHaveFreeSpace(){
        float mapSize = getMapDataSize();
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)){
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Both factors are widened to long before multiplying, so large volumes do not
            // overflow int.
            long free = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
            Log.d(TAG, "Всего места: " + free/1024/1024);
            Log.d(TAG, "Нужно места: " + ((mapSize/1024/1024)*1.5));
            if(free < mapSize*1.5) {
                return false;
            }
        }
        else {
            Toast.makeText(context, "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * A missing, empty or unparseable preference gives 0, and then any amount of free space passes
     * isHaveFreeSpace.
     */
    private float getMapDataSize(){
        String mapSize3 = myPreferencesManager.loadStringPreferences("offline_map_file_size_v3");

        float mapSize = 0;
        if (!(mapSize3 == null)&&(!mapSize3.equals(""))){
            try{
                mapSize = Float.parseFloat(mapSize3);
            }catch(NumberFormatException e) {

            }
        }
        return mapSize;
    }

    /**
     * Builds the patch expansion path directly, without checking that storage is mounted or that
     * the file exists. The name is "patch", the fixed number and the package name joined by dots,
     * plus ".obb".
     */
    public String getObbDBPath (){
        String packageName = context.getPackageName();
        String expPath = Environment.getExternalStorageDirectory().toString()
                + "/Android/obb/" + packageName;
        String fileName = PATCH + ".174" + "." + packageName + ".obb";
        return  expPath + File.separator + fileName;
    }

    /**
     * Returns the path of "<type>.174.<package>.obb" in the package's obb folder on external
     * storage. It returns "" when storage is not mounted, the folder is missing, or the path is
     * not a regular file.
     */
    public String getAPKExpansionFiles(String type) {
        String packageName = context.getPackageName();
        String mainPath = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + "/Android/obb/"
                    + packageName);
            Log.d(TAG, "expPath =  " + expPath);
            if (expPath.exists()) {
                String strMainPath = expPath + File.separator + type + "."
                        + 174 + "." + packageName + ".obb";
                File main = new File(strMainPath);
                if (main.isFile()) {
                    mainPath = strMainPath;
                }

            }
        }

        return mainPath;
    }

    /**
     * A null target extracts next to the archive. Any failure returns false, including an entry
     * that escapes the target or a folder that cannot be created. Entries extracted before the
     * failure stay on disk.
     */
    private boolean unzipFile(File archive, String to) {
        if (to == null)
            to = archive.getParent();

        // try-with-resources closes the ZipFile on both success and failure.
        try (ZipFile zipFile = new ZipFile(archive)) {
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries
                    .hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                unzipEntry(zipFile, entry, to);
            }
            return true;
        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only when all three hold: write permission is granted (checked on Android 6 and
     * later), a database file name is configured, and the "sqlite" value of the first version row
     * is at least curApkVersion. Stored 3 with curApkVersion 4 gives false. A missing or empty
     * table counts as version 0.
     */
    public boolean isDbExistAndVersionCurrent(int curApkVersion){

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if(context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }

        Settings settings = new Settings();
        String mainDbFileName = settings.getDbFileName(context, TAG);
        Log.d(TAG, "mainDbFileName: " + mainDbFileName);

        if(mainDbFileName.isEmpty()){
            return false;
        }

        int currentVersion = 0;
        DbManager dbTableManager = new VersionTable(context, mainDbFileName);
        if (dbTableManager.isTableExistsWithoutCreating()) {
            SparseArray<HashMap<String,String>> rowList = dbTableManager.select(new String[]{"sqlite"});
            if (rowList != null && rowList.size() != 0) {
                currentVersion = Integer.valueOf(rowList.get(0).get("sqlite"));
            }
        }

        // The database is closed whether or not the table existed.
        dbTableManager.closeDatabase();

        Log.d(TAG, "currentVersion: " + currentVersion);

        if(currentVersion < curApkVersion) {
            return false;
        }

        return true;
    }

    /**
     * A directory entry only creates its folder. A file entry creates any missing parent folders,
     * reports its name through updateZipStatus, then copies its bytes, overwriting an existing
     * file.
     */
    private void unzipEntry(ZipFile zipFile, ZipEntry entry, String outputDir)
            throws IOException {

        if (entry.isDirectory()) {
            File entryDir = resolveEntryFile(outputDir, entry.getName());
            if (!entryDir.exists()) {
                createDir(entryDir);
            }
            return;
        }

        File outputFile = resolveEntryFile(outputDir, entry.getName());
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }

        updateZipStatus("" + entry.toString());
        BufferedInputStream inputStream = new BufferedInputStream(
                zipFile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(
                new FileOutputStream(outputFile));

        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            outputStream.close();
            inputStream.close();
        }

    }

    /**
     * Rejects entry names that resolve outside outputDir once canonicalised. With outputDir
     * /data/maps, the entry "../x" resolves to /data/x and throws. The appended separator makes a
     * sibling such as /data/maps2 fail the prefix test too.
     */
    private File resolveEntryFile(String outputDir, String entryName) throws IOException {
        File entryFile = new File(outputDir, entryName);
        File base = new File(outputDir).getCanonicalFile();
        File target = entryFile.getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryName);
        }
        return entryFile;
    }

    /**
     * mkdirs also returns false for a directory that already exists, which is why callers test
     * existence first. The RuntimeException thrown here is caught by unzipFile and turned into
     * false.
     */
    private void createDir(File dir) {
            Log.d(TAG, "Creating dir " + dir.getName());
        if (!dir.mkdirs()) {
            throw new RuntimeException("Can not create dir " + dir);
        }
    }

    /**
     * Called on the thread that runs copyMap, once per file entry, with the entry name, before its
     * bytes are copied.
     */
    public abstract void updateZipStatus(String status);
}
