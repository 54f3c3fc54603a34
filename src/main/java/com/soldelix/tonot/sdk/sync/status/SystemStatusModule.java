/*
 * Process-wide module for the "systemstatus" sync channel. The scenes in this package send their
 * requests through getInstance, and messages pushed by the device arrive in onDataReceived. init
 * must run before any scene is used, since getInstance returns null until then.
 */
package com.soldelix.tonot.sdk.sync.status;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.sync.SequenceSyncModule;

public class SystemStatusModule extends SequenceSyncModule {
    @SuppressLint("StaticFieldLeak")
    private static SystemStatusModule instance = null;

    /**
     * Each call builds a new module and replaces the previous one.
     */
    public static void init(Context context) {
        instance = new SystemStatusModule(context);
    }

    public static SystemStatusModule getInstance() {
        return instance;
    }

    public SystemStatusModule(Context context) {
        super("systemstatus", context);
    }

    @Override
    protected void onDataReceived(SyncData data) {
        super.onDataReceived(data);
        int type = data.getInt("type");
        Logger.infoFormatted("SystemStatusModule", "onRetrive request type: %d", type);
        // Types 15 and 16 become local broadcasts announcing that recording started or stopped.
        // Other types are only logged after the base class has handled the message.
        switch (type) {
            case 15:
                Intent startIntent = new Intent("action.appstatus.recording.start");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(startIntent);
                break;
            case 16:
                Intent stopIntent = new Intent("action.appstatus.recording.stop");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(stopIntent);
                break;
        }
    }
}
