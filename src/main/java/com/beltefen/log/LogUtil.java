/*
 * Gates debug logging: d forwards to android.util.Log only while showTrace is true.
 */
package com.beltefen.log;

import android.util.Log;

/**
 * The update client's log; silent unless traces are shown.
 */
public class LogUtil {
    public static boolean showTrace = false;

    public static void d(String tag, String msg) {
        if (showTrace) {
            Log.d(tag, msg);
        }
    }
}
