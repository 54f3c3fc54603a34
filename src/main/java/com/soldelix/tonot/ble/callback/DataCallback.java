/*
 * Receives raw bytes together with the BleOperation and device they came from, and an operation's
 * result as a BleException.
 */
package com.soldelix.tonot.ble.callback;

import com.soldelix.tonot.ble.core.BleOperation;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.ble.model.BluetoothLeDevice;

public interface DataCallback {

    void onResult(BleException bleException);

    void onData(byte[] data, BleOperation operation, BluetoothLeDevice bluetoothLeDevice);

}
