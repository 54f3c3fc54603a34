/*
 * Turns the device's camera indicator on or off with a type 8 message that carries the flag under
 * icio, the same key the status scenes read back. The reply is ignored, and send errors propagate
 * out of call.
 */
package com.soldelix.tonot.sdk.sync.status;

import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.concurrent.Callable;

public class SetCameraIndicatorCallable implements Callable<Void> {
    private boolean indicatorEnabled;

    public SetCameraIndicatorCallable(boolean indicatorEnabled) {
        this.indicatorEnabled = indicatorEnabled;
    }

    @Override
    public Void call() throws Exception {
        Logger.infoFormatted("SetCameraIndicatorScene", "set camera indicator to %b", indicatorEnabled);
        SyncData data = new SyncData();
        data.putInt("type", 8);
        data.putBoolean("icio", this.indicatorEnabled);
        SystemStatusModule.getInstance().sendAndWait(data);
        return null;
    }
}
