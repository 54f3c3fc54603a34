/*
 * Keeps media rows of the t_medias table behind the entity cache and reports inserts, deletes and
 * updates to listeners. Writes go to the database first, then evict or refresh the cached copy,
 * then notify with the event code and dirty flags. Only id lookups read the cache; list queries
 * always hit the database and recache every row they return. Rows in load_state 4 are hidden from
 * reads unless incDelete is set. The constructor moves every row not in state 2 into state 4.
 */
package com.soldelix.tonot.sdk.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.soldelix.tonot.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 媒体数据集合，具有缓存
 *
 */

public class MediaStorage extends EntityCache {
    private GlassDbHelper dbHelper;

    @Override
    protected Object copy(Object mediaItem) {
        // The cast holds because this class only ever puts GlassMediaItem objects into the cache.
        return cloneMedia((GlassMediaItem)mediaItem);
    }

    public MediaStorage(GlassDbHelper dbHelper) {
        this.dbHelper = dbHelper;
        // Runs once at construction, so rows left unfinished by an earlier run are hidden from
        // later reads.
        resetUnloadedMedia();
    }

    /**
     * 重设所有下载未完成的媒体项，延迟删除
     */
    public void resetUnloadedMedia() {
        long startTime = System.currentTimeMillis();
        // load_state: 2 为已下载，4 为延迟删除
        String selection = "load_state!=? OR load_state IS NULL";
        String[] args = new String[]{String.valueOf(2)};
        // The ids are fetched first because db.update returns only a count, and each changed row
        // needs its own notification. Rows already in state 4 also match, so they are rewritten
        // and notified again.
        List<Long> ids = queryIds(selection, args, null);
        // update 未下载完成的媒体为 delete_delayed 状态
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("load_state", 4);
        int count = db.update(("t_medias"), values, selection, args);
        // 通知listener
        GlassMediaItem updateObj = new GlassMediaItem();
        updateObj.setLoadState(4);
        for (long id : ids) {
            // The whole cache is cleared, not just the entry for id; with an empty id list the
            // cache is left as it is.
            clearCache();
            int dirtyFlags = updateObj.getDirtyFlags();
            notifyListeners(2, id, dirtyFlags);
        }
        Logger.infoFormatted("GlassMediasStorage", "update %d (list: %d) unloaded media to delay delete, cost: %d",
                count, ids.size(), System.currentTimeMillis() - startTime);
    }

    /**
     * 批量插入媒体信息。
     *
     * @param objs 媒体List
     * @param ignoreIfExisted 是否按照remote_name是否相同来过滤
     * @return int 插入的记录数
     */
    public int insertAll(List<GlassMediaItem> objs, boolean ignoreIfExisted) {
        // One object is inserted without a transaction, while two or more are inserted in one
        // transaction. An empty list still fires the insert notification.
        boolean isBatchInsert = objs.size() > 1;
        int count = 0;
        // 如果为多条插入，则加事务，否则不加
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (isBatchInsert) {
            db.beginTransaction();
        }
        // 插入数据
        for (GlassMediaItem item : objs) {
            // Only a matching row outside state 4 blocks the insert, so a delayed-delete row with
            // the same remote_name does not.
            if (ignoreIfExisted && existsByRemoteName(item.getRemoteName())) {
                continue;
            }
            ContentValues values = item.toContentValues();
            // db.insert returns -1 on failure. The item still receives that id and a cache entry,
            // but only ids >= 0 are counted.
            long id = db.insert("t_medias", null, values);
            item.setId(id);
            putToCache(id, item);
            if (id >= 0) {
                count++;
            }
        }
        if (isBatchInsert) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        // 通知改变添加监听
        notifyListeners(0, -1, -1);
        return count;
    }

    @Nullable
    public GlassMediaItem findById(long id) {
        return queryById(id, false);
    }

    @Nullable
    public GlassMediaItem queryById(long id, boolean incDelete) {
        // The cache is checked first, and load_state filtering applies only on the database path
        // below.
        GlassMediaItem media = (GlassMediaItem) getFromCache(id);
        if (media != null) {
            return media;
        }
        List<GlassMediaItem> medias = queryMedias("id=?"
                , new String[]{String.valueOf(id)}, incDelete, String.valueOf(1));
        media = medias.size() == 0 ? null : medias.get(0);
        if (media != null)
            putToCache(media.getId(), media);
        return media;
    }

    @Nullable
    public GlassMediaItem findByRawPath(String rawPath) {
        List<GlassMediaItem> medias = queryMedias("raw_path=?"
                , new String[]{rawPath}, false, String.valueOf(1));
        GlassMediaItem media = medias.isEmpty() ? null : medias.get(0);
        if (media != null)
            putToCache(media.getId(), media);
        return media;
    }

    public boolean existsByRemoteName(String name) {
        if (TextUtils.isEmpty(name))
            return false;
        // LIMIT 1 is applied before queryMedias drops state-4 rows. If the newest row with this
        // name is in state 4, the result is false even when an older row matches.
        List<GlassMediaItem> medias = queryMedias("remote_name=?"
                , new String[]{name}, false, String.valueOf(1));
        GlassMediaItem media = medias.isEmpty() ? null : medias.get(0);
        return media != null && media.getLoadState() != 4;
    }

    public boolean hasLoadedRemoteName(String name) {
        if (TextUtils.isEmpty(name))
            return false;
        List<GlassMediaItem> medias = queryMedias("remote_name=?"
                , new String[]{name}, false, String.valueOf(1));
        GlassMediaItem media = medias.isEmpty() ? null : medias.get(0);
        // True only when the newest matching row is fully downloaded (state 2).
        return media != null && media.getLoadState() == 2;
    }

    public boolean updateLoadState(long id, int loadState) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Rows already downloaded (2) or delay-deleted (4) are not changed, and the method then
        // returns false. A NULL load_state also fails both <> comparisons in SQL, so such rows are
        // skipped as well.
        String whereClause = "id=? AND load_state <>? AND load_state <>?";
        String[] whereArgs = new String[]{String.valueOf(id),
                String.valueOf(4),
                String.valueOf(2)};
        GlassMediaItem updateObj = new GlassMediaItem();
        updateObj.setId(id);
        updateObj.setLoadState(loadState);
        ContentValues values = updateObj.toContentValues();
        int count = db.update("t_medias", values, whereClause, whereArgs);
        if (count > 0) {
            // The entry is evicted rather than refreshed, so the next findById reloads the full
            // row.
            evict(id);
            int dirtyFlags = updateObj.getDirtyFlags();
            notifyListeners(2, id, dirtyFlags);
        } else {
            Logger.debug("GlassMediasStorage", "update failed, maybe downloaded or deleted?");
        }
        return 1 == count;
    }

    public boolean updateMedia(GlassMediaItem media) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Rows in state 4 are left unchanged, but the cache entry is evicted and listeners are
        // notified whether or not a row matched.
        String whereClause = "id=? AND load_state <>?";
        String[] whereArgs = new String[] {String.valueOf(media.getId()),
                String.valueOf(4)};
        int count = db.update("t_medias", media.toContentValues(), whereClause, whereArgs);
        evict(media.getId());
        int dirtyFlags = media.getDirtyFlags();
        notifyListeners(2, media.getId(), dirtyFlags);
        return 1 == count;
    }

    public List<GlassMediaItem> listImages() {
        return listImages(-1);
    }

    public List<GlassMediaItem> listImages(int limit) {
        // -1 means no limit; any other value, including 0, is passed through as the SQL LIMIT.
        String strlimit = null;
        if (-1 != limit)
            strlimit = String.valueOf(limit);
        return queryMedias("media_type=?",
                new String[]{String.valueOf(1)}, false, strlimit);
    }

    public List<GlassMediaItem> listVideos() {
        return listVideos(-1);
    }

    public List<GlassMediaItem> listVideos(int limit) {
        String strlimit = null;
        if (-1 != limit)
            strlimit = String.valueOf(limit);
        return queryMedias("media_type=?",
                new String[]{String.valueOf(2)}, false, strlimit);
    }

    public List<GlassMediaItem> listAll() {
        return queryMedias(null, null, false, null);
    }

    @NonNull
    public List<Long> listUnloadedIds() {
        return listUnloadedIds(-1);
    }

    @NonNull
    public List<Long> listUnloadedIds(int limit) {
        String strlimit = -1 == limit ? null : String.valueOf(limit);
        // Because NULL<>? is not true in SQL, a row with NULL load_state is listed only when
        // raw_path is NULL. A state-2 row is also listed when its raw_path is NULL.
        String selection = "(load_state<>? OR load_state is NULL ) AND (raw_path is NULL OR load_state<>?)";
        String[] selectionArgs = new String[] {
                String.valueOf(4),
                String.valueOf(2) };
        return queryIds(selection, selectionArgs, strlimit);
    }

    @NonNull
    public List<GlassMediaItem> listNotDownloaded(int limit) {
        // Here any limit <= 0 means unlimited. Rows in state 4 match this selection, but
        // queryMedias drops them.
        String strlimit = limit <= 0 ? null : String.valueOf(limit);
        String selection = "load_state is NULL or load_state<>?";
        String[] selectionArgs = new String[]{String.valueOf(2)};
        return queryMedias(selection, selectionArgs, false, strlimit);
    }

    @NonNull
    public List<Long> listDeleteDelayedIds() {
        // Only ids are returned, so delay-deleted rows are reachable here even though queryMedias
        // hides them.
        return queryIds("load_state=?",
                        new String[]{String.valueOf(4)}, null);
    }

    @NonNull
    public List<GlassMediaItem> queryMedias(@Nullable String selection, @Nullable String[] selectionArgs, boolean incDelete, String limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // 查询
        Cursor cursor = db.query("t_medias", null,
                selection, selectionArgs, null, null,
                "id desc", limit);
        // 解析
        List<GlassMediaItem> medias = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    GlassMediaItem media = new GlassMediaItem().fromCursor(cursor);
                    if (incDelete || media.getLoadState() != 4) {
                        // Every returned item also replaces its cached copy.
                        putToCache(media.getId(), media);
                        medias.add(media);
                    }
                } while (cursor.moveToNext());
            }
        } catch (CursorConvertException e) {
            Logger.error("GlassMediasStorage", "query medias failed", e);
        } finally {
            cursor.close();
        }
        return medias;
    }

    public boolean deleteById(long id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // 删除
        int count = db.delete("t_medias", "id=?",
                new String[] { String.valueOf(id) });
        // 处理缓存和通知监听者
        evict(id);
        // The delete event is sent even when no row matched, and the return value tells whether
        // one did.
        notifyListeners(1, id, -1);
        return count > 0;
    }

    private List<Long> queryIds(String selection, String[] selectionArgs, String limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // 查询
        Cursor cursor = db.query("t_medias", new String[] {"id"}
                , selection, selectionArgs, null, null,
                "id desc", limit);
        // Column 0 is id, the only column requested, read newest first.
        List<Long> ids = idsFromCursor(cursor);
        cursor.close();
        return ids;
    }

    @Override
    public void addListener(int what, EntityCache.CacheListener listener) {
        super.addListener(what, listener);
    }

    @Override
    public void removeListener(int what, EntityCache.CacheListener listener) {
        super.removeListener(what, listener);
    }

    protected GlassMediaItem cloneMedia(GlassMediaItem media) {
        try {
            return media.copyFields();
        } catch (Exception e) {
            // Any failure in copyFields yields null instead of an exception.
            return null;
        }
    }

    private List<Long> idsFromCursor(Cursor cursor) {
        List<Long> ids = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(0);
                ids.add(id);
            } while (cursor.moveToNext());
        }
        return ids;
    }
}
