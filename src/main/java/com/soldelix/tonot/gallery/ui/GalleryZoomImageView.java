/*
 * Turns touches into pan, pinch and double-tap zoom over a bitmap by editing one Matrix. reset
 * fits and centers the bitmap and records that fit scale as minScale. onTouch offers each event
 * first to a GestureDetector for taps, then to a ScaleGestureDetector that calls onScale, then
 * pans by the movement of the pointer centroid. After each change, centerImage or keepInBounds
 * pulls the image back against the view edges. While the image overflows the view, the parent is
 * told not to intercept touches, until a drag pushes toward an edge that is already showing.
 */
package com.soldelix.tonot.gallery.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that keeps all pan and zoom state in imageMatrix and pushes it to the view on each
 * draw. Pinch zoom runs from the fit scale up to 4 (times a fit scale above 1, as the double-tap
 * levels), a double tap steps through zoom levels, and a single tap goes to the click listener.
 */
@SuppressLint("AppCompatCustomView")
public class GalleryZoomImageView extends ImageView implements
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    private static final String TAG = GalleryZoomImageView.class.getSimpleName();

    /**
     * Bitmap last passed to setBitmap; reset measures it for the fit scale, and the subclass reads
     * it when drawing.
     */
    protected Bitmap mBitmap;
    /**
     * Fit scale set by reset. It stays 1 until reset has run with a bitmap and a non-zero size,
     * and it floors pinch zoom and scales the double-tap levels.
     */
    private float minScale = 1f;
    /**
     * Scratch array reused by getScale, so reading the scale allocates nothing.
     */
    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleDetector = null;
    private final Matrix imageMatrix;
    /**
     * Pointer centroid at the previous event; pan deltas are measured from it.
     */
    private float lastFocusX;
    private float lastFocusY;
    /**
     * Set on each drag from whether the image is at least as large as the view on that axis;
     * keepInBounds only corrects axes marked scrollable.
     */
    private boolean canScrollVertical;
    private boolean canScrollHorizontal;
    private boolean dragging;
    private int lastPointerCount;
    /**
     * Set when reset ran before the view had a size or a bitmap; onDraw retries the reset then.
     */
    private boolean needsReset;
    /**
     * True while a ZoomAnimator is running, so further double taps are ignored until it lands.
     */
    private boolean zooming;
    private GestureDetector gestureDetector;
    private View.OnClickListener clickListener;

    public GalleryZoomImageView(Context context) {
        this(context, null);
    }

    public GalleryZoomImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        canScrollVertical = true;
        canScrollHorizontal = true;
        imageMatrix = new Matrix();
        // MATRIX scale type makes the view draw with the matrix pushed in onDraw instead of
        // fitting the image itself.
        super.setScaleType(ScaleType.MATRIX);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onTouch consumes every event, so the usual View click path never runs; a
                // confirmed single tap is the only route to the listener.
                if (clickListener != null){
                    clickListener.onClick(GalleryZoomImageView.this);
                    return true;
                }

                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                if (zooming) {
                    return true;
                }

                final float x = motionEvent.getX();
                final float y = motionEvent.getY();

                float targetScale = minScale;
                float midScale = 2f;
                float maxScale = 4f;
                Log.d(TAG, getScale() + " , " + minScale);
                // Double-tap levels cycle. Below mid the target is mid, from mid up to max it is
                // max, and at max or above it returns to the fit scale. With minScale 0.5 the
                // levels are 2 and 4; with minScale 1.5 they become 3 and 6.
                if (minScale > 1) {
                    midScale = midScale * minScale;
                    maxScale = maxScale * minScale;
                }

                if (getScale() < midScale) {
                    targetScale = midScale;
                } else if (getScale() >= midScale && getScale() < maxScale) {
                    targetScale = maxScale;
                }

                // The animation starts one 16 ms frame later and zooms around the tap point.
                postDelayed(new ZoomAnimator(targetScale, x, y), 16);
                zooming = true;
                return true;

            }
        });
        scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(this);
    }

    /**
     * The matrix is reset before the new bitmap is shown so the fit scale comes from it; with
     * null, reset only flags a retry.
     */
    public void setBitmap(final Bitmap value) {
        mBitmap = value;
        reset();
        setImageBitmap(mBitmap);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Applies a reset that was requested before layout gave the view a size.
        if (needsReset) {
            reset();
        }
        setImageMatrix(imageMatrix);
        super.onDraw(canvas);
    }

    /**
     * Clears the contents of the ZoomImageView.
     */
    public void clearImage() {
        // Drops only the drawable; mBitmap and the matrix keep their values.
        setImageBitmap(null);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        final float scale = getScale();
        float scaleFactor = detector.getScaleFactor();

        // Returning true even here tells the detector this step is consumed, so the factor does
        // not carry into the next step.
        if (getDrawable() == null) {
            return true;
        }

        final boolean scalingOut = scaleFactor < 1;
        final boolean scalingIn = scaleFactor > 1;
        final float maxScale = minScale > 1 ? 4 * minScale : 4;
        // Pinching is allowed only inward below maxScale or outward above minScale. The factor is
        // then clamped to land exactly on the limit. For example, scale 3.5 with factor 1.5 becomes
        // 4 / 3.5 ≈ 1.14.
        final boolean withinBounds = scalingIn && scale < maxScale || scalingOut
                && scale > minScale;

        if (withinBounds) {
            if (scale * scaleFactor < minScale) {
                scaleFactor = minScale / scale;
            }
            if (scale * scaleFactor > maxScale) {
                scaleFactor = maxScale / scale;
            }
            imageMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(),
                    detector.getFocusY());
            // Scaling about the focus point can open gaps at the edges; centerImage closes or
            // centers them.
            centerImage();
            invalidate();
        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * Center the image in the view.
     */
    private void centerImage() {
        final RectF rect = getMatrixRectF();

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        final float matrixWidth = rect.width();
        final float matrixHeight = rect.height();

        float deltaX = 0f;
        float deltaY = 0f;

        // If the image's width & height are smaller/larger than the view's
        // width & height, i.e. the matrix's rectangle is smaller/larger than
        // the view's rectangle, make sure it's within the view's bounds.
        if (matrixWidth >= viewWidth) {
            if (rect.left > 0) {
                deltaX = -rect.left;
            }
            if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }
        if (matrixHeight >= viewHeight) {
            if (rect.top > 0) {
                deltaY = -rect.top;
            }
            if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
        }

        // If the image's width & height are smaller than the view's width &
        // height, i.e. the matrix's rectangle is smaller than the view's
        // rectangle, align it centrally horizontally & vertically.
        if (rect.width() < viewWidth) {
            // Example: a view 1000 wide with the image spanning 100 to 700 (width 600) gives
            // deltaX = 500 - 700 + 300 = 100, which moves it to 200..800.
            deltaX = viewWidth * 0.5f - rect.right;
            deltaX += rect.width() * 0.5f;
        }
        if (rect.height() < viewHeight) {
            deltaY = viewHeight * 0.5f - rect.bottom;
            deltaY += rect.height() * 0.5f;

        }
        // One translation applies both axes' corrections, and an axis with no gap and no smaller
        // size stays put.
        imageMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Get the bounding rectangle of the Matrix applied to the Bitmap.
     *
     * @return the rectangle of the transformed Bitmap
     */
    private RectF getMatrixRectF() {
        final RectF rect = new RectF();
        final Drawable d = getDrawable();
        if (d != null) {
            // The intrinsic size mapped through the matrix gives the on-screen rectangle; with no
            // drawable the result is an empty rect at the origin.
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            imageMatrix.mapRect(rect);
        }
        return rect;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Taps and double taps are matched first; when the tap detector claims an event, scaling
        // and panning skip it.
        if (gestureDetector.onTouchEvent(event)){
            return true;
        }

        // Fed before the pan logic so onScale can adjust the matrix for this same event.
        scaleDetector.onTouchEvent(event);

        // Get the center x, y of all the pointers
        float centerX = 0f;
        float centerY = 0f;
        final int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            centerX += event.getX(i);
            centerY += event.getY(i);
        }
        centerX = centerX / pointerCount;
        centerY = centerY / pointerCount;

        // Determine focal point
        if (pointerCount != lastPointerCount) {
            // A pointer joining or leaving shifts the centroid; restarting the focus here keeps
            // that jump from being applied as a pan.
            dragging = false;
            lastFocusX = centerX;
            lastFocusY = centerY;
        }
        lastPointerCount = pointerCount;
        final RectF rect = getMatrixRectF();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // An image larger than the view on either axis claims the gesture, so the parent
                // does not scroll in place of panning.
                if (rect.width() > getWidth() || rect.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Check how far we can scroll
                if (rect.width() > getWidth() || rect.height() > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                float deltaX = centerX - lastFocusX;
                float deltaY = centerY - lastFocusY;
                if (!dragging) {
                    dragging = exceedsDragThreshold(deltaX, deltaY);
                }

                if (dragging && getDrawable() != null) {
                    // When the left edge is already showing and the finger moves right, or the
                    // right edge shows and it moves left, the parent may intercept again and take
                    // over the swipe.
                    if (getMatrixRectF().left >= 0 && deltaX > 0) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    if (getMatrixRectF().right <= getWidth() && deltaX < 0) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }

                    canScrollHorizontal = true;
                    canScrollVertical = true;
                    // An axis where the image is smaller than the view is not panned, and
                    // keepInBounds leaves it alone.
                    if (rect.width() < getWidth()) {
                        canScrollHorizontal = false;
                        deltaX = 0;
                    }
                    if (rect.height() < getHeight()) {
                        canScrollVertical = false;
                        deltaY = 0;
                    }

                    imageMatrix.postTranslate(deltaX, deltaY);
                    keepInBounds();
                    invalidate();
                }
                // The focus advances on every move, even before a drag starts, so each delta
                // covers a single event.
                lastFocusX = centerX;
                lastFocusY = centerY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Zero differs from any real pointer count, so the next gesture restarts its
                // focus.
                lastPointerCount = 0;
                break;
        }
        return true;
    }

    /**
     * Only uniform scales and translations are applied to the matrix, so the X scale is the zoom
     * on both axes.
     */
    public final float getScale() {
        imageMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    public void reset() {
        // The matrix is cleared even when the fit must wait for a size or bitmap.
        imageMatrix.reset();

        final int width = getWidth();
        final int height = getHeight();

        if (mBitmap == null || width == 0 || height == 0) {
            needsReset = true;
            return;
        }
        needsReset = false;

        final int bitmapWidth = mBitmap.getWidth();
        final int bitmapHeight = mBitmap.getHeight();

        // Example: a 2000x1000 bitmap in a 1080x1920 view gives sx 0.54 and sy 1.92, so minScale
        // is 0.54. Translating by (-460, 460) centers the unscaled bitmap, and scaling about the
        // view center keeps it centered at 1080x540.
        float sx = width * 1.f / bitmapWidth;
        float sy = height * 1.f / bitmapHeight;

        minScale = Math.min(sx, sy);
        Log.d(TAG, "mInitScale = " + minScale);
        imageMatrix.postTranslate((width - bitmapWidth) / 2f,
                (height - bitmapHeight) / 2f);
        imageMatrix.postScale(minScale, minScale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Makes sure the drawable can't be dragged or flicked out of view.
     */
    private void keepInBounds() {
        float deltaX = 0;
        float deltaY = 0;
        final RectF rect = getMatrixRectF();

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        // On each axis the later check wins, so when gaps appear at both top and bottom, the
        // bottom correction replaces the top one.
        if (rect.top > 0 && canScrollVertical) {
            deltaY = -rect.top;
        }
        if (rect.bottom < viewHeight && canScrollVertical) {
            deltaY = viewHeight - rect.bottom;
        }
        if (rect.left > 0 && canScrollHorizontal) {
            deltaX = -rect.left;
        }
        if (rect.right < viewWidth && canScrollHorizontal) {
            deltaX = viewWidth - rect.right;
        }
        imageMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Tests whether the distance of the specified deltas reaches the drag
     * threshold (currently 0).
     *
     * @param deltaX the X axis distance.
     * @param deltaY the Y axis distance.
     * @return boolean whether the threshold is reached.
     */

    private boolean exceedsDragThreshold(float deltaX, float deltaY) {
        double dragThreshold = 0;
        // Distance is never negative, so with a zero threshold any move starts a drag.
        final double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        return distance >= dragThreshold;
    }

    /**
     * Eases the scale toward targetScale by a fixed 7% per 16 ms frame, pivoting on the tap point,
     * and then corrects the overshoot on the last frame.
     */
    private class ZoomAnimator implements Runnable {
        private float x;
        private float y;
        private float targetScale;
        private float scaleStep;

        public ZoomAnimator(float targetScale, float x, float y) {
            this.targetScale = targetScale;
            this.x = x;
            this.y = y;

            // Equal scales pick the shrinking step; the first frame then passes the target and
            // finishes, and the correction restores the scale.
            if (getScale() < this.targetScale) {
                scaleStep = 1.07f;
            } else {
                scaleStep = 0.93f;
            }
        }

        @Override
        public void run() {
            imageMatrix.postScale(scaleStep, scaleStep, x, y);
            centerImage();
            boolean finished = false;

            final float scale = getScale();

            if (scaleStep > 1) {
                if (scale >= targetScale) {
                    finished = true;
                }
            } else {
                if (targetScale >= scale) {
                    finished = true;
                }
            }

            if (!finished) {
                postDelayed(this, 16);
            } else {
                // Example: going from 1 to 2 takes 11 steps, since 1.07^11 ≈ 2.105; the factor 2 /
                // 2.105 ≈ 0.95 then lands on 2.
                final float rectScale = targetScale / scale;
                imageMatrix.postScale(rectScale, rectScale, x, y);
                centerImage();

                // Cleared only here, so double taps resume once the animation has landed.
                zooming = false;
            }

            invalidate();

        }

    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        // Stored rather than passed to View; it is called only from onSingleTapConfirmed.
        clickListener = l;
    }
}
