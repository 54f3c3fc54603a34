/*
 * Typed reads and a long write on the same preferences file FotaPreferences opens; usable only
 * after FotaPreferences.init.
 */
package com.beltefen.iot_libs.utils;

/**
 * Typed access to the update client's preferences.
 */
public class SPF {

    public static boolean getBoolean(String key, boolean defValue) {
        return FotaPreferences.getPreferences().getBoolean(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return FotaPreferences.getPreferences().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        // Like putString, apply makes the value visible to getLong at once and saves it to disk
        // later.
        FotaPreferences.getPreferences().edit().putLong(key, value).apply();
    }
}
