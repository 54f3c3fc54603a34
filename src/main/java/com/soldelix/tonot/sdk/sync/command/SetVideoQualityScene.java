/*
 * Sends a video quality setting (type 0x05) to the device. It reports true if sendAndWait returned
 * and false if it threw a BleException, which is logged.
 */
package com.soldelix.tonot.sdk.sync.command;

import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.concurrent.Callable;

public class SetVideoQualityScene implements Callable<Boolean> {
    private String videoQuality;

    public SetVideoQualityScene(int videoQuality) {
        // Only 0 and 1 are mapped, to "high" and "1080p". Any other value leaves videoQuality
        // null, and call puts that null into the request.
        switch (videoQuality) {
            case 0:
                this.videoQuality = "high";
                break;
            case 1:
                this.videoQuality = "1080p";
                break;
            default:
                break;
        }
    }

    @Override
    public Boolean call() {
        SyncData syncData = new SyncData();
        syncData.putInt("type", 0x05);
        syncData.putString("videoQuality", videoQuality);

        try {
            PhotoSyncModule.getInstance().sendAndWait(syncData);
            return true;
        } catch (BleException e) {
            Logger.error("SetVideoQualityScene", "set video quality failed. ", e);
        }
        return false;
    }
}
