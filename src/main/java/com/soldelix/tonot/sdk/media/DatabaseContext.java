/*
 * Redirects database files to a directory chosen by the caller. getDatabasePath creates that
 * directory and builds the file path under it. Both openOrCreateDatabase overloads open the
 * database through that path rather than the default location.
 */
package com.soldelix.tonot.sdk.media;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.soldelix.tonot.sdk.log.GlassUtils;

import java.io.File;

public class DatabaseContext extends ContextWrapper {

    private String directory;

    public DatabaseContext(Context base, String dir) {
        super(base);
        directory = dir;
    }

    @Override
    public File getDatabasePath(String name) {
        // Runs on every path lookup, so the directory exists before SQLite tries to create a file
        // in it.
        GlassUtils.createDirectory(directory);
        return new File(directory + File.separator + name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // The mode argument is not used, and the file always opens at the redirected path.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getAbsolutePath(), factory, errorHandler);
    }
}
