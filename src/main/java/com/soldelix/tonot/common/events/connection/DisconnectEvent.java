/*
 * Holds a connected flag, an integer reason and an auto-reconnect flag, each taken from the
 * constructor.
 */
package com.soldelix.tonot.common.events.connection;

public class DisconnectEvent {
    public boolean connected;
    public int reason;
    public boolean autoReconnect;

    public DisconnectEvent(boolean connected, int reason, boolean autoReconnect) {
        this.reason = reason;
        this.connected = connected;
        this.autoReconnect = autoReconnect;
    }
}
