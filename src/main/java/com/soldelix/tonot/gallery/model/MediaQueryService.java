package com.soldelix.tonot.gallery.model;

import java.util.List;

import com.soldelix.tonot.common.screen.CommonTypes;
import com.soldelix.tonot.gallery.bitmap.GalleryQuery;
import com.soldelix.tonot.gallery.model.GalleryItem.MediaItem;
import com.soldelix.tonot.gallery.source.MediaSourceRegistry;
import com.veldafen.olog.OLog;

import rx.Observable;
import rx.Subscription;

/**
 * Wraps one GalleryLoader created from queryInfo.sourceType. The loader is created at most once
 * per instance.
 */
public final class MediaQueryService {
    private boolean initialized = false;
    private GalleryQuery queryInfo;
    private GalleryLoader query;

    /**
     * Only the first call creates the loader. Later calls replace queryInfo but keep the existing
     * loader.
     */
    public void setQueryInfo(GalleryQuery newInfo) {
        queryInfo = newInfo;
        initQuery();
    }

    private void initQuery() {
        if (initialized) {
            return;
        }
        // The flag is set before creation, so later initQuery calls return early even if creation
        // threw and query stayed null.
        initialized = true;
        OLog.info("MediaQueryService", "initQuery with info: %s", queryInfo);
        try {
            query = MediaSourceRegistry.create(queryInfo.sourceType);
        } catch (Exception e) {
            OLog.info("MediaQueryService", "can't create MediaQuery for %s", queryInfo);
        }
    }

    public GalleryQuery getQueryInfo() {
        return queryInfo;
    }

    /** 查询指定相册名称相册 */
    public Observable<List<MediaItem>> queryMediaAsync(String albumName, int count) {
        // fromCallable runs queryMedia on the gallery worker scheduler once for each subscription.
        return Observable.fromCallable(()->queryMedia(albumName, count))
                .subscribeOn(GalleryEnvironment.getWorkerThread().getQueryScheduler());
    }

    private List<MediaItem> queryMedia(String albumName, int count) throws Exception {
        if (query == null) {
            OLog.info("MediaQueryService", "media query not init, init again");
            initQuery();
        }
        OLog.info("MediaQueryService", "query albumName[%s] for type[%d]", albumName, count);
        List<MediaItem> list = query.queryMediaItems(albumName, count);
        OLog.debug("MediaQueryService", "onQueryMediaFinished count: %d",
                list == null ? 0 : list.size());
        return list;
    }

    /** 加载媒体数据 */
    public Subscription subscribeToMedia(List<MediaItem> itemList, CommonTypes.IntHolder total, GalleryLoader.FinishedCallback finish) {
        // Requires query to be non-null, meaning setQueryInfo ran and loader creation succeeded.
        return query.loadMediaItems(itemList, total, finish);
    }

    /** 取消正在加载数据 */
    public void cancelQueries() {
        // The same precondition applies: query must have been created.
        query.release();
    }
}
