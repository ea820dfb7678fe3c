package com.vivo.analytics;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** N5: manualReport and the background flush upload the stored single, trace and monitor events. */
public class FlushTest extends AnalyticsTestBase {

    @Test
    public void manualReportAndTheBackgroundFlushStartUploads() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        initSdk();
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00001|078", "1", "2", null));
        VivoDataReport.getInstance().onTraceDelayEvent(new TraceEvent("001|001|01|078", TraceEvent.TYPE_COMMON, null));
        VivoDataReport.getInstance().onMonitorDelayEvent(new SingleEvent("00010|078", "1", "2", null));
        waitFor("the stored events", () -> storedSingle(APP_ID, "00001|078") != null
                && storedTrace("001|001|01|078") != null && storedMonitorEvent("00010|078") != null);

        VivoDataReport.getInstance().manualReport();
        waitForUploads(1);

        // the app goes to the background: its events are uploaded 30 s later
        activity.pause();
        advanceClock(Duration.ofSeconds(30));
        waitForUploads(2);
        assertNotNull(storedSingle(APP_ID, "00001|078"));
        assertNotNull(storedTrace("001|001|01|078"));
        assertNotNull(storedMonitorEvent("00010|078"));
    }

    private static void waitForUploads(final int count) throws Exception {
        waitFor(count + " uploads of each kind", () -> attempts("onrt") >= count && attempts("pnrt") >= count
                && attempts("monitor") >= count);
        waitFor("the failed uploads to be handled", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("DataRequest") && t.getState() == Thread.State.RUNNABLE));
    }
}
