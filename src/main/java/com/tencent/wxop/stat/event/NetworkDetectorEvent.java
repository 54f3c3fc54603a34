/*
 * Network detector event built with session 0 and a shared static config whose app key is set
 * once. BaseEvent uses that key for ky when it is valid, and fillJson adds actky from
 * StatBaseInfo.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.StatBaseInfo;
import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.common.JsonUtils;

import org.json.JSONObject;

public class NetworkDetectorEvent extends BaseEvent {
    public static final StatConfig DETECTOR_CONFIG = new StatConfig();

    static {
        DETECTOR_CONFIG.setAppKey("YOUR_APP_KEY");
    }

    public NetworkDetectorEvent(Context context) {
        super(context, 0, DETECTOR_CONFIG);
    }

    @Override
    public boolean fillJson(JSONObject json) {
        JsonUtils.putString(json, "actky", StatBaseInfo.getUserKey(this.context));
        return true;
    }

    @Override
    public EventType getEventType() {
        return EventType.NETWORK_DETECTOR;
    }
}
