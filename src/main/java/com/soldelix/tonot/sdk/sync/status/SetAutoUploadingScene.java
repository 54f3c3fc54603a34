/*
 * Sends the Wi-Fi name and password the device should use for auto uploading, as a type 9 message
 * on the system status channel. Both values pass through HexUtils.nullToEmpty once, at
 * construction. The reply is awaited but not read, so call returns null when the send succeeds and
 * lets any send failure propagate.
 */
package com.soldelix.tonot.sdk.sync.status;

import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.HexUtils;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.concurrent.Callable;

public class SetAutoUploadingScene implements Callable<Void> {
    private String wifiName;
    private String wifiPassword;

    public SetAutoUploadingScene(String wifiName, String wifiPassword) {
        this.wifiName = HexUtils.nullToEmpty(wifiName);
        this.wifiPassword = HexUtils.nullToEmpty(wifiPassword);
    }

    @Override
    public Void call() throws Exception {
        Logger.infoFormatted("SetAutoUploadingScene", "set auto uploading wifi: %s", wifiName);
        SyncData data = new SyncData();
        data.putInt("type", 9);
        data.putString("atus", wifiName);
        data.putString("atup", wifiPassword);
        SystemStatusModule.getInstance().sendAndWait(data);
        return null;
    }
}
