/*
 * Asks the wifi module for the hotspot's details and turns the reply into a HotspotInfo, or null
 * when the hotspot can't be used. call() only delegates to getHotspotInfo(), so the same request
 * can run through an executor or be called directly.
 */
package com.soldelix.tonot.sdk.sync.wifi;

import android.text.TextUtils;

import com.soldelix.tonot.ble.exception.BleException;
import com.soldelix.tonot.sdk.framework.SyncData;

import java.util.concurrent.Callable;

/**
 * 负责获取热点信息
 */

public class HotspotInfoTask implements Callable<HotspotInfo> {
    @Override
    public HotspotInfo call() throws Exception {
        return getHotspotInfo();
    }

    public HotspotInfo getHotspotInfo() throws BleException {
        SyncData data = new SyncData();
        data.putInt("type", WifiModule.OP_GET_HOTSPOT_INFO);
        SyncData returnData = WifiModule.getInstance().sendAndWait(data);
        int hotspotState = returnData.getInt("hotspot_state");
        String hotspotIp = returnData.getString("ip");
        String ssid = returnData.getString("ssid");
        // A reply without a port gives -1.
        int channelPort = returnData.getInt("tcp_channel_port", -1);
        if (TextUtils.isEmpty(hotspotIp)) {
            // An empty or missing ip falls back to this fixed address, so a returned HotspotInfo
            // always carries an ip.
            hotspotIp = "192.168.43.1";
        }
        // An object comes back only when the state is 2 and an ssid is present. Any other state,
        // or an empty ssid, returns null, which callers must check.
        if (hotspotState == 2 && !(TextUtils.isEmpty(ssid))) {
            return new HotspotInfo(hotspotIp, ssid, channelPort);
        }
        return null;
    }
}
