/*
 * Holds one enabled flag, set at construction and publicly writable.
 */
package com.soldelix.tonot.common.events;

public class ToggleEvent {
    public boolean enabled;

    public ToggleEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
