/*
 * Maps an input in 0..1 onto a table of equally spaced samples, interpolating linearly between the
 * two nearest entries and clamping input outside 0..1.
 */
package com.soldelix.tonot.circularprogressbar;

import android.view.animation.Interpolator;

abstract class LookupTableInterpolator implements Interpolator {

    private final float mStepSize;
    private final float[] mValues;

    LookupTableInterpolator(float[] values) {
        mValues = values;
        mStepSize = 1f / (mValues.length - 1);
    }

    @Override
    public float getInterpolation(float input) {
        if (input >= 1f) {
            return 1f;
        }
        if (input <= 0f) {
            return 0f;
        }
        // With 5 values the step is 0.25; input 0.6 gives position 2, weight (0.6 - 0.5) / 0.25 =
        // 0.4, and the result is v2 + 0.4 * (v3 - v2).
        int position = Math.min((int) (input * (mValues.length - 1)), mValues.length - 2);
        float quantized = position * mStepSize;
        float difference = input - quantized;
        float weight = difference / mStepSize;
        return mValues[position] + weight * (mValues[position + 1] - mValues[position]);
    }

}
