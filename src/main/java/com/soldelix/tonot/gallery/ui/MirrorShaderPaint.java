/*
 * Paint whose shader draws a bitmap scaled to the target width and centered vertically, with
 * mirrored tiling filling any area the scaled bitmap does not cover.
 */
package com.soldelix.tonot.gallery.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

public class MirrorShaderPaint extends Paint {
  private RectF bounds = new RectF();
  private Bitmap mBitmap;

  public MirrorShaderPaint() {
    super();
  }

  public void updateShader(Bitmap bitmap, RectF view) {
    // Rebuilt only when a different bitmap arrives; a new view rect with the same bitmap keeps the
    // old scale.
    if (mBitmap == bitmap) {
      return;
    }

    mBitmap = bitmap;
    bounds.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
    BitmapShader bitmapShader = new BitmapShader(mBitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
    Matrix matrix = new Matrix();
    float scale = 1f * view.width() / bounds.width();
    matrix.setScale(scale, scale);
    // Example: a 200x400 bitmap in a 100x100 rect scales by 0.5 to 100x200, so translateY is -(200
    // - 100) / 2 = -50, cropping equally top and bottom.
    float translateY = -(bounds.height() * scale - view.height()) / 2;
    matrix.postTranslate(0, translateY);
    bitmapShader.setLocalMatrix(matrix);
    setShader(bitmapShader);
  }
}
