package com.soldelix.tonot.sdk.download;

import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * a timeout bufferedinputstream
 * if your code is working in UI thread, you should never call read() , it will block the UI thread
 */
public class TimeoutBufferedInputStream extends BufferedInputStream
        implements TimerHandler.TickListener {
    /**
     * Closes itself when under 10 KB arrived in the last 10 seconds, checked once a second on the
     * looper's thread.
     */
    private TimerHandler timer;
    private final Looper looper;
    private long startTime = -1;
    private long totalBytes = 0;
    private final long[] speedHistory;
    private boolean closed = false;
    private boolean checkSpeed = true;


    public TimeoutBufferedInputStream(@NonNull InputStream in, Looper looper) {
        super(in);
        this.looper = looper;
        //speedHistory records the total bytes read at every second
        //so it can track up to 10000 seconds
        speedHistory = new long[10000];
        Arrays.fill(speedHistory, -1);
    }

    @Override
    public int read(@NonNull byte[] b) throws IOException {
        // The first read after construction or setCheckSpeed starts a fresh one-second timer and
        // replaces the old one.
        if (startTime == -1) {
            startTime = SystemClock.elapsedRealtime();
            if(timer != null) {
                timer.stop();
            }
            timer = new TimerHandler(looper, this);
            timer.startRepeating(1000, 1000);
        }
        int curBytes = super.read(b);
        totalBytes += curBytes;
        // Whole seconds since startTime, e.g. 2500 ms gives slot 2.
        int timeCostMs = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (timeCostMs >= 0 && timeCostMs < speedHistory.length) {
            speedHistory[timeCostMs] = totalBytes;
        }
        //fill the seconds without a record with the last known total
        long lastData = 0;
        // e.g. totals 5000 at second 0 and 9000 at second 3 make slots 1 and 2 hold 5000. Slots
        // after the current second stay -1.
        for (int i = 0; i < Math.min(timeCostMs, speedHistory.length); i++) {
            if (speedHistory[i] == -1) {
                speedHistory[i] = lastData;
            } else {
                lastData = speedHistory[i];
            }
        }
        return curBytes;
    }

    /**
     * whether check dataspeed, if not checked, the stream will not be closed
     * due to network timeout
     * the dataspeed monitoring will reset if called
     *
     * @param checkSpeed true if only check speed and vise versa
     */
    public void setCheckSpeed(boolean checkSpeed) {
        this.checkSpeed = checkSpeed;
        // The next read restarts the timer and the time base.
        this.startTime = -1;
    }

    @Override
    public void onTick() {
        //data speed tracking will depend on onTick so it will be recheck every
        //second
        int timeCostMs = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        // No check during the first 10 seconds after the timer starts, or while checking is off.
        if (!checkSpeed || timeCostMs < 10) {
            return;
        }
        // Past 10000 seconds there is no history slot, so the stream is never closed for low
        // speed.
        if (timeCostMs < speedHistory.length) {
            // A second with no read since holds -1; the total then is the one recorded last
            // before it.
            int slot = timeCostMs - 10;
            while (slot > 0 && speedHistory[slot] == -1) {
                slot--;
            }
            long rawStartBytes = Math.max(speedHistory[slot], 0);
            //close the stream if less than 10K was read during the last
            //10 seconds
            if (totalBytes - rawStartBytes < 10 * 1024) {
                StringBuilder builder = new StringBuilder();
                builder.append("close inputstream due to too low net speed\n");
                for (int i = 0; i < timeCostMs; i++) {
                    builder.append(' ').append(speedHistory[i]);
                }
                Logger.info("TimeOutBufferedInputStream", builder.toString());
                // Runs on the handler thread; the worker's next read then throws IOException
                // because the buffered stream is closed.
                GlassUtils.closeQuietly(this);
            }
        }
    }

    @Override
    synchronized public void close() throws IOException {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (!closed) {
            Logger.info("TimeOutBufferedInputStream", "close stream");
            closed = true;
            super.close();
        }
    }
}
