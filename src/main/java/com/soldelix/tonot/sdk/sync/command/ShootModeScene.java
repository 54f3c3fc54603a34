/*
 * Sets the device's shoot mode with a type 0x04 request carrying videoMode and sduMode. It returns
 * true once sendAndWait returns and false after logging a BleException.
 */
package com.soldelix.tonot.sdk.sync.command;

import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.concurrent.Callable;

public class ShootModeScene implements Callable<Boolean> {
    private int videoMode;
    private int sduMode;

    public ShootModeScene(int videoMode, int sduMode) {
        this.videoMode = videoMode;
        // A videoMode of 0 forces sduMode to 0: ShootModeScene(0, 5) sends vsdu 0, while
        // ShootModeScene(1, 5) sends vsdu 5.
        if (this.videoMode == 0) {
            this.sduMode = 0;
        } else {
            this.sduMode = sduMode;
        }
    }

    @Override
    public Boolean call() throws Exception {
        SyncData syncData = new SyncData();
        syncData.putInt("type", 0x04);
        syncData.putInt("videoMode", videoMode);
        syncData.putInt("vsdu", sduMode);

        try {
            PhotoSyncModule.getInstance().sendAndWait(syncData);
            return true;
        } catch (BleException e) {
            Logger.error("ShootModeScene", "block send failed. ", e);
        }
        return false;
    }
}
