/*
 * Static helpers: a shared Gson, null-safe string, collection and byte checks, dp-to-pixel
 * conversion, a cached status bar height, the app version name and launching another app. The
 * version and launch helpers take their Context from AppProperties. Static fields keep the random
 * generator, the Gson instance and the cached height shared by all callers.
 */
package com.soldelix.tonot.common.screen;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.Gson;
import com.soldelix.tonot.common.app.AppProperties;
import com.veldafen.olog.OLog;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Random;

public class MiscUtils {
    /**
     * Created lazily by setRandomSeed; null until that is first called.
     */
    static Random random;

    static Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    /**
     * Creation is guarded by the class lock so concurrent first calls share one instance; the seed
     * itself is applied outside the lock.
     */
    public static void setRandomSeed(long seed) {
        synchronized (MiscUtils.class) {
            if (random == null)
                random = new Random();
        }
        random.setSeed(seed);
    }

    /**
     * Two nulls are equal; a single null is unequal to anything.
     */
    public static boolean equalsString(String s1, String s2) {
        if (s1 == null && s2 == null) return true;
        return s1 != null && s1.equals(s2);
    }

    public static boolean isEmptyString(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmptyCollection(Collection collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isEmptyBytes(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest for positive values; e.g. 10 dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * -1 marks not yet computed; any other value is returned as is.
     */
    static int cachedStatusBarHeight = -1;

    public static int getStatusBarHeight(Context ctx) {
        if (-1 == cachedStatusBarHeight) {
            // 25 dp is the fallback kept if the reflective lookup below fails, and it then stays
            // cached as the result.
            cachedStatusBarHeight = MiscUtils.dpToPx(ctx, 25);

            try {
                // Reads the platform's internal status_bar_height resource id by reflection, then
                // resolves it to pixels for this device.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resId = Integer.parseInt(field.get(obj).toString());
                cachedStatusBarHeight = ctx.getResources().getDimensionPixelSize(resId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return cachedStatusBarHeight;
    }

    /**
     * Returns the versionName of this app's own package, or null if the lookup fails.
     */
    public static String getVersionName() {
        String versionName = null;
        try {
            Context appCtx = AppProperties.getInstance().getAppContext();
            PackageInfo packageInfo = appCtx.getPackageManager()
                    .getPackageInfo(appCtx.getPackageName(),
                            PackageManager.GET_CONFIGURATIONS);
            versionName = packageInfo.versionName;
        } catch (Exception ex) {
            OLog.error("MiscUtils", "getVersionName failed ");
        }

        return versionName;
    }

    static double DEG_TO_RAD = 0.01745329252;
    static double EARTH_RADIUS_M = 6.3706935E6;

    /**
     * Starts the given component if the package manager can resolve it; otherwise opens a web page
     * built from the package name in a viewing activity, only logging if none can handle it.
     */
    public static void openApp(String packageName, String appEntry) {
        Context appCtx = AppProperties.getInstance().getAppContext();
        Intent intent = new Intent();
        // NEW_TASK is required because the activity is started from an application Context, not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName cn = new ComponentName(packageName, appEntry);
        intent.setComponent(cn);
        if (intent.resolveActivityInfo(appCtx.getPackageManager(),
                PackageManager.MATCH_DEFAULT_ONLY) != null) {
            appCtx.startActivity(intent);
        } else {
            String url = "http://a.app.qq.com/o/simple.jsp?pkgname=" + packageName;
            Uri uri = Uri.parse(url);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                appCtx.startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                OLog.info("MiscUtils", "Activity not found");
            }
        }
    }

    /**
     * Treats null as false when unboxing.
     */
    public static boolean isTrue(Boolean value) { return value != null && value; }
}
