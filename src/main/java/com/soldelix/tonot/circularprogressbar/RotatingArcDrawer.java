/*
 * Draws a fixed 300 degree arc that jumps 50 degrees once a second, with no animators. A Runnable
 * that reschedules itself through the drawable drives the motion while the drawable reports it is
 * running.
 */
package com.soldelix.tonot.circularprogressbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import java.util.concurrent.TimeUnit;

class RotatingArcDrawer implements ProgressRenderer {

    private static final long FRAME_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(1);

    private final CircularProgressDrawable progressDrawable;
    private int rotation;

    private final Runnable stepRunnable = new Runnable() {
        @Override
        public void run() {
            // rotation cycles 0, 50, ..., 300, 350, 40, and so on, and always stays in 0..359.
            rotation += 50;
            rotation %= 360;
            // Schedules the next step only while the drawable is running, but still invalidates so
            // the latest step is drawn.
            if (progressDrawable.isRunning()) {
                progressDrawable.scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY_MILLIS);
            }
            progressDrawable.invalidate();
        }
    };

    RotatingArcDrawer(@NonNull CircularProgressDrawable progressDrawable) {
        this.progressDrawable = progressDrawable;
    }

    @Override
    @UiThread
    public void start() {
        progressDrawable.invalidate();
        progressDrawable.scheduleSelf(stepRunnable, SystemClock.uptimeMillis() + FRAME_DELAY_MILLIS);
    }

    @Override
    @UiThread
    public void stop() {
        // Removes the pending step but keeps rotation, so a later start() resumes from the last
        // angle.
        progressDrawable.unscheduleSelf(stepRunnable);
    }

    @Override
    @UiThread
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawArc(progressDrawable.getDrawableBounds(), rotation, 300f, false, paint);
    }

}
