/*
 * Tests the SDK's smaller public calls: the upload error listener, the user tag, the trace id and
 * pierce params with their callbacks, the trace cache, and the manifest configuration check. Calls
 * that answer through a callback are read through an AtomicReference and polled with waitFor until
 * the value arrives. Each test starts the SDK first in init.
 */
package com.vivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vivo.analytics.listener.UploadErrorListener;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

/** N9: the listener, user tag, trace id and pierce params calls, the configuration check. */
public class SmallApiTest extends AnalyticsTestBase {

    @Before
    public void init() {
        initSdk();
    }

    @Test
    public void eventsOverTheSizeLimitGoToTheUploadErrorListener() throws Exception {
        // The listener runs off the test's path, so it hands the dropped event back through this
        // reference.
        final AtomicReference<SingleEvent> dropped = new AtomicReference<SingleEvent>();
        VivoDataReport.getInstance().setOnUploadErrorListener(new UploadErrorListener() {
            @Override
            public void onDroppedSingleEvent(SingleEvent singleEvent) {
                dropped.set(singleEvent);
            }

            @Override
            public void onDroppedTraceEvent(List<TraceEvent> traceEvents) {
            }
        });
        // 20001 NUL characters turned into 'x' give a params text of 20001 characters.
        SingleEvent large = new SingleEvent("00006|078", "1", "2",
                Collections.singletonMap("text", new String(new char[20001]).replace('\0', 'x')));
        VivoDataReport.getInstance().onSingleDelayEvent(large);
        // Identity comparison: the listener must receive the very object that was submitted.
        waitFor("the dropped event", () -> dropped.get() == large);
        // The dropped event never reaches the database.
        assertNull(storedSingle(APP_ID, "00006|078"));
    }

    @Test
    public void userTagTraceIdAndPierceParams() throws Exception {
        VivoDataReport.getInstance().setUserTag("user-7");
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00007|078", "1", "2", null));
        waitFor("the stored event", () -> storedSingle(APP_ID, "00007|078") != null);
        // The user tag set earlier appears as "userid" in the stored event's JSON.
        assertEquals("user-7", event(storedSingle(APP_ID, "00007|078")).getString("userid"));

        TraceEvent home = new TraceEvent("001|001|02|078", TraceEvent.TYPE_JUMP, null);
        home.setPierceParams(Collections.singletonMap("from", "home"));
        VivoDataReport.getInstance().onTraceDelayEvent(home);
        VivoDataReport.getInstance().onTraceDelayEvent(new TraceEvent("001|002|02|078", TraceEvent.TYPE_JUMP, null));
        // Two jump events in a row chain the trace id as the first id, a dash, then the second id.
        assertEquals("001|001|02|078-001|002|02|078", traceId());
        final AtomicReference<Map<String, String>> pierceParams = new AtomicReference<Map<String, String>>();
        VivoDataReport.getInstance().getPierceParams(pierceParams::set);
        waitFor("the pierce params", () -> pierceParams.get() != null);
        // The pierce param "from" set on home comes back under the key "@@from".
        assertEquals(Collections.singletonMap("@@from", "home"), pierceParams.get());

        // a cached trace event leaves the trace id when it is popped
        VivoDataReport.getInstance().cacheTraceEvent("home-key", "001|001|02|078");
        // Caching home's id under a key and then popping that key leaves only the second page in
        // the trace id.
        VivoDataReport.getInstance().popTraceEvent("home-key");
        assertEquals("001|002|02|078", traceId());
    }

    @Test
    public void configurationCheckPassesWithTheManifest() throws Exception {
        // The test passes as long as the check throws nothing for the app's manifest.
        VivoDataReport.getInstance().checkBasicConfiguration(app);
    }

    /**
     * Wraps the callback-based getTraceId: it polls until the callback has set the value.
     */
    private static String traceId() throws Exception {
        final AtomicReference<String> traceId = new AtomicReference<String>();
        VivoDataReport.getInstance().getTraceId(traceId::set);
        waitFor("the trace id", () -> traceId.get() != null);
        return traceId.get();
    }
}
