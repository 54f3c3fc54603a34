/*
 * Checks that device values are stored only while a current device is set, are found by that
 * device's address in any letter case, are read back by a new store, and are hidden once the
 * device is cleared, while the pseudo UUID is the same from any store.
 */
package com.soldelix.tonot.sdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.soldelix.tonot.host.AppProcessRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppProcessRunner.class)
public class SettingsStoreTest {

    @Test
    public void deviceValuesFollowTheCurrentDevice() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsStore store = new SettingsStore(context);
        // No current device is set yet, so this put is dropped.
        store.putDeviceValue("bond_device_name", "dropped", true);
        assertNull(store.get("bond_device_name"));

        store.setCurrentDevice("AA:BB:CC:DD:EE:FF");
        store.putDeviceValue("bond_device_name", "My glass", true);
        assertEquals("My glass", store.getBondDeviceName("aa:bb:cc:dd:ee:ff"));
        assertEquals("My glass", new SettingsStore(context).get("bond_device_name"));

        store.clearCurrentDevice();
        assertEquals("none", store.get("bond_device_name", "none"));
        assertEquals(store.getPseudoUuid(), new SettingsStore(context).getPseudoUuid());
    }
}
