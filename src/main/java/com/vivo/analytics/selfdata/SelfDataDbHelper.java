/*
 * Defines and opens the SQLCipher database behind SelfDataDbAdapter. It has five tables sharing an
 * id, app id and event type column, and the data cost table adds a cost column. One helper
 * instance opens the new file name with a fixed key; its constructor first tries to migrate the
 * old encrypted file into that name and only logs an IOException. The open methods return null
 * instead of throwing on SQLException, so callers have to handle a null database.
 */
package com.vivo.analytics.selfdata;

import android.content.Context;

import com.vivo.analytics.db.BaseDbHelper;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.SQLiteUtils;

import java.io.IOException;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public final class SelfDataDbHelper extends BaseDbHelper {

    private static final String TAG = "SelfDataDbHelper";

    /**
     * Raising this makes onUpgrade drop and recreate all five tables, discarding stored counts.
     */
    private static final int DB_VERSION = 1;

    // 数据成功发送、已删除、写入失败、已创建，流量消耗的数据库
    static final String DB_NAME_OLD = "SelfData.db";
    /**
     * The file actually opened; the old name serves only as the migration source.
     */
    static final String DB_NAME_NEW = "SelfDataNew.db";

    static final String TABLE_SUCCESS_EVENT = "success_event";
    static final String TABLE_DELETED_EVENT = "deleted_event";
    static final String TABLE_WRITE_FAILED_EVENT = "write_failed_event";
    static final String TABLE_CREATED_EVENT = "created_event";
    static final String TABLE_DATA_COST = "data_cost";

    private static final String COLUMN_ID = "_id";
    static final String COLUMN_APP_ID = "app_id";
    static final String COLUMN_EVENT_TYPE = "event_type";
    static final String COLUMN_DATA_COST = "data_cost";
    /**
     * Not table columns: these two names are used only as keys in the summary event parameters
     * built by the adapter.
     */
    static final String COLUMN_APP_VERSION = "app_version";
    static final String COLUMN_EVENT_COUNT = "event_count";

    /**
     * Passed to the migration and to every open call.
     */
    private static final String DB_KEY = "selfdata";

    private static SelfDataDbHelper instance;

    private SelfDataDbHelper(Context context) {
        super(context, DB_NAME_NEW, DB_VERSION);
        try {
            SQLiteUtils.migrateEncryptedDatabase(context, DB_NAME_OLD, "SelfData", DB_KEY, DB_NAME_NEW);
        } catch (IOException e) {
            LogUtil.e(TAG, e.toString());
        }
    }

    /**
     * Singleton
     */
    public static synchronized SelfDataDbHelper getInstance(Context context) {
        // Synchronized so concurrent first calls build one helper and run the migration once.
        if (instance == null) {
            instance = new SelfDataDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, TABLE_SUCCESS_EVENT);
        createTable(db, TABLE_DELETED_EVENT);
        createTable(db, TABLE_WRITE_FAILED_EVENT);
        createTable(db, TABLE_CREATED_EVENT);
        createTable(db, TABLE_DATA_COST);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : new String[]{TABLE_SUCCESS_EVENT, TABLE_DELETED_EVENT, TABLE_WRITE_FAILED_EVENT, TABLE_CREATED_EVENT, TABLE_DATA_COST}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /**
     * A null database is skipped. The statement has no IF NOT EXISTS, so running it on a database
     * that already has the table fails.
     */
    private static void createTable(SQLiteDatabase db, String table) {
        if(db == null) return;
        String sql;
        if(table.equals(TABLE_DATA_COST)) {
            sql = "CREATE TABLE " + table + " ( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_APP_ID + " TEXT , " +
                    COLUMN_EVENT_TYPE + " INTEGER , " +
                    COLUMN_DATA_COST + " INTEGER );";
        }else{
            sql = "CREATE TABLE " + table + " ( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_APP_ID + " TEXT , " +
                    COLUMN_EVENT_TYPE + " INTEGER );";
        }
        db.execSQL(sql);
    }

    /**
     * SQLException is logged and turned into null; other exceptions propagate.
     */
    @Override
    protected SQLiteDatabase openReadableDatabase() {
        try {
            return getReadableDatabase(DB_KEY);
        }catch (SQLException e) {
            LogUtil.e(TAG, "SQLException: " + e);
        }
        return null;
    }

    @Override
    protected SQLiteDatabase openWritableDatabase() {
        try {
            return getWritableDatabase(DB_KEY);
        }catch (SQLException e) {
            LogUtil.e(TAG, "SQLException: " + e);
        }
        return null;
    }

    @Override
    public void createTables(SQLiteDatabase db) {
        onCreate(db);
    }
}
