/*
 * Adapts the glass media storage to the gallery's loader interface. A query copies each stored
 * GlassMediaItem into a gallery MediaItem, keeping the storage order. A delete runs in the
 * background and handles one item at a time: an item not yet loaded is removed on the glass first,
 * then its local row and file. The number of failures is written into a holder the caller owns,
 * and then the callback fires on the main thread.
 */
package com.soldelix.tonot.gallery.source;

import android.text.TextUtils;

import com.soldelix.tonot.app.gallery.DeleteRemoteFileObservable;
import com.soldelix.tonot.common.screen.CommonTypes;
import com.soldelix.tonot.gallery.model.GalleryItem.MediaItem;
import com.soldelix.tonot.gallery.model.GalleryLoader;
import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.media.GlassMediaItem;
import com.soldelix.tonot.sdk.media.MediaStorage;
import com.veldafen.olog.OLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The glass's medias as kept in the media storage ("gallery_source_glass").
 */
public class GlassMediaSource implements GalleryLoader {
    private static final String TAG = "GlassMediaSource";

    /**
     * mediaType: 1 photos, 2 videos, any other value all medias; newest first.
     */
    @Override
    public List<MediaItem> queryMediaItems(String path, int mediaType) {
        MediaStorage storage = GlassCore.getMediaManager();
        List<GlassMediaItem> medias;
        if (mediaType == 1) {
            medias = storage.listImages();
        } else if (mediaType == 2) {
            medias = storage.listVideos();
        } else {
            medias = storage.listAll();
        }
        List<MediaItem> items = new ArrayList<>();
        // An empty storage list gives an empty, non-null result.
        for (GlassMediaItem media : medias) {
            items.add(MediaItem.create(media.getMediaType(), media.getId(), media.getRawPath(),
                    media.getThumbPath(), media.getCreationTime(), media.getMediaDuration(),
                    media.getNewLabel(), media.getLoadState()));
        }
        return items;
    }

    /**
     * Deletes the items; failCount gets the number that could not be deleted, then callback runs
     * on the main thread.
     */
    @Override
    public Subscription deleteMediaItems(List<MediaItem> items, CommonTypes.IntHolder failCount, FinishedCallback callback) {
        // The list is copied first, so changes the caller makes to its list do not affect the
        // running batch. The filter keeps only the items deleteMedia returned false for, so count
        // is the number of failures. Example: 5 items, 2 of whose remote deletes fail, give
        // failCount.value == 2.
        return Observable.from(new ArrayList<>(items))
                .filter(item -> !deleteMedia(item))
                .count()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> {
                    // The count is stored before the callback runs, so the callback can read it
                    // from failCount.
                    failCount.value = count;
                    callback.onFinished();
                });
    }

    /**
     * An item not yet loaded (state other than 2) is still on the glass and is deleted there
     * first; then its row and its file go.
     */
    private boolean deleteMedia(MediaItem item) {
        if (item.state != 2) {
            try {
                String host = GlassCore.getSyncTask().getHost();
                // A false result or an exception leaves the local row and file in place, so the
                // item stays listed and counts as a failure.
                if (!new DeleteRemoteFileObservable(host, item.id).call()) {
                    return false;
                }
            } catch (Exception e) {
                OLog.e(TAG, "delete remote file failed, id: " + item.id, e);
                return false;
            }
        }
        // The storage row is removed even when the item has no raw path; a file is deleted only
        // when the path is non-empty.
        GlassCore.getMediaManager().deleteById(item.id);
        if (!TextUtils.isEmpty(item.getRawPath())) {
            GlassUtils.deleteFile(new File(item.getRawPath()));
        }
        OLog.info(TAG, "deleted media %d", item.id);
        return true;
    }

    /**
     * Holds nothing between calls.
     */
    @Override
    public void release() {
    }
}
