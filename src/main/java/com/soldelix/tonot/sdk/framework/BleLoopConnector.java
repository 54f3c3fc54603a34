/*
 * Waits for one device address to appear in the shared BLE scan results, connects to it and
 * reports the outcome to the supplied callback. It gives up with a TimeoutError once 20 seconds
 * pass without a sighting. startLoopConnect arms the deadline and registers this object as a scan
 * listener. Each matching sighting re-arms the deadline and starts a connect when none is pending.
 * Connect results are reposted to a main-looper handler, so the timeout and the result handlers
 * run one after another there. The connecting flag keeps attempts from overlapping, and it
 * separates a failed attempt, which is retried on the next sighting, from a later link loss.
 */
package com.soldelix.tonot.sdk.framework;

import android.os.Handler;
import android.os.Looper;

import com.soldelix.tonot.ble.BleLayer;
import com.soldelix.tonot.ble.callback.scan.BleScanner;
import com.soldelix.tonot.ble.callback.scan.ScanCallback;
import com.soldelix.tonot.ble.callback.ConnectCallback;
import com.soldelix.tonot.ble.core.BleConnection;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.ble.exception.TimeoutError;
import com.soldelix.tonot.ble.model.BluetoothLeDevice;
import com.soldelix.tonot.sdk.log.Logger;

public class BleLoopConnector implements ScanCallback, ConnectCallback {
    private final String targetAddress;
    private ConnectCallback callback;
    private final Handler handler;
    /**
     * Set in onDeviceFound and cleared in the posted result handlers. It is volatile so a write on
     * one thread is seen on another.
     */
    private volatile boolean connecting = false;
    /**
     * Fires 20000 ms after the last arming. It unregisters the listener but leaves callback set.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.info("BleLoopConnector", "time out");
            stopLoopConnect();
            if (null != callback) {
                callback.onFailed(new TimeoutError());
            }
        }
    };

    public BleLoopConnector(String targetAddress, ConnectCallback callback) {
        this.targetAddress = targetAddress;
        this.callback = callback;
        // A handler on the main looper, so timeoutTask and every posted result handler run on the
        // main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public void startLoopConnect() {
        // This is the first deadline; onDeviceFound pushes it back on each sighting of the target.
        handler.postDelayed(timeoutTask, 20000L);
        BleScanner.getInstance().addCallback(this);
        Logger.infoFormatted("BleLoopConnector", "start scan %s", this);
    }

    public void cancelConnect() {
        Logger.info("BleLoopConnector", "cancel connect");
        // Clearing the callback first means a later timeout, success or disconnect is not
        // reported; a link that an attempt still under way opens is closed.
        callback = null;
        stopLoopConnect();
    }

    @Override
    public void onDeviceFound(BluetoothLeDevice bluetoothLeDevice) {
        // These inputs are ignored, so with a null targetAddress only the timeout can end the
        // loop.
        if (null == bluetoothLeDevice || null == bluetoothLeDevice.getAddress() || null == targetAddress) {
            return;
        }

        // Case is ignored and only the scanned address is trimmed, so " aa:bb:cc:dd:ee:ff" matches
        // a target of "AA:BB:CC:DD:EE:FF".
        if (targetAddress.equalsIgnoreCase(bluetoothLeDevice.getAddress().trim())) {
            // seeing the target again restarts the timeout
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 20000L);
            // While an attempt is pending, further sightings only re-arm the deadline.
            if (!connecting) {
                connecting = true;
                BleLayer.getInstance().connect(bluetoothLeDevice, this);
            }
        }
    }

    private void stopLoopConnect() {
        Logger.info("BleLoopConnector", "stop loop connect");
        // Stops retries and the deadline, but does not abort a connect already issued.
        handler.removeCallbacks(timeoutTask);
        BleScanner.getInstance().removeCallback(this);
    }

    @Override
    public void onConnected(final BleConnection bleConnection) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The link of an attempt that was under way when the connect was cancelled has no
                // owner, so it is closed.
                if (callback == null && BleLoopConnector.this.connecting) {
                    bleConnection.close();
                }
                BleLoopConnector.this.connecting = false;
                if (callback == null) {
                    return;
                }
                callback.onConnected(bleConnection);
                // The callback is kept, so a later onConnectionChanged still reaches it.
                stopLoopConnect();
            }
        });
    }

    @Override
    public void onFailed(BleException bleException) {
        // This log reads the flag before the handler runs, so its value may differ from what the
        // posted code sees.
        Logger.errorFormatted("BleLoopConnector", "on connect failed, msIsConnecting: %b, %s", connecting, this);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A failure during a pending attempt only clears the flag, so the next sighting
                // retries. Any other failure is passed on as onConnectionChanged(false).
                if(BleLoopConnector.this.connecting) {
                    resetConnecting();
                } else {
                    onConnectionChanged(false);
                }
            }
        });
    }

    private void resetConnecting() {
        connecting = false;
        // Once cancelled there is no one to retry for, so the listener and deadline are removed
        // instead of waiting for another sighting.
        if (null == callback) {
            stopLoopConnect();
        }
    }

    @Override
    public void onConnectionChanged(final boolean connected) {
        Logger.infoFormatted("BleLoopConnector", "on disconnect, callback is null? %b", callback == null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing callback after one report means later changes or a timeout are not
                // reported. The loop is stopped even when callback is already null.
                if (callback != null) {
                    callback.onConnectionChanged(connected);
                    callback = null;
                }
                stopLoopConnect();
            }
        });
    }
}
