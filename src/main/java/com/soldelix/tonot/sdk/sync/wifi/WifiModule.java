/*
 * Singleton sync module on the "wifi" channel. The task classes send their requests through its
 * inherited sendAndWait. On incoming data it turns connect-state-change messages into local
 * broadcasts. init must run before getInstance, which otherwise returns null, and so before any
 * task runs.
 */
package com.soldelix.tonot.sdk.sync.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.event.GlassWifiConnectStateEvent;
import com.soldelix.tonot.sdk.framework.SyncData;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.sync.SequenceSyncModule;

public class WifiModule extends SequenceSyncModule {
    /**
     * Type code of unsolicited connect-state messages; it is the only code that triggers a
     * broadcast.
     */
    private static final int OP_CONNECT_STATE_CHANGED = 11;

    /**
     * Public so HotspotInfoTask can put it in its request.
     */
    public static final int OP_GET_HOTSPOT_INFO = 3;


    @SuppressLint("StaticFieldLeak")
    private static WifiModule instance;

    /**
     * Each call builds a new module and replaces the previous instance.
     */
    public static void init(Context context) {
        instance = new WifiModule(context);
    }
    public static WifiModule getInstance() {
        return instance;
    }

    private WifiModule(Context context) {
        super("wifi", context);
    }


    @Override
    protected void onDataReceived(SyncData data) {
        // The parent handles the data first; only then is the type checked here, and unknown types
        // are just logged.
        super.onDataReceived(data);

        int op = data.getInt("type");
        Logger.infoFormatted("WifiModule", "onRetrive op: %d", op);
        switch (op) {
            case OP_CONNECT_STATE_CHANGED: {
                broadcastConnectState(data);
                break;
            }
            default:
                break;
        }
    }


    private void broadcastConnectState(SyncData data) {
        String ip = data.getString("ip");
        String ssid = data.getString("ssid");
        // A missing port becomes 0 in these broadcasts, whereas WifiConnectTask uses -1.
        int port = data.getInt("tcp_channel_port", 0);
        int reason = data.getInt("reason");

        Logger.infoFormatted("WifiModule", "ip: %s, ssid: %s, reason: %s", ip, ssid, reason);

        GlassWifiConnectStateEvent eventData = new GlassWifiConnectStateEvent();
        eventData.ssid = ssid;
        eventData.ipAddress = ip;
        eventData.tcpChannelPort = port;

        Intent intent = new Intent("action.wifi.connect.state");
        intent.putExtra("broadcast_data", eventData);
        LocalBroadcastManager.getInstance(GlassCore.getAppContext()).sendBroadcast(intent);
    }
}
