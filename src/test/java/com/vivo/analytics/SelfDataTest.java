package com.vivo.analytics;

import static org.junit.Assert.assertEquals;

import com.vivo.analytics.single.SingleEvent;
import com.vivo.arruler.stubs.AnalyticsServer;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** N6: the SDK counts the app's events and sends the counts as its own (appId 65) events at the daily check. */
public class SelfDataTest extends AnalyticsTestBase {

    @Test
    public void createdEventsAreCountedAndSentAtTheDailyCheck() throws Exception {
        initSdk();
        for (final String id : new String[] {"00001|078", "00002|078"}) {
            VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent(id, "1", "2", null));
            waitFor("the stored event", () -> storedSingle(APP_ID, id) != null);
            // (a manual report is dropped while the last upload is still being counted: again until it is sent)
            waitFor("the upload", () -> {
                VivoDataReport.getInstance().manualReport();
                return server.arrived("SingleDelay", id) != null;
            });
        }
        // Both data costs must be stored before the clock moves, or the daily check would count
        // fewer than two uploads.
        waitFor("the two uploads' data costs", () -> rows("SelfDataNew.db", "data_cost").stream()
                .filter(row -> row.getAsInteger("event_type") == 101).count() == 2);

        // Two seconds on the clock bring on the daily check, which sends the counts as the SDK's
        // own events.
        advanceClock(Duration.ofSeconds(2));
        waitFor("the counts' upload", () -> server.arrived("SingleDelay", "00004|065") != null);
        JSONObject created = server.arrived("SingleDelay", "00004|065").getJSONObject("params");
        assertEquals(APP_ID, created.getString("app_id"));
        assertEquals("101", created.getString("event_type"));
        assertEquals("2", created.getString("event_count"));
        List<AnalyticsServer.Received> uploads = server.received(AnalyticsServer.UPLOAD + "SingleDelay");
        // The last upload is the SDK's own, with appId 65; the first two uploads are the app's two
        // single events.
        AnalyticsServer.Received upload = uploads.get(uploads.size() - 1);
        assertEquals("65", upload.params.get("appId"));
        assertEquals("65", upload.json.getJSONObject("common").getString("appId"));
        // the data cost of the app's single uploads (type 101): both uploads' bytes
        long sent = Long.parseLong(uploads.get(0).params.get("len")) + Long.parseLong(uploads.get(1).params.get("len"));
        JSONObject cost = null;
        JSONArray tasks = upload.json.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if ("00005|065".equals(task.getString("event_id")) && "101".equals(task.getJSONObject("params").getString("event_type"))) {
                cost = task.getJSONObject("params");
            }
        }
        // If no task has event 00005|065 with type 101, cost stays null and this line throws
        // rather than failing an assertion.
        assertEquals(String.valueOf(sent), cost.getString("data_cost"));
    }
}
