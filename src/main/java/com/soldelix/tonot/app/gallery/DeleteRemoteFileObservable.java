package com.soldelix.tonot.app.gallery;

import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.media.GlassMediaItem;
import com.soldelix.tonot.sdk.sync.http.DeleteFileScene;
import com.veldafen.olog.OLog;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Runs one remote delete as a blocking Callable: call() waits until the delete scene reports
 * back through onDeleted.
 */
public class DeleteRemoteFileObservable implements DeleteFileScene.Callback, Callable<Boolean> {
    private static String TAG = "DeleteRemoteFileObservable";

    private final String remotePath;
    private final long fileId;
    private volatile boolean succeeded;

    private final CountDownLatch finished = new CountDownLatch(1);

    public DeleteRemoteFileObservable(String remotePath, long fileId) {
        this.remotePath = remotePath;
        this.fileId = fileId;
    }

    @Override
    public void onDeleted(GlassMediaItem item, boolean isSucceed) {
        OLog.info(TAG, "onDeleteFinished for %d, isSucceed: %b", fileId, isSucceed);

        // The result is written before the count down, so the caller woken in call() reads it.
        this.succeeded = isSucceed;
        finished.countDown();
    }

    @Override
    public Boolean call() throws Exception {
        OLog.info(TAG, "call for %d", fileId);
        GlassMediaItem item = GlassCore.getMediaManager().findById(fileId);
        if (item == null) {
            // With no local item, failure goes through the same callback path, so succeeded is
            // false and nothing waits.
            onDeleted(null, false);
            return succeeded;
        }

        new DeleteFileScene(remotePath, item, this).start();

        try {
            // A latch, so a result that comes back before this wait is not lost.
            finished.await();
        } catch (InterruptedException e) {
            // An interrupted wait surfaces as an IOException wrapping the interruption.
            throw new IOException(e);
        }
        return succeeded;
    }
}
