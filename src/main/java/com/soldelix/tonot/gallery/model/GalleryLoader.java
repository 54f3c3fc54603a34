package com.soldelix.tonot.gallery.model;

import java.util.List;

import com.soldelix.tonot.common.screen.CommonTypes;

import rx.Subscription;

public interface GalleryLoader {
    interface FinishedCallback {
        void onFinished();
    }

    List<GalleryItem.MediaItem> queryMediaItems(String path, int mediaType);

    /**
     * failCount is passed as a holder, so the number of items that could not be deleted reaches
     * the caller. The returned Subscription lets the caller stop the deletion.
     */
    Subscription deleteMediaItems(List<GalleryItem.MediaItem> items, CommonTypes.IntHolder failCount, FinishedCallback callback);

    void release();
}
