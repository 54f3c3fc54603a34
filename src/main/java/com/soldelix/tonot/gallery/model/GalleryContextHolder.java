/*
 * Holds the application context for the gallery module: the first initContext stores the
 * application context of what it is given, later calls are ignored, and getContext returns null
 * until then.
 */
package com.soldelix.tonot.gallery.model;

import android.content.Context;

/**
 * the class to save context
 */
public class GalleryContextHolder {
    private static final GalleryContextHolder INSTANCE = new GalleryContextHolder();
    private Context mContext;

    private GalleryContextHolder() {
    }

    public static synchronized void initContext(Context context) {
        if (INSTANCE.mContext == null) {
            // save app context
            INSTANCE.mContext = context.getApplicationContext();
        }
    }

    public static Context getContext() {
        return INSTANCE.mContext;
    }

    public static String getModuleName() {
        return "gallery";
    }
}
