/*
 * Page view event for one session that adds the page info as pi, the referrer as rf and, when
 * present, the duration as du on top of BaseEvent's common keys.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.common.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PageViewEvent extends BaseEvent {
    Long duration = null;
    String pageInfo;
    String referrer;

    /**
     * The referrer comes before the page info. A null duration leaves du out
     * entirely.
     */
    public PageViewEvent(Context context, String referrer, String pageInfo, int sessionId, Long duration, StatConfig statConfig) {
        super(context, sessionId, statConfig);
        this.referrer = referrer;
        this.pageInfo = pageInfo;
        this.duration = duration;
    }

    @Override
    public boolean fillJson(JSONObject json) throws JSONException {
        JsonUtils.putString(json, "pi", this.pageInfo);
        JsonUtils.putString(json, "rf", this.referrer);
        // du is written in whatever unit the caller passed; no conversion happens here.
        if (this.duration != null) {
            json.put("du", this.duration);
        }
        return true;
    }

    @Override
    public EventType getEventType() {
        return EventType.PAGE_VIEW;
    }
}
