/*
 * Holds an event id together with either a JSON object or a JSON array of values, and bases
 * equality and hashing on its string form.
 */
package com.tencent.wxop.stat.event;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventData {
    public JSONArray jsonArray;
    public JSONObject jsonObject = null;
    public String eventId;

    public EventData(String key, String[] values, Properties properties) {
        this.eventId = key;
        JSONObject json;
        // Properties take priority over values: when both are given, no array is built. When
        // neither is given, the object is an empty JSONObject. Values alone produce an array and
        // leave jsonObject null.
        if (properties != null) {
            json = new JSONObject(properties);
        } else {
            if (values != null) {
                this.jsonArray = new JSONArray();
                for (String value : values) {
                    this.jsonArray.put(value);
                }
                return;
            }
            json = new JSONObject();
        }
        this.jsonObject = json;
    }

    public EventData() {
    }

    @Override
    public boolean equals(Object eventData) {
        if (eventData == null) {
            return false;
        }
        if (this == eventData) {
            return true;
        }
        if (eventData instanceof EventData) {
            // Two instances are equal when their toString output matches, so the hash changes
            // whenever a public field changes.
            return toString().equals(((EventData) eventData).toString());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder(32);
        // For example, id "a" with array ["x"] gives a,["x"]; a null id appends "null".
        stringBuilder.append(this.eventId);
        stringBuilder.append(",");
        if (this.jsonArray != null) {
            stringBuilder.append(this.jsonArray.toString());
        }
        if (this.jsonObject != null) {
            stringBuilder.append(this.jsonObject.toString());
        }
        return stringBuilder.toString();
    }
}
