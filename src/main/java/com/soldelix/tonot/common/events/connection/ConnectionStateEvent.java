/*
 * Pairs a device address with an integer state, both set by the constructor.
 */
package com.soldelix.tonot.common.events.connection;

public class ConnectionStateEvent {
    public String deviceAddress;
    public int state;

    public ConnectionStateEvent(String address, int state) {
        this.deviceAddress = address;
        this.state = state;
    }
}
