/*
 * Checks the link layer under the bind and connect jobs by calling SyncManager and the BLE classes
 * directly against Glass, and watching what the EventBus delivers. Events records
 * DisconnectEvents, connection targets and RefreshEvents in arrival order. Tests read the newest
 * DisconnectEvent for a bind's outcome and the last recorded entry for the link's final state.
 * start() registers Events only after the phone is launched, so only later events are recorded.
 */
package com.soldelix.tonot.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.soldelix.tonot.ble.BleLayer;
import com.soldelix.tonot.ble.common.BleError;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.ble.model.BluetoothLeDevice;
import com.soldelix.tonot.common.events.RefreshEvent;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.common.events.connection.DisconnectEvent;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;
import com.soldelix.tonot.host.glass.Glass;
import com.soldelix.tonot.sdk.framework.BleLoopConnector;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.HexUtils;
import com.soldelix.tonot.sdk.sync.status.SystemStatusScene;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The rules of the link to the glass that the bind and connect jobs rest on, against the glass stand-in. */
@RunWith(AppProcessRunner.class)
public class GlassLinkTest {

    /** The link's events as the screens get them. */
    public static class Events {
        /**
         * Filled by bus callbacks and read by the test after waitFor. Its entries mix event
         * objects with GattState targets.
         */
        final List<Object> seen = new ArrayList<>();

        @Subscribe
        public void on(DisconnectEvent event) {
            seen.add(event);
        }

        @Subscribe
        public void on(BluetoothConnectEvent event) {
            // Only the target state is kept, so last-entry checks compare it directly with a
            // GattState value.
            seen.add(event.target);
        }

        @Subscribe
        public void on(RefreshEvent event) {
            seen.add(event);
        }

        /**
         * Scans from the end, so the newest DisconnectEvent wins when a test binds twice. Gives
         * null if none has arrived yet.
         */
        DisconnectEvent bindResult() {
            for (int i = seen.size() - 1; i >= 0; i--) {
                if (seen.get(i) instanceof DisconnectEvent) {
                    return (DisconnectEvent) seen.get(i);
                }
            }
            return null;
        }
    }

    private final Events events = new Events();

    private Phone start() throws Exception {
        Phone phone = Phone.launch();
        EventBus.getDefault().register(events);
        return phone;
    }

    @Test
    public void aBindWithoutOrWithAWrongPasswordFailsWithTheGlassesCodeAndTheLinkGoesIdle() throws Exception {
        Phone phone = start();
        Glass glass = Glass.get();
        // The glass is set to require 2468. The first bind sends no password, and the second sends
        // the MD5 hex of 1357.
        glass.act("password=2468");
        SyncManager.getInstance().sendAddress(glass.address);
        phone.waitFor(2);
        // The bind without a password ends with reason -4 and the wrong one with -3, each followed
        // by STATE_IDLE as the last event.
        assertEquals(-4, events.bindResult().reason);
        assertEquals(GattSyncManager.GattState.STATE_IDLE, events.seen.get(events.seen.size() - 1));

        SyncManager.getInstance().sendPairInfo(glass.address, HexUtils.md5Hex("1357"));
        phone.waitFor(2);
        assertEquals(-3, events.bindResult().reason);
        assertEquals(GattSyncManager.GattState.STATE_IDLE, events.seen.get(events.seen.size() - 1));
    }

    @Test
    public void whileTheWearerIsAskedHeartbeatsKeepTheBindAliveUntilTheConfirm() throws Exception {
        Phone phone = start();
        SyncManager.getInstance().sendAddress(Glass.get().address);
        // After eight seconds without a confirm, the last event is a RefreshEvent and the device
        // is not yet counted as connected.
        phone.waitFor(8);
        assertTrue(events.seen.toString(), events.seen.get(events.seen.size() - 1) instanceof RefreshEvent);
        assertFalse(SyncManager.getInstance().isDeviceConnected());

        Glass.get().act("confirm");
        phone.waitFor(1);
        // The confirm turns the waiting bind into a connected result.
        assertTrue(events.bindResult().connected);
        assertTrue(SyncManager.getInstance().isDeviceConnected());
    }

    @Test
    public void aBindToGlassesWhoseNotifyCannotBeEnabledFailsAndTheLinkGoesIdle() throws Exception {
        Phone phone = start();
        Glass glass = Glass.get();
        // these glasses take the link and show the sync service, but refuse its notifications
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(glass.address)).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(
                    UUID.fromString("CE9ECF03-D64B-4586-A405-50D0F4FABC86"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("1FABD91D-5521-4B6D-B0C8-7B3C0B18577D"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(gatt).addDiscoverableService(service);
            // The app's own callback is kept so the chosen events can be passed on to it.
            BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                    // as on Android, the app hears nothing of a link that it hangs up itself
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        app.onConnectionStateChange(g, status, state);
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
            });
            // Posted to the main looper, so the connection is announced after the interceptor
            // returns and the callback swap is in place.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(glass.address));
        });
        SyncManager.getInstance().sendAddress(glass.address);
        phone.waitFor(2);
        // Without the notify, the bind ends with reason -1 and the link settles to STATE_IDLE.
        assertEquals(-1, events.bindResult().reason);
        assertEquals(GattSyncManager.GattState.STATE_IDLE, events.seen.get(events.seen.size() - 1));
    }

    @Test
    public void aConnectCancelledWhileUnderwayClosesTheLinkItOpens() throws Exception {
        Phone phone = start();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Glass.get().address);
        // An LE device record with RSSI -50 and an empty scan record, given straight to the
        // connector with no scan.
        BluetoothLeDevice glass = new BluetoothLeDevice(device, -50, new byte[0], 0);
        BleLoopConnector connector = new BleLoopConnector(glass.getAddress(), null);
        connector.onDeviceFound(glass);
        // Cancelled right after onDeviceFound starts the connect. A second later, the connection
        // manager must hold no connection for the device.
        connector.cancelConnect();
        phone.waitFor(1);
        assertNull(BleLayer.getInstance().getConnectionManager().getConnection(glass));
    }

    @Test
    public void aLostLinkIsReportedAndFailsTheNextRequestAtOnce() throws Exception {
        Phone phone = start();
        SyncManager.getInstance().sendAddress(Glass.get().address);
        phone.waitFor(2);
        Glass.get().act("confirm");
        phone.waitFor(1);
        assertTrue(SyncManager.getInstance().isDeviceConnected());

        // Turning the glass off after a confirmed bind must bring the link to STATE_IDLE and clear
        // isDeviceConnected.
        Glass.get().act("off");
        phone.waitFor(1);
        assertEquals(GattSyncManager.GattState.STATE_IDLE, events.seen.get(events.seen.size() - 1));
        assertFalse(SyncManager.getInstance().isDeviceConnected());
        // The next request must throw CONNECT_ERR in under a second, without waiting on the dead
        // link.
        long start = System.currentTimeMillis();
        try {
            new SystemStatusScene().call();
            fail();
        } catch (BleException e) {
            assertEquals(BleError.CONNECT_ERR, e.getError());
        }
        assertTrue(System.currentTimeMillis() - start < 1000);
    }
}
