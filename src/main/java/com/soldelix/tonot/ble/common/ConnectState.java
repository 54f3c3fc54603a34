/*
 * Connection lifecycle states with int codes -1 (init) through 4 (disconnect).
 */
package com.soldelix.tonot.ble.common;

public enum ConnectState {

    CONNECT_INIT(-1),
    CONNECT_PROCESS(0),
    CONNECT_SUCCESS(1),
    CONNECT_FAILURE(2),
    CONNECT_TIMEOUT(3),
    CONNECT_DISCONNECT(4);

    private int code;

    ConnectState(int code) {
        this.code = code;
    }
}
