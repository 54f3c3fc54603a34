/*
 * Throttles reads to a bytes-per-second budget on top of the timeout-checking buffered stream.
 * Time is split into 10 ms windows, and each window grants speedLimit/100 bytes. Reads are capped
 * to what remains of the grant. When the grant is spent, the stream either grants any shortfall
 * against the total allowed since the first read, or sleeps out the rest of the window. The
 * parent's read(byte[]) ends up calling this read(b, off, len), so both the throttle and the speed
 * history apply to each chunk.
 */
package com.soldelix.tonot.sdk.download;

import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.soldelix.tonot.sdk.log.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * speed limit input stream
 */
public class SpeedLimitInputStream extends TimeoutBufferedInputStream {
    private static final long CHECK_INTERVAL_NS = msToNanos(10);

    private long startTimeNs = -1;
    private long bytesRead = 0;

    private long windowStartNs = -1;
    private long leftSpace = 0;
    /**
     * The default of 100,000,000 bytes per second also stands for no limit.
     */
    private int speedLimit = 100000000;

    public SpeedLimitInputStream(@NonNull InputStream in, Looper looper) {
        super(in, looper);
    }

    public void setSpeedLimit(int bytesPerSecond) {
        // A limit of zero or below means unthrottled, and only then may the parent close the
        // stream for low speed. A real cap turns that check off so that a slow limit does not trip
        // the timeout.
        if (bytesPerSecond <= 0) {
            bytesPerSecond = 100000000;
            super.setCheckSpeed(true);
        } else {
            super.setCheckSpeed(false);
        }
        if (bytesPerSecond != speedLimit) {
            Logger.infoFormatted("SpeedLimitInputStream",
                    "set speed to %d, lastChunkLeftSpace: %d", bytesPerSecond, leftSpace);
            speedLimit = bytesPerSecond;
            leftSpace = 0;
        }
    }


    @Override
    synchronized public int read(@NonNull byte[] b, int off, int len) throws IOException {
        if (startTimeNs == -1) {
            startTimeNs = SystemClock.elapsedRealtimeNanos();
        }
        // Example: a limit of 100,000 bytes per second gives 10,000,000 * 100,000 / 1,000,000,000
        // = 1,000 bytes for each 10 ms window.
        if (leftSpace == 0) {
            //windowStartNs will only changes after the leftspace used up
            windowStartNs = SystemClock.elapsedRealtimeNanos();
            //if speedlimit limit too small, the leftspace will become zero
            leftSpace = CHECK_INTERVAL_NS * speedLimit / secToNanos(1);
        }
        int curLen = super.read(b, off, (int) Math.min(leftSpace, len));
        leftSpace -= curLen;
        bytesRead += curLen;
        if (leftSpace == 0) {
            // Elapsed time since the first read, counted in whole 10 ms units. Example: after 55
            // ms at 100,000 B/s, 5 units allow 5,000 bytes; if only 4,000 were read, the next
            // 1,000 are granted without sleeping.
            long timeCostMs = (SystemClock.elapsedRealtimeNanos() - startTimeNs) / msToNanos(10);
            long availBytes = timeCostMs * msToNanos(10) * speedLimit / secToNanos(1);
            if (bytesRead < availBytes) {
                leftSpace = availBytes - bytesRead;
            } else {
                //the leftspace is limited by speed limit, wait proper time
                long timeLeftNs = CHECK_INTERVAL_NS
                        - (SystemClock.elapsedRealtimeNanos() - windowStartNs);
                long timeLeftMs = timeLeftNs / msToNanos(1);
                if (timeLeftMs > 0) {
                    try {
                        Thread.sleep(timeLeftMs);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
        }
        return curLen;
    }

    private static long msToNanos(long ms) {
        return ms * 1000_000;
    }

    private static long secToNanos(long sec) {
        return sec * 1000_000_000;
    }
}
