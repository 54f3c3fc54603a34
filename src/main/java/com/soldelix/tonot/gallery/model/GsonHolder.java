/*
 * Shares one Gson instance, created when the class initializes, for serializing the cache index.
 */
package com.soldelix.tonot.gallery.model;

import com.google.gson.Gson;

public class GsonHolder {
    private static Gson gson;

    static {
        gson = new Gson();
    }

    public static Gson getGson() {
        return gson;
    }
}
