/*
 * Fetches the list of photos or videos on the glasses over HTTP and turns each returned name into
 * a new GlassMediaItem. start queues the request. onSceneSuccess parses the XML with the root
 * element that matches the requested type and hands the items to ListCallback. A request or parse
 * failure reaches the callback as a null list.
 */
package com.soldelix.tonot.sdk.sync.http;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.framework.SyncManager;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.media.GlassMediaItem;
import com.soldelix.tonot.sdk.scene.HttpScene;

public class ListFilesScene implements HttpScene.SceneListener {

    /**
     * There are two classes because the root element name differs by type; name entries may be
     * absent, and then the field stays null.
     */
    @Root(name = "photos")
    private static class PhotoListResponse {
        @ElementList(entry = "name", inline = true, required = false)
        public List<String> names;
    }

    @Root(name = "videos")
    private static class VideoListResponse {
        @ElementList(entry = "name", inline = true, required = false)
        public List<String> names;
    }

    public interface ListCallback {
        void onListLoaded(List<GlassMediaItem> list, int errCode);
    }

    private int mediaType;
    private String host;
    private ListCallback callback;

    public ListFilesScene(String host, int mediaType, ListCallback callback) {
        this.host = host;
        this.mediaType = mediaType;
        this.callback = callback;
    }

    public void start() {
        String type = mediaType == 1 ? "photos" : "videos";
        String url = String.format(Locale.ENGLISH,"http://" + host + "/listfiles.cgi?%s", type);
        HttpScene scene = new HttpScene(url, SyncManager.getInstance().getBondToken(), null);
        GlassCore.getInstance().getSceneQueue().submit(scene, this);
    }

    @Override
    public void onSceneSuccess(HttpScene scene, String content) {
        Serializer serializer = new Persister();
        List<String> names = new ArrayList<>();
        try {
            if (mediaType == 1) {
                PhotoListResponse response = serializer.read(PhotoListResponse.class, content);
                names = response.names;
            } else {
                VideoListResponse response = serializer.read(VideoListResponse.class, content);
                names = response.names;
            }
        } catch (Exception e) {
            Logger.errorFormatted("HttpSceneGetFileList",
                    "serializer read failed, content: %s", content);
            onSceneFailure(scene, content);
            return;
        }

        List<String> nameList = names;
        // An empty listing parses with names null and is reported as an empty list, not as a
        // failure.
        if (nameList == null) {
            nameList = new ArrayList<>();
        }

        List<GlassMediaItem> resultList = new ArrayList<>();
        for (String name : nameList) {
            GlassMediaItem item = new GlassMediaItem();
            // Load state 0 is the only state in which SyncTask starts a download for an item.
            item.setLoadState(0);
            item.setRemoteName(name);
            item.setMediaType(mediaType);
            resultList.add(item);
        }

        // 通知结果
        if (callback != null) {
            // errCode is 0 here and also on failure, so callers tell the two apart by the null
            // list.
            callback.onListLoaded(resultList, 0);
        }
    }

    @Override
    public void onSceneFailure(HttpScene scene, String content) {
        // 通知结果
        if (callback != null) {
            callback.onListLoaded(null, 0);
        }
    }
}
