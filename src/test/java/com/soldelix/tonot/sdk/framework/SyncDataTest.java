/*
 * Round-trips a SyncData through toBytes and deserialize, checking the first 12 bytes of the byte
 * form and every value read back. The SyncData holds a module, an int, a long beyond int range, a
 * string, a null string, a boolean and a payload.
 */
package com.soldelix.tonot.sdk.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.soldelix.tonot.host.AppProcessRunner;

import java.util.Arrays;

@RunWith(AppProcessRunner.class)
public class SyncDataTest {

    @Test
    public void eachKindOfExtraAndThePayloadComeBackThroughTheByteForm() {
        SyncData data = new SyncData();
        data.setModule("update");
        data.putInt("type", 2);
        // 5000000000 is beyond int range, so only a full long keeps it.
        data.putLong("size", 5000000000L);
        data.putString("vname", "1.0.2");
        // A null string must stay a key, as the keySet check shows, and read back as null.
        data.putString("md5", null);
        data.putBoolean("use_package_from_boa", true);
        data.setPayload(new byte[]{0, 1, -2, 127});

        byte[] bytes = data.toBytes();
        // The byte form opens with a four-byte length of 8, followed by the eight ASCII bytes of
        // "syncdata".
        assertArrayEquals(new byte[]{0, 0, 0, 8, 's', 'y', 'n', 'c', 'd', 'a', 't', 'a'},
                Arrays.copyOf(bytes, 12));

        SyncData read = new SyncData();
        assertTrue(read.deserialize(bytes));
        assertEquals("update", read.getModule());
        assertEquals(data.keySet(), read.keySet());
        assertEquals(2, read.getInt("type"));
        assertEquals(5000000000L, read.getLong("size"));
        assertEquals("1.0.2", read.getString("vname"));
        assertNull(read.getString("md5"));
        // The default of false ensures the true comes from the data.
        assertTrue(read.getBoolean("use_package_from_boa", false));
        assertArrayEquals(new byte[]{0, 1, -2, 127}, read.getPayload());
    }
}
