/*
 * Keeps one process-wide entry point for BLE connections. init stores the application context, the
 * Bluetooth manager and adapter, and a ConnectionManager, once. connect then either reuses a
 * connection the manager already holds with a GATT handle, or starts a new or pending connection
 * for the device. init must run before connect; until then no manager exists, so connect never
 * finds an existing connection.
 */
package com.soldelix.tonot.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.text.TextUtils;

import com.soldelix.tonot.ble.callback.ConnectCallback;
import com.soldelix.tonot.ble.common.BleConfig;
import com.soldelix.tonot.ble.core.BleConnection;
import com.soldelix.tonot.ble.core.ConnectionManager;
import com.soldelix.tonot.ble.model.BluetoothLeDevice;
import com.soldelix.tonot.sdk.log.Logger;

public class BleLayer {

    //只持有ApplicationContext
    @SuppressLint("StaticFieldLeak")
    private static BleLayer instance;

    /**
     * Set by the first init call that passes a non-null context; later init calls leave it
     * unchanged.
     */
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * Null until init, and while null connect skips the lookup of existing connections.
     */
    private ConnectionManager connectionManager;
    /**
     * Last connection that connect started, kept so a repeated connect for the same address reuses
     * that object instead of building another.
     */
    private BleConnection pendingConnection;

    /**
     * Shared BleConfig instance; this initializer also creates that instance when this class
     * loads.
     */
    private static BleConfig config = BleConfig.getInstance();

    /**
     * Lazy creation under a class lock; the second null check stops a thread that waited on the
     * lock from making a second instance.
     */
    public static BleLayer getInstance() {
        if (instance == null) {
            synchronized (BleLayer.class) {
                if (instance == null) {
                    instance = new BleLayer();
                }
            }
        }
        return instance;
    }

    private BleLayer() {
    }

    public static BleConfig getConfig() {
        return config;
    }

    public void init(Context context){
        // Only the first call with a non-null context does any work; the application context is
        // stored so the static instance holds no activity.
        if(this.context == null && context != null){
            this.context = context.getApplicationContext();
            bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            // getSystemService can return null on a device without the Bluetooth service, and then
            // the adapter stays null.
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
            connectionManager = new ConnectionManager();
        }
    }

    public void connect(BluetoothLeDevice bluetoothLeDevice, ConnectCallback connectCallback) {
        if (bluetoothLeDevice == null || connectCallback == null) {
            Logger.error("BLELayer", "This bluetoothLeDevice or connectCallback is null.");
            return;
        }
        BleConnection connection = null;
        if (connectionManager != null) {
            connection = connectionManager.getConnection(bluetoothLeDevice);
            // A stored connection without a GATT handle is treated as unusable: it is removed from
            // the manager and rebuilt below.
            if (connection != null && connection.getGatt() == null) {
                connectionManager.removeConnection(connection);
                connection = null;
            }
        }
        if (connection == null) {
            connection = new BleConnection(bluetoothLeDevice);
            // Two connect calls for address A before the first one succeeds both reach here; the
            // second reuses pendingConnection and calls connect on it again, so no parallel object
            // is created.
            if(pendingConnection != null && !TextUtils.isEmpty(pendingConnection.getDeviceAddress())
                    && pendingConnection.getDeviceAddress().equals(connection.getDeviceAddress())){
                connection = pendingConnection;
            }
            connection.connect(connectCallback);
            pendingConnection = connection;
        } else {
            Logger.info("BLELayer", "This device is connected.");
            connection.addConnectCallback(connectCallback);
            // An already usable connection registers the callback for later changes and reports
            // success at once.
            connectCallback.onConnected(connection);
        }
    }

    public Context getContext() {
        return context;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }
}
