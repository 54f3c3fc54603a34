/*
 * Mutable holder for one public boolean that starts as false.
 */
package com.soldelix.tonot.common.events.state;

public class FlagHolder {
    public boolean enabled = false;
}
