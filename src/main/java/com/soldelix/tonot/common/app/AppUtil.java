/*
 * Static helpers for converting dp to pixels, shortening version strings, showing or hiding the
 * soft keyboard, wrapping a nullable value in an Rx Observable and checking the device maker.
 */
package com.soldelix.tonot.common.app;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.veldafen.olog.OLog;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;

public class AppUtil {

    /**
     * Needs AppProperties to be initialized; adding 0.5 before the int cast rounds to the nearest
     * pixel for positive values, for example 7 dp at density 1.5 gives 10.5 + 0.5, which is 11.
     */
    public static int dpToPx(float value) {
        final float scale = AppProperties.getInstance().getDensity();

        return (int) (value * scale + 0.5f);
    }

    public static String simplifyVersion(String version) {
        Pattern p = Pattern.compile("[\\sa-z0-9A-Z]*\\.v([0-9]{2})([0-9]{2})([0-9]{2})\\.([0-9]*)");
        Matcher m = p.matcher(version);
        // Any string that does not match the whole pattern is returned unchanged.
        if (!m.matches()) {
            return version;
        }

        try {
            return String.format(Locale.US, "%d.%d.%d.%s",
                    Integer.parseInt(m.group(1)),
                    Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)),
                    m.group(4));
        } catch (Exception e) {
            // Any failure is logged and the input string is returned unchanged.
            OLog.error("AppUtil", "can't simply version. " + e.getMessage());
            return version;
        }
    }

    public static void hideSoftInput(Context context, View view) {
        if (context == null || view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            OLog.error("AppUtil", "can't get InputMethodManager");
        }
    }

    public static void toggleSoftInput(Context context, View view) {
        if (context == null || view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Toggles the keyboard for whichever window has focus; view is used only in the null
            // check.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            OLog.error("AppUtil", "can't get InputMethodManager");
        }
    }

    /**
     * A null value becomes an Observable that completes without emitting, and any other value an
     * Observable that emits it once.
     */
    public static <T> Observable<T> justOrEmpty(T t) {
        if (t == null) {
            return Observable.empty();
        }
        return Observable.just(t);
    }

    public static boolean isXiaomiDevice() {
        try {
            // Compares Build.MANUFACTURER with an exact, case-sensitive string; any exception
            // gives false.
            return Build.MANUFACTURER.equals("Xiaomi");
        } catch (Exception e) {
            return false;
        }
    }

}
