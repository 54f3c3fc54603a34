/*
 * Parcelable holder for a Wi-Fi connection result: network name, address, a TCP port and an int
 * reason. It moves through a Parcel via CREATOR and writeToParcel.
 */
package com.soldelix.tonot.sdk.event;

import android.os.Parcel;
import android.os.Parcelable;

public class GlassWifiConnectStateEvent implements Parcelable {
    public String ssid;
    public String ipAddress;
    /**
     * Kept as a plain int with no range check here; GlassUtils.isValidPort accepts only 1 to
     * 65535.
     */
    public int tcpChannelPort;
    public int reason;

    /**
     * createFromParcel hands off to the private constructor, and newArray just allocates a typed
     * array.
     */
    public static final Creator<GlassWifiConnectStateEvent> CREATOR = new Creator<GlassWifiConnectStateEvent>() {
        @Override
        public GlassWifiConnectStateEvent createFromParcel(Parcel in) {
            return new GlassWifiConnectStateEvent(in);
        }

        @Override
        public GlassWifiConnectStateEvent[] newArray(int size) {
            return new GlassWifiConnectStateEvent[size];
        }
    };

    public GlassWifiConnectStateEvent() {
    }

    /**
     * The read order must match writeToParcel: ssid, ipAddress, tcpChannelPort, reason. A null
     * string written by writeString reads back as null.
     */
    private GlassWifiConnectStateEvent(Parcel in) {
        this.ssid = in.readString();
        this.ipAddress = in.readString();
        this.tcpChannelPort = in.readInt();
        this.reason = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ssid);
        dest.writeString(this.ipAddress);
        dest.writeInt(this.tcpChannelPort);
        dest.writeInt(this.reason);
    }
}
