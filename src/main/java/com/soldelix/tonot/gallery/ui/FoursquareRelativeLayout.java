/*
 * Measures a RelativeLayout with its width spec passed for both dimensions, so under an exact
 * width its height is measured against that same width, which keeps cells square.
 */
package com.soldelix.tonot.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FoursquareRelativeLayout extends RelativeLayout {
    public FoursquareRelativeLayout(Context context) {
        this(context, null);
    }

    public FoursquareRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoursquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 重写这个方法(当xml容器中此控件的width设置为match_parent,height设置为wrap_content时表示宽和高将都与父容器的宽相同)
     * 这样就达到了宽和高保持一致了
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing widthMeasureSpec as the height spec means the parent's height constraint is
        // never consulted.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
