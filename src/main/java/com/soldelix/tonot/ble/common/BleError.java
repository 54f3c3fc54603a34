/*
 * Failure categories for BLE errors: timeout, connect, GATT, initiation and other.
 */
package com.soldelix.tonot.ble.common;

public enum BleError {

    TIMEOUT, CONNECT_ERR, GATT_ERR, INITIATED_ERR, OTHER_ERR
}
