/*
 * Receives connection results; BleLayer.connect calls onConnected at once for an already usable
 * connection.
 */
package com.soldelix.tonot.ble.callback;

import com.soldelix.tonot.ble.core.BleConnection;
import com.soldelix.tonot.ble.exception.BleException;

public interface ConnectCallback {

    void onConnected(BleConnection bleConnection);

    void onConnectionChanged(boolean isConnected);

    void onFailed(BleException bleException);

}
