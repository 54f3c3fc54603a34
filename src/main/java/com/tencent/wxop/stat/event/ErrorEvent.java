package com.tencent.wxop.stat.event;

import android.content.Context;

import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.common.ExtraInfoCollector;
import com.tencent.wxop.stat.common.JsonUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorEvent extends BaseEvent {
    private String stackTrace;
    private int errorType;
    private int maxLength;
    private Thread thread;

    /**
     * This constructor stores no thread, so extra info for types 2 and 3 is collected with a null
     * thread.
     */
    public ErrorEvent(Context context, int i, int i2, Throwable th, StatConfig statConfig) {
        super(context, i, statConfig);
        this.maxLength = 100;
        this.thread = null;
        recordStackTrace(i2, th);
    }

    public ErrorEvent(Context context, int i, int i2, Throwable th, Thread thread, StatConfig statConfig) {
        super(context, i, statConfig);
        this.maxLength = 100;
        this.thread = null;
        recordStackTrace(i2, th);
        this.thread = thread;
    }

    /**
     * A null throwable sets nothing: stackTrace stays null and errorType stays 0, whatever i was.
     */
    private void recordStackTrace(int i, Throwable th) {
        if (th != null) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            th.printStackTrace(printWriter);
            this.stackTrace = stringWriter.toString();
            this.errorType = i;
            printWriter.close();
        }
    }

    @Override
    public boolean fillJson(JSONObject jSONObject) throws JSONException {
        JsonUtils.putString(jSONObject, "er", this.stackTrace);
        jSONObject.put("ea", this.errorType);
        // Only error types 2 and 3 trigger the extra collection, which writes into the same JSON
        // object.
        if (this.errorType == 2 || this.errorType == 3) {
            ExtraInfoCollector extraInfoCollector = new ExtraInfoCollector(this.context);
            extraInfoCollector.collect(jSONObject, this.thread);
        }
        return true;

    }

    @Override
    public EventType getEventType() {
        return EventType.ERROR;
    }
}
