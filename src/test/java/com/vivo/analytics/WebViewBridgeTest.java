/*
 * Checks the path from a web page into the SDK. registerWebview adds a JavaScript interface named
 * reportCommand to the WebView. A reportSingleDelay call through it, with the event as a JSON
 * string, is stored as a single delay event that keeps its params.
 */
package com.vivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.vivo.analytics.web.WebJSManager;

import org.junit.Test;

/** N7: a page's reportCommand call becomes an event. */
public class WebViewBridgeTest extends AnalyticsTestBase {

    @Test
    public void pageReportCommandBecomesASingleEvent() throws Exception {
        initSdk();
        WebView webView = new WebView(app);
        VivoDataReport.getInstance().registerWebview(webView);

        // Robolectric's shadow returns the object registered under that name, cast here to the
        // bridge class.
        WebJSManager bridge = (WebJSManager) shadowOf(webView).getJavascriptInterface("reportCommand");
        // invokeLocal is called directly, as the page's script would call it, with the event's
        // JSON as one string.
        bridge.invokeLocal("reportSingleDelay",
                "{\"event_id\":\"00003|078\",\"start_time\":\"1\",\"duration\":\"2\",\"params\":{\"from\":\"web\"}}");
        waitFor("the stored event", () -> storedSingle(APP_ID, "00003|078") != null);
        assertEquals("web", event(storedSingle(APP_ID, "00003|078")).getJSONObject("params").getString("from"));
    }
}
