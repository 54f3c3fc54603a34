package com.soldelix.tonot.circularprogressbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.UiThread;

/**
 * Drawing strategy for CircularProgressDrawable; every call is expected on the UI thread.
 */
interface ProgressRenderer {

    @UiThread
    void start();

    @UiThread
    void stop();

    @UiThread
    void draw(Canvas canvas, Paint paint);

}
