/*
 * A bound Android service that builds one GattSyncManager from the application context in onCreate
 * and hands its binder to clients; onDestroy only logs.
 */
package com.soldelix.tonot.sdk.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;
import com.soldelix.tonot.sdk.log.Logger;

public class SyncService extends Service {
    private IBinder binder;

    @Override
    public void onCreate() {
        Logger.verbose("SyncService", "onCreate be called.");
        GattSyncManager manager = new GattSyncManager(getApplicationContext());
        // The binder is created once per service instance, so every binding gets the same manager.
        binder = manager.asBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.verbose("SyncService", "onBind be called");
        return binder;
    }

    @Override
    public void onDestroy() {
        Logger.verbose("SyncService", "onDestroy be called.");
    }
}
