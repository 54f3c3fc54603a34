package com.soldelix.tonot.circularprogressbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import java.util.concurrent.TimeUnit;

/**
 * Fixed 300 degree arc that jumps 50 degrees once per second instead of animating smoothly.
 */
class RotatingArcDrawer implements ProgressRenderer {

    private static final long FRAME_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);

    private final CircularProgressDrawable progressView;
    private int rotation;

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            rotation += 50;
            // Values cycle through 0..350; 350 + 50 wraps to 40.
            rotation %= 360;
            // Reschedules only while the view is running, but still invalidates, so the final step
            // is drawn.
            if (progressView.isRunning()) {
                progressView.scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY_MILLIS);
            }
            progressView.invalidate();
        }
    };

    RotatingArcDrawer(@NonNull CircularProgressDrawable progressView) {
        this.progressView = progressView;
    }

    @Override
    @UiThread
    public void start() {
        // Draws the current frame at once, because the first step comes only after a full second.
        progressView.invalidate();
        progressView.scheduleSelf(mRunnable, SystemClock.uptimeMillis() + FRAME_DELAY_MILLIS);
    }

    @Override
    @UiThread
    public void stop() {
        progressView.unscheduleSelf(mRunnable);
    }

    @Override
    @UiThread
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawArc(progressView.getDrawableBounds(), rotation, 300f, false, paint);
    }

}
