/*
 * Opens and creates a SQLite file named db_glass.db at schema version 1, holding one table of
 * media records and one of network records. Creation runs both table statements, and a downgrade
 * drops both tables and recreates them inside one transaction.
 */
package com.soldelix.tonot.sdk.media;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soldelix.tonot.sdk.log.Logger;

public class GlassDbHelper extends SQLiteOpenHelper {

    public GlassDbHelper(Context ctx, String dbDirectory) {
        // The Android context is wrapped together with dbDirectory before it reaches
        // SQLiteOpenHelper; the version 1 passed here decides whether onDowngrade runs for an
        // existing file.
        super(new DatabaseContext(ctx, dbDirectory), "db_glass.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.info("GlassDbHelper", "onCreate");
        createMediasCmd(db);
        createNetworksCmd(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If a drop or a create fails, the error is only logged and setTransactionSuccessful is
        // skipped, so endTransaction rolls everything back and the old tables stay.
        db.beginTransaction();
        try {
            Logger.infoFormatted("GlassDbHelper", "database downgrade from version %s to %s, reCreate", oldVersion, newVersion);
            db.execSQL("DROP TABLE IF EXISTS t_medias");
            db.execSQL("DROP TABLE IF EXISTS t_networks");
            onCreate(db);
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            Logger.errorFormatted("GlassDbHelper", "database downgrade failed: %s", t.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    private void createNetworksCmd(SQLiteDatabase db) {
        String sql = "CREATE TABLE if not exists t_networks(id integer PRIMARY KEY AUTOINCREMENT, ssid text, password text, ip_address text)";

        db.execSQL(sql);
    }

    private void createMediasCmd(SQLiteDatabase db) {
        String sql = "CREATE TABLE if not exists t_medias(id integer PRIMARY KEY AUTOINCREMENT, media_type integer, raw_path text, remote_name text, thumb_path text, load_state integer, media_duration integer, media_new_label integer, media_creation_time integer)";

        db.execSQL(sql);
    }
}
