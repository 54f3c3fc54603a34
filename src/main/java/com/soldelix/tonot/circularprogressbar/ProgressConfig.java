/*
 * Holds the settings one progress drawable reads: interpolators, stroke width, colors and stops,
 * speed divisors, the sweep range in degrees and a style value.
 */
package com.soldelix.tonot.circularprogressbar;

import android.view.animation.Interpolator;

class ProgressConfig {

    final Interpolator rotateInterpolator;
    final Interpolator sweepInterpolator;
    final float strokeWidth;
    /**
     * colors is the only field that is not final; ArcAnimator keeps the array reference it reads
     * at construction, so assigning a new array afterward does not reach an existing animator.
     */
    int[] colors;
    final int[] colorStops;
    final float sweepSpeed;
    final float rotateSpeed;
    final int minAngle;
    final int maxAngle;
    final int style;

    ProgressConfig(Interpolator rotateInterpolator, Interpolator sweepInterpolator, float strokeWidth, int[] colors, int[] colorStops, float sweepSpeed, float rotateSpeed, int minAngle, int maxAngle, int style) {
        this.rotateInterpolator = rotateInterpolator;
        this.sweepInterpolator = sweepInterpolator;
        this.strokeWidth = strokeWidth;
        this.colors = colors;
        this.colorStops = colorStops;
        this.sweepSpeed = sweepSpeed;
        this.rotateSpeed = rotateSpeed;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        this.style = style;
    }
}
