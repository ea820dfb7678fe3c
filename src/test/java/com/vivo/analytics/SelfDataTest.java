package com.vivo.analytics;

import static org.junit.Assert.assertEquals;

import com.vivo.analytics.single.SingleEvent;
import com.vivo.arruler.stubs.AnalyticsServer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;

/** N6: the SDK counts the app's events and sends the counts as its own (appId 65) events at the daily check. */
public class SelfDataTest extends AnalyticsTestBase {

    @Test
    public void createdEventsAreCountedAndSentAtTheDailyCheck() throws Exception {
        initSdk();
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00001|078", "1", "2", null));
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00002|078", "1", "2", null));
        waitFor("the stored events", () -> storedSingle(APP_ID, "00002|078") != null);

        advanceClock(Duration.ofSeconds(2));
        waitFor("the counts' upload", () -> server.arrived("SingleDelay", "00004|065") != null);
        JSONObject created = server.arrived("SingleDelay", "00004|065").getJSONObject("params");
        assertEquals(APP_ID, created.getString("app_id"));
        assertEquals("101", created.getString("event_type"));
        assertEquals("2", created.getString("event_count"));
        AnalyticsServer.Received upload = server.received(AnalyticsServer.UPLOAD + "SingleDelay").get(0);
        assertEquals("65", upload.params.get("appId"));
        assertEquals("65", upload.json.getJSONObject("common").getString("appId"));
    }
}
