/*
 * Starts an RTMP live stream on the device. The constructor builds the stream URL from host and
 * port, and startLive sends it as a type 0x06 request and returns the reply's errorCode.
 */
package com.soldelix.tonot.sdk.sync.command;

import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * 发送开启直播
 */
public class StartRtmpLiveScene implements Callable<Integer> {

    private final String liveUrl;

    public StartRtmpLiveScene(String ipAdder, int port) {
        // Locale.ENGLISH keeps the port in ASCII digits whatever the default locale.
        this.liveUrl = String.format(Locale.ENGLISH,
                "rtmp://%s:%d/live/tonot-resolution:912-videoBitRate:2000000", ipAdder, port);
        Logger.infoFormatted("StartRtmpLiveScene", "call start live url: %s", liveUrl);
    }

    @Override
    public Integer call() throws Exception {
        return startLive();
    }

    public Integer startLive() throws Exception {
        SyncData data = new SyncData();
        // 0x06 发送直播地址
        data.putInt("type", 0x06);
        // 直播地址
        data.putString("rtmp_live_url", liveUrl);

        try {
            SyncData result = PhotoSyncModule.getInstance().sendAndWait(data);
            // A reply without errorCode also yields -1, the same value returned after any
            // exception.
            return result.getInt("errorCode", -1);
        } catch (Exception e) {
            Logger.error("StartRtmpLiveScene", "start rtmp live failed. ", e);
        }

        return -1;
    }
}
