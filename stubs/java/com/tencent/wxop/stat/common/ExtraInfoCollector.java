package com.tencent.wxop.stat.common;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the MTA analytics SDK's ExtraInfoCollector (not served; the analytics service is
 * not rebuilt): adds the device model, the OS version and the thread's name.
 */
public class ExtraInfoCollector {
    public ExtraInfoCollector(Context context) {
    }

    public void collect(JSONObject json, Thread thread) throws JSONException {
        json.put("md", Build.MODEL);
        json.put("ov", Build.VERSION.RELEASE);
        if (thread != null) {
            json.put("thn", thread.getName());
        }
    }
}
