/*
 * Draws a full ring in the hint colour and, over it, an arc in the app colour whose sweep is
 * proportional to the stored progress. setProgress stores the value and invalidates the view, and
 * onDraw works out the arc's box again from the current size on every pass.
 */
package com.soldelix.tonot.uibase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.soldelix.tonot.R;
import com.soldelix.tonot.common.screen.MiscUtils;

/**
 * Ring that fills clockwise from the top with the progress, 0 to 100.
 */
public class StaticCircleProgressBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress = 0;

    public StaticCircleProgressBar(Context context) {
        this(context, null);
    }

    public StaticCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both rings share one stroke width of 2 dp, converted to pixels once here.
        float strokeWidth = MiscUtils.dpToPx(context, 2);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.app_text_hint));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.app_color));
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so each edge is moved in by half the stroke; otherwise
        // the outer half of the ring would be cut off at the view's edge. For example, a 4 px
        // stroke moves each edge in by 2 px.
        float inset = trackPaint.getStrokeWidth() / 2;
        arcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        // The arc starts at -90 degrees, the top. Progress 25 sweeps 360 × 25 / 100 = 90 degrees,
        // ending at the right-hand side.
        canvas.drawArc(arcBounds, -90, 360f * progress / 100, false, progressPaint);
    }
}
