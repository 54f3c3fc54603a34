/*
 * Stores integer-keyed settings as text in one SQLite table, reading through and writing behind a
 * WriteBackCache of 40 entries. Typed getters and setters convert values to and from strings and
 * go through getString and setString. Writes land in the cache, which later hands its queued
 * operations to storageWriter. storageWriter opens one transaction in beginWrite, applies each
 * upsert or delete and commits in endWrite. Reads try the cache first and fall back to loadFromDb.
 */
package com.soldelix.tonot.common.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.soldelix.tonot.common.screen.MiscUtils;
import com.veldafen.olog.OLog;

import java.util.Locale;

public abstract class ConfigStorageBase {
    String tableName;
    SQLiteOpenHelper helper;
    WriteBackCache<Integer, String> cache;
    /**
     * Holds the open database only between beginWrite and endWrite. beginWrite returns false while
     * a database is still held, and WriteBackCache.flush then writes nothing.
     */
    WriteBackCache.CacheWriter storageWriter = new WriteBackCache.CacheWriter<Integer, String>() {
        SQLiteDatabase database;

        @Override
        public boolean beginWrite() {
            OLog.d("ConfigStorageBase", "preWrite");
            if (null != database) {
                return false;
            }
            database = helper.getWritableDatabase();
            database.beginTransaction();
            return true;
        }

        @Override
        public void write(WriteBackCache<Integer, String> cache, WriteBackCache.CacheOperation<Integer, String> operation) {
            // Type 1 is an upsert: a select checks whether the key's row exists, and the row is
            // then updated or inserted. Type 2 deletes the row, and other types are ignored.
            int opType = operation.opType;
            if (1 == opType) {
                String sql = String.format(Locale.ENGLISH, "select * from %s where %s=%d", tableName, "key", operation.key);
                Cursor cursor = database.rawQuery(sql, null);
                boolean exists = cursor.moveToFirst();
                cursor.close();
                ContentValues contentValues = new ContentValues();
                contentValues.put("key", operation.key);
                contentValues.put("value", operation.value);
                if (exists) {
                    database.update(tableName, contentValues, "key=?", new String[]{"" + String.valueOf(operation.key)});
                } else {
                    database.insert(tableName, null, contentValues);
                }
            } else if (2 == opType) {
                database.delete(tableName, "key=?", new String[]{"" + String.valueOf(operation.key)});
            }
        }

        @Override
        public void endWrite() {
            OLog.d("ConfigStorageBase", "postWrite");
            if (null != database) {
                // Marking the transaction successful before ending it commits every operation of
                // this flush together. Clearing database lets the next beginWrite open a new
                // transaction.
                database.setTransactionSuccessful();
                database.endTransaction();
                database = null;
            }
        }
    };

    public ConfigStorageBase(SQLiteOpenHelper sqLiteOpenHelper, String name, Looper looper) {
        helper = sqLiteOpenHelper;
        tableName = name;
        cache = new WriteBackCache<>(storageWriter, looper, 40);
    }

    public void setLong(int key, long value) {
        setString(key, String.valueOf(value));
    }

    /**
     * Empty or unparsable text yields defaultValue. For example, a stored "12x" makes
     * Long.parseLong throw, which is logged.
     */
    public long getLong(int key, long defaultValue) {
        String longString = getString(key);
        if (MiscUtils.isEmptyString(longString)) {
            return defaultValue;
        }
        try {
            return Long.parseLong(longString);
        } catch (Exception e) {
            OLog.e("ConfigStorageBase", "parse long failed: " + e.getMessage());
        }
        return defaultValue;
    }

    public void setInt(int key, int num) {
        setString(key, String.valueOf(num));
    }

    /**
     * A value written by setLong that is out of int range, such as 3000000000, makes parseInt
     * throw, so defaultValue is returned.
     */
    public int getInt(int key, int defaultValue) {
        String intString = getString(key);
        if(MiscUtils.isEmptyString(intString)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(intString);
        } catch (Exception e) {
            OLog.e("ConfigStorageBase", "parse int failed: " + e);
        }
        return defaultValue;
    }

    /**
     * A null value is cached as a pending delete, so the row is removed at the next flush.
     */
    public void setString(int key, String value) {
        cache.put(key, value);
    }

    /**
     * On a miss, cache.get flushes pending writes, so loadFromDb sees them. Caching the loaded
     * value goes through put, which also queues a write of that same value.
     */
    public String getString(int key) {
        String value = cache.get(key);
        if (null == value) {
            value = loadFromDb(key);
            if (null != value) {
                cache.put(key, value);
            }
        }
        return value;
    }

    /**
     * Writes every queued operation now on the calling thread, without the time limit of a timed
     * flush.
     */
    public void flush() {
        cache.flush(true);
    }

    /**
     * Returns the value column of the key's row, or null when no row exists.
     */
    String loadFromDb(int key) {
        String value = null;
        SQLiteDatabase database = helper.getReadableDatabase();
        String sql = String.format(Locale.ENGLISH, "select * from %s where %s=%d", tableName, "key", key);
        Cursor cursor = database.rawQuery(sql, null);
        boolean exists = cursor.moveToFirst();
        if (exists) {
            value = cursor.getString(cursor.getColumnIndex("value"));
        }
        cursor.close();
        return value;
    }
}
