/*
 * Process-wide singleton over the encrypted TraceEvent.db, opened with the DB_KEY passphrase.
 * Tables are made per appId by createTraceTable, not in the empty onCreate. closeDatabase closes
 * the helper and deletes the file, and hasSpaceLeft checks free storage in the directory that
 * holds that file.
 */
package com.vivo.analytics.db;

import android.content.Context;

import com.vivo.analytics.util.LogUtil;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * trace 数据库：每个 appId 一张表，session（type 1）与事件（type 2）同表，事件以 parent_id 指向 session
 */
final class DbHelper extends BaseDbHelper {
    private static final String TAG = "DbHelper";
    private static final String DATABASE_NAME = "TraceEvent.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DB_KEY = "trace";
    private static final String TABLE_PREFIX = "trace_event_";
    /** 设备剩余空间低于此值时不再写入 */
    private static final long MIN_FREE_SPACE = 20 * 1024 * 1024;

    private static DbHelper instance;
    private final File databaseFile;

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
        databaseFile = context.getDatabasePath(DATABASE_NAME);
    }

    /**
     * Synchronized so concurrent first calls build only one helper; the context from the first
     * call is the one kept, and later contexts are ignored.
     */
    static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context);
        }
        return instance;
    }

    static String getTraceTableName(String appId) {
        return TABLE_PREFIX + appId;
    }

    static void createTraceTable(SQLiteDatabase db, String appId) {
        LogUtil.i(TAG, "createTraceTable: " + appId);
        // IF NOT EXISTS lets this run before every access; appId is concatenated into the name
        // unquoted, so it must be usable as part of an SQL identifier.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + getTraceTableName(appId)
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT , created_at INTEGER , parent_id INTEGER , "
                + "type INTEGER , origin_type INTEGER );");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    final SQLiteDatabase getWritableDb() {
        return getWritableDatabase(DB_KEY);
    }

    final SQLiteDatabase getReadableDb() {
        return getReadableDatabase(DB_KEY);
    }

    /**
     * 关闭并删除数据库，同 SingleEventDbHelper.deleteDatabase
     */
    final void closeDatabase() {
        try {
            // A failed close is swallowed so the file is still deleted.
            close();
        } catch (Exception e) {
        }
        databaseFile.delete();
    }

    final boolean hasSpaceLeft() {
        // With no known or existing parent directory there is nothing to measure, so this returns
        // true; otherwise it needs 20 MiB (20,971,520 bytes) of usable space.
        return databaseFile.getParentFile() == null || !databaseFile.getParentFile().exists()
                || databaseFile.getParentFile().getUsableSpace() >= MIN_FREE_SPACE;
    }

    static final class TableSpec {
        private final String name;

        TableSpec(String name) {
            this.name = name;
        }

        final String getName() {
            return name;
        }
    }
}
