/*
 * Typed getters and setters over app-wide key/value preferences. Each method pairs one fixed key
 * string with a default and passes straight through to PrefsIoUtil, which reads and writes the
 * application's default shared preferences. Nothing is held in this class, so a value written by a
 * setter is what the next getter call on any screen sees. Related flags are stored in different
 * shapes: the paid flag as a string, premium access as an int and most others as booleans. The
 * getter that matches each setter's type must be used.
 */
package com.beldario.appid1028.helper;

public class Prefs {
    /**
     * These strings are the names under which values persist. Renaming one makes values saved
     * under the old name read back as the default.
     */
    private static final String UUID_PREF = "uuid_pref";
    private static final String ADMOB_BANNER_PREF = "admob_number_banner";
    private static final String PRICE_PREF = "price_pref";
    private static final String IS_TURN_ENABLED = "is_turn_enabled";
    private static final String LEFT_BORDER = "map_border_left";
    private static final String RIGHT_BORDER = "map_border_right";
    private static final String TOP_BORDER = "map_border_top";
    private static final String BOTTOM_BORDER = "map_border_bottom";
    private static final String IS_MILES = "is_miles";
    private static final String IS_PREMIUM_PREF = "offline_map_access";
    private static final String ROUTE_TYPE_PREF = "route_type";
    private static final String OFFLINE_MAP_NAME_PREF = "offline_map_name";
    private static final String IS_APP_PAID = "is_offline_map_paid";
    private static final String STYLE_FROM_WEB_REF = "style_level";
    private static final String STYLE_SAVED_LEVEL_REF = "saved_map_style_level";
    private static String IS_POWER_DEVICE_PREF = "is_power_device";
    private static final String GDPR_SEND_ANALYTICS_PREF = "gdpr_can_send_analytics";
    private static final String GDPR_ANALYTICS_PREF = "gdpr_analytics_pref";
    private static final String TAILOR_ADS_STATUS_PREF = "tailor_ads_status_pref";
    private static final String TAILOR_ADS_PREF = "tailor_ads_pref";
    /**
     * The server name is appended to this prefix, so each server gets its own key. For example,
     * server "a" is stored under map_build_date_v3_server_a.
     */
    private static final String MAP_DATE_SERVER_PREFIX = "map_build_date_v3_server_";

    public static void setMapDateFromServer(String server, String date) {
        PrefsIoUtil.setString(MAP_DATE_SERVER_PREFIX + server, date);
    }

    public static String getMapDateFromServer(String server) {
        // Yields an empty string when no date was stored for that server.
        return PrefsIoUtil.getString(MAP_DATE_SERVER_PREFIX + server, "");
    }

    public static String getOfflineMapName() {
        return PrefsIoUtil.getString(OFFLINE_MAP_NAME_PREF, "");
    }

    public static void setDevicePower(boolean devicePower) {
        PrefsIoUtil.setBoolean(IS_POWER_DEVICE_PREF, devicePower);
    }

    public static boolean isDevicePower() {
        // Defaults to true, so a device with no stored answer counts as powerful until
        // setDevicePower(false) is called.
        return PrefsIoUtil.getBoolean(IS_POWER_DEVICE_PREF, true);
    }

    /**
     * Reads STYLE_FROM_WEB_REF, a different key from the one setMapStyle writes. getSavedMapStyle
     * is the reader that sees setMapStyle's value.
     */
    public static int getMapStyleFromWeb() {
        return PrefsIoUtil.getInt(STYLE_FROM_WEB_REF, 0);
    }

    public static void setMapStyle(int styleCode) {
        PrefsIoUtil.setInt(STYLE_SAVED_LEVEL_REF, styleCode);
    }

    public static int getSavedMapStyle() {
        return PrefsIoUtil.getInt(STYLE_SAVED_LEVEL_REF, 0);
    }

    public static String isAppPaidString() {
        return PrefsIoUtil.getString(IS_APP_PAID, "0");
    }

    /**
     * Paid means the stored string differs from "0". An absent key reads as "0", so it counts as
     * unpaid.
     */
    public static boolean isAppPaid() {
        return !PrefsIoUtil.getString(IS_APP_PAID, "0").equals("0");
    }

    /**
     * true stores foot routing. false, which is also isRouteTypeFoot's default, means the other
     * route type.
     */
    public static void setRouteType(boolean isFoot) {
        PrefsIoUtil.setBoolean(ROUTE_TYPE_PREF, isFoot);
    }

    public static boolean isRouteTypeFoot() {
        return PrefsIoUtil.getBoolean(ROUTE_TYPE_PREF, false);
    }

    public static boolean isMiles() {
        return PrefsIoUtil.getBoolean(IS_MILES, false);
    }

    public static void setIsMiles(boolean b) {
        PrefsIoUtil.setBoolean(IS_MILES, b);
    }

    public static void savePrice(String price) {
        PrefsIoUtil.setString(PRICE_PREF, price);
    }

    public static String getPrice() {
        return PrefsIoUtil.getString(PRICE_PREF, "");
    }

    public static String getUUID() {
        return PrefsIoUtil.getString(UUID_PREF, "");
    }

    public static void setUUID(String uuid) {
        PrefsIoUtil.setString(UUID_PREF, uuid);
    }

    public static String getAdmobBanner() {
        return PrefsIoUtil.getString(ADMOB_BANNER_PREF, "");
    }

    /**
     * The primitive result is autoboxed, so this Boolean is never null.
     */
    public static Boolean isTurnEnabled() {
        return PrefsIoUtil.getBoolean(IS_TURN_ENABLED, false);
    }

    public static void setIsTurnEnabled(boolean b) {
        PrefsIoUtil.setBoolean(IS_TURN_ENABLED, b);
    }

    /**
     * The four map borders are read as strings and have no setter in this class. Each one returns
     * an empty string while unset.
     */
    public static String getLeftBorder() {
        return PrefsIoUtil.getString(LEFT_BORDER, "");
    }

    public static String getBottomBorder() {
        return PrefsIoUtil.getString(BOTTOM_BORDER, "");
    }

    public static String getRightBorder() {
        return PrefsIoUtil.getString(RIGHT_BORDER, "");
    }

    public static String getTopBorder() {
        return PrefsIoUtil.getString(TOP_BORDER, "");
    }

    /**
     * isPremium counts only the value 1 as premium, so 0, 2 or -1 all read as not premium.
     */
    public static void setPremium(int access) {
        PrefsIoUtil.setInt(IS_PREMIUM_PREF, access);
    }

    public static boolean isPremium() {
        return (PrefsIoUtil.getInt(IS_PREMIUM_PREF, 0) == 1);
    }

    /**
     * The consent values default to the restrictive side until their setters run: analytics
     * sending and tailored ads read false, and the two status ints read 0.
     */
    public static boolean isCanSendAnalytics() {
        return PrefsIoUtil.getBoolean(GDPR_SEND_ANALYTICS_PREF, false);
    }

    public static void setCanUserSendAnalytics(boolean b) {
        PrefsIoUtil.setBoolean(GDPR_SEND_ANALYTICS_PREF, b);
    }

    public static int getAnalyticsConsentStatus() {
        return PrefsIoUtil.getInt(GDPR_ANALYTICS_PREF, 0);
    }

    public static void setAnalyticsConsentStatus(int status) {
        PrefsIoUtil.setInt(GDPR_ANALYTICS_PREF, status);
    }

    public static void setTailorAdsStatus(int status) {
        PrefsIoUtil.setInt(TAILOR_ADS_STATUS_PREF, status);
    }

    public static int getTailorAdsStatus() {
        return PrefsIoUtil.getInt(TAILOR_ADS_STATUS_PREF, 0);
    }

    public static boolean isTailorAds() {
        return PrefsIoUtil.getBoolean(TAILOR_ADS_PREF, false);
    }

    public static void setTailorAds(boolean b) {
        PrefsIoUtil.setBoolean(TAILOR_ADS_PREF, b);
    }

    /**
     * Base URLs of the online geocoders (address search); a run may point them at another server.
     */
    public static String getBingUrl() {
        // The keys here are inline literals. The built-in address is returned only while the key
        // is absent.
        return PrefsIoUtil.getString("bing_url", "https://dev.virtualearth.net");
    }

    public static String getYandexUrl() {
        return PrefsIoUtil.getString("yandex_url", "https://geocode-maps.yandex.ru");
    }
}
