/*
 * Calls a listener on a given looper after a delay, once or repeatedly, by posting empty messages
 * with code 0 to itself. Each start calls stop first, so only one schedule is active.
 * handleMessage calls onTick and, while repeating is set, posts the next tick interval ms later.
 */
package com.soldelix.tonot.sdk.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TimerHandler extends Handler {
    TickListener listener;
    boolean repeating = false;
    long interval;
    boolean idle = true;

    public TimerHandler(Looper looper, TickListener listener) {
        super(looper);
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        if (listener != null) {
            listener.onTick();
        }
        if (repeating)
            sendEmptyMessageDelayed(0, interval);
    }

    public void startOnce(long afterMs) {
        stop();
        idle = false;
        repeating = false;
        sendEmptyMessageDelayed(0, afterMs);
    }

    public void startRepeating(long afterMs, long intervalMs) {
        stop();
        idle = false;
        interval = intervalMs;
        repeating = true;
        sendEmptyMessageDelayed(0, afterMs);
    }

    public void stop() {
        // Clears every pending tick; calling stop from inside onTick also prevents the repost,
        // because handleMessage checks repeating after the callback.
        while (hasMessages(0)) {
            removeMessages(0);
        }
        repeating = false;
        idle = true;
    }

    public boolean isIdle(){
        return idle;
    }

    public interface TickListener {
        void onTick();
    }
}
