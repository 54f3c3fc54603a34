/*
 * Stores network entries of t_networks behind the entity cache, keyed by row id but matched by
 * ssid. saveNetwork inserts only when no row has the ssid, and updateNetwork rewrites the row with
 * that ssid. queryNetworks loads rows newest first and caches each one. Inserts notify listeners
 * with code 0 and updates with code 2. This class has no delete method and no state filter.
 */
package com.soldelix.tonot.sdk.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.soldelix.tonot.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class NetworkInfoStorage extends EntityCache {
    private GlassDbHelper dbHelper;

    @Override
    protected Object copy(Object networkInfo) {
        // The cast holds because only GlassNetworkInfo objects are put into this cache.
        return cloneNetwork((GlassNetworkInfo) networkInfo);
    }

    public NetworkInfoStorage(GlassDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void saveNetwork(GlassNetworkInfo network) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.query("t_networks", new String[]{"id"},
                "ssid=?", new String[]{network.getSsid()}, null, null, null);
        // If the ssid is already stored, the call does nothing: no insert, no cache change, no
        // notification.
        boolean existed = c.moveToFirst();
        c.close();
        if (!existed) {
            ContentValues values = network.toContentValues();
            long id = db.insert("t_networks", null, values);
            // The new row id is written back to the caller's object before a copy is cached.
            network.setId(id);
            putToCache(id, network);
            notifyListeners(0, -1, -1);
        }
    }

    @Nullable
    public GlassNetworkInfo findBySsid(String ssid) {
        // Returns the newest row with the ssid, or null when there is none.
        List<GlassNetworkInfo> networks = queryNetworks("ssid=?",
                new String[]{ssid}, String.valueOf(1));
        GlassNetworkInfo network = networks.size() == 0 ? null : networks.get(0);
        if (network != null)
            putToCache(network.getId(), network);
        return network;
    }

    public boolean updateNetwork(GlassNetworkInfo network) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Matches the row by ssid, but eviction and the event use the object's id, so that id
            // must belong to the same row for the cache to stay consistent.
            int count = db.update("t_networks", network.toContentValues(),
                    "ssid=?", new String[]{network.getSsid()});
            evict(network.getId());
            notifyListeners(2, network.getId(), network.getDirtyFlags());
            return 1 == count;
        } catch (Exception e) {
            // Any exception is logged and reported as false rather than thrown.
            Logger.error("NetworkInfoStorage", "update NetworkInfo failed", e);
        }
        return false;
    }

    @NonNull
    public List<GlassNetworkInfo> queryNetworks(@Nullable String selection, @Nullable String[] selectionArgs, String limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // 查询
        Cursor cursor = db.query("t_networks", null,
                selection, selectionArgs, null, null,
                "id desc", limit);
        // 解析
        List<GlassNetworkInfo> networkInfos = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    GlassNetworkInfo network = new GlassNetworkInfo().fromCursor(cursor);
                    // Every row read refreshes its cache entry.
                    putToCache(network.getId(), network);
                    networkInfos.add(network);
                } while (cursor.moveToNext());
            }
        } catch (CursorConvertException e) {
            // On a conversion failure, the rows read so far are still returned.
            Logger.error("NetworkInfoStorage", "query networkInfos failed", e);
        } finally {
            cursor.close();
        }
        return networkInfos;
    }

    @Override
    public void addListener(int what, CacheListener listener) {
        super.addListener(what, listener);
    }

    @Override
    public void removeListener(int what, CacheListener listener) {
        super.removeListener(what, listener);
    }

    protected GlassNetworkInfo cloneNetwork(GlassNetworkInfo network) {
        try {
            return network.copy();
        } catch (Exception e) {
            // Any failure in copy yields null instead of an exception.
            return null;
        }
    }
}
