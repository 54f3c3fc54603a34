/*
 * Fetches the device's full status, returns it and also broadcasts it inside the app.
 * getSystemStatus sends a type 1 request with the phone's current time and time zone plus the
 * all_properties flag, blocks in sendAndWait, then maps the reply onto a GlassSystemStatusEvent. A
 * failed send throws a BleException before anything is broadcast, so listeners of
 * action.system.status only see fetches that got a reply.
 */
package com.soldelix.tonot.sdk.sync.status;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.event.GlassSystemStatusEvent;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.TimeZone;
import java.util.concurrent.Callable;

public class SystemStatusScene implements Callable<GlassSystemStatusEvent> {

    @Override
    public GlassSystemStatusEvent call() throws Exception {
        return getSystemStatus();
    }

    public GlassSystemStatusEvent getSystemStatus() throws BleException {
        Logger.info("SystemStatusScene", "request system status");
        SyncData data = new SyncData();
        data.putInt("type", 1);
        data.putLong("phone_time", System.currentTimeMillis());
        data.putString("phone_time_zone", TimeZone.getDefault().getID());
        data.putInt("all_properties", 1);
        SyncData response = SystemStatusModule.getInstance().sendAndWait(data);
        GlassSystemStatusEvent event = new GlassSystemStatusEvent();
        // Online state comes from the sync manager's connection check, not from the device reply.
        event.online = SyncManager.getInstance().isDeviceConnected();
        event.batteryLevel = response.getInt("batteryLevel");
        // The glass reports its used and total bytes; free is what is left of the total.
        event.totalSpace = response.getLong("storageTotal");
        // For example, storageTotal 32,000,000,000 and storageUsed 12,000,000,000 give freeSpace
        // 20,000,000,000.
        event.freeSpace = response.getLong("storageTotal") - response.getLong("storageUsed");
        event.systemVolume = response.getInt("systemVolume");
        // Charging only when the device reports exactly 1; an absent key means not charging.
        event.charging = response.getInt("charging", 0) == 1;
        // recordingDuration is -1 when recording_duration is absent.
        event.recordingDuration = response.getLong("recording_duration", -1);
        // Absent keys read as indicator on and auto upload off, the same defaults
        // AdvanceDeviceInfoScene uses; atst is read without a default.
        event.cameraIndicatorOn = response.getBoolean("icio", true);
        event.autoUploadEnabled = response.getBoolean("iaue", false);
        event.autoUploadStatus = response.getString("atst");

        Intent intent = new Intent("action.system.status");
        // 附带发送数据
        intent.putExtra("broadcast_data", event);
        // 发送广播
        LocalBroadcastManager.getInstance(GlassCore.getAppContext()).sendBroadcast(intent);
        return event;
    }
}
