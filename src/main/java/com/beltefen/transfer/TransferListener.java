/*
 * Callbacks for a batch transfer: progress, start and finish for the whole batch, start, end and
 * progress for each task, and a final split into succeeded and failed tasks.
 */
package com.beltefen.transfer;

import java.util.List;

public interface TransferListener {
    // 传输事件回调接口
    void onProgress(int currentRequest, long currentBytes, long totalBytes);
    void onRequestProgress(TransferTask request, int currentRequest, long currentBytes, long totalBytes);
    void onStart();
    void onFinish();
    void onBatchComplete(List<TransferTask> successRequests, List<TransferTask> failedRequests);
    void onRequestStart(TransferTask request);
    void onRequestEnd(TransferTask request);
}
