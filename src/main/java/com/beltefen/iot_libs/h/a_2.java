package com.beltefen.iot_libs.h;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The update client's preferences.
 */
public class a_2 {
    public static final String fS = "deviceId";

    private static SharedPreferences preferences;

    public static void z(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("fota_sdk", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        return preferences.getString(key, "");
    }
}
