/*
 * Tests SDK start-up against the stub server. The config the server holds is fetched and applied
 * to later events, and it is fetched again only once its stored time is over a day old. A bare
 * HttpRequest is also checked to get an answer. Fetches are counted from the server's record of
 * CONFIG requests, filtered to this app id, because the server and its record are shared by all
 * tests in the JVM.
 */
package com.vivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.vivo.analytics.request.HttpRequest;
import com.vivo.analytics.request.RequestError;
import com.vivo.analytics.request.RequestListener;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.util.AppIdManager;
import com.vivo.analytics.util.ReportConfigManager;
import com.vivo.arruler.stubs.AnalyticsServer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** N1: init, and the config from the config server, fetched at most once a day and applied; the requests under it. */
public class InitTest extends AnalyticsTestBase {

    @Test
    public void theServersConfigIsFetchedAtMostOnceADayAndApplied() throws Exception {
        // The config the server will answer with: event 00009|078 black-listed and an upSize of 2.
        server.hold(new JSONObject().put("blackList", "00009|078").put("upSize", "2"));
        VivoDataReport.getInstance().setResident(true); // the config is checked at each event
        initSdk();
        assertEquals(APP_ID, AppIdManager.getAppId());
        // The fetch is confirmed through its effect, an upSize of 2 in the applied config.
        VivoDataReport.getInstance().initialize();
        waitFor("the server's config", () -> ReportConfigManager.getInstance().getConfig(APP_ID).getUpSize() == 2);

        // black-listed events are dropped; upSize events go up at once
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00009|078", "1", "2", null));
        // With an upSize of 2, this event and the next fill a batch that goes up with no clock
        // advance; the black-listed one before them never counts toward it.
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00001|078", "1", "2", null));
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00002|078", "1", "2", null));
        waitFor("the upload of upSize events", () -> server.arrived("SingleDelay", "00002|078") != null);
        assertNotNull(server.arrived("SingleDelay", "00001|078"));
        assertNull(server.arrived("SingleDelay", "00009|078"));
        // Three events and the initial fetch still make only one config request, since the stored
        // config is less than a day old.
        assertEquals("fetched once in the day", 1, configRequests());

        // Dating the stored config back 25 hours makes it more than a day old, so the next event,
        // checked in resident mode, triggers a second fetch.
        VivoDataReport.getInstance().setConfigTime(APP_ID, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
        VivoDataReport.getInstance().onSingleDelayEvent(new SingleEvent("00003|078", "1", "2", null));
        waitFor("the next day's fetch", () -> configRequests() == 2);
    }

    @Test
    public void aRequestWithNothingToSendIsAnswered() throws Exception {
        // The AtomicReference lets the anonymous listener hand its result back to the test method.
        final AtomicReference<JSONObject> answer = new AtomicReference<JSONObject>();
        new HttpRequest(app, new RequestListener() {
            @Override
            public void onSuccess(JSONObject result, long timeOffset) {
                answer.set(result);
            }

            @Override
            public void onError(RequestError requestError) {
            }
        }).request(APP_ID, server.url(AnalyticsServer.CONFIG), null, 0);
        // The answer is read right after request returns, with no waitFor, so this relies on
        // onSuccess running before request returns.
        assertEquals("200", answer.get().getString("stat"));
    }

    private static int configRequests() {
        int requests = 0;
        for (AnalyticsServer.Received request : server.received(AnalyticsServer.CONFIG)) {
            // Only requests whose appId param equals APP_ID are counted, ignoring fetches made for
            // other app ids.
            requests += APP_ID.equals(request.params.get("appId")) ? 1 : 0;
        }
        return requests;
    }
}
