/*
 * Drawable that shows a media thumbnail with rounded corners in an ImageView, drawing the view's
 * previous drawable as a placeholder until the bitmap arrives. setMedia reuses or installs the
 * drawable and calls loadMedia, which takes the thumbnail from the cache service or enqueues a
 * request. The service answers through onBitmapReady, which moves to the main thread and ignores
 * results for any path but the current one. cancelLoad and resumeLoad drop and restore the pending
 * request, and a recycled bitmap is requested again when drawn.
 */
package com.soldelix.tonot.gallery.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.soldelix.tonot.common.app.AppUtil;
import com.soldelix.tonot.common.screen.MiscUtils;
import com.soldelix.tonot.gallery.model.GalleryBitmapCache;
import com.soldelix.tonot.gallery.model.GalleryCacheService;
import com.soldelix.tonot.gallery.model.GalleryEnvironment;
import com.veldafen.olog.OLog;

public final class ThumbDrawable extends Drawable implements GalleryBitmapCache.BitmapListener {
  /**
   * The ImageView's drawable when this was created; drawn while no live bitmap exists.
   */
  private final Drawable placeholder;
  private ImageView imageView;
  private Bitmap mBitmap;
  /**
   * Pending cache request, or null when there is none; reloadIfNeeded uses null to tell that a new
   * request is needed.
   */
  private GalleryCacheService.CacheRequest thumbRequest;
  /**
   * Path currently shown. It starts empty and is set only to a non-empty path, so the equals calls
   * never see null.
   */
  private String filePath;
  private String fallbackPath;
  private int mediaType;
  private long mediaId;
  private static final int RADIUS = AppUtil.dpToPx(10.0F);
  private final RectF drawRect;
  private final MirrorShaderPaint paint;
  private AttachCallback attachCallback;

  private ThumbDrawable(ImageView imageView, Drawable placeholder) {
    mediaType = 0;
    mediaId = 0;
    drawRect = new RectF();
    this.imageView = imageView;
    this.filePath = "";
    this.fallbackPath = "";
    this.placeholder = placeholder;
    paint = new MirrorShaderPaint();
    paint.setAntiAlias(true);
  }

  private void loadMedia(int mediaType, String filePath, String fallbackPath, long mediaId) {
    // The fallback path is used only when filePath is empty.
    String path = MiscUtils.isEmptyString(filePath) ? fallbackPath : filePath;
    if (MiscUtils.isEmptyString(path)) {
      OLog.error("ThumbDrawable", "filepath is null or nil");
      return;
    }

    // Registered on every call, even when the thumbnail is already shown.
    GalleryEnvironment.getCacheService().registerThumbListener(path, ThumbDrawable.this);
    // The same path with a live bitmap needs no work; a recycled or missing bitmap falls through
    // and is fetched again.
    if (this.filePath.equals(path) && mBitmap != null && !mBitmap.isRecycled()) {
      return;
    }

    this.filePath = path;
    this.fallbackPath = fallbackPath;
    this.mediaId = mediaId;
    this.mediaType = mediaType;
    mBitmap = GalleryEnvironment.getCacheService().getCachedThumbnail(this.filePath);

    // On a cache miss or a recycled entry, the service is asked to load it, and the result comes
    // back through onBitmapReady.
    if (null == mBitmap || mBitmap.isRecycled()) {
      thumbRequest = GalleryEnvironment.getCacheService().enqueueThumbnail(path, mediaType, fallbackPath, mediaId);
    }

    if (null == mBitmap || mBitmap.isRecycled()) {
      OLog.debug("ThumbDrawable", "setMediaFeature bitmap is null");
    }

    // Fires now only for a cache hit; otherwise BitmapApplier fires it when the bitmap arrives.
    if (null != attachCallback && null != mBitmap && !mBitmap.isRecycled()) {
      attachCallback.attached();
    }

    // Redraws with either the new bitmap or the placeholder.
    imageView.invalidate();
  }

  @Override
  public void draw(@NonNull Canvas canvas) {
    drawBitmap(canvas);
    setAlpha(255);
  }

  private void drawBitmap(Canvas canvas) {
    if (null != mBitmap && !mBitmap.isRecycled()) {
      // The shader is rebuilt only when the bitmap changes, so it keeps the scale from the first
      // bounds drawn with this bitmap.
      drawRect.set(getBounds());
      paint.updateShader(mBitmap, drawRect);
      canvas.drawRoundRect(drawRect, RADIUS, RADIUS, paint);
    } else {
      if (null != placeholder) {
        placeholder.setBounds(getBounds());
        placeholder.draw(canvas);
      }

      // A recycled bitmap is requested again on each draw until a replacement arrives.
      if (null != mBitmap && mBitmap.isRecycled()) {
        thumbRequest = GalleryEnvironment.getCacheService().enqueueThumbnail(filePath, mediaType, fallbackPath, mediaId);
      }
    }
  }

  @Override
  public void setAlpha(int alpha) {

  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {

  }

  @Override
  public int getOpacity() {
    return PixelFormat.UNKNOWN;
  }

  @Override
  public void onBitmapReady(final String path, final Bitmap bitmap) {
    // All handling is posted to the main thread before any field is read or the bitmap is applied.
    GalleryEnvironment.getWorkerThread().postToMainThread(new Runnable() {
      @Override
      public void run() {
        if (MiscUtils.isEmptyString(path)) {
          OLog.debug("ThumbDrawable", "filepath is null or nill");
          return;
        }

        // A result for a path other than the current one is dropped, so a late answer for earlier
        // media never replaces the current thumbnail.
        if (!filePath.equals(path)) {
          OLog.debug("ThumbDrawable", "not current filepath:[%s]", path);
          return;
        }

        // The request has completed; clearing it lets reloadIfNeeded issue a new one when no
        // bitmap is held.
        thumbRequest = null;
        new BitmapApplier(bitmap).run();
      }
    });

  }

  /**
   * Stores a bitmap, fires the attach callback when the bitmap is usable, and redraws;
   * onBitmapReady and reloadIfNeeded run it directly.
   */
  class BitmapApplier implements Runnable {
    public Bitmap bitmap;

    public BitmapApplier(Bitmap bitmap) {
      this.bitmap = bitmap;
    }

    @Override
    public void run() {
      mBitmap = bitmap;
      if (null != attachCallback && null != mBitmap && !mBitmap.isRecycled()) {
        attachCallback.attached();
      }

      invalidateSelf();
    }
  }

  /**
   * To determine which media should be load.
   * get possible from cache, will load directly.
   * or for without cache, assign the task to async worker.
   */
  public static void setMedia(ImageView imageView, int mediaType, String filepath, String fallbackPath, long mediaId,
                              int sdcardId, AttachCallback callback) {
    final Drawable currentDrawable = imageView.getDrawable();
    // Reusing the view's existing ThumbDrawable keeps its bitmap and its first placeholder;
    // otherwise the current drawable becomes the placeholder.
    ThumbDrawable drawable = currentDrawable instanceof ThumbDrawable ? (ThumbDrawable) currentDrawable : new ThumbDrawable(imageView, currentDrawable);
    drawable.attachCallback = callback;
    drawable.loadMedia(mediaType, filepath, fallbackPath, mediaId);
    imageView.setImageDrawable(drawable);
  }

  public static void cancelLoad(ImageView imageView) {
    Drawable drawable = imageView.getDrawable();
    if (drawable instanceof ThumbDrawable) {
      ((ThumbDrawable) drawable).releaseRequest();
    }
  }

  public static void resumeLoad(ImageView imageView) {
    Drawable drawable = imageView.getDrawable();
    if (drawable instanceof ThumbDrawable) {
      ((ThumbDrawable) drawable).reloadIfNeeded();
    }
  }

  private void releaseRequest() {
    // After cancelling, the null request lets resumeLoad enqueue again if no bitmap was held.
    GalleryEnvironment.getCacheService().cancelRequest(thumbRequest);
    thumbRequest = null;
  }

  private void reloadIfNeeded() {
    // Acts only when nothing is pending and no bitmap is held; a recycled bitmap is left for
    // drawBitmap to request again.
    if (null == thumbRequest && null == mBitmap) {
      Bitmap cached = GalleryEnvironment.getCacheService().getCachedThumbnail(filePath);

      if (null != cached) {
        new BitmapApplier(cached).run();
      } else {
        thumbRequest = GalleryEnvironment.getCacheService().enqueueThumbnail(filePath, mediaType, fallbackPath, mediaId);
      }
    }
  }

  @Override
  public int getIntrinsicWidth() {
    // The intrinsic size is a fixed 400x400 whatever the bitmap, so the ImageView measures and
    // scales against this square.
    return 400;
  }

  @Override
  public int getIntrinsicHeight() {
    return 400;
  }

  /**
   * Called when a usable bitmap is set, either from loadMedia on a cache hit or from
   * BitmapApplier.
   */
  public interface AttachCallback {
    void attached();
  }
}
