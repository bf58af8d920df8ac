/*
 * Wraps a Context so SQLite files open inside a per-path folder below the app's databases
 * directory. Both openOrCreateDatabase overrides go through getDatabasePath, so every database
 * opened through this context lands in that folder.
 */
package com.jj.weexhost.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * 描述: 数据库上下文，把数据库文件放在 databases 目录下按 path 区分的子目录中
 * (path 为 "" 时即 databases 目录本身)，使每个库都能使用同名的 data.db
 */
public class DatabaseContext extends ContextWrapper {

    private String path;

    public DatabaseContext(Context base, String path) {
        super(base);
        this.path = path;
    }

    /**
     * <databases dir>/<path>/<name>; the folder is made if it is missing.
     */
    @Override
    public File getDatabasePath(String name) {
        // The parent of the base path is the app's databases directory; e.g. path "u1" and name
        // "data.db" give databases/u1/data.db.
        File dir = super.getDatabasePath(name).getParentFile();
        if (path != null && path.length() > 0) {
            dir = new File(dir, path);
        }
        if (!dir.exists()) {
            // mkdirs creates missing parent folders as well.
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // mode is not passed on, so the file opens with SQLiteDatabase's defaults.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        // Same as above, with the error handler passed through.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }
}
