/*
 * Plain holder of a device's address, its name and an integer type.
 */
package com.soldelix.tonot.common.events.connection;

public class DeviceInfoEvent {
    public String deviceAddress;
    public String deviceName;
    public int deviceType;
}
