/*
 * Session environment event that adds the user type, an optional config object, an ncts flag when
 * that is enabled, and whatever ExtraInfoCollector gathers. BaseEvent leaves av and ch out for
 * this type.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.common.CommonUtils;
import com.tencent.wxop.stat.common.ExtraInfoCollector;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionEnvEvent extends BaseEvent {
    private JSONObject config = null;
    private ExtraInfoCollector envSender;

    public SessionEnvEvent(Context context, int sessionId, JSONObject config, StatConfig statConfig) {
        super(context, sessionId, statConfig);
        this.envSender = new ExtraInfoCollector(context);
        this.config = config;
    }

    @Override
    public boolean fillJson(JSONObject json) throws JSONException {
        if (this.userInfo != null) {
            // BaseEvent already wrote ut from the same userInfo, so this puts the same value
            // again.
            json.put("ut", this.userInfo.getUserType());
        }
        if (this.config != null) {
            json.put("cfg", this.config);
        }
        if (CommonUtils.isNctsEnabled(this.context)) {
            json.put("ncts", 1);
        }
        // Called with a null thread, whereas ErrorEvent passes its stored one.
        this.envSender.collect(json, null);
        return true;
    }

    @Override
    public EventType getEventType() {
        return EventType.SESSION_ENV;
    }
}
