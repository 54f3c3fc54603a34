/*
 * Reports link state; viaBle is true from BleChannel and false from TcpChannel.
 */
package com.soldelix.tonot.sdk.channel;

public interface StateListener {
    void onStateChanged(boolean connected, boolean viaBle);
}
