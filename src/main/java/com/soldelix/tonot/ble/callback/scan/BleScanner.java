/*
 * Runs one shared BLE scan for all registered listeners and passes on devices whose name starts
 * with a target prefix. addCallback starts the scan when the first listener arrives;
 * removeCallback schedules a stop 7 s after the list becomes empty, and a listener added in that
 * window cancels the stop. While scanning, restartRunnable checks every second and restarts the
 * scan once no result has come for 7 s, pairing each stop and start with a decrement and increment
 * of the data store's open count. init must run once before any other call, since it creates the
 * main-thread handler and the adapter.
 */
package com.soldelix.tonot.ble.callback.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.soldelix.tonot.ble.model.BluetoothLeDevice;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class BleScanner implements BluetoothAdapter.LeScanCallback {
    /**
     * Guarded by this; a non-empty list is what keeps the scan running.
     */
    private final List<ScanCallback> callbacks = new ArrayList<>();
    private String targetName;
    private boolean scanning;
    private BluetoothAdapter bluetoothAdapter;

    private Handler handler;
    /**
     * Time of the last scan start or the last result of any device; restartRunnable measures
     * silence from it.
     */
    private long lastScanTime = 0L;

    private static BleScanner instance = new BleScanner();

    public static BleScanner getInstance() {
        return instance;
    }

    private BleScanner() {
    }

    public void init(Context context, String targetName) {
        // A non-null handler marks an earlier init, so a second call throws.
        if (handler != null) {
            throw new RuntimeException("BleScanner has been initialized!");
        }
        handler = new Handler(Looper.getMainLooper());
        this.targetName = targetName;
        scanning = false;

        BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void addCallback(ScanCallback callback) {
        synchronized (this) {
            callbacks.add(callback);
            if (scanning) {
                handler.removeCallbacks(stopRunnable); //有可能在准备调度stop，需要移除掉
            } else {
                scanning = true;
                bluetoothAdapter.startLeScan(this);
                GlassCore.getDataStore().incrementBleOpenCount();
                lastScanTime = System.currentTimeMillis();
                // First silence check comes one second after the scan starts.
                handler.postDelayed(restartRunnable, 1000);
                Logger.infoFormatted("BleScanner", "startLeScan, callback length: %d", callbacks.size());
            }
        }
    }

    public void removeCallback(ScanCallback callback) {
        synchronized (this) {
            callbacks.remove(callback);
            // The stop is delayed, so a listener removed at t=0 and a new one added at t=3 s
            // cancel it and the scan keeps running without a restart.
            if (scanning && callbacks.isEmpty()) {
                handler.removeCallbacks(stopRunnable);
                handler.postDelayed(stopRunnable, 7000);
            }
        }
    }

    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleScanner.this) {
                Logger.info("BleScanner", "stopLeScan");
                // Cancelling the silence check here stops it from restarting a scan that has just
                // been stopped.
                handler.removeCallbacks(restartRunnable);
                bluetoothAdapter.stopLeScan(BleScanner.this);
                GlassCore.getDataStore().decrementBleOpenCount();
                scanning = false;
            }
        }
    };

    private final Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: last result at t=10 s; the check at t=15 s sees 5 s and reschedules, the
            // check at t=17 s sees 7 s and restarts.
            if (System.currentTimeMillis() - lastScanTime < 7000) {
                handler.postDelayed(restartRunnable, 1000);
            } else {
                Logger.info("BleScanner", "force restart scan");
                bluetoothAdapter.stopLeScan(BleScanner.this);
                GlassCore.getDataStore().decrementBleOpenCount();
                bluetoothAdapter.startLeScan(BleScanner.this);
                GlassCore.getDataStore().incrementBleOpenCount();
                lastScanTime = System.currentTimeMillis();
                // Removing first leaves only one pending check after the repost.
                handler.removeCallbacks(restartRunnable);
                handler.postDelayed(restartRunnable, 1000);
            }
        }
    };

    @Override
    public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] bytes) {
        // Every result, matched or not, refreshes the timestamp, so a restart happens only when
        // nothing at all is seen.
        lastScanTime = System.currentTimeMillis();
        String bleName = bluetoothDevice.getName();
        // Devices without a name are skipped; matching is a plain prefix test.
        if (!TextUtils.isEmpty(bleName) &&
                bleName.startsWith(targetName)) {
            final BluetoothLeDevice leDevice = new BluetoothLeDevice(
                    bluetoothDevice, rssi, bytes, System.currentTimeMillis());
            //复制一份callback List，之后对列表的修改不影响本次回调
            final List<ScanCallback> callbacksCopy;
            synchronized (this) {
                callbacksCopy = new ArrayList<>(callbacks);
            }
            //回调到主线程
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (ScanCallback callback : callbacksCopy) {
                        callback.onDeviceFound(leDevice);
                    }
                }
            });
        }
    }
}
