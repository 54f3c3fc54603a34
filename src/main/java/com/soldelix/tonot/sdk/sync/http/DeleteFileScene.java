/*
 * Asks the glasses over HTTP to delete one media file and reports the outcome through Callback.
 * start builds the request and queues it, and the scene queue then calls onSceneSuccess or
 * onSceneFailure. Both end in Callback.onDeleted with the item and a success flag.
 */
package com.soldelix.tonot.sdk.sync.http;

import java.net.URLEncoder;
import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.media.GlassMediaItem;
import com.soldelix.tonot.sdk.scene.HttpScene;

public class DeleteFileScene implements HttpScene.SceneListener {

    /**
     * Maps the reply document; only the result element is read.
     */
    @Root(name = "smartglass")
    private static class DeleteResult {
        @Element(name = "result")
        public int result;
    }

    public interface Callback {
        void onDeleted(GlassMediaItem item, boolean success);
    }

    private GlassMediaItem mediaItem;
    private String host;
    private Callback callback;

    public DeleteFileScene(String host, GlassMediaItem mediaItem, Callback callback) {
        this.host = host;
        this.mediaItem = mediaItem;
        this.callback = callback;
    }

    public void start() {
        // Media type 1 selects the photo folder, and any other value selects the video folder.
        String type = mediaItem.getMediaType() == 1 ? "photos" : "videos";
        try {
            String format = "http://" + host + "/deletefiles.cgi?%s&%s";
            String url = String.format(Locale.ENGLISH, format,
                    type, URLEncoder.encode(mediaItem.getRemoteName(), "UTF-8"));

            HttpScene scene = new HttpScene(url, SyncManager.getInstance().getBondToken(), null);
            GlassCore.getInstance().getSceneQueue().submit(scene, this);
        } catch (Exception e) {
            // Any exception while building or queueing the request is reported as a failed delete,
            // with no scene or content.
            this.onSceneFailure(null, null);
        }
    }

    @Override
    public void onSceneSuccess(HttpScene scene, String content) {
        Serializer serializer = new Persister();
        try {
            // Success means the reply parsed as a smartglass document whose result is 0; an
            // unparseable reply goes to onSceneFailure.
            DeleteResult result = serializer.read(DeleteResult.class, content);

            // 通知结果
            if (callback != null) {
                callback.onDeleted(mediaItem, result.result == 0);
            }

            Logger.debugFormatted("HttpSceneDeleteFile",
                    "delete file[%s] result: %d", mediaItem.getRemoteName(), result.result);
        } catch (Exception e) {
            onSceneFailure(scene, content);
        }
    }

    @Override
    public void onSceneFailure(HttpScene scene, String content) {
        Logger.debugFormatted("HttpSceneDeleteFile",
                "delete file[%s] failed!", mediaItem.getRemoteName());

        // 通知结果
        if (callback != null) {
            callback.onDeleted(mediaItem, false);
        }
    }
}
