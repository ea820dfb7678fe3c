/*
 * Defines the schema of the encrypted single-event database and the singleton helper that opens
 * it. Construction first migrates the legacy database file into the current one. onCreate builds
 * the default table named after the current app id, and onUpgrade moves older versions of the base
 * single_event table forward inside one transaction. Per-app tables share the same columns and are
 * built on demand by createAppTable. The adapter in the same package uses these column names and
 * getAppTableName.
 */
package com.vivo.analytics.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.SQLiteUtils;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public final class SingleEventDbHelper extends BaseDbHelper {
    private static final String TAG = "SingleDBHelper";
    /**
     * Version 4 is the target that selects the onUpgrade branches.
     */
    private static final int databaseVersion = 4;
    static final String databaseName = "SingleEvent.db";
    static final String legacyDatabaseName = "SingleEventDB.db";
    private static final String baseTableName = "single_event";
    private static final String tablePrefix = "single_event_";
    /**
     * Computed once at class initialisation from AppIdManager, and used as the default table name.
     */
    private static final String appTableName = tablePrefix + AppIdManager.getAppId();
    private static final String dbTypeName = "single";

    private static final String idColumn = "_id";
    static final String taskColumn = "single_task";
    static final String eventTypeColumn = "single_event_type";
    static final String originTypeColumn = "origin_type";
    static final String timeColumn = "single_time";
    static final String dataSizeColumn = "data_size";

    private static SingleEventDbHelper instance = null;
    private final File databaseFile;

    private SingleEventDbHelper(Context context) {
        super(context, databaseName, databaseVersion);
        LogUtil.i(TAG, "SingleDBHelper() enter:" + databaseVersion);
        try {
            // Migration runs before the file path is resolved. An IOException is only logged, so
            // the helper is still built.
            SQLiteUtils.migrateEncryptedDatabase(context, legacyDatabaseName,
                    "SingleEventDB", dbTypeName, databaseName);
        } catch (IOException e) {
            LogUtil.e(TAG, e.toString());
        }
        databaseFile = context.getDatabasePath(databaseName);
    }

    /**
     * Only the first context is used; later calls return the same instance.
     */
    public static synchronized SingleEventDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SingleEventDbHelper(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        LogUtil.i(TAG, "onCreate() enter");
        if (db != null) {
            createDefaultTable(db);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (ReportConfig.IS_TEST_ENV) {
            Log.v(TAG, "Upgrading app, replacing DataAnalytics events DB:" + oldVersion + "-to-"
                    + newVersion);
        }
        db.beginTransaction();
        try {
            // Branches by version pair: 1→3 adds data_size, 2→3 does nothing, and 0 or 1→4 adds
            // data_size then origin_type and renames. Any other →4 (e.g. 3→4) adds origin_type and
            // renames, and other pairs drop and rebuild the default table. An exception skips
            // setTransactionSuccessful, so endTransaction rolls the steps back.
            if (1 == oldVersion && 3 == newVersion) {
                addDataSizeColumn(db);
            } else if (2 == oldVersion && 3 == newVersion) {
                LogUtil.i(TAG, "onUpgrade: oldVersion == 2 && newVersion == 3");
            } else if (oldVersion < 2 && 4 == newVersion) {
                addDataSizeColumn(db);
                addOriginTypeAndRename(db);
            } else if (newVersion == 4) {
                addOriginTypeAndRename(db);
            } else {
                dropAndRecreate(db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        Log.v(TAG, "onOpen");
    }

    /**
     * A SQLException is logged and null is returned instead of the exception propagating.
     */
    @Override
    protected final SQLiteDatabase openReadDb() {
        try {
            return getReadableDatabase(dbTypeName);
        } catch (SQLException e) {
            LogUtil.e(TAG, "SQLException: " + e);
            return null;
        }
    }

    @Override
    protected final SQLiteDatabase openWriteDb() {
        try {
            return getWritableDatabase(dbTypeName);
        } catch (SQLException e) {
            LogUtil.e(TAG, "SQLException: " + e);
            return null;
        }
    }

    /**
     * Drops every table listed in sqlite_master except android_metadata and sqlite_sequence, then
     * recreates the default table. If anything outside the inner loop throws, it falls back to
     * dropAndRecreate and still commits.
     */
    @Override
    public final void dropAllTablesAndRecreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            Cursor cursor = db.query("sqlite_master",
                    new String[]{"name"},
                    "type=?",
                    new String[]{"table"}, null, null, null);
            try {
                while (cursor != null && cursor.moveToNext()) {
                    String tableName = cursor.getString(0);
                    if (!"android_metadata".equals(tableName) && !"sqlite_sequence".equals(tableName)) {
                        db.execSQL("DROP TABLE IF EXISTS " + tableName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            onCreate(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            dropAndRecreate(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The column is added under the base name before the rename, since the rename moves the table
     * to single_event_ plus the current app id.
     */
    private static void addOriginTypeAndRename(SQLiteDatabase db) {
        db.execSQL("alter table " + baseTableName + " add column " + originTypeColumn + " integer");
        db.execSQL("alter table " + baseTableName + " rename to " + SingleEventTable.SINGLE_EVENT.getTableName());
    }

    private static void addDataSizeColumn(SQLiteDatabase db) {
        db.execSQL("alter table " + baseTableName + " add column " + dataSizeColumn + " integer");
    }

    private void dropAndRecreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + SingleEventTable.SINGLE_EVENT.getTableName());
        onCreate(db);
    }

    /**
     * The helper is closed before the file is removed, and failures of either step are ignored.
     */
    final void deleteDatabase() {
        try {
            close();
        } catch (Exception e) {
        }
        try {
            this.databaseFile.delete();
        } catch (Exception e2) {
        }
    }


    private static void createDefaultTable(SQLiteDatabase db) {
        if (db != null) {
            recreateTable(db, SingleEventTable.SINGLE_EVENT.getTableName());
        }
    }

    static void createAppTable(SQLiteDatabase db, String appId) {
        LogUtil.i(TAG, "createTableWithAppId: " + appId);
        if (db != null) {
            recreateTable(db, getAppTableName(appId));
        }
    }

    /**
     * Any existing table of that name is dropped first, so its rows are lost.
     */
    private static void recreateTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        db.execSQL("CREATE TABLE " + tableName + " ( " + idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " + taskColumn + " TEXT , " + eventTypeColumn + " TEXT , " + originTypeColumn + " INTEGER , " + timeColumn + " INTEGER , " + dataSizeColumn + " INTEGER );");
    }

    /**
     * For example, appId "123" gives "single_event_123".
     */
    static String getAppTableName(String appId) {
        return tablePrefix + appId;
    }

    public enum SingleEventTable {
        SINGLE_EVENT(appTableName);
        private final String tableName;

        SingleEventTable(String name) {
            this.tableName = name;
        }

        public final String getTableName() {
            return this.tableName;
        }
    }
}
