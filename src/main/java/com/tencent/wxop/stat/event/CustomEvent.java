/*
 * Custom event that carries an event id and either a key-value object or an array from EventData.
 * fillJson writes ei, and du when the duration is positive. It then writes ar if the array is set,
 * or otherwise kv after merging in the properties loaded for the event id.
 */
package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.PropertiesLoader;
import com.tencent.wxop.stat.StatConfig;

import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEvent extends BaseEvent {
    protected EventData data = new EventData();
    private long duration = -1;

    public CustomEvent(Context context, int sessionId, String eventId, StatConfig statConfig) {
        super(context, sessionId, statConfig);
        this.data.eventId = eventId;
    }

    /**
     * Properties found for the event id are copied into a non-empty jsonObject, overwriting keys
     * with the same name; a null or empty jsonObject is replaced by one built from the properties.
     * With no id or no properties, data stays unchanged.
     */
    private void mergeProperties() {
        if (this.data.eventId != null) {
            Properties properties = PropertiesLoader.load(this.data.eventId);
            if (properties == null || properties.size() <= 0) {
                return;
            }
            if (this.data.jsonObject != null) {
                if (this.data.jsonObject.length() != 0) {
                    for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                        try {
                            this.data.jsonObject.put(entry.getKey().toString(), entry.getValue());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }
            this.data.jsonObject = new JSONObject(properties);
        }
    }

    @Override
    public boolean fillJson(JSONObject json) throws JSONException {
        json.put("ei", this.data.eventId);
        if (this.duration > 0) {
            json.put("du", this.duration);
        }
        // The array and the object exclude each other here: when an array is present, kv is never
        // written and no properties are merged.
        if (this.data.jsonArray == null) {
            mergeProperties();
            json.put("kv", this.data.jsonObject);
            return true;
        }
        json.put("ar", this.data.jsonArray);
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
