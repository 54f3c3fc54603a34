/*
 * Holds the single "photo" sync channel that every scene in this package sends through. init must
 * run before getInstance, which returns null until then. Its own requests are photo sync (type
 * 0x01) and video sync (type 0x02), and each blocks in sendAndWait.
 */
package com.soldelix.tonot.sdk.sync.command;

import android.annotation.SuppressLint;
import android.content.Context;

import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.sync.SequenceSyncModule;

public class PhotoSyncModule extends SequenceSyncModule {

    @SuppressLint("StaticFieldLeak")
    private static PhotoSyncModule instance;

    /**
     * Each call replaces the previous instance. Keeping only the application context means the
     * static field never holds an activity.
     */
    public static void init(Context context) {
        instance = new PhotoSyncModule(context.getApplicationContext());
    }

    public static PhotoSyncModule getInstance() {
        return instance;
    }

    private PhotoSyncModule(Context context) {
        super("photo", context);
    }

    public void requestPhotoSync() throws BleException {
        SyncData syncData = new SyncData();
        syncData.putInt("type", 0x01);
        sendAndWait(syncData);
    }

    public void requestVideoSync() throws BleException {
        SyncData syncData = new SyncData();
        syncData.putInt("type", 0x02);
        sendAndWait(syncData);
    }

    @Override
    protected void onConnectStateChanged(boolean connect) {
        super.onConnectStateChanged(connect);
        Logger.infoFormatted("FeatureModule", "connect state: %b", connect);
    }

}
