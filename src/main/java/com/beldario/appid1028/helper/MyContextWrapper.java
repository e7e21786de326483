/*
 * Used at startup to give a context resources in a chosen language.
 */
package com.beldario.appid1028.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * A context whose resources use the given language (for attachBaseContext).
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String lang) {
        Locale locale = new Locale(lang);
        // This also changes the process-wide default locale, which affects String.format and
        // Locale.getDefault everywhere.
        Locale.setDefault(locale);
        // The configuration is copied, so the original context's configuration is left unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return new MyContextWrapper(context.createConfigurationContext(config));
    }
}
