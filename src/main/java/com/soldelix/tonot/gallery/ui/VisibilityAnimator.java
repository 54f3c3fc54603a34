/*
 * Plays a show or a hide Animation on one view and reports the start and end of each to an
 * optional listener. Both animations keep their final frame. An animating flag, set on start and
 * cleared on end, makes non-forced show and hide calls do nothing while either animation runs.
 * Forced calls stop and reset both animations before starting the new one.
 */
package com.soldelix.tonot.gallery.ui;

import android.view.View;
import android.view.animation.Animation;

public class VisibilityAnimator {

    View view;
    Animation showAnimation;
    Animation hideAnimation;
    /**
     * True between an animation's start and end callbacks. It gates show and hide when force is
     * false.
     */
    boolean animating = false;

    public VisibilityAnimator(View v, Animation showAnim, Animation hideAnim) {
        view = v;
        showAnimation = showAnim;
        hideAnimation = hideAnim;

        // View animations only change how the view is drawn, so fill-after keeps the shown or
        // hidden look once an animation ends.
        showAnimation.setFillAfter(true);
        hideAnimation.setFillAfter(true);

        Animation.AnimationListener showListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                animating = true;
                if (listener != null) {
                    listener.onShowStart();
                }
            }

            public void onAnimationEnd(Animation animation) {
                animating = false;
                if (listener != null) {
                    listener.onShowEnd();
                }
            }

            public void onAnimationRepeat(Animation animation) {
                //noop
            }
        };

        showAnimation.setAnimationListener(showListener);

        Animation.AnimationListener hideListener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                animating = true;
                if (listener != null) {
                    listener.onHideStart();
                }
            }

            public void onAnimationEnd(Animation animation) {
                animating = false;
                if (listener != null) {
                    listener.onHideEnd();
                }
            }

            public void onAnimationRepeat(Animation animation) {
                //noop
            }
        };

        hideAnimation.setAnimationListener(hideListener);
    }

    /**
     * May be null; each callback checks it before use.
     */
    VisibilityListener listener;

    public void setVisibilityListener(VisibilityListener l) {
        listener = l;
    }

    /**
     * For example, show(false) during a running hide is ignored, while show(true) stops the hide
     * and starts the show at once.
     */
    public void show(boolean force) {
        if (!animating || force) {
            // Both animations are cleared and reset so the next one starts from its first frame,
            // whichever one ran before.
            view.clearAnimation();
            showAnimation.cancel();
            hideAnimation.cancel();
            showAnimation.reset();
            hideAnimation.reset();
            view.startAnimation(showAnimation);
        }
    }

    public void hide(boolean force) {
        if (!animating || force) {
            view.clearAnimation();
            showAnimation.cancel();
            hideAnimation.cancel();
            showAnimation.reset();
            hideAnimation.reset();
            view.startAnimation(hideAnimation);
        }
    }

    public interface VisibilityListener {
        void onShowStart();

        void onShowEnd();

        void onHideStart();

        void onHideEnd();
    }
}
