/*
 * Downloads one device media file and records it locally, moving its load state through the media
 * manager. start posts startDownload, which sets state 1 and hands the file to the FileDownloader.
 * A successful download runs onDownloaded, which stores metadata with state 2 and starts a
 * DeleteFileScene whose onDeleted reports success to the listener. Failure writes state 3 and
 * cancel writes state 0, and a media change that removes the item or sets state 4 aborts the
 * download.
 */
package com.soldelix.tonot.sdk.sync.http;

import android.os.Handler;

import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.download.DownloadListener;
import com.soldelix.tonot.sdk.download.FileDownloader;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.media.EntityCache;
import com.soldelix.tonot.sdk.media.GlassMediaItem;

import java.util.Locale;

/**
 * Syncs one media item by id: downloads its file over HTTP, records its metadata, then runs a
 * DeleteFileScene. Downloader callbacks are reposted onto the handler, so item state is handled on one
 * thread.
 */
public class SingleMediaSyncer implements DownloadListener, EntityCache.CacheListener, DeleteFileScene.Callback, MediaTask {

    private static final String TAG = "SingleMediaSyncer";

    private final Handler handler;
    private final FileDownloader downloader;
    private final long itemId;
    private final DownloadListener listener;
    private String downloadUrl;
    private final String host;
    private final boolean forceDownload;
    /**
     * Starts true and only release clears it. onCancel and onProgress do not check it.
     */
    private boolean active = true;

    public SingleMediaSyncer(Handler handler, FileDownloader downloader, String host, long itemId, boolean forceDownload, DownloadListener listener) {
        this.handler = handler;
        this.downloader = downloader;
        this.itemId = itemId;
        this.listener = listener;
        this.host = host;
        this.forceDownload = forceDownload;
    }

    @Override
    public void start() {
        // Posting keeps startDownload on the handler's thread, ordered before any later cancel
        // posted to the same handler.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                startDownload();
            }
        });
    }

    private void startDownload() {
        GlassMediaItem mediaItem = GlassCore.getMediaManager().findById(itemId);
        // Without an item there is no URL, no listener registration and no state change, and the
        // caller's listener is never told.
        if (mediaItem == null) {
            Logger.infoFormatted(TAG, "can't find item for %d", itemId);
            return;
        }
        Logger.infoFormatted(TAG, "start load %s", mediaItem.getRemoteName());
        // Media type 1 is fetched from the photos folder and every other type from videos, both
        // under GlassData on the host.
        downloadUrl = String.format(Locale.ENGLISH, "http://%s/GlassData/%s/%s", host, mediaItem.getMediaType() == 1 ? "photos" : "videos",
                mediaItem.getRemoteName());
        registerListeners();
        // The download starts only if the state can be set to 1. Otherwise it is reported through
        // onFailure, which sets state 3.
        if(GlassCore.getMediaManager().updateLoadState(itemId, 1)) {
            downloader.download(downloadUrl, "TONOT_" + mediaItem.getRemoteName(), forceDownload, this);
        } else {
            onFailure(downloadUrl);
        }
    }

    @Override
    public long getItemId() {
        return this.itemId;
    }

    @Override
    public void cancel() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.infoFormatted(TAG, "cancel download %s", downloadUrl);
                downloader.cancel(downloadUrl, SingleMediaSyncer.this);
                // Release clears active, so a later onFailure or onDeleted still updates state but
                // no longer calls the listener.
                release();
            }
        });

    }

    @Override
    public void onSuccess(final String url, final String path) {
        // Unregistering first means a media change that arrives while the post is queued can no
        // longer cancel a finished download.
        unregisterListeners();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDownloaded(url, path);
            }
        });
    }

    private void onDownloaded(String url, String path) {
        GlassMediaItem mediaItem = GlassCore.getMediaManager().findById(itemId);
        if (mediaItem == null) {
            onFailure(downloadUrl);
            return;
        }
        // The downloader's path is joined onto its cache directory to form the full file name,
        // which is stored as the raw path.
        String name = GlassUtils.joinPath(downloader.getCachePath(), path);
        long duration = 0;
        long date = 0;
        // Type 2 is read as video: duration and creation date come from the file, and both stay 0
        // if reading throws. Other types only get the image's date taken.
        if (mediaItem.getMediaType() == 2) {
            try {
                duration = GlassUtils.getVideoDuration(name);
                date = GlassUtils.getVideoCreationDate(name);
            } catch (Throwable e) {
                Logger.error(TAG, "can't retrive video duration", e);
            }
        } else {
            date = GlassUtils.getImageDateTaken(name);
        }
        mediaItem.setMediaDuration(duration);
        mediaItem.setCreationTime(date);
        mediaItem.setRawPath(name);
        // Load state 2 is stored together with the metadata in one updateMedia call, before the
        // device copy is deleted.
        mediaItem.setLoadState(2);
        mediaItem.setNewLabel(3);
        GlassCore.getMediaManager().updateMedia(mediaItem);
        GlassUtils.scanMediaFile(mediaItem.getRawPath(), mediaItem.getMediaType() == 2);
        Logger.infoFormatted(TAG, "download [%s] to [%s] succeed", url, name);
        // Success is not reported here; the listener hears onSuccess only when the DeleteFileScene
        // calls back onDeleted.
        new DeleteFileScene(host, mediaItem, this).start();
    }

    @Override
    public void onProgress(float progress) {
        if(listener != null) {
            listener.onProgress(progress);
        }
    }

    @Override
    public void onFailure(final String url) {
        unregisterListeners();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.errorFormatted(TAG, "[%d] download file failed, %s", SingleMediaSyncer.this.hashCode(), downloadUrl);
                // State 3 is written even after release, since only the listener call depends on
                // active.
                GlassCore.getMediaManager().updateLoadState(itemId, 3);
                if (listener != null && active) {
                    listener.onFailure(url);
                }
                release();
            }
        });
    }

    @Override
    public void onCancel(final String url) {
        // Cancellation resets the state to 0 and always notifies the listener. It neither checks
        // active nor releases.
        handler.post(new Runnable() {
            @Override
            public void run() {
                GlassCore.getMediaManager().updateLoadState(itemId, 0);
                if (listener != null) {
                    listener.onCancel(url);
                }
            }
        });
    }

    @Override
    public synchronized void onDeleted(final GlassMediaItem item, boolean isVideo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.infoFormatted(TAG, "delete finish %s", item.getRemoteName());
                if (listener != null && active) {
                    listener.onSuccess(downloadUrl, item.getRawPath());
                }
                release();
            }
        });
    }

    @Override
    public void onChanged(int what, long changedId, int dirtyFlags) {
        // Changes to other items are ignored. If this item is gone or its load state turned 4, the
        // download is cancelled and treated as a failure, which writes state 3.
        if (changedId != itemId) return;
        GlassMediaItem item = GlassCore.getMediaManager().findById(itemId);
        if(item == null ||item.getLoadState() == 4) {
            Logger.infoFormatted(TAG, "cancel download %s", downloadUrl);
            downloader.cancel(downloadUrl, this);
            onFailure(downloadUrl);
        }
    }

    private void release() {
        unregisterListeners();
        active = false;
        Logger.infoFormatted(TAG, "release for %s", downloadUrl);
    }

    private void registerListeners() {
        GlassCore.getMediaManager().addListener(2, this);
        GlassCore.getMediaManager().addListener(1, this);
    }

    private void unregisterListeners() {
        GlassCore.getMediaManager().removeListener(2, this);
        GlassCore.getMediaManager().removeListener(1, this);
    }
}
