/*
 * Zoom view fed by an RxJava bitmap stream. setSource drops the current bitmap and any earlier
 * subscription, then shows each emitted bitmap on the main thread. If the shown bitmap has been
 * recycled, drawing subscribes again to get a fresh one, and exceptions while drawing are logged
 * instead of thrown.
 */
package com.soldelix.tonot.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.veldafen.olog.OLog;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Actions;

public class GalleryZoomSafeImageView extends GalleryZoomImageView {

    Observable<Bitmap> source;
    Subscription subscription;

    public GalleryZoomSafeImageView(Context context) {
        super(context);
    }

    public GalleryZoomSafeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSource(Observable<Bitmap> source) {
        unsubscribe();

        setBitmap(null);
        this.source = source.observeOn(AndroidSchedulers.mainThread());
        resubscribe();
    }

    @Override
    public void clearImage() {
        super.clearImage();
        unsubscribe();
    }

    private void unsubscribe() {
        if (null != subscription) {
            subscription.unsubscribe();
            subscription = null;
        }
    }

    private void resubscribe() {
        unsubscribe();
        // Errors from the source are ignored.
        subscription = source.subscribe(this::setBitmap, Actions.empty());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null != mBitmap && mBitmap.isRecycled()) {
            resubscribe();
        }
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            OLog.e("ZoomSafeImageView", "draw failed", e);
        }
    }
}
