/*
 * Lists photos and then videos from one host, one request at a time, and gathers all the items
 * into mediaList. When both lists are in, items whose remote names are already loaded are split
 * off, and the rest are sorted and inserted into the media store. Without duplicates the listener
 * is told at once. With duplicates, a delete request goes out for each one, and the listener is
 * told only after every delete has answered.
 */
package com.soldelix.tonot.sdk.sync.http;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.soldelix.tonot.sdk.core.GlassCore;
import com.soldelix.tonot.sdk.log.Logger;
import com.soldelix.tonot.sdk.media.GlassMediaItem;

public class MediaListSyncer implements ListFilesScene.ListCallback {

    /**
     * Counts delete replies, whether they succeeded or not.
     */
    private int deletedCount;
    private String host;
    private ListFilesScene.ListCallback listener;
    private List<Integer> mediaTypes;
    private List<GlassMediaItem> mediaList;
    private List<GlassMediaItem> repeatedMedia;

    public MediaListSyncer(String host, ListFilesScene.ListCallback listener) {
        this.host = host;
        this.mediaTypes = new ArrayList<>();
        this.mediaList = new ArrayList<GlassMediaItem>();
        this.listener = listener;
        // processNext takes types from the front, so type 1 is listed before type 2.
        Collections.addAll(mediaTypes,
                1, 2);
    }

    public void start() {
        processNext();
    }

    @NonNull
    private List<GlassMediaItem> filterExisting(List<GlassMediaItem> medias) {
        if (medias == null) {
            return new ArrayList<>();
        }

        // 检查是否有已经存在的文件
        List<GlassMediaItem> existMedias = new ArrayList<>();
        for (GlassMediaItem item : medias) {
            if (GlassCore.getMediaManager().hasLoadedRemoteName(item.getRemoteName())) {
                existMedias.add(item);
            }
        }

        // 重复的文件需要删掉
        if (existMedias.size() > 0) {
            medias.removeAll(existMedias);
        }

        return existMedias;
    }

    private void processNext() {
        if (mediaTypes.size() != 0) {
            int type = mediaTypes.remove(0);
            new ListFilesScene(host, type, this).start();
        } else {
            Logger.infoFormatted("HttpSceneSyncAllMediaList",
                    "sync medias finished, count: %d", mediaList.size());
            // Filtering comes first so that only new items are sorted and inserted.
            repeatedMedia = this.filterExisting(mediaList);
            Collections.sort(mediaList, new GlassMediaItem.GlassMediaItemComparator());

            int count = GlassCore.getMediaManager().insertAll(mediaList, true);
            Logger.infoFormatted("HttpSceneSyncAllMediaList", "update %d medias to db", count);

            if (this.repeatedMedia == null || this.repeatedMedia.size() <= 0) {
                if (listener != null) {
                    listener.onListLoaded(mediaList, 0);
                }
            } else {
                this.clearRepeatedFiles();
            }
        }
    }

    @Override
    public void onListLoaded(List<GlassMediaItem> list, int errCode) {
        // A failed listing ends the run: the remaining types are not requested and nothing is
        // inserted.
        if (list == null) {
            if (listener != null) {
                listener.onListLoaded(null, 0);
            }
            Logger.errorFormatted("HttpSceneSyncAllMediaList", "sync medias failed");
        } else {
            mediaList.addAll(list);
            processNext();
        }
    }

    /**
     * Reports once, when the reply count reaches the number of duplicates. Example: with 3
     * duplicates, the third reply calls the listener with mediaList and errCode 3.
     */
    private DeleteFileScene.Callback deleteCallback = new DeleteFileScene.Callback() {
        @Override
        public void onDeleted(GlassMediaItem item, boolean success) {
            if (MediaListSyncer.this.mediaList == null || MediaListSyncer.this.repeatedMedia == null) {
                return;
            }
            deletedCount++;

            if (deletedCount == MediaListSyncer.this.repeatedMedia.size()) {
                if (MediaListSyncer.this.listener != null) {
                    MediaListSyncer.this.listener.onListLoaded(
                            MediaListSyncer.this.mediaList, deletedCount);
                }
            }
        }
    };

    private void clearRepeatedFiles() {
        if (this.repeatedMedia == null || this.repeatedMedia.size() == 0) {
            return;
        }

        this.deletedCount = 0;
        int size = this.repeatedMedia.size();
        Logger.infoFormatted("HttpSceneSyncAllMediaList", "has %d repeated file, clear first!", size);
        // All deletes are started together, not one after another, so their replies may arrive in
        // any order.
        for (int i = 0; i < size; i++) {
            GlassMediaItem item = this.repeatedMedia.get(i);
            if (item == null) {
                return;
            }
            new DeleteFileScene(this.host, this.repeatedMedia.get(i), this.deleteCallback).start();
        }
    }
}
