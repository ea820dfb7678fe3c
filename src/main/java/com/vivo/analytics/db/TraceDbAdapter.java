/*
 * Stores and reads per-app trace records in an SQLCipher SQLite database reached through one
 * shared DbHelper, and also holds private helpers for generic JSON record tables. Trace records
 * form trees: addTraceData writes a list of roots in one transaction, inserting each parent before
 * its children so each child can carry the generated parent row id. initTraceData creates an app's
 * trace table when absent and then prunes expired, overflowing, unknown-type, orphaned and
 * pre-session rows. The readers rebuild records through TraceFactory. Each database method ends
 * with closeQuietly in a finally block, so no connection is kept open between calls.
 */
package com.vivo.analytics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.trace.TraceFactory;
import com.vivo.analytics.trace.TraceRecord;
import com.vivo.analytics.util.ContextDbUtils;
import com.vivo.analytics.util.ErrorLogger;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;
import com.vivo.analytics.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TraceDbAdapter {

    /**
     * Negative status codes, kept apart from row counts, which cannot be negative; NO_SPACE_CODE
     * is what insertDataRecord returns when the helper reports no free space.
     */
    public static final int ERROR_CODE = -1;
    private static final int NO_SPACE_CODE = -2;
    public static final int UNKNOWN_CODE = -3;

    private static final String TAG = "TraceDbAdapter";
    /**
     * Shared helper obtained once in the constructor; every method opens the database through it
     * and releases it through closeQuietly.
     */
    private final DbHelper dbHelper;

    /**
     * Both named database files go through ContextDbUtils before the helper is fetched, and the
     * helper is built on the context returned by getDbContext rather than on the raw app context.
     */
    public TraceDbAdapter(Context app) {
        ContextDbUtils.prepareDatabase(app, "DataReportDB.db");
        ContextDbUtils.prepareDatabase(app, "TraceEvent.db");

        dbHelper = DbHelper.getInstance(ContextDbUtils.getDbContext(app));
    }

    /**
     * Recursive depth-first insert that returns the number of rows written for this node and all
     * its descendants, counting itself as 1. If the node's own insert fails it returns 0 and its
     * children are skipped. Example: a root with two children, one of which has one child, gives 1
     * + 1 + (1 + 1) = 4. It runs inside the caller's transaction and neither opens nor closes the
     * database.
     */
    private int insertTraceTree(String appId, final SQLiteDatabase db, final TraceRecord trace) {
        int id;
        int totalInserted = 1;

        final ContentValues cv = new ContentValues();
        cv.put("data", trace.getData());
        long time = trace.getTime();
        // An unset time is only logged; the row is still written with -1 as created_at.
        if(time == -1){
            ErrorLogger.log("time 未赋值异常");
        }
        cv.put("created_at", time);
        cv.put("parent_id", trace.getParentId());
        cv.put("type", trace.getType());
        cv.put("origin_type", trace.getOriginType());
        id = (int) db.insert(DbHelper.getTraceTableName(appId), null, cv);
        if (id == -1) {
            return 0;
        }

        // The generated id is written back into the record so the caller sees it and so each child
        // below can take it as its parent_id.
        trace.setId(id);

        List<? extends TraceRecord> childrens = trace.getChildTrace();
        if (childrens != null) {
            for (TraceRecord child : childrens) {
                child.setParentId(id);
                totalInserted += insertTraceTree(appId, db, child);
            }
        }

        return totalInserted;
    }
    
    /**
     * Prunes in a fixed order: age, then size, then unknown types, then orphans, then rows older
     * than the first session. When no config exists for the app, the age and size steps are
     * skipped.
     */
    public final void initTraceData(String appId) {
    	LogUtil.i(TAG, "initTraceData:" + appId);
        ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);

    	String sessionDB = DbHelper.getTraceTableName(appId);
        SQLiteDatabase db = dbHelper.getWritableDb();
		try {
			if(!SQLiteUtils.tableExists(db, sessionDB)) {
				DbHelper.createTraceTable(db, appId);
			}
			
	    	if(config != null){
	    		// The cutoff is an absolute timestamp: with now = 1,000,000 and expiration
	    		// 100,000, rows with created_at <= 900,000 are deleted. The size step then removes
	    		// the oldest type 2 rows, max(0, total - maxSize + 1) of them, where the total
	    		// counts rows of every type. Example: 105 rows and maxSize 100 delete the 6 oldest
	    		// type 2 rows, leaving room for one more. Type 1 rows are never removed by that
	    		// step.
	    		long maxEventAge = System.currentTimeMillis() - config.getDataExpiration();
	    		// Remove old events
	    		db.delete(sessionDB, "created_at <= ? ", new String[] {String.valueOf(maxEventAge)});
				//如果超出缓存上限，删除一部分
				db.execSQL("delete  from " + sessionDB + " where _id in ( select _id from " + sessionDB + " where type = 2 order by created_at limit max(0, ( select count(*) from " + sessionDB + " ) - " + config.getMaxSize() + " + 1 ) )");
	    	}
	    	//删除不知名type的数据
	    	int del = db.delete(sessionDB, "type not in (?,?) ", new String[]{"1", "2"});
	    	// The orphan delete keeps parent_id -1, the root marker, and runs after the age and
	    	// size deletes so it catches children whose parents they removed. In the last delete,
	    	// when no type 1 row exists, the subquery is NULL and the comparison is never true, so
	    	// nothing is removed.
	    	LogUtil.i(TAG, " delete unknow type count : " + del );
	    	//删除无效的parentId数据
	    	db.execSQL("delete  from " + sessionDB + " where parent_id not in (select _id from " + sessionDB + ")  and parent_id != -1");
	    	//删除未产生session的事件
	    	db.execSQL("delete  from " + sessionDB + " where created_at < (select created_at from " + sessionDB + " where type = 1 order by created_at limit 1)");

		} catch (Exception e) {
			// On failure the helper's database is also closed through closeDatabase, in addition
			// to the closeQuietly call in the finally block.
			Log.e(TAG, "Could not initSession table " + sessionDB, e);
			dbHelper.closeDatabase();
		}finally {
			closeQuietly();
		}
    }

    /**
     * Wraps one record in a one-element list so it gets the same space check and transaction as a
     * batch.
     */
    private int insertSingleTrace(final String appId, final TraceRecord trace) {
        List<TraceRecord> traceRecords = new ArrayList<TraceRecord>(1);
        traceRecords.add(trace);
        return addTraceData(appId, traceRecords);
    }

    /**
     * Returns the total number of rows written, children included. It returns 0 for a null or
     * empty list, for no free space, or when any insert throws.
     */
    public final int addTraceData(final String appId,
            final List<? extends TraceRecord> traces) {
    	LogUtil.i(TAG, "addTraceData");
        if (traces == null || traces.size() <= 0) {
            return 0;
        }

        if (!this.hasSpaceLeft()) {
            Log.e(TAG, "There is not enough space left on the device to store DataAnalytics data, so data was discarded");
            return 0;
        }
        int inserted = 0;
        String tableName = DbHelper.getTraceTableName(appId);

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDb();

            // One transaction covers the whole list, so an exception part-way leaves none of its
            // rows stored.
            db.beginTransaction();


            for (final TraceRecord trace : traces) {
                inserted += insertTraceTree(appId, db, trace);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "Could not add data to table "+ tableName + ". Re-initializing database.", e);
            // Rows counted before the failure are undone by the rollback, so the count is reset
            // rather than kept.
            inserted = 0; // rolled back
            // The failure is reported only when the first element is a TraceEvent; the size sent
            // is the number of root records, not rows.
            if (traces.get(0) instanceof TraceEvent) {
                SelfDataReporter.getInstance().reportWriteFailed(appId, 201,
                        traces.size());
            }
        } finally {
            try {
                if (db != null) {
                    // endTransaction commits only if setTransactionSuccessful was reached;
                    // otherwise it rolls back.
                    db.endTransaction();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            closeQuietly();
        }
        return inserted;
    }

    /**
     * Deletes every row of the app's trace table and returns how many; an exception gives -1.
     */
    private int clearTraceTable(final String appId) {
        String tableName = DbHelper.getTraceTableName(appId);

        int deleted = 0;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDb();
            deleted = db.delete(tableName, null, null);
        } catch (final Exception e) {
            Log.e(TAG, "Could not delete data to table " + tableName, e);
            return -1;
        } finally {
            closeQuietly();
        }
        return deleted;
    }

	/**
	 * Returns 1 when the row existed and 0 when it did not; an exception also gives 0.
	 */
	public final int deleteTraceById( final String appId,final int events_id) {
		String tableName = DbHelper.getTraceTableName(appId);

		int deleted = 0;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDb();
			deleted = db.delete(tableName, "_id = ? ", new String[] { String.valueOf(events_id) });
		} catch (final Exception e) {
			Log.e(TAG, "Could not delete data to table " + tableName + " , id is " + events_id, e);
			return 0;
		} finally {
			closeQuietly();
		}
		return deleted;
	}

    /**
     * Bounds are swapped when given in reverse, and both ends are inclusive. Example: start 500,
     * end 200 deletes rows with created_at from 200 through 500. An exception gives -1.
     */
    public final int deleteTraceByRange(final String appId, long start, long end) {
        if (start >= end) {
            long tmp = start;
            start = end;
            end = tmp;
        }

        String tableName = DbHelper.getTraceTableName(appId);

        int deleted = 0;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDb();
            deleted = db.delete(tableName, "created_at >= ? and created_at <= ?",
                    new String[] {
                            String.valueOf(start), String.valueOf(end)
                    });
        } catch (final Exception e) {
            LogUtil.e(TAG, e);
            return -1;
        } finally {
            closeQuietly();
        }
        return deleted;
    }

    /**
     * Reads only type 2 rows strictly between the bounds, oldest first, at most limit rows. Unlike
     * deleteTraceByRange the ends are exclusive, so with start 100 a row at exactly 100 is not
     * returned. On an exception the rows already built are still returned.
     */
    public final List<? extends TraceRecord> getTraceTableByRange(String appId,
    		long start, long end, int limit) {
    	LogUtil.i(TAG, "getTraceTableByRange: " + appId);
        if(start >= end){
            long tmp = start;
            start = end;
            end = tmp;
        }
        final List<TraceRecord>  list = new ArrayList<TraceRecord> ();

        String tableName = DbHelper.getTraceTableName(appId);

       net.sqlcipher.Cursor  c = null;
        String sqlQueryPublic = "SELECT * FROM " + tableName
        		+ " where type = 2 and created_at > " + start 
        		+ " and created_at < " + end 
        		+ "  ORDER BY created_at ASC limit " + limit;
        TraceRecord trace = null;
        try {
            c = dbHelper.getReadableDb().rawQuery(sqlQueryPublic, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                //id
            	int _id = c.getInt(c.getColumnIndex("_id"));
            	//数据
                String data = c.getString(c.getColumnIndex("data"));
                //时间戳
                long created_at = c.getLong(c.getColumnIndex("created_at"));
                //父节点id
                int parent_id = c.getInt(c.getColumnIndex("parent_id"));
                //事件类型
                int type = c.getInt(c.getColumnIndex("type"));
                int origin_type = c.getInt(c.getColumnIndex("origin_type"));
                // Rows for which createTrace returns null are skipped, so the list can be shorter
                // than the rows read.
                trace = TraceFactory.createTrace(type);
                if(trace != null){
                    trace.setData(data);
                    trace.setTime(created_at);
                    trace.setParentId(parent_id);
                    trace.setId(_id);
                    trace.setOriginType(origin_type);
                    list.add(trace);
                }
                c.moveToNext();
            }

        } catch (final Exception e) {
        	LogUtil.e(TAG, e);
        }finally {
			if (c != null) {
				try {
					c.close();
				} catch (final Exception ignored) {}
			}
			closeQuietly();
        }
        return list;
    }

    /**
     * Same row mapping as getTraceTableByRange, but filtered only by the given type with no time
     * bounds; the oldest rows come first, at most limit of them, and an exception yields the
     * partial list.
     */
    public final List<? extends TraceRecord> getTraceTableByType(String appId, int type, int limit) {
    	LogUtil.i(TAG, "getTraceTableByType: " + appId);
    	final List<TraceRecord>  list = new ArrayList<TraceRecord> ();
        String tableName = DbHelper.getTraceTableName(appId);
        Cursor c = null;
        String sqlQuery = "SELECT * FROM " + tableName 
        		+ " where type = " + type + "  ORDER BY created_at ASC limit " + limit;
        TraceRecord trace = null;
        try {
        	
            c = dbHelper.getReadableDb().rawQuery(sqlQuery, null);
            c.moveToFirst();
            c.moveToFirst();
            while (!c.isAfterLast()) {
            	
                //id
            	int _id = c.getInt(c.getColumnIndex("_id"));
            	//数据
                String data = c.getString(c.getColumnIndex("data"));
                //时间戳
                long created_at = c.getLong(c.getColumnIndex("created_at"));
                //父节点id
                int parent_id = c.getInt(c.getColumnIndex("parent_id"));
                //事件类型
                int type_n = c.getInt(c.getColumnIndex("type"));
                int origin_type = c.getInt(c.getColumnIndex("origin_type"));
                trace = TraceFactory.createTrace(type_n);
            	if(trace != null){
            		trace.setData(data);
            		trace.setTime(created_at);
            		trace.setParentId(parent_id);
            		trace.setId(_id);
            		trace.setOriginType(origin_type);
            		list.add(trace);
            	}
            	c.moveToNext();
            }

        } catch (final Exception e) {
        	LogUtil.e(TAG, e);
        }finally {
			if (c != null) {
				try {
					c.close();
				} catch (final Exception ignored) {}
			}
			closeQuietly();
        }
        return list;
    }

    /**
     * Counts rows of every type; -1 means the query failed, for example when the table does not
     * exist.
     */
    public final int getTraceCount(String appId) {
        String tableName = DbHelper.getTraceTableName(appId);
        Cursor c = null;
        int count = -1;
        String sqlCount = "SELECT COUNT(*) FROM " + tableName;
        try {
            c = dbHelper.getWritableDb().rawQuery(sqlCount, null);
            c.moveToFirst();
            count = c.getInt(0);
        } catch (final Exception e) {
            Log.e(TAG, "Could not get DataAnalytics data count to table " + tableName + ". Re-initializing database.", e);
        } finally {
        	if (c != null) {
        		try {
        			c.close();
        		} catch (final Exception ignored) {}
        	}
        	closeQuietly();
        }

        return count;
    }
    
    /**
     * Stores the JSON text with the current time and returns the table's total row count after the
     * insert, not the number inserted. It returns -2 when no space is left and -1 when the insert
     * or count throws.
     */
    private int insertDataRecord(final JSONObject records, final DbHelper.TableSpec tableSpec) {
        if (!this.hasSpaceLeft()) {
            Log.e(TAG, "There is not enough space left on the device to store DataAnalytics data, so data was discarded");
            return NO_SPACE_CODE;
        }
    	
        int count = -1;

        final String tableName = tableSpec.getName();
        String sqlCount = "SELECT COUNT(*) FROM " + tableName;
        
        Cursor c = null;
        try {
            final SQLiteDatabase db = dbHelper.getWritableDb();
            final ContentValues cv =  new ContentValues();
            cv.put("data", records.toString());
            cv.put("created_at", System.currentTimeMillis());
            db.insert(tableName, null, cv);

            c = db.rawQuery(sqlCount, null);
            c.moveToFirst();
            count = c.getInt(0);
        } catch (final Exception e) {
            Log.e(TAG, "Could not add DataAnalytics data to table " + tableName + ". Re-initializing database.", e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (final Exception ignored) {}
            }
            closeQuietly();
        }
        return count;
    }

    /**
     * Removes every row whose _id is at or below last_id, the id handed out by pullRecords, so a
     * batch is cleared after it was sent.
     */
    private void cleanSentRecords(final String last_id, final DbHelper.TableSpec tableSpec) {
        final String tableName = tableSpec.getName();
        try {
            final SQLiteDatabase db = dbHelper.getWritableDb();
            db.delete(tableName, "_id <= " + last_id, null);
        } catch (final Exception e) {
            Log.e(TAG, "Could not clean sent DataAnalytics records from " + tableName + ". Re-initializing database.", e);
        } finally {
        	closeQuietly();
        }
    }
    
    /**
     * maxAge is an absolute cutoff timestamp, not a duration; rows created at or before it are
     * removed.
     */
    private void cleanTimedOutRecords(final long maxAge, final String tableName) {
    	try {
    		SQLiteDatabase db = dbHelper.getWritableDb();
            // Remove old events
            db.delete(tableName, "created_at <= ? ", new String[] {String.valueOf(maxAge)});
        } catch (final Exception e) {
            Log.e(TAG, "Could not clean timed-out DataAnalytics records from " + tableName + ". Re-initializing database.", e);
        } finally {
        	closeQuietly();
        }
    }

    public final void closeDatabase() {
        dbHelper.closeDatabase();
    }
    
    /**
     * Returns {last_id, JSON array text, total count} for up to 50 of the oldest rows, or null
     * when nothing parsed or a query failed. Example: with 120 rows it returns 50 data objects and
     * count "120". Rows with invalid JSON are left out of the array, but last_id still comes from
     * the final row read, so cleanSentRecords also removes them.
     */
    private String[] pullRecords(final DbHelper.TableSpec tableName) {
        String table = tableName.getName();
        final int limit = 50;

        String[] ret = null;

        String sqlQuery = "SELECT * FROM " + table + " ORDER BY created_at ASC LIMIT " + limit;
        String sqlCount = "SELECT COUNT(*) FROM " + table;

        Cursor c = null;
        Cursor c0 = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDb();
            c = db.rawQuery(sqlQuery, null);
            c0 = db.rawQuery(sqlCount, null);

            c0.moveToFirst();
            String count = String.valueOf(c0.getInt(0));

            final JSONArray arr = new JSONArray();
            String last_id = null;
            // The cursor starts before the first row, so moveToNext visits each row in turn.
            while (c.moveToNext()) {
                if (c.isLast()) {
                    last_id = c.getString(c.getColumnIndex("_id"));
                }
                try {
                    final JSONObject j = new JSONObject(c.getString(c.getColumnIndex("data")));
                    arr.put(j);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String data = arr.length() > 0 ? arr.toString() : null;

            if (last_id != null && data != null) {
                ret = new String[] {last_id, data, count};
            }
        } catch (final Exception e) {
            Log.e(TAG, "Could not pull records for DataAnalytics out of database " + table + ". Waiting to send.", e);
        } finally {
        	if (c != null) {
        		try {
        			c.close();
        		} catch (final Exception ignored) {}
        	}
        	
        	if (c0 != null) {
        		try {
        			c0.close();
        		} catch (final Exception ignored) {}
        	}
            closeQuietly();
        }

        return ret;
    }
    
    private boolean hasSpaceLeft() {
        return dbHelper.hasSpaceLeft();
    }
    /**
     * Releases the helper after each operation and swallows any exception, so cleanup in a finally
     * block never replaces the method's result.
     */
    private void closeQuietly(){
    	try {
			dbHelper.close();
		} catch (Exception e) {}
    }
}
