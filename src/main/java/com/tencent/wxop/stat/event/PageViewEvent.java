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
     * str is the referrer and str2 the page info, in that order. A null duration leaves du out
     * entirely.
     */
    public PageViewEvent(Context context, String str, String str2, int i, Long l, StatConfig statConfig) {
        super(context, i, statConfig);
        this.referrer = str;
        this.pageInfo = str2;
        this.duration = l;
    }

    @Override
    public boolean fillJson(JSONObject jSONObject) throws JSONException {
        JsonUtils.putString(jSONObject, "pi", this.pageInfo);
        JsonUtils.putString(jSONObject, "rf", this.referrer);
        if (this.duration != null) {
            jSONObject.put("du", this.duration);
        }
        return true;
    }

    @Override
    public EventType getEventType() {
        return EventType.PAGE_VIEW;
    }
}
