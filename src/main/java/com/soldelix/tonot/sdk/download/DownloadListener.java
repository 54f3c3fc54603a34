package com.soldelix.tonot.sdk.download;

/**
 * every methods are called in worker thread, so if you need
 * interact with UI, please run on UI thread
 */
public interface DownloadListener {
    /**
     * Callbacks run on the downloader's handler thread; progress is a fraction in steps of 0.001.
     */
    void onProgress(float progress);

    void onFailure(String url);

    void onCancel(String url);

    void onSuccess(String url, String filePath);
}
