/*
 * Plain holder for the extended device settings that AdvanceDeviceInfoScene fills from a system
 * status reply.
 */
package com.soldelix.tonot.sdk.sync.status;

public class AdvanceDeviceInfo {
    public int systemVolume;
    public boolean muteAudio;
    public boolean cameraIndicatorOn;
    public boolean autoUploadEnabled;
    public int videoMode;
    public String videoQuality;
    public int videoSegmentDuration;
}
