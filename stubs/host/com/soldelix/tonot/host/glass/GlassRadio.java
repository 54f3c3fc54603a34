package com.soldelix.tonot.host.glass;

/*
 * Stand-in for the camera glasses' Bluetooth LE radio, over Robolectric's Bluetooth shadows: it
 * advertises the glass's name to the phone's LE scans each second while the glass is on, and
 * takes the GATT connection the app opens to it: the sync service and its characteristic
 * (write from the phone, notify to it). Frames the app writes go to the glass; the glass's
 * frames reach the app as notifications. One phone at a time.
 */

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.soldelix.tonot.sdk.framework.SyncData;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

class GlassRadio {
    static final UUID SERVICE = UUID.fromString("CE9ECF03-D64B-4586-A405-50D0F4FABC86");
    static final UUID CHARACTERISTIC = UUID.fromString("1FABD91D-5521-4B6D-B0C8-7B3C0B18577D");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Glass glass;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The open link: its GATT, the app's callback on it and its framing; null when none. */
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private GlassFrames frames;
    private boolean hangingUp;

    GlassRadio(Glass glass) {
        this.glass = glass;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(glass.address);
        shadowOf(device).setName(glass.name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(advertise);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (glass.on) {
                List<BluetoothAdapter.LeScanCallback> scans;
                try {
                    scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
                } catch (ConcurrentModificationException e) {
                    // a scan started or stopped just now: this advertisement is missed
                    scans = new ArrayList<>();
                }
                for (BluetoothAdapter.LeScanCallback scan : scans) {
                    // The scan record passed is empty and the signal strength is fixed at -50.
                    // Android's onLeScan gets the bytes of the advertisement actually received and
                    // the RSSI it measured.
                    scan.onLeScan(device, -50, new byte[0]);
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    /** The app called connectGatt on the glass: the link comes up once that call has returned. */
    private void accept(BluetoothGatt newGatt) {
        if (!glass.on) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = characteristic();
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        synchronized (this) {
            hangUp();
            gatt = newGatt;
            app = shadow.getGattCallback();
            frames = new GlassFrames(20);
            shadow.setGattCallback(new Link(newGatt, app));
        }
        handler.post(() -> shadow.notifyConnection(glass.address));
    }

    private static BluetoothGattCharacteristic characteristic() {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /** Sends a message to the connected phone as notifications; false when none is connected. */
    synchronized boolean send(SyncData data) {
        if (gatt == null) {
            return false;
        }
        for (byte[] frame : frames.split(data)) {
            BluetoothGattCharacteristic characteristic = characteristic();
            characteristic.setValue(frame);
            // The app's onCharacteristicChanged runs here on the sending thread, before send
            // returns, and receives a newly built characteristic. Android instead delivers
            // notifications on its own callback thread, with the characteristic instance from the
            // services the app discovered. The notification is also sent whether or not the app
            // has written the notification descriptor, which a GATT server following the Bluetooth
            // specification waits for.
            app.onCharacteristicChanged(gatt, characteristic, frame);
        }
        return true;
    }

    /** The glass drops the link (turned off): the phone sees it lost. */
    synchronized void hangUp() {
        if (gatt != null) {
            hangingUp = true;
            shadowOf(gatt).notifyDisconnection(glass.address);
            hangingUp = false;
        }
    }

    /** The glass's end of one GATT connection: passes the app its events and takes its writes. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt mine;
        private final BluetoothGattCallback app;

        Link(BluetoothGatt mine, BluetoothGattCallback app) {
            this.mine = mine;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                app.onConnectionStateChange(g, status, newState);
                return;
            }
            synchronized (GlassRadio.this) {
                if (gatt != mine) {
                    return;
                }
                gatt = null;
                glass.linkClosed();
                // Android tells the app of a link the other end dropped; one the app hangs up
                // itself it closes at once, and hears no more of it.
                if (hangingUp) {
                    app.onConnectionStateChange(g, status, newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] frame = characteristic.getValue().clone();
            final GlassFrames link = frames;
            glass.post(() -> {
                SyncData request = link.receive(frame);
                if (request != null) {
                    SyncData reply = glass.answer(request);
                    if (reply != null) {
                        send(reply);
                    }
                }
            });
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
