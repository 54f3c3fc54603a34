/*
 * A seek bar whose touch handling can be switched off: while seekable is false, or when the base
 * class throws during touch handling, the event is reported as not consumed.
 */
package com.soldelix.tonot.gallery.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GallerySeekbar extends AppCompatSeekBar {

    /**
     * Package-visible flag, true by default; setSeekable changes it at run time.
     */
    boolean seekable = true;

    public GallerySeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSeekable(boolean seekable)
    {
        this.seekable = seekable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (seekable) {
            try {
                return super.onTouchEvent(event);
            } catch (Exception e) {
                //异常处理
                return false;
            }
        }
        return false;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        super.onDraw(canvas);
    }

}
