/*
 * Lazily creates one shared sync module for the "core" channel; the context from the first
 * getInstance call is kept and any later one is ignored.
 */
package com.soldelix.tonot.sdk.sync;

import android.annotation.SuppressLint;
import android.content.Context;

public class CoreSyncModule extends SequenceSyncModule {

    @SuppressLint("StaticFieldLeak")
    private static CoreSyncModule instance;

    public CoreSyncModule(Context context) {
        super("core", context);
    }

    public static CoreSyncModule getInstance(Context context) {
        if (instance == null) {
            instance = new CoreSyncModule(context);
        }

        return instance;
    }
}
