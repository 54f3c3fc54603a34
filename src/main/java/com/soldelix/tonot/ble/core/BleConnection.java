/*
 * Drives one GATT link through a fixed sequence: connectGatt, then service discovery once the link
 * is up, then an MTU request. Only when the MTU reply arrives is the connection marked connected,
 * registered with the ConnectionManager and reported to every ConnectCallback. A disconnect or a
 * failed step closes the link and unregisters it. Callbacks then get onConnectionChanged(false) if
 * the connected point had been reached, and onFailed if it had not. Binding the notify operation
 * (addOperation) and the write operation (addStateCallback) each fills a single slot, and a later
 * call replaces it.
 */
package com.soldelix.tonot.ble.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.soldelix.tonot.ble.BleLayer;
import com.soldelix.tonot.ble.callback.ConnectCallback;
import com.soldelix.tonot.ble.callback.DataCallback;
import com.soldelix.tonot.ble.common.BleError;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.ble.model.BluetoothLeDevice;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One GATT connection to a device. connect() opens it, discovers the services and raises the MTU,
 * then reports onConnected. The operation bound with addOperation is run by execute() (enabling
 * its notifications), its notifications go to the callback added under its key, and send() writes
 * to the characteristic of the operation given to addStateCallback.
 */
public class BleConnection {

    /**
     * The client characteristic configuration descriptor; execute() writes the enable value into
     * it on the bound characteristic.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // room for a 150-byte frame after the 3-byte ATT header
    private static final int MTU = 153;

    private final BluetoothLeDevice device;
    private BluetoothGatt gatt;
    /**
     * Set only once the MTU reply has come; onDisconnected reads it to tell a dropped link from a
     * failed connect.
     */
    private boolean connected;

    /**
     * Copy-on-write, so callbacks can be added while a GATT callback thread iterates the list;
     * addIfAbsent keeps each callback only once.
     */
    private final CopyOnWriteArrayList<ConnectCallback> connectCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Notification listeners keyed by operation key; onCharacteristicChanged looks up only the key
     * of the bound notify operation.
     */
    private final Map<String, DataCallback> dataCallbacks = new ConcurrentHashMap<>();
    private DataCallback operationCallback;
    private BleOperation operation;
    private DataCallback stateCallback;
    private BleOperation writeOperation;

    public BleConnection(BluetoothLeDevice device) {
        this.device = device;
    }

    public void connect(ConnectCallback connectCallback) {
        addConnectCallback(connectCallback);
        // autoConnect false makes a direct connection attempt; all later progress arrives on
        // gattCallback.
        gatt = device.getDevice().connectGatt(BleLayer.getInstance().getContext(), false, gattCallback);
        // connectGatt can return null; status -1 then goes out as onFailed, because connected is
        // still false.
        if (gatt == null) {
            onDisconnected(-1);
        }
    }

    public void addConnectCallback(ConnectCallback connectCallback) {
        connectCallbacks.addIfAbsent(connectCallback);
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public BluetoothLeDevice getDevice() {
        return device;
    }

    public String getDeviceAddress() {
        return device.getAddress();
    }

    public void addOperation(DataCallback callback, BleOperation operation) {
        this.operationCallback = callback;
        this.operation = operation;
    }

    /**
     * Needs addOperation first. Returning from here only means the descriptor write was started;
     * its outcome arrives in onDescriptorWrite.
     */
    public void execute(boolean isIndication) {
        BluetoothGattCharacteristic characteristic = operation.getCharacteristic();
        BluetoothGattDescriptor descriptor = characteristic == null
                ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        // The local notification switch must be on before the descriptor write, or values the
        // device sends never reach onCharacteristicChanged.
        if (descriptor == null || gatt == null || !gatt.setCharacteristicNotification(characteristic, true)) {
            operationCallback.onResult(new BleException(BleError.GATT_ERR, "characteristic can't notify"));
            return;
        }
        descriptor.setValue(isIndication
                ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            operationCallback.onResult(new BleException(BleError.GATT_ERR, "write descriptor failed"));
        }
    }

    public void addStateCallback(DataCallback callback, BleOperation operation) {
        this.stateCallback = callback;
        this.writeOperation = operation;
    }

    public void addDataCallback(String key, DataCallback callback) {
        dataCallbacks.put(key, callback);
    }

    /**
     * true means the write was queued, not that the device accepted it; the outcome reaches the
     * state callback through onCharacteristicWrite. Returns false before addStateCallback or after
     * close.
     */
    public boolean send(byte[] data) {
        if (gatt == null || writeOperation == null || writeOperation.getCharacteristic() == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = writeOperation.getCharacteristic();
        characteristic.setValue(data);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Can run more than once: the gatt check skips a second close, and removeConnection drops the
     * map entry only while it still points at this instance.
     */
    public void close() {
        connected = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        ConnectionManager manager = BleLayer.getInstance().getConnectionManager();
        if (manager != null) {
            manager.removeConnection(this);
        }
    }

    private void onDisconnected(int status) {
        // Captured before close() clears it, so the callbacks can be told which of the two cases
        // occurred.
        boolean wasConnected = connected;
        close();
        for (ConnectCallback callback : connectCallbacks) {
            if (wasConnected) {
                callback.onConnectionChanged(false);
            } else {
                callback.onFailed(new BleException(BleError.CONNECT_ERR, "connect failed, status: " + status));
            }
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            Logger.infoFormatted("BleConnection", "connection state: %d, status: %d", newState, status);
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // Discovery must finish before characteristics can be used; its result arrives in
                // onServicesDiscovered.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                onDisconnected(status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                onDisconnected(status);
                return;
            }
            // The MTU is raised before connected is reported, so the first send can carry a full
            // frame.
            bluetoothGatt.requestMtu(MTU);
        }

        @Override
        public void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
            Logger.infoFormatted("BleConnection", "mtu: %d, status: %d", mtu, status);
            // Runs whatever status the MTU reply carries, so a refused MTU still counts as
            // connected.
            connected = true;
            ConnectionManager manager = BleLayer.getInstance().getConnectionManager();
            if (manager != null) {
                manager.addConnection(BleConnection.this);
            }
            for (ConnectCallback callback : connectCallbacks) {
                callback.onConnected(BleConnection.this);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
            if (operationCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // On success, the written enable value goes to onData together with the bound
                // operation.
                operationCallback.onData(descriptor.getValue(), operation, device);
            } else {
                operationCallback.onResult(new BleException(BleError.GATT_ERR, "write descriptor failed, status: " + status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            if (stateCallback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Passes back the value just written with the write operation, so the caller can
                // match the echo to what it sent.
                stateCallback.onData(characteristic.getValue(), writeOperation, device);
            } else {
                stateCallback.onResult(new BleException(BleError.GATT_ERR, "write failed, status: " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            // Only notifications from the bound notify operation's characteristic, matched by
            // UUID, are delivered; all others are dropped.
            if (operation == null || operation.getCharacteristic() == null
                    || !operation.getCharacteristic().getUuid().equals(characteristic.getUuid())) {
                return;
            }
            // Example: a bound operation with key "status" reaches only a callback added with
            // addDataCallback("status", ...).
            DataCallback callback = dataCallbacks.get(operation.getKey());
            if (callback != null) {
                callback.onData(characteristic.getValue(), operation, device);
            }
        }
    };
}
