/*
 * Wraps a GalleryLoader chosen by the query's source type and runs album queries on the gallery
 * query scheduler. setQueryInfo must come first: it stores the query and builds the loader through
 * MediaSourceRegistry, and later queries, deletes and cancels go to that loader. Because the
 * initialized flag is set only once, a second setQueryInfo replaces the stored query but keeps the
 * loader built for the first one.
 */
package com.soldelix.tonot.gallery.model;

import java.util.List;

import com.soldelix.tonot.common.screen.CommonTypes;
import com.soldelix.tonot.gallery.bitmap.GalleryQuery;
import com.soldelix.tonot.gallery.model.GalleryItem.MediaItem;
import com.soldelix.tonot.gallery.source.MediaSourceRegistry;
import com.veldafen.olog.OLog;

import rx.Observable;
import rx.Subscription;

public final class MediaQueryService {
    /**
     * Guards initQuery so the loader is built at most once per service instance.
     */
    private boolean initialized = false;
    private GalleryQuery queryInfo;
    private GalleryLoader loader;

    public void setQueryInfo(GalleryQuery newInfo) {
        queryInfo = newInfo;
        initQuery();
    }

    private void initQuery() {
        if (initialized) {
            return;
        }
        // The flag is set before creation, so later initQuery calls return early even if creation
        // threw and loader stayed null.
        initialized = true;
        OLog.info("MediaQueryService", "initQuery with info: %s", queryInfo);
        try {
            loader = MediaSourceRegistry.create(queryInfo.sourceType);
        } catch (Exception e) {
            OLog.info("MediaQueryService", "can't create MediaQuery for %s", queryInfo);
        }
    }

    public GalleryQuery getQueryInfo() {
        return queryInfo;
    }

    /** 查询指定相册名称相册 */
    public Observable<List<MediaItem>> queryMediaAsync(String albumName, int mediaType) {
        // fromCallable defers queryMedia until subscription, and subscribeOn runs it on the query
        // scheduler, so the logging and the loader work happen off the caller's thread; an
        // exception thrown inside reaches the subscriber's onError.
        return Observable.fromCallable(()->queryMedia(albumName, mediaType))
                .subscribeOn(GalleryEnvironment.getWorkerThread().getQueryScheduler());
    }

    private List<MediaItem> queryMedia(String albumName, int mediaType) throws Exception {
        if (loader == null) {
            OLog.info("MediaQueryService", "media query not init, init again");
            initQuery();
        }
        OLog.info("MediaQueryService", "query albumName[%s] for type[%d]", albumName, mediaType);
        List<MediaItem> list = loader.queryMediaItems(albumName, mediaType);
        // A null list from the loader is logged as count 0 and is still returned as null to the
        // subscriber.
        OLog.debug("MediaQueryService", "onQueryMediaFinished count: %d",
                list == null ? 0 : list.size());
        return list;
    }

    /** 删除媒体数据 */
    public Subscription deleteMedias(List<MediaItem> itemList, CommonTypes.IntHolder failCount, GalleryLoader.FinishedCallback finish) {
        // Requires loader to be non-null, meaning setQueryInfo ran and loader creation succeeded.
        return loader.deleteMediaItems(itemList, failCount, finish);
    }

    /** 取消正在加载数据 */
    public void cancelQueries() {
        // The same precondition applies: loader must have been created.
        loader.release();
    }
}
