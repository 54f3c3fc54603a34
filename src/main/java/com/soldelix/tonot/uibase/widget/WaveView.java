/*
 * Keeps one start time per circle. While the view is running, a runnable that posts itself again
 * adds the current uptime every duration / 3 ms. onDraw turns each start time into a fraction of
 * the duration, and that fraction sets both the circle's radius and its alpha. Circles whose
 * fraction reaches 1 are dropped while drawing, and the view keeps asking for animation frames
 * while any remain. The radii and the duration are read on every frame, so changing them also
 * affects circles already on screen.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.soldelix.tonot.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Circles that grow from the centre, from the initial to the maximum radius, and fade out on the
 * way. A new circle starts every third of the duration once start() is called.
 */
public class WaveView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Uptime milliseconds of each live circle, oldest first, because new times are always
     * appended.
     */
    private final List<Long> waveStartTimes = new ArrayList<>();
    private float initialRadius;
    private float maxRadius;
    private long duration = 2000;
    private boolean running = false;

    private final Runnable waveCreator = new Runnable() {
        @Override
        public void run() {
            if (running) {
                waveStartTimes.add(SystemClock.uptimeMillis());
                invalidate();
                // With the default 2000 ms duration this posts every 666 ms, so about three
                // circles are on screen at once.
                postDelayed(this, duration / 3);
            }
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.app_color));
    }

    public void setInitialRadius(int radius) {
        initialRadius = radius;
    }

    public void setMaxRadius(int radius) {
        maxRadius = radius;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setStrokeWidth(int width) {
        paint.setStrokeWidth(width);
    }

    public void start() {
        // The guard stops a second start() from launching a second chain of the runnable, which
        // would double the rate of new circles.
        if (!running) {
            running = true;
            waveCreator.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        Iterator<Long> iterator = waveStartTimes.iterator();
        while (iterator.hasNext()) {
            // For example, with duration 2000, a circle started 500 ms ago has a fraction of 0.25.
            float fraction = (float) (now - iterator.next()) / duration;
            if (fraction >= 1f) {
                iterator.remove();
                continue;
            }
            // Alpha falls linearly as the radius grows. At fraction 0.25, alpha is 191 and the
            // radius is a quarter of the way from the initial to the maximum radius.
            paint.setAlpha((int) (255 * (1f - fraction)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
                    initialRadius + (maxRadius - initialRadius) * fraction, paint);
        }
        // Drawing continues only while circles remain. Once the list is empty it stops until the
        // runnable adds the next start time and invalidates the view.
        if (!waveStartTimes.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }
}
