/*
 * Operation kinds as distinct one-bit flags; BleOperation starts its key with the value.
 */
package com.soldelix.tonot.ble.common;

public enum PropertyType {

    PROPERTY_READ(0x01),
    PROPERTY_WRITE(0x02),
    PROPERTY_NOTIFY(0x04),
    PROPERTY_INDICATE(0x08);

    private int value;

    PropertyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
