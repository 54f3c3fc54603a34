/*
 * Base listener for subclasses that must skip work after a cancel. Animator calls onAnimationEnd
 * after onAnimationCancel, so onAnimationFinished runs in both cases and should check
 * isNotCancelled.
 */
package com.soldelix.tonot.circularprogressbar;

import android.animation.Animator;

/**
 * Animator listener that remembers whether the animation was cancelled, so onAnimationFinished can
 * tell a natural end from a cancel.
 */
abstract class SafeAnimatorListener implements Animator.AnimatorListener {

    private boolean mCancelled = false;

    @Override
    public void onAnimationStart(Animator animation) {
        // Cleared on every start, so a reused animator is not seen as cancelled because of an
        // earlier run.
        mCancelled = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        mCancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        onAnimationFinished(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    protected abstract void onAnimationFinished(Animator animation);

    protected boolean isNotCancelled() {
        return !mCancelled;
    }
}
