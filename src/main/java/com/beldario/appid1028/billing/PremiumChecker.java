/*
 * Decides whether to offer the premium upsell using the premium flag, the phone language, the
 * paid-app flag and a per-app alert file. shouldShowOfferDialog starts from
 * shouldShowLanguagePrompt and adds a usage counter threshold or the presence of the alert file.
 */
package com.beldario.appid1028.billing;

import android.content.Context;

import com.beldario.appid1028.helper.Helper;
import com.beldario.appid1028.helper.LangHelper;
import com.beldario.appid1028.helper.MyPreferencesManager;
import com.beldario.appid1028.helper.Prefs;
import com.beldario.appid1028.helper.Settings;

import java.io.File;
import java.util.Locale;

public class PremiumChecker {

    /**
     * Should display language offer
     */
    public boolean shouldShowLanguagePrompt(LangHelper langHelper) {
        // phone lang
        final String phoneLang = Locale.getDefault().getLanguage();
        // is premium user
        boolean isPremium = Prefs.isPremium();
        // The checks run in order, and the first one that matches returns false.
        if (isPremium) {
            // full version of app was bought
            return false;
        } else if (langHelper.isLangDefLang(phoneLang)) {
            // phone lang is the default lang
            return false;
        } else if (!Prefs.isAppPaid()) {
            // app is not paid
            return false;
        }
        // The prompt appears only if langHelper does not treat an empty language code as the
        // default language.
        return !langHelper.isLangDefLang("");
    }

    /**
     * Should show offer dialog
     */
    public boolean shouldShowOfferDialog(Context context, MyPreferencesManager preferencesManager, LangHelper langHelper) {
        boolean warningFileExists = hasWarningFile(context);
        if (shouldShowLanguagePrompt(langHelper)) {
            // Shows when the counter has reached 5; for example, a count of 4 gives false unless
            // the alert file exists.
            return preferencesManager.loadIntPreferences("offline_map_show_calculate_counter") >= 5 || warningFileExists;
        }
        return false;
    }

    /**
     * Checks whether the alert file for the current app id exists in the app folder
     */
    public boolean hasWarningFile(Context context) {
        String appId = new Settings().getAppId(context);
        // An empty app id returns false without touching the file system.
        if (appId.isEmpty()) {
            return false;
        }
        String folderPath = new Helper(context).getMobotexFolder();
        // No separator is inserted, so the folder string is joined exactly as returned.
        String warningFilePath = folderPath + "alert_" + appId;
        return new File(warningFilePath).exists();
    }
}
