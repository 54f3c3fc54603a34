/*
 * Fetches missing thumbnails and saves their local paths. start queues one download per item
 * without a thumbnail path and records each URL's item id. Counts are kept on the main thread, and
 * the FinishListener fires when they reach the number of queued URLs.
 */
package com.soldelix.tonot.sdk.sync.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.download.DownloadListener;
import com.soldelix.tonot.sdk.download.FileDownloader;
import com.soldelix.tonot.sdk.log.GlassUtils;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.media.GlassMediaItem;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 获得远端缩略图的文件名，并存入数据库
 */
public class ThumbnailsFetchManager implements DownloadListener {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String host;
    private final FileDownloader downloader;
    private final FinishListener finishListener;
    /**
     * Maps each thumbnail URL to its item id; its size is the total that notifyIfFinished waits
     * for.
     */
    private final Map<String, Long> urlToIdMap;

    private int successCount = 0;
    private int failCount = 0;

    public interface FinishListener {
        void onFinish(int success, int total);
    }

    public ThumbnailsFetchManager(String host, String path, FinishListener listener) {
        GlassUtils.createDirectory(path);
        this.host = host;
        this.downloader = new FileDownloader(1, path);
        this.finishListener = listener;
        urlToIdMap = new HashMap<>();
    }

    public synchronized void start() {
        List<GlassMediaItem> allItems = GlassCore.getMediaManager().listAll();
        for (GlassMediaItem item : allItems) {
            if (!TextUtils.isEmpty(item.getThumbPath())) {
                continue;
            }
            // Video names swap .mp4 for .jpg, so clip.mp4 looks for clip.jpg, while photo names
            // such as pic.jpg stay unchanged. The file is cached under that same name.
            String smallPhotoName = item.getRemoteName().replaceAll("\\.mp4", "\\.jpg");
            String downloadUrl = String.format(Locale.ENGLISH, "http://%s/GlassData/.thumbnails/%s",
                    host, smallPhotoName);
            String cachedName = smallPhotoName;
            urlToIdMap.put(downloadUrl, item.getId());
            downloader.download(downloadUrl, cachedName, true, this);
        }
    }

    public void stop() {
        // Pending downloads are cancelled and the downloader is shut down. onCancel adds nothing
        // to either count.
        downloader.cancelAll();
        downloader.shutdown();
    }

    @Override
    public synchronized void onSuccess(String url, String path) {
        Logger.errorFormatted("ThumbnailsFetchManager", "onSuccess, url: %s", url);
        saveThumbnail(url, path);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Counting on the main looper keeps both counters and the finish check on one
                // thread. With three queued URLs, two successes and one failure, the third
                // callback calls onFinish(2, 3).
                successCount++;
                notifyIfFinished();
            }
        });
    }

    @Override
    public void onProgress(float progress) {
    }

    @Override
    public synchronized void onFailure(String url) {
        Logger.errorFormatted("ThumbnailsFetchManager", "onFailed, url: %s", url);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                failCount++;
                notifyIfFinished();
            }
        });
    }

    @Override
    public void onCancel(String url) { }

    private void notifyIfFinished() {
        if (failCount + successCount == urlToIdMap.size() && finishListener != null) {
            finishListener.onFinish(successCount, failCount + successCount);
        }
    }

    private void saveThumbnail(String url, String path) {
        // Callbacks for URLs that start did not queue are ignored.
        Long id = urlToIdMap.get(url);
        if (id == null) {
            return;
        }
        String fullPath = GlassUtils.joinPath(downloader.getCachePath(), path);
        // A fresh item carrying only the id and the thumbnail path is handed to updateMedia.
        GlassMediaItem mediaItem = new GlassMediaItem();
        mediaItem.setId(id);
        mediaItem.setThumbPath(fullPath);
        GlassCore.getMediaManager().updateMedia(mediaItem);
    }
}
