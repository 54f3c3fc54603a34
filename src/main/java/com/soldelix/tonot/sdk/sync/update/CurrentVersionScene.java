/*
 * Reads the device's current firmware version with one blocking type 1 request on the update
 * channel. The checkId sent is the phone's uptime in milliseconds. The reply is parsed into a
 * VersionInfo, and null is returned unless all six of its fields are non-empty, while a send
 * failure throws.
 */
package com.soldelix.tonot.sdk.sync.update;

import android.os.SystemClock;

import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.concurrent.Callable;

public class CurrentVersionScene implements Callable<String> {

    @Override
    public String call() throws Exception {
        return getCurrentVersion();
    }

    public String getCurrentVersion() throws BleException {
        Logger.info("CurrentVersionScene", "request current version");
        SyncData data = new SyncData();
        data.putString("checkId", String.valueOf(SystemClock.uptimeMillis()));
        data.putInt("type", 1);
        SyncData response = UpdateModule.getInstance().sendAndWait(data);

        VersionInfo fotaInfo = new VersionInfo(response);
        if (!fotaInfo.isValid()) {
            return null;
        }
        Logger.infoFormatted("CurrentVersionScene", "current version is %s", fotaInfo.version);
        return fotaInfo.version;
    }
}
