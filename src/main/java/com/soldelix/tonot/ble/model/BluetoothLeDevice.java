/*
 * Holds a scanned BluetoothDevice in final fields with its RSSI, raw advertisement bytes and
 * timestamp, and is Parcelable so it can travel in Bundles and Intents. The address and name are
 * read from the wrapped device on each call.
 */
package com.soldelix.tonot.ble.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device seen in a scan, with its signal strength, advertisement and the time it was seen.
 */
public class BluetoothLeDevice implements Parcelable {

    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;
    private final long timestamp;

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestamp = timestamp;
    }

    private BluetoothLeDevice(Parcel in) {
        // Reads in the same order writeToParcel writes: device, rssi, scanRecord, timestamp.
        // Changing one side without the other misreads every later field.
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();
        // Returns null when a null array was written, so scanRecord can be null after a round
        // trip.
        scanRecord = in.createByteArray();
        timestamp = in.readLong();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
        dest.writeLong(timestamp);
    }

    public static final Creator<BluetoothLeDevice> CREATOR = new Creator<BluetoothLeDevice>() {
        @Override
        public BluetoothLeDevice createFromParcel(Parcel in) {
            return new BluetoothLeDevice(in);
        }

        @Override
        public BluetoothLeDevice[] newArray(int size) {
            return new BluetoothLeDevice[size];
        }
    };
}
