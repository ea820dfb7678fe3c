/*
 * Drives single, trace and monitor events through the SDK's public calls and checks where they end
 * up: as rows in the SDK's own SQLite databases, read with the base class's helpers, and as
 * uploads recorded by the shared stub server. Each test starts the SDK in init, submits events,
 * then polls with waitFor until a row or an upload appears. Where an upload waits on a delay, the
 * test advances the main looper's clock until it comes due. Every test that switches the server to
 * failing switches it back before it ends, because that one server instance serves every test in
 * the JVM.
 */
package com.vivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.util.ContextDbUtils;
import com.vivo.arruler.stubs.AnalyticsServer;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** N2 single, N3 trace and N4 monitor events, up to the analytics server. */
public class EventsTest extends AnalyticsTestBase {
    /**
     * Every upload test checks that this is_add_point value of "1" arrives inside the uploaded
     * event's params.
     */
    private final Map<String, String> params = Collections.singletonMap("is_add_point", "1");

    @Before
    public void init() {
        initSdk();
    }

    @Test
    public void delayedSingleEventGoesUpAfterTheDelay() throws Exception {
        // A delay event is stored first and not sent: the row is awaited, then the server must
        // still have nothing for it.
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00001|078", "100", "200", params));
        waitFor("the stored event", () -> storedSingle(APP_ID, "00001|078") != null);
        // The check runs only after the row exists, so an upload that had already gone out would
        // fail here.
        assertNull(server.arrived("SingleDelay", "00001|078"));

        // Three minutes of looper time let the posted delayed upload run without any real waiting.
        advanceClock(Duration.ofMinutes(3));
        waitFor("the delayed upload", () -> server.arrived("SingleDelay", "00001|078") != null);
        JSONObject event = server.arrived("SingleDelay", "00001|078");
        assertEquals("1", event.getJSONObject("params").getString("is_add_point"));
        // The third constructor argument, "200", comes back as the uploaded event's duration.
        assertEquals("200", event.getString("duration"));
        // Deleting the row follows the upload on the SDK's side, so it is polled rather than
        // asserted at once.
        waitFor("the event deleted once up", () -> storedSingle(APP_ID, "00001|078") == null);
    }

    @Test
    public void immediateSingleEventGoesUpAtOnceOrIsKeptForLaterWhileTheServerFails() throws Exception {
        // An immediate event reaches SingleImd with no clock advance at all.
        VivoDataReport.getInstance().onSingleImmediateEvent(new SingleEvent("00002|078", "100", "200", params));
        waitFor("the immediate upload", () -> server.arrived("SingleImd", "00002|078") != null);
        assertEquals("1", server.arrived("SingleImd", "00002|078").getJSONObject("params").getString("is_add_point"));

        // With the server failing, the immediate upload fails and the event is expected to be
        // stored for a later delayed upload.
        server.fail(true);
        VivoDataReport.getInstance().onSingleImmediateEvent(new SingleEvent("00003|078", "100", "200", params));
        waitFor("the kept event", () -> storedSingle(APP_ID, "00003|078") != null);
        // The stored row of a kept immediate event carries origin_type 10, per this assertion's
        // message.
        assertEquals("kept after a failed immediate upload", 10,
                (int) storedSingle(APP_ID, "00003|078").getAsInteger("origin_type"));
        // Failing is switched off before the retry, so the delayed upload that follows can
        // succeed.
        server.fail(false);
        // (the failed upload's callback schedules the delayed upload on its own thread: the clock goes on until then)
        waitFor("the kept event's upload", () -> {
            // Each poll adds three more minutes, so the clock keeps moving until the delayed
            // upload is scheduled and runs.
            advanceClock(Duration.ofMinutes(3));
            return server.arrived("SingleDelay", "00003|078") != null;
        });
        List<AnalyticsServer.Received> uploads = server.received(AnalyticsServer.UPLOAD + "SingleDelay");
        // The last recorded SingleDelay request lists only this event's id in idList, so the retry
        // sent it alone.
        assertEquals("00003|078", uploads.get(uploads.size() - 1).params.get("idList"));
    }

    @Test
    public void oversizedEventsLeftByAnOlderVersionAreDroppedAndTheOthersKeptWhileTheServerFails() throws Exception {
        // A normal event is stored first; its single_time is the reference for the timestamps of
        // the rows inserted below.
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00004|078", "100", "200", params));
        waitFor("the stored event", () -> storedSingle(APP_ID, "00004|078") != null);
        long time = storedSingle(APP_ID, "00004|078").getAsLong("single_time");
        // rows of the first database version (no data size), over 20000 bytes, stored just before and after it
        String text = new String(new char[20001]).replace('\0', 'x');
        // The file is reached through the same database context the SDK used, and opened
        // read-write to add rows the SDK did not write itself.
        File file = ContextDbUtils.getDbContext(sdkApp).getDatabasePath("SingleEvent.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // One row a millisecond before the normal event and one a millisecond after, so that
        // ordered by time the oversized rows sit on both sides of it.
        for (long t : new long[] {time - 1, time + 1}) {
            ContentValues row = new ContentValues();
            // The rows set only single_task and single_time, as rows of the first database version
            // would have; the text pushes each past 20000 characters.
            row.put("single_task", new JSONObject().put("event_id", "00005|078").put("params",
                    new JSONObject().put("text", text)).toString());
            row.put("single_time", t);
            // insert returns the new row id, or -1 when it fails, so a positive value confirms
            // each row was written.
            assertTrue(db.insert("single_event_" + APP_ID, null, row) > 0);
        }
        // Closed before the SDK reads the database again.
        db.close();

        server.fail(true);
        VivoDataReport.getInstance().manualReport();
        // Both oversized rows share event id 00005|078, so a null here means neither is left, even
        // though the failing server accepted no upload.
        waitFor("the oversized rows dropped", () -> storedSingle(APP_ID, "00005|078") == null);
        server.fail(false);
        // The normal-sized event survives the failed upload.
        assertNotNull("kept for the next upload", storedSingle(APP_ID, "00004|078"));
    }

    @Test
    public void traceSessionsAndImmediateTracesGoUpWithTheirParams() throws Exception {
        // home has params and pierce params; detail, created next, has neither but sets intercept
        // pierce.
        TraceEvent home = new TraceEvent("001|001|02|078", TraceEvent.TYPE_JUMP, params);
        home.setPierceParams(Collections.singletonMap("from", "home"));
        VivoDataReport.getInstance().onTraceDelayEvent(home);
        TraceEvent detail = new TraceEvent("001|002|02|078", TraceEvent.TYPE_JUMP, null);
        detail.setInterceptPierce(true);
        VivoDataReport.getInstance().onTraceDelayEvent(detail);
        waitFor("the stored session", () -> storedTrace("001|002|02|078") != null);

        // manualReport sends the stored session without waiting for its delay.
        VivoDataReport.getInstance().manualReport();
        waitFor("the session's upload", () -> server.arrived("TraceDelay", "001|002|02|078") != null);
        assertEquals("1", server.arrived("TraceDelay", "001|001|02|078").getJSONObject("params").getString("is_add_point"));
        JSONObject event = server.arrived("TraceDelay", "001|002|02|078");
        // The uploaded detail event's trace_id is home's event id.
        assertEquals("001|001|02|078", event.getString("trace_id"));
        // home's pierce param "from" arrives in detail's preparams under the key "@from".
        assertEquals("home", event.getJSONObject("preparams").getString("@from"));
        List<AnalyticsServer.Received> sessions = server.received(AnalyticsServer.UPLOAD + "TraceDelay");
        // The last TraceDelay request holds both jump events in its session array, two entries.
        assertEquals("one session", 2, sessions.get(sessions.size() - 1).json.getJSONArray("session").length());

        VivoDataReport.getInstance().onTraceImediateEvent(new TraceEvent("001|003|01|078", TraceEvent.TYPE_COMMON, params));
        waitFor("the immediate upload", () -> server.arrived("TraceImd", "001|003|01|078") != null);
        assertEquals("1", server.arrived("TraceImd", "001|003|01|078").getJSONObject("params").getString("is_add_point"));
    }

    @Test
    public void monitorEventsGoUpGzippedOnly() throws Exception {
        // Like single immediate events, the immediate monitor event goes up with no clock advance.
        VivoDataReport.getInstance().onMonitorImmediateEvent(new SingleEvent("00011|078", "1", "2", params));
        waitFor("the immediate upload", () -> server.arrived("Monitor", "00011|078") != null);

        VivoDataReport.getInstance().onMonitorDelayEvent(new SingleEvent("00010|078", "1", "2", params));
        // The delayed monitor event is first cached in EventCache.db.
        waitFor("the cached delayed event", () -> storedMonitorEvent("00010|078") != null);
        assertNull(server.arrived("Monitor", "00010|078"));
        // (the monitor worker schedules the delayed upload after it stored the event: the clock goes on until then)
        waitFor("the delayed upload", () -> {
            // One minute per poll, until the worker has scheduled the upload and it runs.
            advanceClock(Duration.ofMinutes(1));
            return server.arrived("Monitor", "00010|078") != null;
        });
        assertEquals("1", server.arrived("Monitor", "00010|078").getJSONObject("params").getString("is_add_point"));
        // The first Monitor request the server recorded carries the device model in its common
        // block.
        assertTrue(server.received(AnalyticsServer.UPLOAD + "Monitor").get(0).json.getJSONObject("common").has("model"));
    }
}
