/*
 * Gives every TransferListener callback an empty body, so a subclass only overrides the events it
 * needs.
 */
package com.beltefen.transfer;

import java.util.List;

public abstract class ListenerAdapter implements TransferListener {
    /**
     * Shared instance that ignores every event. It is public, static and not final, so any code
     * can replace it.
     */
    public static ListenerAdapter EMPTY = new ListenerAdapter() { };

    @Override
    public void onProgress(int currentRequest, long currentBytes, long totalBytes) {

    }

    @Override
    public void onRequestProgress(TransferTask request, int currentRequest, long currentBytes, long totalBytes) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onBatchComplete(List<TransferTask> successRequests, List<TransferTask> failedRequests) {

    }

    @Override
    public void onRequestStart(TransferTask request) {

    }

    @Override
    public void onRequestEnd(TransferTask request) {

    }
}
