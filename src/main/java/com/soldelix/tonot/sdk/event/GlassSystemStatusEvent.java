/*
 * Carries a snapshot of device status across a Parcel: online state, battery, storage totals,
 * volume, charging, recording time, camera indicator and upload settings. writeToParcel and the
 * private Parcel constructor must keep the same field order and encodings, because the Parcel
 * stores no field names.
 */
package com.soldelix.tonot.sdk.event;

import android.os.Parcel;
import android.os.Parcelable;

public class GlassSystemStatusEvent implements Parcelable {
    public boolean online;
    public int batteryLevel;
    public long totalSpace;
    public long freeSpace;
    public int systemVolume;
    public boolean charging;
    public long recordingDuration;
    public boolean cameraIndicatorOn;
    public boolean autoUploadEnabled;
    public String autoUploadStatus;

    /**
     * Android's Parcelable contract looks up this public static CREATOR to rebuild instances.
     * createFromParcel hands off to the private constructor, and newArray only allocates a typed
     * array.
     */
    public static final Creator<GlassSystemStatusEvent> CREATOR = new Creator<GlassSystemStatusEvent>() {
        @Override
        public GlassSystemStatusEvent createFromParcel(Parcel in) {
            return new GlassSystemStatusEvent(in);
        }

        @Override
        public GlassSystemStatusEvent[] newArray(int size) {
            return new GlassSystemStatusEvent[size];
        }
    };

    public GlassSystemStatusEvent() {
    }

    private GlassSystemStatusEvent(Parcel in) {
        // A boolean written as a byte reads back true for any nonzero byte, though writeToParcel
        // only ever writes 0 or 1.
        this.online = in.readByte() != 0;
        this.batteryLevel = in.readInt();
        this.totalSpace = in.readLong();
        this.freeSpace = in.readLong();
        this.systemVolume = in.readInt();
        this.charging = in.readByte() != 0;
        this.recordingDuration = in.readLong();
        // cameraIndicatorOn and autoUploadEnabled travel as ints, not bytes like online and
        // charging. Only the value 1 reads back as true.
        this.cameraIndicatorOn = in.readInt() == 1;
        this.autoUploadEnabled = in.readInt() == 1;
        // readString gives back null when a null autoUploadStatus was written.
        this.autoUploadStatus = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: online, batteryLevel, totalSpace, freeSpace, systemVolume, charging,
        // recordingDuration, cameraIndicatorOn, autoUploadEnabled, autoUploadStatus. Changing one
        // side without the other shifts every later read.
        dest.writeByte((byte) (this.online ? 1 : 0));
        dest.writeInt(this.batteryLevel);
        dest.writeLong(this.totalSpace);
        dest.writeLong(this.freeSpace);
        dest.writeInt(this.systemVolume);
        dest.writeByte((byte) (this.charging ? 1 : 0));
        dest.writeLong(this.recordingDuration);
        dest.writeInt(this.cameraIndicatorOn ? 1 : 0);
        dest.writeInt(this.autoUploadEnabled ? 1 : 0);
        dest.writeString(this.autoUploadStatus);
    }
}
