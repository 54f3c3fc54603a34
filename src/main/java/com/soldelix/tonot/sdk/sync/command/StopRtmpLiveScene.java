/*
 * Stops the device's live stream with a type 0x07 request. call returns true when sendAndWait
 * returns and false on any exception, logging only the exception's message.
 */
package com.soldelix.tonot.sdk.sync.command;

import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.concurrent.Callable;

/**
 * 停止直播
 */
public class StopRtmpLiveScene implements Callable<Boolean> {
    @Override
    public Boolean call() throws Exception {
        SyncData data = new SyncData();
        data.putInt("type", 0x07);

        try {
            PhotoSyncModule.getInstance().sendAndWait(data);
            return true;
        } catch (Exception e) {
            Logger.error("StopRtmpLiveScene", "stop rtmp live failed. " + e.getMessage());
        }
        return false;
    }
}
