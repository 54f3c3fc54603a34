/*
 * Decides whether the default BLE configuration applies: always below Lollipop, and from Lollipop
 * on only when the lower-cased device manufacturer is not in the listed set.
 */
package com.soldelix.tonot.sdk.bluetooth;

import android.os.Build;

import java.util.Arrays;
import java.util.List;

public class BluetoothQuirks {
    private static final String[] SAMSUNG_MANUFACTURERS = {"samsung"};

    public static boolean shouldUseDefaultBleConfig() {
        List<String> list = Arrays.asList(SAMSUNG_MANUFACTURERS);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            return !list.contains(Build.MANUFACTURER.toLowerCase());
        }
    }

}
