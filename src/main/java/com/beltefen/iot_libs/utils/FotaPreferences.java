/*
 * Static access to one SharedPreferences file named "fota_sdk" in private mode. init must run
 * before any other method, since until then the static field is null and every call throws
 * NullPointerException.
 */
package com.beltefen.iot_libs.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The update client's preferences.
 */
public class FotaPreferences {
    public static final String KEY_DEVICE_ID = "deviceId";

    private static SharedPreferences preferences;

    public static void init(Context context) {
        // The application context is stored instead of the given one, so the static field does not
        // keep a passed-in Activity alive.
        preferences = context.getApplicationContext().getSharedPreferences("fota_sdk", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background, while getString sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        // A missing key yields "" rather than null.
        return preferences.getString(key, "");
    }
}
