package com.soldelix.tonot.gallery.model;

import java.util.List;

import com.soldelix.tonot.common.screen.CommonTypes;

import rx.Subscription;

public interface GalleryLoader {
    interface FinishedCallback {
        void onFinished();
    }

    List<GalleryItem.MediaItem> queryMediaItems(String path, int maxNum);

    /**
     * startIndex is passed as a holder, so the current position is shared with the caller. The
     * returned Subscription lets the caller stop the load.
     */
    Subscription loadMediaItems(List<GalleryItem.MediaItem> items, CommonTypes.IntHolder startIndex, FinishedCallback callback);

    void release();
}
