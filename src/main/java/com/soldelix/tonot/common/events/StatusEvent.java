/*
 * Holds one integer code, set at construction and publicly writable.
 */
package com.soldelix.tonot.common.events;

public class StatusEvent {
    public int code;

    public StatusEvent(int code) {
        this.code = code;
    }
}
