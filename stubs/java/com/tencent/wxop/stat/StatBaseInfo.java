package com.tencent.wxop.stat;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the MTA analytics SDK's StatBaseInfo (not served; the analytics service is not
 * rebuilt): no key, channel or custom user is configured; the machine id is the Android id.
 */
public class StatBaseInfo {
    public static String getChannel(Context context) {
        return null;
    }

    public static String getUserKey(Context context) {
        return null;
    }

    public static String getCustomUserId(Context context) {
        return null;
    }

    public static String getMachineId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
