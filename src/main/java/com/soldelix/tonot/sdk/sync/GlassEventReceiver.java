/*
 * Bridges local broadcasts to EventBus. init must run first: it registers the receiver with
 * LocalBroadcastManager for the link's state, finish and confirm actions and four module actions,
 * and only those actions reach onReceive. onReceive maps each action to one post. A successful
 * bind result is stored through saveBond before its DisconnectEvent goes out, and a failed one
 * carries its failure reason instead.
 */
package com.soldelix.tonot.sdk.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.soldelix.tonot.common.events.RefreshEvent;
import com.soldelix.tonot.common.events.connection.BluetoothConnectEvent;
import com.soldelix.tonot.common.events.connection.DisconnectEvent;
import com.soldelix.tonot.common.events.connection.ResetEvent;
import com.soldelix.tonot.common.events.connection.SyncEvent;
import com.soldelix.tonot.sdk.bluetooth.GattSyncManager;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.framework.SyncManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Turns the local broadcasts of the link and the modules into the EventBus events the screens
 * subscribe to, and stores the bond when a bind finishes.
 */
public class GlassEventReceiver extends BroadcastReceiver {

    public void init(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(GattSyncManager.ACTION_STATE_CHANGED);
        filter.addAction(GattSyncManager.ACTION_FINISHED);
        filter.addAction(GattSyncManager.ACTION_NEEDUSERCONFIRM);
        filter.addAction("action.system.status");
        filter.addAction("action.appstatus.recording.start");
        filter.addAction("action.appstatus.recording.stop");
        filter.addAction("action.wifi.connect.state");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (GattSyncManager.ACTION_STATE_CHANGED.equals(action)) {
            BluetoothConnectEvent event = new BluetoothConnectEvent();
            // The old and new states arrive as Serializable extras, and a missing extra leaves the
            // field null.
            event.source = (GattSyncManager.GattState) intent.getSerializableExtra("gatt_manager_old_state");
            event.target = (GattSyncManager.GattState) intent.getSerializableExtra("gatt_manager_new_state");
            // flags defaults to 0 when the sender omits the int parameter.
            event.flags = intent.getIntExtra("gatt_manager_int_param", 0);
            // Takes the Serializable extra when present, otherwise the Parcelable one. The payload
            // is null if neither was sent.
            event.payload = intent.hasExtra("gatt_manager_serializable_param")
                    ? intent.getSerializableExtra("gatt_manager_serializable_param")
                    : intent.getParcelableExtra("gatt_manager_parcelable_param");
            EventBus.getDefault().post(event);
        } else if (GattSyncManager.ACTION_FINISHED.equals(action)) {
            // A missing result extra counts as RESULT_FAILED, so only an explicit RESULT_OK stores
            // the bond.
            if (intent.getIntExtra(GattSyncManager.EXTRA_RESULT, GattSyncManager.RESULT_FAILED) == GattSyncManager.RESULT_OK) {
                // saveBond runs synchronously before the post, so the bond is already stored when
                // subscribers see the successful DisconnectEvent.
                saveBond(intent.getStringExtra(GattSyncManager.EXTRA_ADDRESS),
                        (SyncData) intent.getParcelableExtra(GattSyncManager.EXTRA_BIND_INFO));
                EventBus.getDefault().post(new DisconnectEvent(true, 0, false));
            } else {
                // The failure reason defaults to -1 when the sender gives none.
                EventBus.getDefault().post(new DisconnectEvent(false,
                        intent.getIntExtra(GattSyncManager.EXTRA_FAILURE_REASON, -1), false));
            }
        } else if (GattSyncManager.ACTION_NEEDUSERCONFIRM.equals(action)) {
            EventBus.getDefault().post(new RefreshEvent());
        } else if ("action.appstatus.recording.start".equals(action)) {
            EventBus.getDefault().post(new SyncEvent());
        } else if ("action.appstatus.recording.stop".equals(action)) {
            EventBus.getDefault().post(new ResetEvent());
        } else {
            // action.system.status and action.wifi.connect.state carry their event
            EventBus.getDefault().post(intent.getParcelableExtra("broadcast_data"));
        }
    }

    /**
     * bindInfo is dereferenced without a check, so a success broadcast must carry the bind info
     * extra.
     */
    private void saveBond(String address, SyncData bindInfo) {
        // The bond is kept in the settings of the current device, so that comes first.
        GlassCore.getDataStore().setCurrentDevice(address);
        // The bond record is built from the name, serial, token and sign fields of the bind info,
        // plus the broadcast's address.
        SyncManager.getInstance().saveBondInfo(bindInfo.getString("app_bond_glass_name"),
                bindInfo.getString("serial"), address, bindInfo.getString("token"),
                bindInfo.getString("sign"));
        // The device id and secret are stored per device, under the device made current above.
        GlassCore.getDataStore().putDeviceValue("fota_device_id", bindInfo.getString("deviceId"), true);
        GlassCore.getDataStore().putDeviceValue("fota_device_secret", bindInfo.getString("deviceSecret"), true);
        // The glass's features come with the bind info, as a connect's reply brings them.
        GlassCore.getInstance().loadSyncFlags(bindInfo);
    }
}
