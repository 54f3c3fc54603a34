/*
 * ProgressBar subclass with the two standard constructors, usable from XML, that adds no
 * behaviour; the spinner comes entirely from the drawable set on it.
 */
package com.soldelix.tonot.circularprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * ProgressBar that takes a CircularProgressDrawable through setIndeterminateDrawable.
 */
public class CircularProgressBar extends ProgressBar {

    public CircularProgressBar(Context context) {
        super(context);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
