/*
 * Sets the device's system volume with a type 3 message and reports the outcome as a Boolean.
 */
package com.soldelix.tonot.sdk.sync.status;

import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.concurrent.Callable;

public class SetSystemVolumeScene implements Callable<Boolean> {
    private int volume;

    public SetSystemVolumeScene(int volume) {
        this.volume = volume;
    }

    @Override
    public Boolean call() throws Exception {
        SyncData data = new SyncData();
        data.putInt("type", 3);
        data.putInt("systemVolume", volume);
        // Only a BleException is logged and turned into false; any other exception from
        // sendAndWait still propagates out of call. The volume is sent as given, with no range
        // check.
        try {
            SystemStatusModule.getInstance().sendAndWait(data);
        } catch (BleException e) {
            Logger.error("SetSystemVolumeScene", "set volume failed. ", e);
            return false;
        }
        return true;
    }
}
