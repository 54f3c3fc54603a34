/*
 * Reports an operation's outcome as a BleException, and MTU changes.
 */
package com.soldelix.tonot.ble.callback;

import com.soldelix.tonot.ble.exception.BleException;

public interface OperationCallback {

    void onOperationResult(BleException bleException);

    void onMtuChanged(int mtu);

}
