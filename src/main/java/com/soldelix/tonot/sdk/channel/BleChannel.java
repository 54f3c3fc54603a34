/*
 * Adapts a BLE connection to the channel listener interfaces. Writes go through the BleConnection
 * and report failure as a BLE disconnect. The two DataCallback objects exposed by the getters turn
 * BLE callbacks into, respectively, link-state changes and received payloads for the
 * ReceiveListener.
 */
package com.soldelix.tonot.sdk.channel;

import android.support.annotation.NonNull;

import com.soldelix.tonot.ble.callback.DataCallback;
import com.soldelix.tonot.ble.core.BleConnection;
import com.soldelix.tonot.ble.core.BleOperation;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.ble.model.BluetoothLeDevice;
import com.soldelix.tonot.sdk.log.Logger;

public class BleChannel {
    @NonNull
    private final BleConnection bleWriter;
    @NonNull
    private final ReceiveListener dataListener;
    @NonNull
    private final StateListener stateListener;

    public BleChannel(@NonNull BleConnection writer, @NonNull StateListener stateListener, @NonNull ReceiveListener dataListener) {
        this.bleWriter = writer;
        this.dataListener = dataListener;
        this.stateListener = stateListener;
    }

    public void write(byte[] data) {
        // A failed send is reported as a disconnect, with the second flag true because the link is
        // BLE.
        if (!bleWriter.send(data)) {
            Logger.error(TAG, "write data failed");
            stateListener.onStateChanged(false, true);
        }
    }

    public DataCallback getDataCallback() {
        return dataCallback;
    }

    public DataCallback getStateCallback() {
        return stateCallback;
    }

    private DataCallback stateCallback = new DataCallback() {
        @Override
        public void onData(byte[] data, BleOperation writeByChain, BluetoothLeDevice device) {
            // 只要收到数据，就视为连接状态
            stateListener.onStateChanged(true, true);
        }

        // Any result reported on the state callback, whatever the exception, is treated as
        // disconnected.
        @Override
        public void onResult(BleException exception) {
            stateListener.onStateChanged(false, true);
        }
    };

    private DataCallback dataCallback = new DataCallback() {
        @Override
        public void onData(byte[] data, BleOperation writeByChain, BluetoothLeDevice device) {
            dataListener.onData(data);
        }

        // Receive errors are only logged; link state is left to the state callback.
        @Override
        public void onResult(BleException exception) {
            Logger.error(TAG, "receive data failed. " + exception);
        }
    };

    private static final String TAG = "BleChannel";
}
