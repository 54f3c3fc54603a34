/*
 * Keeps boolean flags in the private "app_settings" preferences file, which is opened on each call
 * through the app context that AppProperties holds.
 */
package com.soldelix.tonot.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldelix.tonot.common.app.AppProperties;

/**
 * App-wide user choices, such as "do not remind again", kept in SharedPreferences.
 */
public class AppSettings {

    private static SharedPreferences getPreferences() {
        return AppProperties.getInstance().getAppContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // getBoolean that follows already sees the new value.
        getPreferences().edit().putBoolean(key, value).apply();
    }
}
