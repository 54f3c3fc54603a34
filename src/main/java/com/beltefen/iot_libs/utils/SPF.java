package com.beltefen.iot_libs.utils;

import com.beltefen.iot_libs.h.a_2;

/**
 * Typed access to the update client's preferences.
 */
public class SPF {

    public static boolean getBoolean(String key, boolean defValue) {
        return a_2.getPreferences().getBoolean(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return a_2.getPreferences().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        a_2.getPreferences().edit().putLong(key, value).apply();
    }
}
