/*
 * BleException fixed to the TIMEOUT category and the description "Timeout".
 */
package com.soldelix.tonot.ble.exception;

import com.soldelix.tonot.ble.common.BleError;

public class TimeoutError extends BleException {

    public TimeoutError() {
        super(BleError.TIMEOUT, "Timeout");
    }
}
