/*
 * Asks the device for its extended settings over the system status channel and turns the reply
 * into an AdvanceDeviceInfo. call delegates to getAdvanceDeviceInfo so the request can run on an
 * executor. The calling thread blocks in sendAndWait until the device answers, and any exception
 * from it propagates to the caller.
 */
package com.soldelix.tonot.sdk.sync.status;

import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.TimeZone;
import java.util.concurrent.Callable;

public class AdvanceDeviceInfoScene implements Callable<AdvanceDeviceInfo> {

    @Override
    public AdvanceDeviceInfo call() throws Exception {
        return getAdvanceDeviceInfo();
    }

    public AdvanceDeviceInfo getAdvanceDeviceInfo() throws Exception {
        Logger.info("GetAdvanceDeviceInfoScene", "request system status");
        SyncData data = new SyncData();
        data.putInt("type", 1);
        data.putLong("phone_time", System.currentTimeMillis());
        data.putString("phone_time_zone", TimeZone.getDefault().getID());
        data.putInt("mute_audio", 1);
        data.putInt("systemVolume", 1);
        data.putInt("video_mode", 1);
        data.putInt("videoQuality", 1);
        data.putBoolean("icio", true);
        data.putBoolean("iaue", true);
        SyncData response = SystemStatusModule.getInstance().sendAndWait(data);
        AdvanceDeviceInfo info = new AdvanceDeviceInfo();
        // systemVolume is read without a default. When the device omits them, the fields below
        // fall back to video mode 0, quality "high", indicator on, segment duration -1 and auto
        // upload off.
        info.systemVolume = response.getInt("systemVolume");
        // Muted only when mute_audio is exactly 1; a missing key reads as 0 and so as unmuted, as
        // would a value such as 2.
        info.muteAudio = (response.getInt("mute_audio",0) == 1);
        info.videoMode = response.getInt("video_mode", 0);
        info.videoQuality = response.getString("videoQuality","high");
        info.cameraIndicatorOn = response.getBoolean("icio", true);
        info.videoSegmentDuration = response.getInt("vsdu", -1);
        info.autoUploadEnabled = response.getBoolean("iaue", false);
        return info;
    }
}
