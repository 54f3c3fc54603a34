/*
 * Exception carrying a BleError category plus a description, which is also the exception message,
 * so getMessage and getDescription return the same text.
 */
package com.soldelix.tonot.ble.exception;

import com.soldelix.tonot.ble.common.BleError;

/**
 * A failed BLE operation: its category and a description that can be shown to the user.
 */
public class BleException extends Exception {

    private final BleError error;
    private final String description;

    public BleException(BleError error, String description) {
        super(description);
        this.error = error;
        this.description = description;
    }

    public BleError getError() {
        return error;
    }

    public String getDescription() {
        return description;
    }
}
