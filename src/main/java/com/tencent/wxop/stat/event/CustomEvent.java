package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.PropertiesLoader;
import com.tencent.wxop.stat.StatConfig;

import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * du is written only while duration is above 0, so the initial -1 keeps it out.
 */
public class CustomEvent extends BaseEvent {
    protected EventData data = new EventData();
    private long duration = -1;

    public CustomEvent(Context context, int i, String str, StatConfig statConfig) {
        super(context, i, statConfig);
        this.data.eventId = str;
    }

    /**
     * Adds the properties loaded for eventId. A non-empty kv object gets them merged in, and same
     * keys are overwritten. A null or empty one is replaced by them. Nothing happens for a null
     * eventId or an empty load.
     */
    private void mergeProperties() {
        if (this.data.eventId != null) {
            Properties load = PropertiesLoader.load(this.data.eventId);
            if (load == null || load.size() <= 0) {
                return;
            }
            if (this.data.jsonObject != null) {
                if (this.data.jsonObject.length() != 0) {
                    for (Map.Entry<Object, Object> entry : load.entrySet()) {
                        try {
                            // A failing entry is only printed, and the remaining entries still
                            // merge.
                            this.data.jsonObject.put(entry.getKey().toString(), entry.getValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }
            this.data.jsonObject = new JSONObject(load);
        }
    }

    @Override
    public boolean fillJson(JSONObject jSONObject) throws JSONException {
        jSONObject.put("ei", this.data.eventId);
        if (this.duration > 0) {
            jSONObject.put("du", this.duration);
        }
        Object jSONObject2;
        // An array takes precedence. When jsonArray is set, kv is never written and properties are
        // not merged.
        if (this.data.jsonArray == null) {
            mergeProperties();
            jSONObject2 = this.data.jsonObject;
            jSONObject.put("kv", jSONObject2);
            return true;
        }
        jSONObject2 = this.data.jsonArray;
        jSONObject.put("ar", jSONObject2);
        return true;
    }

    public EventData getData() {
        return this.data;
    }

    @Override
    public EventType getEventType() {
        return EventType.CUSTOM;
    }
}
