/*
 * Sends a connect request with an ssid and password to the wifi module and waits for its reply.
 * The reported ip, ssid, port and reason are packed into a GlassWifiConnectStateEvent. That event
 * is broadcast locally under the connect-state action and also returned, so receivers and the
 * caller see the same data.
 */
package com.soldelix.tonot.sdk.sync.wifi;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.event.GlassWifiConnectStateEvent;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;

import java.util.concurrent.Callable;

public class WifiConnectTask implements Callable<GlassWifiConnectStateEvent> {
    private String ssid;
    private String password;

    public WifiConnectTask(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    public GlassWifiConnectStateEvent call() throws Exception {
        return connectWifi();
    }

    public GlassWifiConnectStateEvent connectWifi() throws Exception {
        SyncData data = new SyncData();
        // Operation type 1 is sent as a literal; WifiModule names only 3 and 11.
        data.putInt("type", 1);
        data.putString("ssid", this.ssid);
        data.putString("password", this.password);
        SyncData returnData = WifiModule.getInstance().sendAndWait(data);
        String ip = returnData.getString("ip");
        String connectedSsid = returnData.getString("ssid");
        int port = returnData.getInt("tcp_channel_port", -1);
        // The reason is logged and copied into the event without change.
        int reason = returnData.getInt("reason");

        Logger.infoFormatted("WifiConnectStateScene", "ip: %s, ssid: %s, reason: %s", ip, connectedSsid, reason);

        GlassWifiConnectStateEvent eventData = new GlassWifiConnectStateEvent();
        eventData.ssid = connectedSsid;
        // The tcp channel port is -1 when no port came back.
        eventData.ipAddress = ip;
        eventData.tcpChannelPort = port;
        eventData.reason = reason;

        // Uses the same action and extra key as WifiModule.broadcastConnectState, so one receiver
        // gets both the replies to this task and unsolicited state changes.
        Intent intent = new Intent("action.wifi.connect.state");
        intent.putExtra("broadcast_data", eventData);
        LocalBroadcastManager.getInstance(GlassCore.getAppContext()).sendBroadcast(intent);
        return eventData;
    }
}
