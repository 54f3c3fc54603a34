package com.soldelix.tonot.app.gallery;

import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.media.GlassMediaItem;
import com.soldelix.tonot.sdk.sync.http.DeleteRemoteFileThread;
import com.veldafen.olog.OLog;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Runs one remote delete as a blocking Callable: call() waits on lock until the delete thread
 * reports back through onDeleteFinished.
 */
public class DeleteRemoteFileObservable implements DeleteRemoteFileThread.OnDeleteFinishedListener, Callable<Boolean> {
    private static String TAG = "DeleteRemoteFileObservable";

    private final String remotePath;
    private final long fileId;
    private volatile boolean succeeded;

    private final Object lock = new Object();

    public DeleteRemoteFileObservable(String remotePath, long fileId) {
        this.remotePath = remotePath;
        this.fileId = fileId;
    }

    @Override
    public void onDeleteFinished(GlassMediaItem item, boolean isSucceed) {
        OLog.infof(TAG, "onDeleteFinished for %d, isSucceed: %b", fileId, isSucceed);

        // The result is written before notifying, so the caller woken in call() reads it.
        this.succeeded = isSucceed;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public Boolean call() throws Exception {
        OLog.infof(TAG, "call for %d", fileId);
        GlassMediaItem item = GlassCore.getMediaManager().getMediaItem(fileId);
        if (item == null) {
            // With no local item, failure goes through the same callback path, so succeeded is
            // false and nothing waits.
            onDeleteFinished(null, false);
            return succeeded;
        }

        new DeleteRemoteFileThread(remotePath, item, this).start();

        try {
            synchronized (lock) {
                lock.wait();
            }
        } catch (InterruptedException e) {
            // An interrupted wait surfaces as an IOException wrapping the interruption.
            throw new IOException(e);
        }
        return succeeded;
    }
}
