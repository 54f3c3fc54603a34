/*
 * Receives each name-matched device from BleScanner, on the main thread.
 */
package com.soldelix.tonot.ble.callback.scan;

import com.soldelix.tonot.ble.model.BluetoothLeDevice;

public interface ScanCallback {

    //搜索到设备
    void onDeviceFound(BluetoothLeDevice bluetoothLeDevice);

}
