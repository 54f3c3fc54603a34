/*
 * Draws an indeterminate progress arc that spins while its length alternately grows and shrinks,
 * and it steps through a list of colors. rotateAnimator turns rotationAngle through 0..360
 * forever. growAnimator and shrinkAnimator start each other from their end listeners, so the two
 * run in turn. At each hand-off the code shifts baseAngle and flips growing, so draw() keeps the
 * arc in the same place on screen. Each setter invalidates the drawable, and that leads to draw()
 * reading the shared angle fields, all on the UI thread.
 */
package com.soldelix.tonot.circularprogressbar;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

class ArcAnimator implements ProgressRenderer {

    private static final Interpolator linearInterpolator = new LinearInterpolator();
    private static final ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    /**
     * Supplies the drawing bounds and the Paint, and receives the invalidate calls that lead to a
     * redraw.
     */
    private final CircularProgressDrawable progressDrawable;

    // Interpolators
    private final Interpolator sweepInterpolator;
    private final Interpolator rotateInterpolator;

    // Colors
    private final int[] mColors;
    /**
     * Index into mColors of the color being used; after each full shrink it advances modulo the
     * array length.
     */
    private int colorIndex;
    /**
     * Start color for the blend near the end of a shrink; it is replaced only after that shrink
     * finishes.
     */
    private int mCurrentColor;

    // Values
    private final float sweepSpeed;
    private final float rotateSpeed;

    private final int minAngle;
    private final int maxAngle;
    /**
     * Offset subtracted from rotationAngle; each hand-off adds to it and nothing reduces it, so
     * draw() brings the result back into range with % 360.
     */
    private float baseAngle = 0f;
    private float rotationAngle = 0f;
    private float sweepAngle;
    /**
     * Values below 1 come only from fadeAnimator and trim the arc from its start.
     */
    private float sweepFactor = 1f;
    /**
     * When true, draw() holds the arc's start fixed and lets its end move; when false, it holds
     * the end fixed and lets the start move.
     */
    private boolean growing;

    // Animators
    private ValueAnimator rotateAnimator;
    private ValueAnimator growAnimator;
    private ValueAnimator shrinkAnimator;
    private ValueAnimator fadeAnimator;
    private boolean firstGrow;

    ArcAnimator(@NonNull CircularProgressDrawable progressDrawable, @NonNull ProgressConfig config) {
        this.progressDrawable = progressDrawable;
        this.sweepInterpolator = config.sweepInterpolator;
        this.rotateInterpolator = config.rotateInterpolator;
        this.colorIndex = 0;
        this.mColors = config.colors;
        // colors must hold at least one entry, or this index throws.
        this.mCurrentColor = mColors[0];
        this.sweepSpeed = config.sweepSpeed;
        this.rotateSpeed = config.rotateSpeed;
        this.minAngle = config.minAngle;
        this.maxAngle = config.maxAngle;

        createAnimators();
    }

    @Override
    @UiThread
    public void start() {
        // Cancels the fade first so a late fade frame cannot lower sweepFactor after
        // resetAnimationState() sets it back to 1.
        fadeAnimator.cancel();

        resetAnimationState();

        rotateAnimator.start();
        // start() does not call advanceToGrow(), so the first grow keeps the current baseAngle;
        // growing becomes true in growAnimator's onAnimationStart.
        growAnimator.start();

    }

    @Override
    @UiThread
    public void stop() {
        cancelAll();
    }

    @Override
    @UiThread
    public void draw(Canvas canvas, Paint paint) {
        float startAngle = rotationAngle - baseAngle;

        float sweep = sweepAngle;

        // While shrinking, the start moves forward by 360 - sweep, so the end stays at rotation -
        // base + 360; for example, with r - b = 30 and sweep 200 the start is 190 and the end is
        // 390, which is 30 mod 360.
        if (!growing) {
            startAngle += 360 - sweep;
        }

        // Java's % keeps the sign of the left operand, so the result lies in (-360, 360) and is
        // negative when baseAngle exceeds the rest.
        startAngle %= 360;

        // Shortens the arc but keeps its end in place; for example, sweep 200 with factor 0.25
        // draws 50 degrees, starting 150 degrees further on.
        if (sweepFactor < 1) {
            float offsetAngle = (sweep - sweep * sweepFactor);
            sweep *= sweepFactor;
            startAngle = (startAngle + offsetAngle) % 360;
        }

        canvas.drawArc(progressDrawable.getDrawableBounds(), startAngle, sweep, false, paint);
    }

    private void resetAnimationState() {
        // Clears only the first-grow flag, the fade factor and the paint color; baseAngle,
        // rotationAngle and colorIndex carry over from the previous run.
        this.firstGrow = true;
        this.sweepFactor = 1f;
        this.progressDrawable.getCurrentPaint().setColor(mCurrentColor);
    }

    private void cancelAll() {
        rotateAnimator.cancel();
        growAnimator.cancel();
        shrinkAnimator.cancel();
        fadeAnimator.cancel();
    }

    /**
     * The base shifts keep the drawn start the same when growing flips. After grow, start is
     * r - b with sweep max; after the shift it is r - b - 360 + max + 360 - max, the same angle.
     */
    private void advanceToGrow() {
        growing = true;
        // After a shrink the drawn start is r - b + 360 - min; once growing is true and b gains
        // min, the start is r - b - min, which is the same angle mod 360.
        baseAngle += minAngle;
    }

    private void advanceToShrink() {
        growing = false;
        baseAngle += 360 - maxAngle;
    }

    /**
     * The three setters store a value and invalidate, so each animator frame leads to a redraw.
     */
    private void setRotationAngle(float rotationAngle) {
        this.rotationAngle = rotationAngle;
        progressDrawable.invalidate();
    }

    private void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
        progressDrawable.invalidate();
    }

    private void setSweepFactor(float factor) {
        this.sweepFactor = factor;
        progressDrawable.invalidate();
    }

    private void createAnimators() {
        rotateAnimator = ValueAnimator.ofFloat(0f, 360f);
        rotateAnimator.setInterpolator(rotateInterpolator);
        // One full turn takes 2000 / rotateSpeed ms; for example, rotateSpeed 2 gives 1000 ms.
        rotateAnimator.setDuration((long) (2000f / rotateSpeed));
        rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                final float value = animator.getAnimatedFraction() * 360f;
                setRotationAngle(value);
            }
        });
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);

        growAnimator = ValueAnimator.ofFloat(minAngle, maxAngle);
        growAnimator.setInterpolator(sweepInterpolator);
        // Grow and shrink each last 600 / sweepSpeed ms, so one grow-and-shrink cycle takes 1200 /
        // sweepSpeed ms.
        growAnimator.setDuration((long) (600f / sweepSpeed));
        growAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = animation.getAnimatedFraction();
                final float newSweepAngle;
                // firstGrow is true only for the first grow after start(), so that grow runs from
                // 0 instead of minAngle.
                if (firstGrow) {
                    newSweepAngle = maxAngle * value;
                } else {
                    newSweepAngle = minAngle + (maxAngle - minAngle) * value;
                }
                setSweepAngle(newSweepAngle);
            }
        });
        growAnimator.addListener(new SafeAnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                growing = true;
            }

            @Override
            protected void onAnimationFinished(Animator animation) {
                // The shrink starts only when isNotCancelled() returns true; advanceToShrink()
                // runs first so that the shrink's first frame is drawn with the shifted base.
                if (isNotCancelled()) {
                    firstGrow = false;
                    advanceToShrink();
                    shrinkAnimator.start();
                }
            }
        });

        shrinkAnimator = ValueAnimator.ofFloat(maxAngle, minAngle);
        shrinkAnimator.setInterpolator(sweepInterpolator);
        shrinkAnimator.setDuration((long) (600f / sweepSpeed));
        shrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = animation.getAnimatedFraction();
                // The sweep falls linearly in the interpolated fraction from maxAngle to minAngle;
                // for example, with min 20, max 300 and fraction 0.5 it gives 160.
                final float offset = value * (maxAngle - minAngle);
                final float newSweepAngle = maxAngle - offset;
                setSweepAngle(newSweepAngle);
                final long currentPlayTime = animation.getCurrentPlayTime();
                final long totalTime = animation.getDuration();
                // timeFraction is play-time progress, not the interpolated value, so the color blend
                // follows wall time.
                float timeFraction = (float) currentPlayTime / totalTime;
                // The blend runs only in the last 30% of the shrink. (timeFraction - 0.7) / 0.3 maps
                // 0.7..1 to 0..1; for example, timeFraction 0.85 gives 0.5.
                if (mColors.length > 1 && timeFraction > 0.7f) {
                    int fromColor = mCurrentColor;
                    // The target is the next color in the list, wrapping to index 0 after the last
                    // entry.
                    int toColor = mColors[(colorIndex + 1) % mColors.length];
                    // ArgbEvaluator.evaluate returns Object, so the blended ARGB value is unboxed
                    // from Integer.
                    int blendedColor = (Integer) colorEvaluator.evaluate((timeFraction - 0.7f) / 0.3f, fromColor, toColor);
                    progressDrawable.getCurrentPaint().setColor(blendedColor);
                }
            }
        });
        shrinkAnimator.addListener(new SafeAnimatorListener() {
            @Override
            protected void onAnimationFinished(Animator animation) {
                if (isNotCancelled()) {
                    advanceToGrow();
                    // Commits the color the blend was moving toward, so the paint keeps the color
                    // it reached at the end of the shrink.
                    colorIndex = (colorIndex + 1) % mColors.length;
                    mCurrentColor = mColors[colorIndex];
                    progressDrawable.getCurrentPaint().setColor(mCurrentColor);
                    growAnimator.start();
                }
            }
        });

        // Runs 200 ms with linear timing and sets sweepFactor from 1 down to 0 (1 minus the
        // elapsed fraction), shrinking the arc toward its end.
        fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
        fadeAnimator.setInterpolator(linearInterpolator);
        fadeAnimator.setDuration(200);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float value = animation.getAnimatedFraction();
                setSweepFactor(1 - value);
            }
        });
    }
}
