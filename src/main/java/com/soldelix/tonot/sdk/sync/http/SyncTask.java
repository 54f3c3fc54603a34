/*
 * Downloads, one after another, every media item that the media store lists as not yet loaded,
 * from the glasses' HTTP host. Public commands are posted to a single background handler thread,
 * which keeps the changes to index, mediaIds and currentTask in order. Each download reports back
 * through the NoOpDownloadListener callbacks, which advance index and start the next item.
 * Listeners see each item start, its progress and the end of the queue, while listing remote files
 * is a separate step handed to MediaListSyncer.
 */
package com.soldelix.tonot.sdk.sync.http;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.download.DownloadListener;
import com.soldelix.tonot.sdk.download.FileDownloader;
import com.soldelix.tonot.sdk.download.NoOpDownloadListener;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.HotspotContract;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.media.GlassMediaItem;

/**
 * 媒体文件同步管理
 */
public class SyncTask extends NoOpDownloadListener {
    /**
     * These are called while the listeners lock is held, on whichever thread runs the step that
     * triggers them.
     */
    public interface Listener {
        void onProgress(long mediaId, float progress); //下载进度
        void onTaskStarted(int fileIndex); // 开始任务
        void onAllFinished(); // 所有任务完成
    }

    @NonNull
    private final FileDownloader downloader;
    /**
     * Runs on the "media_sync" thread started in the constructor; posted work runs there in the
     * order it was posted.
     */
    private Handler handler;
    /**
     * Volatile because startListing writes it from the caller's thread while the handler thread
     * reads it.
     */
    private volatile String host;

    //mediaIds 是待下载的mediaId列表
    @NonNull
    private List<Long> mediaIds;
    /**
     * Position in mediaIds of the item being handled.
     */
    private int index; //下载列表是从0开始走到列表末尾
    /**
     * Non-null while a download is in flight; start commands are ignored until it is cleared.
     */
    private SingleMediaSyncer currentTask;
    /**
     * Once set, late download callbacks and syncNextItem do nothing until startSync clears it.
     */
    private boolean canceled;
    @NonNull
    private final List<Listener> listeners = new ArrayList<>();
    private String savePath;

    private HotspotContract.HotspotMode hotspotMode = HotspotContract.HotspotMode.MODE_GLASS_HOTSPOT;

    public SyncTask(String cacheDir) {
        HandlerThread thread = new HandlerThread("media_sync");
        thread.start();
        handler = new Handler(thread.getLooper());

        mediaIds = new ArrayList<>();
        index = 0;
        currentTask = null;
        canceled = false;
        downloader = new FileDownloader(cacheDir);
    }

    /**
     * Returns false without listing when host is empty; otherwise the host is also kept for later
     * downloads.
     */
    public boolean startListing(String host, ListFilesScene.ListCallback listener) {
        if (GlassUtils.isEmpty(host)) {
            return false;
        }

        this.host = host;
        new MediaListSyncer(this.host, listener).start();
        return true;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setHotspotMode(HotspotContract.HotspotMode mode) {
        hotspotMode = mode;
    }

    public HotspotContract.HotspotMode getHotspotMode() {
        return hotspotMode;
    }

    public String getHost() {
        return host;
    }

    /**
     * Clears the cancel flag on the handler thread, then reloads the queue.
     */
    public void startSync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                canceled = false;
                startSyncInternal();
            }
        });
    }

    public void setMaxSpeed(final int size) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloader.setMaxSpeed(size);
            }
        });
    }

    public SingleMediaSyncer createSyncer(GlassMediaItem item, DownloadListener listener) {
        return new SingleMediaSyncer(handler, downloader, host, item.getId(), true, listener);
    }

    public void stopSync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                stopSyncInternal();
            }
        });
    }

    /**
     * Does not clear canceled, so after stopSync the new host is stored but no download starts.
     */
    public void updateHost(final String host) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                SyncTask.this.host = host;
                Logger.infoFormatted("MediaFileSyncManager", "update address to %s", host);
                startSyncInternal();
            }
        });
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @Override
    public void onSuccess(String url, String savePath) {
        if (canceled) {
            Logger.info("MediaFileSyncManager", "Manager has been canceled, ignore onSuccess onReceiveRequest");
            return;
        }
        currentTask = null;
        index++;
        syncNextItem();
    }
    @Override
    public void onProgress(float progress) {
        // Read once into a local, so that a concurrent clear cannot null it partway through the
        // loop.
        SingleMediaSyncer task = currentTask;
        if (task == null) {
            return;
        }

        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onProgress(task.getItemId(), progress);
            }
        }
    }

    @Override
    public void onFailure(String url) {
        if (canceled) {
            Logger.info("MediaFileSyncManager", "Manager has been canceled, ignore onFailed onReceiveRequest");
            return;
        }
        currentTask = null;
        index++;
        syncNextItem();
    }

    private void startSyncInternal() {
        if (currentTask != null) {
            Logger.info("MediaFileSyncManager", "It's downloading, ignore start command");
            return;
        }
        // Replaces the queue and restarts from 0; when no items are unloaded, nothing runs and
        // onAllFinished is not sent.
        mediaIds = GlassCore.getMediaManager().listUnloadedIds();
        if (mediaIds.size() > 0) {
            index = 0;
            syncNextItem();
        }
    }

    private void stopSyncInternal() {
        Logger.info("MediaFileSyncManager", "stopSyncMediaFileInternal");
        canceled = true;
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
    }

    /**
     * Runs its checks in order: canceled, empty host, end of queue, then item state. Example: with
     * ids [5, 7, 9] and item 7 already loaded, it posts a step that moves index to 2 instead of
     * recursing.
     */
    private void syncNextItem() {
        if (canceled) {
            Logger.info("MediaFileSyncManager", "Manager has been paused, ignore start command");
            return;
        }

        if (GlassUtils.isEmpty(host)) {
            Logger.info("MediaFileSyncManager", "ipAddress is null, stop loading medias");
            return;
        }

        if (index >= mediaIds.size()) {
            notifyAllFinished();
            return;
        }

        long itemId = mediaIds.get(index);
        GlassMediaItem item = GlassCore.getMediaManager().findById(itemId);
        if (item == null || item.getLoadState() != 0) {
            Logger.infoFormatted("MediaFileSyncManager", "media(%d) status is wrong, start next", itemId);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ++index;
                    syncNextItem();
                }
            });
            return;
        }

        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onTaskStarted(index);
            }
        }
        // Passes this as the listener, so the download's result drives onSuccess or onFailure and
        // the next item.
        currentTask = new SingleMediaSyncer(handler, downloader, host, item.getId(), false, this);
        currentTask.start();
    }

    private void notifyAllFinished() {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onAllFinished();
            }
        }
    }

    public boolean isSyncing() {
        // Example: not canceled, index 3 with 3 ids and no current task gives false.
        return !canceled && (index < mediaIds.size() || currentTask != null);
    }
}
