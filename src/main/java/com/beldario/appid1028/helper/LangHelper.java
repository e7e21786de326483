/*
 * Compares a language code with the configured default language.
 */
package com.beldario.appid1028.helper;

/**
 * The app's default language, from the configuration key "def_lang" ("" when the configuration
 * names none).
 */
public class LangHelper {

    private final MyPreferencesManager preferences;

    public LangHelper(MyPreferencesManager preferences) {
        this.preferences = preferences;
    }

    public boolean isLangDefLang(String lang) {
        // The match ignores case, so "EN" matches "en". With no default configured, only an empty
        // string matches.
        return preferences.loadStringPreferences("def_lang").equalsIgnoreCase(lang);
    }
}
