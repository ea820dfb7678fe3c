/*
 * Singleton over the encrypted EventCache.db; every public method is synchronized on the one
 * instance, so config and event operations do not interleave. The config table holds one row per
 * appId with its JSON config and last request time. Monitor events go to a table per appId,
 * created on demand by prepareDatabase, which each single-event method calls first. insertEvent
 * trims by the limits from setCacheConfig before adding a row, and deleteEvents removes rows by
 * the _id values that getEventList stored in each SingleTask.
 */
package com.vivo.analytics.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.vivo.analytics.db.BaseDbHelper;
import com.vivo.analytics.single.SingleTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务端配置及其请求时间的存储，监控事件的缓存（每个 appId 一张表）
 */
public final class EventDbManager {
    private static final String TAG = "EventDbManager";
    private static final String DB_NAME = "EventCache.db";
    private static final String DB_KEY = "event";
    private static final String CONFIG_TABLE = "config";
    private static final String MONITOR_TABLE_PREFIX = "monitor_event_";
    private static EventDbManager instance;

    private final Helper helper;
    /**
     * Maps appId to {maxSize, expireMs} and is held only in memory, so after a restart inserts do
     * no trimming until setCacheConfig is called again.
     */
    private final Map<String, long[]> cacheConfigs = new HashMap<String, long[]>();

    private EventDbManager(Context context) {
        helper = new Helper(context);
    }

    public static synchronized EventDbManager getInstance(Context context) {
        if (instance == null) {
            ContextDbUtils.prepareDatabase(context, DB_NAME);
            instance = new EventDbManager(ContextDbUtils.getDbContext(context));
        }
        return instance;
    }

    private static String getMonitorTable(String appId) {
        return MONITOR_TABLE_PREFIX + appId;
    }

    /**
     * 创建 appId 的监控事件表
     */
    public final synchronized void prepareDatabase(String appId) {
        // Idempotent thanks to IF NOT EXISTS; appId goes into the table name unquoted, so it must
        // be usable as part of an SQL identifier.
        helper.getWritableDatabase(DB_KEY).execSQL("CREATE TABLE IF NOT EXISTS " + getMonitorTable(appId)
                + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT , created_at INTEGER );");
    }

    public final synchronized void saveConfig(String appId, JSONObject config) {
        putConfigColumn(appId, "data", config.toString());
    }

    /**
     * 将存储的配置交给 ReportConfigManager
     */
    public final synchronized void loadConfig(String appId) {
        String data = queryConfigColumn(appId, "data");
        if (data == null) {
            return;
        }
        try {
            // Malformed stored JSON is only logged, so this call hands ReportConfigManager nothing
            // for the appId.
            ReportConfigManager.getInstance().setConfig(appId, MapUtils.toMap(new JSONObject(data)));
        } catch (JSONException e) {
            LogUtil.e(TAG, e);
        }
    }

    public final synchronized long getLastRequestTime(String appId) {
        String time = queryConfigColumn(appId, "request_time");
        // Returns 0 both when the appId has no row and when its row has no request time, for
        // example after only saveConfig has run.
        return time == null ? 0 : Long.parseLong(time);
    }

    public final synchronized void setLastRequestTime(String appId, long time) {
        putConfigColumn(appId, "request_time", time);
    }

    private void putConfigColumn(String appId, String column, Object value) {
        SQLiteDatabase db = helper.getWritableDatabase(DB_KEY);
        // A two-step upsert. insert or ignore makes sure a row keyed by app_id exists without
        // touching an existing one. The update then sets just the named column, so saving the
        // config keeps the request time and vice versa.
        db.execSQL("insert or ignore into " + CONFIG_TABLE + " (app_id) values (?)", new Object[]{appId});
        db.execSQL("update " + CONFIG_TABLE + " set " + column + " = ? where app_id = ?", new Object[]{value, appId});
    }

    private String queryConfigColumn(String appId, String column) {
        Cursor cursor = helper.getReadableDatabase(DB_KEY).rawQuery("select " + column + " from " + CONFIG_TABLE
                + " where app_id = ?", new String[]{appId});
        try {
            // null when no row matches or the column is NULL.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @param maxSize  表中事件数达到该值时清空
     * @param expireMs 事件的过期时长
     */
    public final synchronized void setCacheConfig(String appId, long maxSize, long expireMs) {
        cacheConfigs.put(appId, new long[]{maxSize, expireMs});
    }

    public final synchronized void insertEvent(String appId, String json) {
        prepareDatabase(appId);
        String table = getMonitorTable(appId);
        SQLiteDatabase db = helper.getWritableDatabase(DB_KEY);
        long[] cacheConfig = cacheConfigs.get(appId);
        if (cacheConfig != null) {
            // Drops events older than expireMs: with expireMs 3,600,000 and a current time of
            // 10,000,000, every row with created_at up to 6,400,000 goes.
            db.delete(table, "created_at <= ? ", new String[]{String.valueOf(System.currentTimeMillis() - cacheConfig[1])});
            // The count subquery does not depend on the row, so this clears the whole table once
            // it holds maxSize or more. With maxSize 100, a table of 100 rows becomes 0 rows and
            // then 1 after the insert, while 99 rows are kept and become 100.
            db.execSQL("delete from " + table + " where ( select count(*) from " + table + " ) >= " + cacheConfig[0]);
        }
        ContentValues values = new ContentValues();
        values.put("data", json);
        values.put("created_at", System.currentTimeMillis());
        db.insert(table, null, values);
    }

    public final synchronized ArrayList<SingleTask> getEventList(String appId, long limit) {
        prepareDatabase(appId);
        ArrayList<SingleTask> tasks = new ArrayList<SingleTask>();
        Cursor cursor = helper.getReadableDatabase(DB_KEY).rawQuery("select * from " + getMonitorTable(appId)
                + " order by _id asc limit " + limit, null);
        try {
            while (cursor.moveToNext()) {
                SingleTask task = new SingleTask();
                task.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                task.setTasks(cursor.getString(cursor.getColumnIndex("data")));
                task.setTime(cursor.getString(cursor.getColumnIndex("created_at")));
                tasks.add(task);
            }
        } finally {
            cursor.close();
        }
        return tasks;
    }

    public final synchronized long countEvents(String appId) {
        prepareDatabase(appId);
        Cursor cursor = helper.getReadableDatabase(DB_KEY).rawQuery("select count(*) from " + getMonitorTable(appId), null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public final synchronized int deleteEvent(String appId, int id) {
        prepareDatabase(appId);
        // Returns the number of rows removed, 0 or 1 since _id is the primary key.
        return helper.getWritableDatabase(DB_KEY).delete(getMonitorTable(appId), "_id = ? ", new String[]{String.valueOf(id)});
    }

    public final synchronized int deleteEvents(String appId, ArrayList<SingleTask> tasks) {
        int deleted = 0;
        for (SingleTask task : tasks) {
            // Each call re-enters the monitor, which Java allows; an id no longer in the table
            // adds 0.
            deleted += deleteEvent(appId, task.getId());
        }
        return deleted;
    }

    /**
     * 删除所有 appId 的监控事件
     */
    public final synchronized void deleteAll() {
        SQLiteDatabase db = helper.getWritableDatabase(DB_KEY);
        // Empties every table whose name matches the monitor prefix pattern; the tables themselves
        // stay, and the config table is untouched.
        Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table' and name like ?",
                new String[]{MONITOR_TABLE_PREFIX + "%"});
        try {
            while (cursor.moveToNext()) {
                db.execSQL("delete from " + cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
    }

    private static final class Helper extends BaseDbHelper {
        Helper(Context context) {
            super(context, DB_NAME, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only the config table is made at creation; monitor tables come from prepareDatabase.
            db.execSQL("CREATE TABLE " + CONFIG_TABLE + " ( app_id TEXT PRIMARY KEY, data TEXT , request_time INTEGER );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
