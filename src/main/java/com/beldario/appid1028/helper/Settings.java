/*
 * Holds fixed configuration (server base addresses, purchase SKUs and analytics keys) and builds
 * the addresses and file names that depend on the current app id. getAppId prefers an id stored
 * under APP_ID over the fixed ID. The sqlite URL and the fallback database name are both built
 * from that id, so changing the stored id redirects both. getDbFileName asks a MapStartHelper for
 * the patch expansion file name. isDbPath tells such a name apart from the main<id>.sqlite form.
 */
package com.beldario.appid1028.helper;

import android.content.Context;
import android.util.Log;

import com.beldario.appid1028.tools.MapStartHelper;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings {
    public static final int USER_DB_VERSION = 5;
    public static final boolean isEasyMap = true;
    public static final String MAIN_URL = "http://mt.example";
    private static final String TAG = "Settings";
    private static final String ID = "1028";
    public static final String API_URL = "http://api.mt.example";
    public static final boolean SHOW_OFFLINE_MAP = true;
    public static final String MAP_SKU = "offline_map_access1028";
    public static final String MAP_SKU_SALE = "offline_map_access_sale";
    public static final boolean isLoadImagesFromWeb = true;
    private static final String CENTER_MENU = "/api.php?action=getMainMenuV2&lang=";
    public static final String APP_RELATIONS = "/appsRelations/api/getList/module/35561/v/1/";
    public static final String APP_RELATIONS2 = "/api.php?action=getRelation&relationVersion=3";
    public static final String ADMOB_FOR_MAP = "YOUR_ADMOB_AD_UNIT_ID";
    public static final String FLURRY_OFFLINE_MAPS = "YOUR_FLURRY_KEY_OFFLINE_MAPS";
    public static final String ANALYTICS_FOR_EASYMAP = "YOUR_ANALYTICS_ID_EASYMAP";
    public static final String FLURRY_GUIDE = "YOUR_FLURRY_KEY_GUIDE";
    public static final String ANALYTICS_FOR_GUIDE = "YOUR_ANALYTICS_ID_GUIDE";
    public static final String ANALYTICS_FOR_SERVICES = "YOUR_ANALYTICS_ID_SERVICES";
    public static final String ANALYTICS_FOR_REMINDERS = "YOUR_ANALYTICS_ID_REMINDERS";
    public static final String ANALYTICS_FOR_SHOW_COMPANY_INFO = "YOUR_ANALYTICS_ID_SHOW_COMPANY_INFO";
    public static final String ANALYTICS_FOR_TOURISTS = "YOUR_ANALYTICS_ID_TOURISTS";
    public static final String ANALYTICS_FOR_RESIDENTS = "YOUR_ANALYTICS_ID_RESIDENTS";
    public static final String ANALYTICS_FOR_TOURISTS_WITH_DATE = "YOUR_ANALYTICS_ID_TOURISTS_WITH_DATE";
    public static final String ANALYTICS_FOR_REMINDERS_CITY_GUIDES = "YOUR_ANALYTICS_ID_REMINDERS_CITY_GUIDES";
    public static final String FLURRY_OFFLINE_MAPS_ALONE = "YOUR_FLURRY_KEY_OFFLINE_MAPS_ALONE";
    public static final String FLURRY_GUIDE_SEPARATE = "YOUR_FLURRY_KEY_GUIDE_SEPARATE";
    public static final String ANALYTICS_FOR_SEPARATE_GUIDE = "YOUR_ANALYTICS_ID_SEPARATE_GUIDE";

    /**
     * The language comes from the device's default locale at each call, so a locale change alters
     * the next URL.
     */
    public static String getCenterMenuUrl(String appId) {
        // "&appId=" is appended after the language. Example: "en" and "1028" give API_URL +
        // "/api.php?action=getMainMenuV2&lang=en&appId=1028".
        return Settings.API_URL + CENTER_MENU + Locale.getDefault().getLanguage() + "&appId=" + appId;
    }

    public String getSqliteUrl(Context context) {
        // Example: app id 1028 gives MAIN_URL + "/files/sqliteForAll/1028/main.sqlite".
        return MAIN_URL + "/files/sqliteForAll/" + getAppId(context) + "/main.sqlite";
    }

    public String getDbFileName(Context context, String callerTag) {
        // The anonymous subclass gives updateZipStatus an empty body, so this lookup reports no
        // zip status anywhere.
        MapStartHelper mapStartHelper = new MapStartHelper(context, getAppId(context), new MyPreferencesManager(context)) {
            @Override
            public void updateZipStatus(String status) {
            }
        };
        // Returns whatever getAPKExpansionFiles yields for the "patch" kind.
        return mapStartHelper.getAPKExpansionFiles("patch");
    }

    // true unless the name has the form main<digits>.sqlite
    public static boolean isDbPath(String patchFile) {
        // The pattern is compiled on each call. find() with the ^ anchor checks only the start of
        // the name, so text after .sqlite still matches. For example, "main1028.sqlite" gives
        // false and "patch.zip" gives true.
        Pattern p = Pattern.compile("^main[0-9]+.sqlite");
        Matcher m = p.matcher(patchFile);
        return !m.find();
    }

    public String getDbFileNameIfDbNotExisting(Context context) {
        // Example: id 1028 gives "main1028.sqlite", the form for which isDbPath returns false.
        return "main" + getAppId(context) + ".sqlite";
    }

    /**
     * Returns the region chosen in the binder (the stored APP_ID) when one is stored, else the fixed ID.
     */
    public String getAppId(Context context) {
        // Logs the fixed ID, not the value this method returns.
        Log.d(TAG, "ID: " + ID);
        String stored = new MyPreferencesManager(context).loadStringPreferences("APP_ID");
        // An empty stored value falls back to ID "1028". Any other stored value is returned
        // unchanged.
        return stored.isEmpty() ? ID : stored;
    }
}
