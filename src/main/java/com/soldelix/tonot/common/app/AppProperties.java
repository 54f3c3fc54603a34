/*
 * Holds a process-wide instance of screen pixel size, density, version name and the Context it was
 * given. The values are read once when the instance is built. initialize() must run before
 * getInstance(), which otherwise throws; calling it again replaces the instance.
 */
package com.soldelix.tonot.common.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.soldelix.tonot.common.screen.CommonTypes;

public class AppProperties {
    /**
     * The static field keeps the Context for the life of the process, and the annotation stops
     * lint from flagging that.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppProperties instance = null;
    private final Context mAppContext;
    private final CommonTypes.Size screenSize;
    private final float density;
    private final String versionName;

    public static void initialize(Context appContext, String versionName) {
        instance = new AppProperties(appContext, versionName);
    }

    public static AppProperties getInstance() {
        if (instance == null) {
            throw new RuntimeException("Please init AppProperties first!");
        }
        return instance;
    }

    private AppProperties(Context appContext, String versionName) {
        mAppContext = appContext;
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
        // The screen size comes from the default display once, so it does not follow later
        // rotation or display changes.
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        screenSize = new CommonTypes.Size(displaymetrics.widthPixels, displaymetrics.heightPixels);
        density = mAppContext.getResources().getDisplayMetrics().density;
        this.versionName = versionName;
    }

    public CommonTypes.Size getScreenSize() {
        return screenSize;
    }

    public float getDensity() {
        return density;
    }

    public String getPackageName() {
        return mAppContext.getPackageName();
    }

    public String getVersionName() {
        return versionName;
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public @ColorInt int getColor(@ColorRes int resId) {
        // Returns the resolved ARGB value for a color resource.
        return mAppContext.getResources().getColor(resId);
    }
}
