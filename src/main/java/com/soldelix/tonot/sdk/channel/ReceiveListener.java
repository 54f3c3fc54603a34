/*
 * Callback for received data; TcpChannel passes one complete frame per call.
 */
package com.soldelix.tonot.sdk.channel;

public interface ReceiveListener {
    void onData(byte[] data);
}
