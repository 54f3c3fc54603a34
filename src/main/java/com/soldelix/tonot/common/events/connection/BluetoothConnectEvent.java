/*
 * Describes a move between two GattSyncManager.GattState values, with integer flags and an untyped
 * payload.
 */
package com.soldelix.tonot.common.events.connection;

import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;

public class BluetoothConnectEvent {
    public GattSyncManager.GattState source;
    public GattSyncManager.GattState target;
    public int flags;
    public Object payload;
}
