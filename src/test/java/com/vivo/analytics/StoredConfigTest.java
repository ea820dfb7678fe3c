package com.vivo.analytics;

import static org.junit.Assert.assertNull;

import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.util.EventDbManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** N1: the config a fetch stored on an earlier day, applied from the start: its black list and cache size. */
public class StoredConfigTest extends AnalyticsTestBase {

    @Before
    public void storedConfig() throws Exception {
        // The cache size is kept as the string "3".
        JSONObject config = new JSONObject().put("blackList", "00019|078").put("maxSize", "3");
        server.hold(config);
        // The config is saved before initSdk so that it is in force from the start, with no fetch
        // needed.
        EventDbManager.getInstance(app).saveConfig(APP_ID, config);
        initSdk();
    }

    @Test
    public void blackListedMonitorEventsAreNotSentAtOnce() throws Exception {
        VivoDataReport.getInstance().onMonitorImmediateEvent(new SingleEvent("00019|078", "1", "2", null));
        VivoDataReport.getInstance().onMonitorImmediateEvent(new SingleEvent("00011|078", "1", "2", null));
        waitFor("the immediate upload", () -> server.arrived("Monitor", "00011|078") != null);
        // The black-listed event was reported first, yet it has not arrived by the time the other
        // event's upload has.
        assertNull(server.arrived("Monitor", "00019|078"));
    }

    @Test
    public void aFullTraceCacheLosesItsOldestEventsOnly() throws Exception {
        // the session and two events fill the cache of 3: it is trimmed, then sent
        VivoDataReport.getInstance().onTraceDelayEvent(new TraceEvent("001|001|01|078", TraceEvent.TYPE_COMMON, null));
        waitFor("the stored event", () -> storedTrace("001|001|01|078") != null);
        VivoDataReport.getInstance().onTraceDelayEvent(new TraceEvent("001|002|01|078", TraceEvent.TYPE_COMMON, null));
        waitFor("the newest event's upload", () -> server.arrived("TraceDelay", "001|002|01|078") != null);
        // The session and the first event are the oldest, so they are trimmed; the newest event is
        // sent.
        assertNull(server.arrived("TraceDelay", "001|001|01|078"));
    }
}
