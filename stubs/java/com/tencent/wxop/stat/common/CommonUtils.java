package com.tencent.wxop.stat.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the MTA analytics SDK's CommonUtils (not served; the analytics service is not
 * rebuilt): the values the event classes read, from the phone itself.
 */
public class CommonUtils {
    private static final AtomicInteger index = new AtomicInteger();

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isValid(String value) {
        return value != null && value.trim().length() != 0;
    }

    /**
     * The event's number in this process.
     */
    public static Integer getIndex(Context context) {
        return index.incrementAndGet();
    }

    /**
     * ConnectivityManager's type of the active network (1 is Wi-Fi), or -1 with none.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null ? info.getType() : -1;
    }

    /**
     * The difference from the server's clock in seconds; there is no server, so 0.
     */
    public static long getDts(Context context, boolean refresh) {
        return 0;
    }

    public static String getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getNetworkOperator() : null;
    }

    public static boolean isNctsEnabled(Context context) {
        return false;
    }
}
