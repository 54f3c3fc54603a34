package com.soldelix.tonot.gallery.ui;

import android.support.v4.app.Fragment;

import com.soldelix.tonot.common.screen.CommonTypes;
import com.soldelix.tonot.gallery.model.GalleryItem;

import java.util.List;

import rx.functions.Action0;

public interface GalleryCallback {
  void attachFragment(Fragment fragment);

  void detachFragment(Fragment fragment);

  /**
   * Default no-op, so hosts that only attach fragments need not handle deletion.
   */
  default void onDeleteItems(List<GalleryItem.MediaItem> items, CommonTypes.IntHolder failCount, Action0 onDone) {
  }
}
