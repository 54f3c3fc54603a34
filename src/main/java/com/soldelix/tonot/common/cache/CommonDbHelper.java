/*
 * Opens the SQLite database "common.db" at version 1 and creates its sysconfig table, which maps
 * integer keys to text values. An upgrade changes no schema and only logs.
 */
package com.soldelix.tonot.common.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veldafen.olog.OLog;

public class CommonDbHelper extends SQLiteOpenHelper {
    private static String TAG = "CommonDBHelper";

    public CommonDbHelper(Context context) {
        super(context, "common.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        OLog.i(TAG, "onCreate");
        db.execSQL("CREATE TABLE if not exists sysconfig ( key integer PRIMARY KEY,value text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        OLog.i(TAG, "onUpgrade");
    }
}
