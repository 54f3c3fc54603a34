/*
 * Answers connectivity and Wi-Fi questions through the Android system services, and returns false
 * or null when a service or value is missing. Hotspot state and hotspot SSID are read through
 * reflection on WifiManager, and reflection failures are caught and turned into false or null.
 * WifiApInfo is a Gson-serializable ssid/password pair built from a GlassNetworkInfo.
 */
package com.soldelix.tonot.common.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.sdk.media.GlassNetworkInfo;
import com.veldafen.olog.OLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class NetUtils {
    public static class WifiApInfo {
        /**
         * Gson writes and reads these fields under the JSON keys "ssid" and "password".
         */
        @SerializedName("ssid") public String ssid;
        @SerializedName("password") public String password;
    }

    public static WifiApInfo toWifiApInfo(@NonNull GlassNetworkInfo apInfo) {
        WifiApInfo wifiApInfo = new WifiApInfo();
        wifiApInfo.ssid = apInfo.getSsid();
        wifiApInfo.password = apInfo.getPassword();
        return wifiApInfo;
    }

    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Checks only isAvailable() on the active network, which can be true before the
            // network is fully connected.
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
        }
        return false;
    }

    public static boolean isMobileConnected(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Queries the cellular network by legacy type constant and requires an established
            // connection.
            final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return (networkInfo != null && networkInfo.isConnected());
        }
        return false;
    }

    public static boolean isWifiConnected(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            final NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return (networkInfo != null && networkInfo.isConnected());
        }
        return false;
    }

    public static boolean isWifiEnabled(final Context context) {
        // WifiManager is taken from the application context rather than the caller's context.
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            return manager.isWifiEnabled();
         }
        return false;

    }

    public static boolean isWifiApEnabled(final Context context) {
        try {
            WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // isWifiApEnabled is not part of the public WifiManager API, so it is looked up by
            // name; getMethod also finds public methods declared on superclasses.
            Method method = mWifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            // Any lookup, access or invoke failure, or a null result, ends in the catch blocks and
            // returns false.
            return (Boolean) method.invoke(mWifiManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getWifiApSsid(WifiManager wifiManager) {
        try {
            // getDeclaredMethod sees only methods declared on the runtime class itself, so one
            // declared on a superclass raises NoSuchMethodException and the method returns null.
            Method method = wifiManager.getClass().getDeclaredMethod("getWifiApConfiguration");
            if (method == null) {
                return null;
            }
            Object configObj = method.invoke(wifiManager);
            if (configObj == null) {
                return null;
            }

            WifiConfiguration config = (WifiConfiguration) configObj;
            // The public SSID field is used when set; otherwise the SSID is read from a field
            // named mWifiApProfile, if the class declares one.
            if (config.SSID != null) {
                return config.SSID;
            }

            Field field = WifiConfiguration.class.getDeclaredField("mWifiApProfile");
            if (field == null) {
                return null;
            }

            field.setAccessible(true);
            configObj = field.get(config);
            field.setAccessible(false);
            if (configObj == null) {
                return null;
            }

            // Reads an SSID field declared on the runtime class of the profile object; a null
            // value returns null.
            field = configObj.getClass().getDeclaredField("SSID");
            field.setAccessible(true);
            configObj = field.get(configObj);
            if (configObj == null) {
                return null;
            }

            field.setAccessible(false);
            return (String) configObj;
        } catch (Exception e) {
            OLog.error("NetUtils", "get wifiAp ssid failed", e.getMessage());
        }
        return null;
    }

    public static String getConnectedSsid(WifiManager wiFiManager) {
        WifiInfo wifiInfo = wiFiManager.getConnectionInfo();
        // An IP address of 0 means no address has been assigned, so this case counts as not
        // connected.
        if (wifiInfo == null || wifiInfo.getIpAddress() == 0) {
            return null;
        }

        String ssid = wifiInfo.getSSID();
        // getSSID() returns UTF-8 names wrapped in double quotes, so those quotes are removed; for
        // example "\"Home\"" becomes Home, while an unquoted value is returned as it is.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }
}
