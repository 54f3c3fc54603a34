/*
 * Scroller whose scrolls always last 500 ms: both startScroll overloads drop any requested
 * duration and pass 500 to the base class, so every animated scroll it drives takes the same time.
 */
package com.soldelix.tonot.gallery.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller {
  public FixedDurationScroller(Context context, Interpolator interpolator) {
    super(context, interpolator);
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy, int duration) {
    super.startScroll(startX, startY, dx, dy, 500);
  }

  @Override
  public void startScroll(int startX, int startY, int dx, int dy) {
    super.startScroll(startX, startY, dx, dy, 500);
  }
}
