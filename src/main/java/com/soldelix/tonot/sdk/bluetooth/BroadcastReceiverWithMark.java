/*
 * A broadcast receiver whose onReceive does nothing; it only carries a private marked flag that
 * starts out false.
 */
package com.soldelix.tonot.sdk.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 带标记的 BroadcastReceiver
 */
public class BroadcastReceiverWithMark extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    private boolean marked = false;
}
