package com.vivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** N2 single, N3 trace and N4 monitor events, with every upload failing. */
public class EventsTest extends AnalyticsTestBase {
    private final Map<String, String> params = Collections.singletonMap("is_add_point", "1");

    @Before
    public void init() {
        initSdk();
    }

    @Test
    public void delayedSingleEventIsStoredAndUploadedAfterTheDelay() throws Exception {
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00001|078", "100", "200", params));
        waitFor("the stored event", () -> storedSingle(APP_ID, "00001|078") != null);
        JSONObject event = event(storedSingle(APP_ID, "00001|078"));
        assertEquals("1", event.getJSONObject("params").getString("is_add_point"));
        assertEquals("200", event.getString("duration"));

        final int before = attempts("onrt");
        advanceClock(Duration.ofMinutes(3));
        waitFor("the delayed upload", () -> attempts("onrt") > before);
        assertNotNull("kept for the next upload", storedSingle(APP_ID, "00001|078"));
    }

    @Test
    public void immediateSingleEventIsStoredWhenItsUploadFails() throws Exception {
        VivoDataReport.getInstance().onSingleImmediateEvent(new SingleEvent("00002|078", "100", "200", params));
        waitFor("the stored event", () -> storedSingle(APP_ID, "00002|078") != null);
        assertTrue(attempts("ort") > 0);
        ContentValues row = storedSingle(APP_ID, "00002|078");
        assertEquals("stored after a failed immediate upload", 10, (int) row.getAsInteger("origin_type"));
        assertEquals("1", event(row).getJSONObject("params").getString("is_add_point"));
    }

    @Test
    public void delayedTraceEventsJoinTheSessionWithTraceIdAndPierceParams() throws Exception {
        TraceEvent home = new TraceEvent("001|001|02|078", TraceEvent.TYPE_JUMP, params);
        home.setPierceParams(Collections.singletonMap("from", "home"));
        VivoDataReport.getInstance().onTraceDelayEvent(home);
        TraceEvent detail = new TraceEvent("001|002|02|078", TraceEvent.TYPE_JUMP, null);
        detail.setInterceptPierce(true);
        VivoDataReport.getInstance().onTraceDelayEvent(detail);

        waitFor("the stored events", () -> storedTrace("001|002|02|078") != null);
        assertEquals("1", event(storedTrace("001|001|02|078")).getJSONObject("params").getString("is_add_point"));
        ContentValues row = storedTrace("001|002|02|078");
        assertEquals("001|001|02|078", event(row).getString("trace_id"));
        assertEquals("home", event(row).getJSONObject("preparams").getString("@from"));
        boolean inSession = false;
        for (ContentValues session : rows("TraceEvent.db", "trace_event_" + APP_ID)) {
            inSession |= session.getAsInteger("type") == 1 && session.getAsInteger("_id").equals(row.getAsInteger("parent_id"));
        }
        assertTrue(inSession);
    }

    @Test
    public void immediateTraceEventIsStoredWhenItsUploadFails() throws Exception {
        VivoDataReport.getInstance().onTraceImediateEvent(new TraceEvent("001|003|01|078", TraceEvent.TYPE_COMMON, params));
        waitFor("the stored event", () -> storedTrace("001|003|01|078") != null);
        assertTrue(attempts("prt") > 0);
        assertEquals(10, (int) storedTrace("001|003|01|078").getAsInteger("origin_type"));
    }

    @Test
    public void monitorEventsWaitInTheMonitorCache() throws Exception {
        final int before = attempts("monitor");
        VivoDataReport.getInstance().onMonitorDelayEvent(new SingleEvent("00010|078", "1", "2", params));
        waitFor("the cached delayed event", () -> storedMonitorEvent("00010|078") != null);
        assertEquals("a delayed monitor event is not uploaded at once", before, attempts("monitor"));

        VivoDataReport.getInstance().onMonitorImmediateEvent(new SingleEvent("00011|078", "1", "2", params));
        waitFor("the cached immediate event", () -> storedMonitorEvent("00011|078") != null);
        assertTrue(attempts("monitor") > before);
    }
}
