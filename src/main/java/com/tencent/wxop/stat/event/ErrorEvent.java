/*
 * Error event that holds the printed stack trace of a Throwable and an error type. The trace is
 * captured once, at construction. fillJson writes er and ea. For error types 2 and 3 it also lets
 * ExtraInfoCollector add data about the stored thread, which is null when the first constructor is
 * used.
 */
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

    public ErrorEvent(Context context, int sessionId, int errorType, Throwable throwable, StatConfig statConfig) {
        super(context, sessionId, statConfig);
        this.maxLength = 100;
        this.thread = null;
        recordStackTrace(errorType, throwable);
    }

    public ErrorEvent(Context context, int sessionId, int errorType, Throwable throwable, Thread thread, StatConfig statConfig) {
        super(context, sessionId, statConfig);
        this.maxLength = 100;
        this.thread = null;
        recordStackTrace(errorType, throwable);
        this.thread = thread;
    }

    /**
     * A null throwable sets nothing: stackTrace stays null and errorType stays 0, whatever type was passed.
     */
    private void recordStackTrace(int errorType, Throwable throwable) {
        if (throwable != null) {
            // The full printStackTrace output, causes included, is captured into a string through
            // the PrintWriter.
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            throwable.printStackTrace(printWriter);
            this.stackTrace = stringWriter.toString();
            this.errorType = errorType;
            printWriter.close();
        }
    }

    @Override
    public boolean fillJson(JSONObject json) throws JSONException {
        JsonUtils.putString(json, "er", this.stackTrace);
        json.put("ea", this.errorType);
        // Other types get only er and ea; because a null throwable leaves errorType at 0, such
        // events never reach the collector.
        if (this.errorType == 2 || this.errorType == 3) {
            new ExtraInfoCollector(this.context).collect(json, this.thread);
        }
        return true;

    }

    @Override
    public EventType getEventType() {
        return EventType.ERROR;
    }
}
