package com.tencent.wxop.stat.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the MTA analytics SDK's JsonUtils (not served; the analytics service is not
 * rebuilt): puts a value only when it is not empty.
 */
public class JsonUtils {
    public static void putString(JSONObject json, String key, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
