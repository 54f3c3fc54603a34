package com.soldelix.tonot.sdk.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldelix.tonot.ble.common.BleError;
import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.common.events.RefreshEvent;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.common.events.connection.DisconnectEvent;
import com.soldelix.tonot.host.AppProcessRunner;
import com.soldelix.tonot.host.Phone;
import com.soldelix.tonot.host.glass.Glass;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.HexUtils;
import com.soldelix.tonot.sdk.sync.status.SystemStatusScene;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The rules of the link to the glass that the bind and connect jobs rest on, against the glass stand-in. */
@RunWith(AppProcessRunner.class)
public class GlassLinkTest {

    /** The link's events as the screens get them. */
    public static class Events {
        final List<Object> seen = new ArrayList<>();

        @Subscribe
        public void on(DisconnectEvent event) {
            seen.add(event);
        }

        @Subscribe
        public void on(BluetoothConnectEvent event) {
            seen.add(event.target);
        }

        @Subscribe
        public void on(RefreshEvent event) {
            seen.add(event);
        }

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
        glass.act("password=2468");
        SyncManager.getInstance().sendAddress(glass.address);
        phone.waitFor(2);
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
        phone.waitFor(8);
        assertTrue(events.seen.toString(), events.seen.get(events.seen.size() - 1) instanceof RefreshEvent);
        assertFalse(SyncManager.getInstance().isDeviceConnected());

        Glass.get().act("confirm");
        phone.waitFor(1);
        assertTrue(events.bindResult().connected);
        assertTrue(SyncManager.getInstance().isDeviceConnected());
    }

    @Test
    public void aLostLinkIsReportedAndFailsTheNextRequestAtOnce() throws Exception {
        Phone phone = start();
        SyncManager.getInstance().sendAddress(Glass.get().address);
        phone.waitFor(2);
        Glass.get().act("confirm");
        phone.waitFor(1);
        assertTrue(SyncManager.getInstance().isDeviceConnected());

        Glass.get().act("off");
        phone.waitFor(1);
        assertEquals(GattSyncManager.GattState.STATE_IDLE, events.seen.get(events.seen.size() - 1));
        assertFalse(SyncManager.getInstance().isDeviceConnected());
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
