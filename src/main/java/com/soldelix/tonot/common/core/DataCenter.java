/*
 * Process-wide holder that owns a background HandlerThread, the database helper and the
 * SysConfigStorage built on them, and tracks whether the app is in the foreground. init must run
 * before getOperator, which returns null until then. init also subscribes the instance to
 * ProcessLifecycleOwner, so the foreground flag follows the process's start and stop events.
 */
package com.soldelix.tonot.common.core;

import android.annotation.SuppressLint;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.util.Log;

import com.soldelix.tonot.common.cache.CommonDbHelper;
import com.soldelix.tonot.common.cache.SysConfigStorage;

public class DataCenter implements LifecycleObserver {

    private SysConfigStorage dataOperator;
    private CommonDbHelper dataSource;
    private HandlerThread operatorThread;

    /**
     * Stays false until the first ON_START after init; each ON_STOP sets it back to false.
     */
    private boolean foreground = false;

    @NonNull
    public static DataCenter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The JVM creates INSTANCE once, when this holder class is first loaded by a getInstance call.
     */
    private static class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final DataCenter INSTANCE = new DataCenter();
    }

    public void init(Context context) {
        operatorThread = new HandlerThread("operator_thread");
        operatorThread.start();
        dataSource = new CommonDbHelper(context);
        // The storage gets the worker's looper, so its work runs on operator_thread. getLooper
        // waits for the started thread to prepare its looper, which is why start must come first.
        dataOperator = new SysConfigStorage(dataSource, operatorThread.getLooper());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public static SysConfigStorage getOperator() {
        return getInstance().dataOperator;
    }

    public boolean isForeground() {
        return foreground;
    }

    @OnLifecycleEvent(
        Lifecycle.Event.ON_START
    )
    public void onForeground() {
        Log.i("DataCenter", "onForeground");
        foreground = true;
    }

    @OnLifecycleEvent(
        Lifecycle.Event.ON_STOP
    )
    public void onBackground() {
        Log.i("DataCenter", "onBackground");
        foreground = false;
    }
}
