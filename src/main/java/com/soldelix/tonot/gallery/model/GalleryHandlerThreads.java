/*
 * Owns two background HandlerThreads, one for decoding and one for queries, both started in the
 * constructor, plus a main-thread Handler. The handlers and the query Scheduler are created on
 * first request. quit stops both threads and clears their handlers, after which getDecodeHandler
 * returns null and removeCallbacks only logs.
 */
package com.soldelix.tonot.gallery.model;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.veldafen.olog.OLog;

import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;

public final class GalleryHandlerThreads {
    private Handler decodeHandler;

    private Scheduler queryScheduler;

    private Handler queryHandler;

    private HandlerThread decodeThread;

    private HandlerThread queryThread;

    private Handler mainHandler;

    private Scheduler rxScheduler;

    public GalleryHandlerThreads() {
        OLog.debug("GalleryHandlerThread", "galleryhandlerthread init");

        //解码图片的线程只有一个
        decodeThread = new HandlerThread("gallery_decode", Process.THREAD_PRIORITY_BACKGROUND);
        // A single thread means decode tasks run one at a time, in the order they were posted.
        decodeThread.start();

        //查询图集的线程只有一个
        queryThread = new HandlerThread("gallery_query", 1);
        queryThread.start();
    }

    public Scheduler getQueryScheduler() {
        if (queryScheduler == null) {
            // Rx work scheduled here runs on the single query thread.
            queryScheduler = AndroidSchedulers.from(getQueryHandler().getLooper());
        }

        return queryScheduler;
    }

    public Handler getDecodeHandler() {
        if (decodeHandler == null) {
            // Once quit has cleared decodeThread this stays null, so callers must check.
            if (decodeThread != null) {
                decodeHandler = new Handler(decodeThread.getLooper());
            }
        }

        return decodeHandler;
    }

    private Handler getQueryHandler() {
        if (queryHandler == null) {
            queryHandler = new Handler(queryThread.getLooper());
        }
        return queryHandler;
    }

    private Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Only callbacks on the decode handler are removed; runnables posted to the main thread are
     * unaffected.
     */
    public void removeCallbacks(Runnable r) {
        Handler decoder = getDecodeHandler();
        if (decoder == null) {
            OLog.error("GalleryHandlerThread", "remove work handler callbacks, but decode handler is null");
            return;
        }

        decoder.removeCallbacks(r);
    }

    public void postToMainThread(Runnable r) {
        if (r == null) {
            OLog.error("GalleryHandlerThread", "postToMainThread, runnable is null");
            return;
        }

        getMainHandler().post(r);
    }

    public void postToMainThreadDelayed(Runnable r, int delayMillis) {
        if (r == null) {
            OLog.error("GalleryHandlerThread", "postToMainThreadDelayed, runnable is null");
            return;
        }

        // A negative delay is clamped to 0, so the runnable is posted to run immediately.
        if (delayMillis < 0) {
            delayMillis = 0;
        }

        getMainHandler().postDelayed(r, delayMillis);
    }

    public void quit() {
        if (decodeThread != null) {
            // HandlerThread.quit ends the looper without running its pending messages, so queued
            // decode work is dropped.
            decodeThread.quit();
            decodeThread = null;
        }

        rxScheduler = null;
        decodeHandler = null;

        if (queryThread != null) {
            queryThread.quit();
            queryThread = null;
        }

        queryHandler = null;
    }
}
