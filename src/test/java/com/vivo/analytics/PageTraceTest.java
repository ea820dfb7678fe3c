package com.vivo.analytics;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** N8: a page annotated @TraceDelay reports its trace event when it is destroyed. */
public class PageTraceTest extends AnalyticsTestBase {

    @Test
    public void wovenPageReportsItsTraceEvent() throws Exception {
        initSdk();
        Robolectric.buildActivity(TracedActivity.class).setup().pause().stop().destroy();

        waitFor("the page's trace event", () -> storedTrace("002|001|02|078") != null);
        JSONObject event = event(storedTrace("002|001|02|078"));
        assertEquals("002|001|02|078", event.getString("trace_id"));
        assertEquals("traced", event.getJSONObject("params").getString("page"));
    }
}
