package com.vivo.analytics;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** N8: a page annotated @TraceDelay reports its trace event when it is destroyed; a fragment page when its view is. */
public class PageTraceTest extends AnalyticsTestBase {

    @Test
    public void wovenPageReportsItsTraceEvent() throws Exception {
        initSdk();
        ActivityController<TracedActivity> page = Robolectric.buildActivity(TracedActivity.class).setup();
        // a fragment page opened and closed over it: out of the trace again once closed
        TracedFragment fragment = new TracedFragment();
        // commitNow adds and removes the fragment at once, so its view is gone before the page is
        // destroyed.
        page.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        page.get().getFragmentManager().beginTransaction().remove(fragment).commitNow();
        // The page's event is reported only once it is destroyed.
        page.pause().stop().destroy();

        waitFor("the page's trace event", () -> storedTrace("002|001|02|078") != null);
        JSONObject event = event(storedTrace("002|001|02|078"));
        assertEquals("002|001|02|078", event.getString("trace_id"));
        assertEquals("traced", event.getJSONObject("params").getString("page"));
        waitFor("the fragment page's trace event", () -> storedTrace("002|002|02|078") != null);
        // The fragment's trace_id is the page's id, then "-", then its own.
        assertEquals("002|001|02|078-002|002|02|078", event(storedTrace("002|002|02|078")).getString("trace_id"));
    }
}
