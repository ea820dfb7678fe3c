package com.vivo.analytics;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Looper;
import android.provider.Settings;

import com.vivo.analytics.util.ContextDbUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as the app starts it, with every vivo host pointed (through the device settings the SDK reads) at a local
 * port where nothing answers: each upload attempt is counted and its connection closed, so every upload fails
 * and its events stay stored for later.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AnalyticsTestBase {
    static final String APP_ID = "78";
    private static final String[] HOST_KEYS = {"onrt", "ort", "pnrt", "prt", "cfg", "monitor"};

    /** One closed-on-accept server per host key, for the whole JVM: the SDK keeps the hosts it read first. */
    private static final Map<String, ServerSocket> SERVERS = new HashMap<String, ServerSocket>();
    private static final Map<String, AtomicInteger> ATTEMPTS = new HashMap<String, AtomicInteger>();

    /** The application the SDK was started with: it keeps it (and its databases) for the JVM. */
    static Application sdkApp;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointHostsAtThisMachine() throws IOException {
        for (String key : HOST_KEYS) {
            Settings.System.putString(app.getContentResolver(), "com.vivo.analytics_" + key + "_key",
                    "127.0.0.1:" + server(key).getLocalPort());
        }
    }

    private static synchronized ServerSocket server(String key) throws IOException {
        if (!SERVERS.containsKey(key)) {
            final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            final AtomicInteger attempts = new AtomicInteger();
            Thread acceptor = new Thread(() -> {
                while (true) {
                    try (Socket socket = server.accept()) {
                        attempts.incrementAndGet();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            SERVERS.put(key, server);
            ATTEMPTS.put(key, attempts);
        }
        return SERVERS.get(key);
    }

    /** Upload attempts so far to the host of the key: onrt single delay, ort single immediate, pnrt trace delay,
     * prt trace immediate, cfg config, monitor. */
    static int attempts(String hostKey) {
        return ATTEMPTS.get(hostKey).get();
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the SDK's delayed work (upload delays, the background timeout) come due. */
    static void advanceClock(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Starts the SDK as the app does; the first start of the JVM is the one the SDK keeps. */
    protected void initSdk() {
        VivoDataReport.getInstance().init(app);
        if (sdkApp == null) {
            sdkApp = app;
        }
    }

    /** The rows of a table of one of the SDK's databases, read on a connection of their own. */
    static List<ContentValues> rows(String database, String table) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        File file = ContextDbUtils.getDbContext(sdkApp).getDatabasePath(database);
        if (!file.exists()) {
            return rows;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("select * from " + table, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        } catch (SQLiteException noTable) {
            // not created yet
        } finally {
            db.close();
        }
        return rows;
    }

    private static ContentValues stored(String database, String table, String dataColumn, String eventId)
            throws JSONException {
        for (ContentValues row : rows(database, table)) {
            if (eventId.equals(new JSONObject(row.getAsString(dataColumn)).optString("event_id"))) {
                return row;
            }
        }
        return null;
    }

    static ContentValues storedSingle(String appId, String eventId) throws JSONException {
        return stored("SingleEvent.db", "single_event_" + appId, "single_task", eventId);
    }

    protected static ContentValues storedTrace(String eventId) throws JSONException {
        return stored("TraceEvent.db", "trace_event_" + APP_ID, "data", eventId);
    }

    static ContentValues storedMonitorEvent(String eventId) throws JSONException {
        return stored("EventCache.db", "monitor_event_" + APP_ID, "data", eventId);
    }

    /** The event's JSON as stored (single_task or data). */
    static JSONObject event(ContentValues row) throws JSONException {
        return new JSONObject(row.containsKey("single_task") ? row.getAsString("single_task") : row.getAsString("data"));
    }
}
