/*
 * Stores single analytics events as rows in per-appId tables of an encrypted SQLite database and
 * asks for uploads when enough rows build up. A process-wide singleton wraps SingleEventDbHelper
 * and keeps an in-memory row count per appId. initTableData creates and prunes an app's table,
 * addReportTask inserts one row, querySingleTasks reads the newest rows, and the delete methods
 * remove rows and recount. After each insert or delete the cached count is compared with the
 * configured upload size to decide whether to call AnalyticsMessages. initTableData must have
 * created an app's table first, or addReportTask returns false and querySingleTasks returns null.
 */
package com.vivo.analytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.vivo.analytics.dispatch.AnalyticsMessages;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.single.SingleTask;
import com.vivo.analytics.util.ContextDbUtils;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;
import com.vivo.analytics.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 将单个事件作为一个task保存在数据库中
 */
public final class SingleEventDbAdapter {
    private static final String TAG = "SingleDbApdater";
    private static final Object lock = new Object();
    private static SingleEventDbAdapter instance = null;
    private final SingleEventDbHelper dbHelper;
    /**
     * Cached row count per appId, seeded by refreshSingleCount, bumped by inserts and zeroed by
     * clearAll; it is only as accurate as the last recount plus later inserts.
     */
    private Map<String, Integer> rowCounts;

    private SingleEventDbAdapter(Context context) {
        LogUtil.i(TAG, "SingleDbApdater() enter ");
        this.dbHelper = SingleEventDbHelper.getInstance(context);
        this.rowCounts = new HashMap<>();
    }

    /**
     * Holds the lock for the whole check-and-create. It prepares both the legacy and the current
     * database file before the helper is built, and only the first caller's context is used.
     */
    public static SingleEventDbAdapter getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                ContextDbUtils.prepareDatabase(context, SingleEventDbHelper.legacyDatabaseName);
                ContextDbUtils.prepareDatabase(context, SingleEventDbHelper.databaseName);
                instance = new SingleEventDbAdapter(ContextDbUtils.getDbContext(context));
            }
            return instance;
        }
    }

    public final void initTableData(String appId) {
        LogUtil.i(TAG, "initSingleDBData：" + appId);

        // Cut-off for expired rows: with now at 1,000,000 and an expiration of 600,000, rows whose
        // time is 400,000 or less are deleted below.
        long expire = System.currentTimeMillis() - ReportConfigManager.getInstance().getConfig(appId).getDataExpiration();
        String tableName = SingleEventDbHelper.getAppTableName(appId);
        try {
            final SQLiteDatabase database = this.dbHelper.openWriteDb();
            // createAppTable drops before creating, so it is reached only when the table is
            // missing, to avoid wiping existing events.
            if (!SQLiteUtils.tableExists(database, tableName)) {
                SingleEventDbHelper.createAppTable(database, appId);
            }
            database.delete(tableName, SingleEventDbHelper.timeColumn + " <= ? ", new String[]{String.valueOf(expire)});
            // once the table has reached the maximum size, all rows are removed
            database.execSQL("delete  from "
                    + tableName
                    + " where ( select count(*) from "
                    + tableName
                    + " ) >= " + ReportConfigManager.getInstance().getConfig(appId).getMaxSize());

            // Recount after both deletes so later threshold checks see the real size. With maxSize
            // 500, a table left with 500 rows after the expiry delete is emptied and cached as 0,
            // while 499 rows are kept.
            refreshSingleCount(appId);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        } finally {
            closeDatabase();
        }

    }

    private static boolean tableExists(SQLiteDatabase database, String tableName) {
        return SQLiteUtils.tableExists(database, tableName);
    }

    /**
     * Returns true when the insert yields a row id. It returns false when the app table is missing
     * or an exception is caught, and a caught exception is also reported as a write failure.
     */
    public final boolean addReportTask(String appId, String singleTask, int originType, int dataSize) {
        String tableName = SingleEventDbHelper.getAppTableName(appId);
        boolean success = false;
        try {
            SQLiteDatabase writeDatabase = this.dbHelper.openWriteDb();
            if (!tableExists(writeDatabase, tableName)) {
                LogUtil.i(TAG, "table not exist");
                return false;
            }
            // The creation report is sent before the insert, so it is counted even if the insert
            // then fails.
            SelfDataReporter.getInstance().reportCreated(appId, 101, 1);
            LogUtil.i(TAG, "addReportTasks() tasks:" + singleTask + " eventType: 1");
            ContentValues contentValues = new ContentValues();
            contentValues.put(SingleEventDbHelper.taskColumn, singleTask);
            // The event type column is written as 1 for every row added here.
            contentValues.put(SingleEventDbHelper.eventTypeColumn, Integer.valueOf(1));
            contentValues.put(SingleEventDbHelper.timeColumn, Long.valueOf(System.currentTimeMillis()));
            contentValues.put(SingleEventDbHelper.dataSizeColumn, Integer.valueOf(dataSize));
            contentValues.put(SingleEventDbHelper.originTypeColumn, Integer.valueOf(originType));
            int insert = (int) writeDatabase.insert(tableName, null, contentValues);
            success = insert != -1;
            // Each successful insert adds one to the cached count, e.g. 9 becomes 10. A missing
            // entry reads as 0, so accuracy depends on initTableData having recounted first.
            if (insert > 0) {
                int cachedCount = getCachedCount(appId);
                if (cachedCount == -1) {
                    refreshSingleCount(appId);
                } else {
                    cachedCount++;
                }
                this.rowCounts.put(appId, Integer.valueOf(cachedCount));
            }
            ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);
            int uploadSize = config.getUpSize();
            LogUtil.i(TAG, "insertCount: " + insert + " mDBTotalCount: " + getCachedCount(appId) + " limitCount: " + uploadSize + " maxSize: " + config.getMaxSize());
            // Upload check first, then the size cap: with upSize 10 and maxSize 500, a count of 10
            // requests an upload. Reaching 500 runs initTableData, which expires old rows and
            // empties a table that is still full.
            if (getCachedCount(appId) >= uploadSize) {
                AnalyticsMessages.getInstance().uploadSingleFromDb(appId);
            }
            if (getCachedCount(appId) >= config.getMaxSize()) {
                initTableData(appId);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            SelfDataReporter.getInstance().reportWriteFailed(appId, 101, 1);
        } finally {
            closeDatabase();
        }
        return success;
    }

    /**
     * Returns at most upSize rows, newest first. The result is null when the table is missing, the
     * table is empty or an exception occurs.
     */
    public final ArrayList<SingleTask> querySingleTasks(String appId) {
        SQLiteDatabase readDb;
        ArrayList<SingleTask> taskList = null;
        LogUtil.i(TAG, "querySingleTasks() enter ..... " + appId);
        net.sqlcipher.Cursor cursor = null;
        String tableName = SingleEventDbHelper.getAppTableName(appId);
        try {
            readDb = this.dbHelper.openReadDb();
            if (tableExists(readDb, tableName)) {
                ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);
                // Descending time order with a limit: with upSize 50 and 120 rows, only the 50
                // most recent are returned.
                cursor = readDb.rawQuery("select * from " + tableName + " order by " + SingleEventDbHelper.timeColumn + " desc limit " + config.getUpSize(), null);
                if (cursor != null && cursor.moveToFirst()) {
                    LogUtil.i(TAG, "querySingleTasks(), cursor.getCount():" + cursor.getCount() + "," + config.getUpSize());
                    taskList = new ArrayList<>();
                    do {
                        SingleTask singleTask = new SingleTask();
                        singleTask.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        singleTask.setTasks(cursor.getString(cursor.getColumnIndex(SingleEventDbHelper.taskColumn)));
                        // The time is read as a string even though the column is declared INTEGER.
                        singleTask.setTime(cursor.getString(cursor.getColumnIndex(SingleEventDbHelper.timeColumn)));
                        singleTask.setSize(cursor.getInt(cursor.getColumnIndex(SingleEventDbHelper.dataSizeColumn)));
                        singleTask.setType(cursor.getInt(cursor.getColumnIndex(SingleEventDbHelper.originTypeColumn)));
                        taskList.add(singleTask);
                    } while (cursor.moveToNext());
                }
            } else {
                LogUtil.i(TAG, "table not exist");
                closeDatabase();
                return null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            // The cursor may be closed here and again in finally; errors from the second close are
            // swallowed.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e2) {
                }
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e3) {
                }
            }
            closeDatabase();
        }
        LogUtil.i(TAG, "querySingleTasks() enter ...mTaskList:" + taskList);
        return taskList;
    }


    /**
     * Removes one row by _id, then recounts and may request another upload. It returns true
     * whenever the table exists and no exception occurs, even if no row matched.
     */
    public final boolean deleteTask(String appId, int id) {
        boolean success = false;
        String tableName = SingleEventDbHelper.getAppTableName(appId);
        try {
            SQLiteDatabase readDb = this.dbHelper.openReadDb();
            if (tableExists(readDb, tableName)) {
                checkForUpload(appId, readDb.delete(tableName, "_id = ? ", new String[]{String.valueOf(id)}));
                success = true;
            } else {
                LogUtil.i(TAG, "table not exist");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Could not delete data to table " + SingleEventDbHelper.getAppTableName(appId) + " , id is " + id, e);
        } finally {
            closeDatabase();
        }
        return success;
    }

    /**
     * Deletes the whole database file, so every app table is gone and addReportTask returns false
     * until initTableData recreates it. Known counts are zeroed to match.
     */
    public final void clearAll() {
        this.dbHelper.deleteDatabase();
        for (String appId : this.rowCounts.keySet()) {
            this.rowCounts.put(appId, Integer.valueOf(0));
        }
    }


    /**
     * Deletes rows whose time lies in the inclusive range, with the bounds swapped when given in
     * reverse: (500, 100) deletes times 100 through 500. No table check is made, so a missing
     * table raises an exception that is logged, and false is returned.
     */
    public final boolean deleteTasksInRange(String appId, long from, long to) {
        boolean success = false;
        LogUtil.i(TAG, "deleteSingleTask() enter ,from: " + from + " to: " + to);
        if (from >= to) {
            long swap = from;
            from = to;
            to = swap;
        }
        try {
            String tableName = SingleEventDbHelper.getAppTableName(appId);
            SQLiteDatabase writeDatabase = this.dbHelper.openWriteDb();
            String[] whereArgs = new String[2];
            whereArgs[0] = String.valueOf(from);
            whereArgs[1] = String.valueOf(to);
            int deleteCount = writeDatabase.delete(tableName, SingleEventDbHelper.timeColumn + " >= ? and " + SingleEventDbHelper.timeColumn + " <= ?", whereArgs);
            LogUtil.i(TAG, "delete success");
            checkForUpload(appId, deleteCount);
            success = true;
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        } finally {
            closeDatabase();
        }
        return success;
    }

    /**
     * deleteCount is only logged. The decision uses a fresh COUNT(*), so rows left over after a
     * partial delete can trigger the next upload batch.
     */
    private void checkForUpload(String appId, int deleteCount) {
        LogUtil.i(TAG, "checkForUpload() enter, deleteCount: " + deleteCount);
        refreshSingleCount(appId);
        int totalCount = getCachedCount(appId);
        LogUtil.i(TAG, "mDBTotalCount: " + totalCount);
        int limitCount = ReportConfigManager.getInstance().getConfig(appId).getUpSize();
        LogUtil.i(TAG, "limitCount: " + limitCount);
        if (totalCount >= limitCount) {
            AnalyticsMessages.getInstance().uploadSingleFromDb(appId);
        }
    }

    /**
     * Replaces the cached count with SELECT COUNT(*). On an exception the cached value is left
     * unchanged. The helper is closed before returning, so callers invoke this after their own
     * database writes.
     */
    private void refreshSingleCount(String appId) {
        LogUtil.i(TAG, "refreshSingleCount() ");
        SQLiteDatabase writeDatabase;
        String tableName = SingleEventDbHelper.getAppTableName(appId);
        Cursor cursor = null;
        try {
            writeDatabase = this.dbHelper.openWriteDb();
            cursor = writeDatabase.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
            if (cursor != null && cursor.moveToFirst()) {
                this.rowCounts.put(appId, cursor.getInt(0));
            }
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            closeDatabase();
        } catch (Exception e2) {
            LogUtil.e(TAG, "Could not get data count from table " + tableName + ". Re-initializing database.", e2);

            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e3) {
                }
            }
            closeDatabase();
        } catch (Throwable t) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e4) {
                }
            }
            closeDatabase();
            throw t;
        }
    }

    /**
     * A missing entry reads as 0.
     */
    private int getCachedCount(String appId) {
        return this.rowCounts.get(appId) == null ? 0 : this.rowCounts.get(appId);
    }

    /**
     * Close failures are ignored so cleanup in finally blocks never masks the caller's result.
     */
    private void closeDatabase() {
        try {
            this.dbHelper.close();
        } catch (Exception e) {
        }
    }
}
