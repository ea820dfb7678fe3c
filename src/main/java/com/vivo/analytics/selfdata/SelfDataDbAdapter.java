/*
 * Counts outcomes of the analytics pipeline per app as rows in five tables of an encrypted
 * SQLCipher database, then folds them into summary SingleEvents. Each insert adds one row through
 * the shared helper: the app id, the event type, and for the data cost table a cost amount. The
 * helper is closed afterwards, so every operation reopens the database. Each query method checks
 * five fixed event types. For a type with rows, querySingleEvent builds one event holding the row
 * count, plus the summed cost for the data cost table, and then deletes those rows.
 */
package com.vivo.analytics.selfdata;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.ContextDbUtils;
import com.vivo.analytics.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public final class SelfDataDbAdapter {
    private static final String TAG = "SelfDataDbAdapter";
    /**
     * Created once under LOCK by getInstance; the context passed on later calls is ignored.
     */
    private static SelfDataDbAdapter INSTANCE;
    private static final Object LOCK = new Object();

    /**
     * Event codes given to the summary events; getEventCode picks one per table, and a table
     * without a code yields no event.
     */
    private static final String SUCCESS_EVENT_CODE = "00001|065";
    private static final String DELETED_EVENT_CODE = "00002|065";
    private static final String WRITE_FAILED_EVENT_CODE = "00003|065";
    private static final String CREATED_EVENT_CODE = "00004|065";
    private static final String DATA_COST_CODE = "00005|065";

    /**
     * Process-wide helper singleton; closeDatabase closes it after every insert, query and delete,
     * and the next call reopens it.
     */
    private final SelfDataDbHelper dbHelper;

    private SelfDataDbAdapter(Context context) {
        LogUtil.i(TAG,"SelfDataDbAdapter() enter ");
        dbHelper = SelfDataDbHelper.getInstance(context);
    }

    /**
     * Returns the singleton instance of SelfDataDbAdapter.
     * @param context to use to create the underlying self data DB.
     */
    public static SelfDataDbAdapter getInstance(Context context) {
        synchronized (LOCK) {
            if(INSTANCE == null) {
                // Both the old and new file names are prepared before the adapter, and through it
                // the helper, is first constructed, because the helper's constructor migrates the
                // old file into the new name; the helper receives the storage context, not the
                // caller's.
                ContextDbUtils.prepareDatabase(context, SelfDataDbHelper.DB_NAME_OLD);
                ContextDbUtils.prepareDatabase(context, SelfDataDbHelper.DB_NAME_NEW);
                INSTANCE = new SelfDataDbAdapter(ContextDbUtils.getStorageContext(context));
            }
            return INSTANCE;
        }
    }

    /**
     * Same steps as insertEvent, written out for the success table. If openWritableDatabase
     * returned null after a SQLException, the insert throws inside the try and is printed, and the
     * caller sees no error.
     */
    final void insertSuccessEvent(String appId, int type) {
        ContentValues mInitialValues = new ContentValues();
        mInitialValues.put(SelfDataDbHelper.COLUMN_APP_ID, appId);
        mInitialValues.put(SelfDataDbHelper.COLUMN_EVENT_TYPE, type);

        SQLiteDatabase db = dbHelper.openWritableDatabase();
        try{
            db.insert(SelfDataDbHelper.TABLE_SUCCESS_EVENT, null, mInitialValues);
        }catch (Exception exc) {
            exc.printStackTrace();
        }finally {
            // Runs whether or not the insert succeeded, so the helper is closed on both paths.
            closeDatabase();
        }
    }

    final void insertDeletedEvent(String appId, int type) {
        insertEvent(appId, SelfDataDbHelper.TABLE_DELETED_EVENT, type);
    }

    final void insertWriteFailedEvent(String appId, int type) {
        insertEvent(appId, SelfDataDbHelper.TABLE_WRITE_FAILED_EVENT, type);
    }

    final void insertCreatedEvent(String appId, int type) {
        insertEvent(appId, SelfDataDbHelper.TABLE_CREATED_EVENT, type);
    }

    /**
     * Each call stores a separate row with its own cost and summing happens later in
     * querySingleEvent, so two calls with 300 and 200 for the same app and type later report a
     * count of 2 and a cost of 500.
     */
    final void insertDataCost(String appId, int type, long costData) {
        ContentValues mInitialValues = new ContentValues();
        mInitialValues.put(SelfDataDbHelper.COLUMN_APP_ID, appId);
        mInitialValues.put(SelfDataDbHelper.COLUMN_EVENT_TYPE, type);
        mInitialValues.put(SelfDataDbHelper.COLUMN_DATA_COST, costData);

        SQLiteDatabase db = dbHelper.openWritableDatabase();
        try{
            db.insert(SelfDataDbHelper.TABLE_DATA_COST, null, mInitialValues);
        }catch (Exception exc) {
            exc.printStackTrace();
        }finally {
            closeDatabase();
        }
    }

    /**
     * Checks the five event types in this fixed order, which becomes the order of the returned
     * list. A type with no rows for appId adds nothing, so the list holds zero to five events, and
     * every type found is deleted from the table as it is read.
     */
    final synchronized List<SingleEvent> querySuccessEvents(String appId) {
        List<SingleEvent> events = new ArrayList<SingleEvent>();
        SingleEvent event = querySingleEvent(appId, SelfDataDbHelper.TABLE_SUCCESS_EVENT, 102);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_SUCCESS_EVENT, 101);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_SUCCESS_EVENT, 202);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_SUCCESS_EVENT, 201);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_SUCCESS_EVENT, 301);
        addIfNotNull(events, event);
        return events;
    }

    /**
     * Same five-type sweep as querySuccessEvents over the deleted-event table, also removing what
     * it reads.
     */
    final synchronized List<SingleEvent> queryDeletedEvents(String appId) {
        List<SingleEvent> events = new ArrayList<SingleEvent>();
        SingleEvent event = querySingleEvent(appId, SelfDataDbHelper.TABLE_DELETED_EVENT, 102);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_DELETED_EVENT, 101);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_DELETED_EVENT, 202);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_DELETED_EVENT, 201);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_DELETED_EVENT, 301);
        addIfNotNull(events, event);
        return events;
    }

    /**
     * Same sweep over the write-failed table.
     */
    final synchronized List<SingleEvent> queryWriteFailedEvents(String appId) {
        List<SingleEvent> events = new ArrayList<SingleEvent>();
        SingleEvent event = querySingleEvent(appId, SelfDataDbHelper.TABLE_WRITE_FAILED_EVENT, 102);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_WRITE_FAILED_EVENT, 101);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_WRITE_FAILED_EVENT, 202);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_WRITE_FAILED_EVENT, 201);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_WRITE_FAILED_EVENT, 301);
        addIfNotNull(events, event);
        return events;
    }

    /**
     * Same sweep over the created-event table.
     */
    final synchronized List<SingleEvent> queryCreatedEvents(String appId) {
        List<SingleEvent> events = new ArrayList<SingleEvent>();
        SingleEvent event = querySingleEvent(appId, SelfDataDbHelper.TABLE_CREATED_EVENT, 102);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_CREATED_EVENT, 101);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_CREATED_EVENT, 202);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_CREATED_EVENT, 201);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_CREATED_EVENT, 301);
        addIfNotNull(events, event);
        return events;
    }

    /**
     * Same sweep over the data cost table; these events also carry the summed cost.
     */
    final synchronized List<SingleEvent> queryDataCostEvents(String appId) {
        List<SingleEvent> events = new ArrayList<SingleEvent>();
        SingleEvent event = querySingleEvent(appId, SelfDataDbHelper.TABLE_DATA_COST, 102);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_DATA_COST, 101);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_DATA_COST, 202);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_DATA_COST, 201);
        addIfNotNull(events, event);
        event = querySingleEvent(appId, SelfDataDbHelper.TABLE_DATA_COST, 301);
        addIfNotNull(events, event);
        return events;
    }

    /**
     * A null event means no rows, a failed query or a table with no event code.
     */
    private static void addIfNotNull(List<SingleEvent> list, SingleEvent e) {
        if (e != null) list.add(e);
    }

    /**
     * Shared by the deleted, write-failed and created inserts; failures are printed and swallowed,
     * and the helper is closed afterwards.
     */
    private void insertEvent(String appId, String table, int type) {
        ContentValues mInitialValues = new ContentValues();
        mInitialValues.put(SelfDataDbHelper.COLUMN_APP_ID, appId);
        mInitialValues.put(SelfDataDbHelper.COLUMN_EVENT_TYPE, type);

        SQLiteDatabase db = dbHelper.openWritableDatabase();
        try{
            db.insert(table, null, mInitialValues);
        }catch (Exception exc) {
            exc.printStackTrace();
        }finally {
            closeDatabase();
        }
    }

    /**
     * Builds one summary event for a table, app and type, then deletes the rows it summarized so
     * each row is counted once. The integer type is written into the SQL text while appId is bound
     * as a parameter. Example: three data_cost rows for app 7 and type 101 with costs 100, 250 and
     * 50 give event_count 3 and data_cost 400, and then all three rows are removed.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private SingleEvent querySingleEvent(String appId, String table, int type) {
        SingleEvent event = null;
        net.sqlcipher.Cursor cursor = null;
        try {
            // A null database from a failed open makes rawQuery throw here, which the catch turns
            // into a null result.
            SQLiteDatabase db = dbHelper.openReadableDatabase();
            cursor = db.rawQuery("select * from " + table + " where " + SelfDataDbHelper.COLUMN_EVENT_TYPE + " = " +
                    type + " AND " + SelfDataDbHelper.COLUMN_APP_ID + " = ?", new String[]{appId});
            // No matching rows leaves event null and skips the delete.
            if(cursor != null && cursor.moveToFirst()) {
                Map<String, String> params = new HashMap<String, String>();
                params.put(SelfDataDbHelper.COLUMN_EVENT_TYPE, String.valueOf(type));
                params.put(SelfDataDbHelper.COLUMN_APP_ID, appId);
                // The version comes from AppIdManager at query time, not from the stored rows.
                params.put(SelfDataDbHelper.COLUMN_APP_VERSION, AppIdManager.getVersion(appId));
                // The count is the number of matching rows, one per earlier insert call.
                params.put(SelfDataDbHelper.COLUMN_EVENT_COUNT, String.valueOf(cursor.getCount()));
                if(table.equals(SelfDataDbHelper.TABLE_DATA_COST)) {
                    long dataCost = 0;
                    // A do-while because moveToFirst already placed the cursor on the first row,
                    // which must be included in the sum.
                    do {
                        dataCost += cursor.getLong(cursor.getColumnIndex(SelfDataDbHelper.COLUMN_DATA_COST));
                    } while (cursor.moveToNext());
                    params.put(SelfDataDbHelper.COLUMN_DATA_COST, String.valueOf(dataCost));
                }
                String eventCode = getEventCode(table);
                // The timestamp is the moment of summarizing, not when the counted rows were
                // written.
                String timeStamp = String.valueOf(System.currentTimeMillis());
                if(!TextUtils.isEmpty(eventCode)) {
                    event = new SingleEvent(eventCode, timeStamp, "0", params);
                }
                // Deletion comes after the event is built; if this statement throws, the built
                // event is still returned and the rows stay for the next sweep.
                db.execSQL(" delete from " + table + " where " + SelfDataDbHelper.COLUMN_EVENT_TYPE + " = " +
                        type + " AND " + SelfDataDbHelper.COLUMN_APP_ID + " = ?", new Object[]{appId});
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return event;
    }

    /**
     * Maps each of the five table names to its event code; any other name gets an empty code,
     * which querySingleEvent treats as no event.
     */
    private static String getEventCode(String eventTable) {
        String code = "";
        switch (eventTable) {
            case SelfDataDbHelper.TABLE_SUCCESS_EVENT:
                code = SUCCESS_EVENT_CODE;
                break;
            case SelfDataDbHelper.TABLE_DELETED_EVENT:
                code = DELETED_EVENT_CODE;
                break;
            case SelfDataDbHelper.TABLE_WRITE_FAILED_EVENT:
                code = WRITE_FAILED_EVENT_CODE;
                break;
            case SelfDataDbHelper.TABLE_CREATED_EVENT:
                code = CREATED_EVENT_CODE;
                break;
            case SelfDataDbHelper.TABLE_DATA_COST:
                code = DATA_COST_CODE;
                break;
            default:
                break;
        }
        return code;
    }

    /**
     * Exceptions from close are swallowed, so a close failure never reaches the insert, query or
     * delete that called it.
     */
    private void closeDatabase() {
        try{
            dbHelper.close();
        }catch (Exception e) {

        }
    }

    /**
     * Batch deletion
     */
    private void deleteAllEvents() {
        // Empties the success, deleted, write-failed and created tables inside one transaction, so
        // either all four are cleared or none.
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL(" DELETE FROM " + SelfDataDbHelper.TABLE_SUCCESS_EVENT);
            db.execSQL(" DELETE FROM " + SelfDataDbHelper.TABLE_DELETED_EVENT);
            db.execSQL(" DELETE FROM " + SelfDataDbHelper.TABLE_WRITE_FAILED_EVENT);
            db.execSQL(" DELETE FROM " + SelfDataDbHelper.TABLE_CREATED_EVENT);
            // Reached only when all four deletes ran; endTransaction then commits, otherwise it
            // rolls back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            closeDatabase();
        }
    }

    /**
     * Deleting data based on the application id
     * @param appId App Id
     */
    private void deleteEventsByAppId(String appId) {
        // Removes one app's rows from the same four tables in one transaction, binding appId as a
        // parameter in each statement.
        SQLiteDatabase db = dbHelper.openWritableDatabase();
        try {
            db.beginTransaction();
            db.execSQL(" DELETE FROM " + SelfDataDbHelper.TABLE_SUCCESS_EVENT + " where " + SelfDataDbHelper.COLUMN_APP_ID + " =? ", new Object[]{appId});
            db.execSQL(" DELETE FROM " + SelfDataDbHelper.TABLE_DELETED_EVENT + " where " + SelfDataDbHelper.COLUMN_APP_ID + " =? ", new Object[]{appId});
            db.execSQL(" DELETE FROM " + SelfDataDbHelper.TABLE_WRITE_FAILED_EVENT + " where " + SelfDataDbHelper.COLUMN_APP_ID + " =? ", new Object[]{appId});
            db.execSQL(" DELETE FROM " + SelfDataDbHelper.TABLE_CREATED_EVENT + " where " + SelfDataDbHelper.COLUMN_APP_ID + " =? ", new Object[]{appId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            closeDatabase();
        }
    }
}
