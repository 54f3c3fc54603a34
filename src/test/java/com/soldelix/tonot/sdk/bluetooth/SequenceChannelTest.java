/*
 * Tests two transports of the sync protocol. The first builds a BleConnection on a shadow GATT
 * that offers the sync service. It records every characteristic write as a frame, sends one
 * SyncData through SequenceChannel, then feeds those frames back as notifications and expects the
 * same bytes joined up exactly once. The second points a TcpChannel at a loopback server that
 * keeps every socket it accepts, connects twice, and counts the sockets.
 */
package com.soldelix.tonot.sdk.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.soldelix.tonot.ble.BleLayer;
import com.soldelix.tonot.ble.callback.ConnectCallback;
import com.soldelix.tonot.ble.common.PropertyType;
import com.soldelix.tonot.ble.core.BleConnection;
import com.soldelix.tonot.ble.core.BleOperation;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.ble.model.BluetoothLeDevice;
import com.soldelix.tonot.sdk.channel.TcpChannel;
import com.soldelix.tonot.sdk.framework.SyncData;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.soldelix.tonot.host.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(AppProcessRunner.class)
public class SequenceChannelTest {

    /**
     * The same service and characteristic pair that GlassLinkTest offers for the sync link.
     */
    private static final UUID SERVICE = UUID.fromString("CE9ECF03-D64B-4586-A405-50D0F4FABC86");
    private static final UUID CHARACTERISTIC = UUID.fromString("1FABD91D-5521-4B6D-B0C8-7B3C0B18577D");

    @Test
    public void aMessageLargerThanOneFrameIsSplitAndJoinedBack() {
        Context context = RuntimeEnvironment.getApplication();
        // BleLayer is initialised before any BleConnection is built.
        BleLayer.getInstance().init(context);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BleConnection conn = new BleConnection(new BluetoothLeDevice(
                manager.getAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF"), -50, new byte[0], 0));
        // The callbacks are empty. The test drives the GATT itself through the shadow.
        conn.connect(new ConnectCallback() {
            public void onConnected(BleConnection bleConnection) { }
            public void onConnectionChanged(boolean isConnected) { }
            public void onFailed(BleException bleException) { }
        });

        // the glass side: its service, and a record of every frame written to it
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt glass = shadowOf(conn.getGatt());
        glass.addDiscoverableService(service);
        // The service is added before the connection is announced, so discovery can find it.
        glass.notifyConnection("AA:BB:CC:DD:EE:FF");
        final BluetoothGattCallback app = glass.getGattCallback();
        final List<byte[]> frames = new ArrayList<>();
        // The wrapper records each frame's value at write time, then passes the write on to the
        // app's callback.
        glass.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                frames.add(c.getValue());
                app.onCharacteristicWrite(gatt, c, status);
            }
        });

        BleOperation notify = new BleOperation.BleOperationBuilder()
                .setGatt(conn.getGatt())
                .setPropertyType(PropertyType.PROPERTY_NOTIFY)
                .setServiceUuid(SERVICE)
                .setCharacteristicUuid(CHARACTERISTIC)
                .build();
        // The same notify operation is queued on the connection and given to the channel.
        conn.addOperation(null, notify);
        final List<byte[]> received = new ArrayList<>();
        SequenceChannel channel = new SequenceChannel(Looper.getMainLooper(), received::add, conn,
                SERVICE, CHARACTERISTIC, notify);

        SyncData message = new SyncData();
        message.setModule("photo");
        message.putInt("type", 3);
        // 300 characters plus a 400-byte payload make a message much larger than one frame, which
        // forces a split.
        message.putString("text", new String(new char[300]).replace('\0', 'x'));
        message.setPayload(new byte[400]);
        channel.send(message, null);
        // Idling the main looper runs every queued write, since the channel was built on that
        // looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(frames.size() > 1);
        for (byte[] frame : frames) {
            // Each frame must be at most 150 bytes. Feeding it back through
            // onCharacteristicChanged plays the glass sending the frames as notifications.
            assertTrue(frame.length <= 150);
            characteristic.setValue(frame);
            app.onCharacteristicChanged(conn.getGatt(), characteristic, frame);
        }
        assertEquals(1, received.size());
        // Exactly one message arrives, byte-equal to the original's toBytes, so frame headers are
        // stripped and the order is kept.
        assertArrayEquals(message.toBytes(), received.get(0));
    }

    @Test
    public void aSideChannelConnectedAgainReplacesItsLinkOnce() throws Exception {
        // the glass's side channel: it takes each link and keeps it open
        ServerSocket glass = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        final List<Socket> links = new ArrayList<>();
        // The accept loop keeps each socket under the list's lock. Closing the server ends the
        // loop through the IOException.
        Thread accept = new Thread(() -> {
            try {
                for (;;) {
                    Socket link = glass.accept();
                    synchronized (links) {
                        links.add(link);
                    }
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread, so the accept loop cannot keep the JVM alive after the test.
        accept.setDaemon(true);
        accept.start();

        TcpChannel channel = new TcpChannel((connected, manual) -> { }, data -> { });
        channel.connect("127.0.0.1", glass.getLocalPort());
        // The pause lets the first link open before the second connect replaces it.
        Thread.sleep(500);
        channel.connect("127.0.0.1", glass.getLocalPort());
        // 2.5 s leaves time for any extra reconnect to show up. Exactly two accepted sockets means
        // the second connect opened one new link and no more.
        Thread.sleep(2500);
        synchronized (links) {
            assertEquals(2, links.size());
        }
        channel.close();
        glass.close();
    }
}
