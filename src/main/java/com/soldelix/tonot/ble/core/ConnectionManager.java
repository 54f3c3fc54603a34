/*
 * Maps each device address to the connection that BleConnection registers on its MTU reply and
 * removes when it closes.
 */
package com.soldelix.tonot.ble.core;

import com.soldelix.tonot.ble.model.BluetoothLeDevice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open connections, one per device address.
 */
public class ConnectionManager {

    private final Map<String, BleConnection> connections = new ConcurrentHashMap<>();

    public BleConnection getConnection(BluetoothLeDevice device) {
        return connections.get(device.getAddress());
    }

    public void addConnection(BleConnection connection) {
        connections.put(connection.getDeviceAddress(), connection);
    }

    public void removeConnection(BleConnection connection) {
        // The two-argument remove drops the entry only if it is still this connection, so closing
        // an older connection leaves a newer one to the same address in place.
        connections.remove(connection.getDeviceAddress(), connection);
    }
}
