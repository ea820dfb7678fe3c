/*
 * Checks the two flush paths for events still waiting on their delays: an explicit manualReport,
 * and the flush after the app's only activity pauses. Each round submits one single, one trace and
 * one monitor event with ids built from a round number. It waits until all three are stored,
 * triggers the flush, and waits until all three reach the stub server.
 */
package com.vivo.analytics;

import android.app.Activity;

import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** N5: manualReport and the background flush send the pending single, trace and monitor events. */
public class FlushTest extends AnalyticsTestBase {

    @Test
    public void manualReportAndTheBackgroundFlushSendWhatIsPending() throws Exception {
        // setup() takes the activity through create, start and resume, so pausing it later puts
        // the app in the background.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        initSdk();
        sendAndWaitUntilStored("1");
        VivoDataReport.getInstance().manualReport();
        waitForUploads("1");

        // the app goes to the background: its events go up 30 s later, before their own delays
        sendAndWaitUntilStored("2");
        activity.pause();
        // Thirty seconds of looper time, which is enough for the background flush per the comment
        // above.
        advanceClock(Duration.ofSeconds(30));
        waitForUploads("2");
    }

    private static void sendAndWaitUntilStored(final String n) throws Exception {
        // Round "1" gives the ids 00001|078, 001|001|01|078 and 00011|078; round "2" gives
        // 00002|078, 001|002|01|078 and 00012|078.
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("0000" + n + "|078", "1", "2", null));
        VivoDataReport.getInstance().onTraceDelayEvent(new TraceEvent("001|00" + n + "|01|078", TraceEvent.TYPE_COMMON, null));
        VivoDataReport.getInstance().onMonitorDelayEvent(new SingleEvent("0001" + n + "|078", "1", "2", null));
        waitFor("the stored events", () -> storedSingle(APP_ID, "0000" + n + "|078") != null
                && storedTrace("001|00" + n + "|01|078") != null && storedMonitorEvent("0001" + n + "|078") != null);
    }

    private static void waitForUploads(final String n) throws Exception {
        waitFor("the uploads", () -> server.arrived("SingleDelay", "0000" + n + "|078") != null
                && server.arrived("TraceDelay", "001|00" + n + "|01|078") != null && server.arrived("Monitor", "0001" + n + "|078") != null);
    }
}
