/*
 * Indeterminate spinner drawable whose Paint is set up once from a ProgressConfig and whose motion
 * comes from a ProgressRenderer chosen at construction. start() and stop() flip the running flag,
 * forward to the renderer and request a redraw. draw() paints only while running, so a stopped
 * drawable is blank. Renderers work through the package-private invalidate, getDrawableBounds and
 * getCurrentPaint, sharing this drawable's Paint and inset bounds. Instances come from the
 * Builder, which fixes the interpolators and packs the chosen values into the config.
 */
package com.soldelix.tonot.circularprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Indeterminate arc spinner for ProgressBar.setIndeterminateDrawable. ArcAnimator draws it; in
 * power save mode RotatingArcDrawer's once-a-second steps are used instead.
 */
public class CircularProgressDrawable extends Drawable implements Animatable {

    private final RectF drawableBounds = new RectF();
    private final Paint paint;
    private final ProgressRenderer renderer;
    private final float strokeWidth;
    private boolean running;

    private CircularProgressDrawable(PowerManager powerManager, ProgressConfig config) {
        strokeWidth = config.strokeWidth;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(config.strokeWidth);
        // style 1 draws round arc ends, 0 flat ones.
        paint.setStrokeCap(config.style == 1 ? Paint.Cap.ROUND : Paint.Cap.BUTT);
        // Only the first configured color is applied; the Builder's colorRes supplies a
        // one-element array.
        paint.setColor(config.colors[0]);

        // The choice is made once, so turning power save on or off later does not switch renderers
        // for this instance. isPowerSaveMode exists only from API 21, which is why the version is
        // checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager != null && powerManager.isPowerSaveMode()) {
            renderer = new RotatingArcDrawer(this);
        } else {
            renderer = new ArcAnimator(this, config);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (running) {
            renderer.draw(canvas, paint);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Inset by half the stroke so the arc stays inside the bounds.
        float inset = strokeWidth / 2f + .5f;
        drawableBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // Repeated start calls are ignored, so the renderer is not started twice in a row.
        if (running) {
            return;
        }
        running = true;
        renderer.start();
        invalidateSelf();
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        renderer.stop();
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    void invalidate() {
        invalidateSelf();
    }

    RectF getDrawableBounds() {
        return drawableBounds;
    }

    Paint getCurrentPaint() {
        return paint;
    }

    public static class Builder {
        private final Context context;
        private int[] colors;
        /**
         * Both speeds start at 1, and speed() sets them together.
         */
        private float sweepSpeed = 1f;
        private float rotateSpeed = 1f;
        /**
         * Stays 0 unless strokeWidth() is called.
         */
        private float strokeWidth;
        private int style = 0;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder colorRes(int colorRes) {
            colors = new int[]{ContextCompat.getColor(context, colorRes)};
            return this;
        }

        public Builder speed(float speed) {
            sweepSpeed = speed;
            rotateSpeed = speed;
            return this;
        }

        public Builder strokeWidth(float strokeWidth) {
            this.strokeWidth = strokeWidth;
            return this;
        }

        public Builder style(int style) {
            this.style = style;
            return this;
        }

        public CircularProgressDrawable build() {
            // Rotation runs at a constant rate, while the sweep eases in and out.
            Interpolator rotateInterpolator = new LinearInterpolator();
            Interpolator sweepInterpolator = new FastOutSlowInInterpolator();
            ProgressConfig config = new ProgressConfig(rotateInterpolator, sweepInterpolator, strokeWidth, colors, null,
                    sweepSpeed, rotateSpeed, 20, 300, style);
            return new CircularProgressDrawable((PowerManager) context.getSystemService(Context.POWER_SERVICE), config);
        }
    }
}
