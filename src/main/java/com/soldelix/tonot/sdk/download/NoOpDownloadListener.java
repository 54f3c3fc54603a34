/*
 * Accepts every download callback and does nothing, for callers that must pass a listener but
 * ignore results.
 */
package com.soldelix.tonot.sdk.download;

public class NoOpDownloadListener implements DownloadListener {
    @Override
    public void onProgress(float progress) {

    }

    @Override
    public void onFailure(String url) {

    }

    @Override
    public void onCancel(String url) {

    }

    @Override
    public void onSuccess(String url, String filePath) {

    }
}
