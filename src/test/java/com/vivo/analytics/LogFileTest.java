/*
 * Checks that once debug mode is on, single events are written to a log file on the external
 * storage. The logged line starts with a 14-digit timestamp, followed by the SINGLE tag and the
 * event id.
 */
package com.vivo.analytics;

import android.os.Environment;

import com.vivo.analytics.single.SingleEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** N10: in the test environment (setDebug) the events are also written to a log file on the external storage. */
public class LogFileTest extends AnalyticsTestBase {

    @After
    public void leaveTestEnvironment() {
        // Debug is a static setting: it is reset so later tests in the same JVM do not log.
        VivoDataReport.setDebug(false);
    }

    @Test
    public void eventsAreLoggedToTheFileInTheTestEnvironment() throws Exception {
        // The external storage is reported as mounted before the SDK starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        initSdk();
        // This event is sent before debug is on; the pattern below checks only for 00008|078.
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00001|078", "1", "2", null));
        VivoDataReport.setDebug(true);
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00008|078", "1", "2", null));

        final File log = new File(Environment.getExternalStorageDirectory(), "log/analytics_com.vivo.arruler.txt");
        waitFor("the log file", log::exists);
        // (?s) lets .* span line breaks, so any earlier or later lines in the file still match.
        waitFor("the logged event", () -> new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
                .matches("(?s)\\d{14} : SINGLE@.*@00008\\|078@.*"));
    }
}
