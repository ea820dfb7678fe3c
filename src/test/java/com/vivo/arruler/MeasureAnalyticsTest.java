package com.vivo.arruler;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.vivo.analytics.AnalyticsTestBase;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * With consent, the launch statistics (A2), the add-point (A5) and the save (A8) events reach vivo's analytics
 * server (the replacement server, through the SDK's host settings).
 */
@Config(qualifiers = MeasureHost.SCREEN)
public class MeasureAnalyticsTest extends AnalyticsTestBase {

    @Test
    public void launchStatisticsAddPointAndSaveReachTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Consent must be stored before MeasureHost starts the app, or nothing would be reported.
        app.getSharedPreferences("permission", 0).edit().putBoolean("permission", true).commit();
        // These are the previous launch's figures. The strings in add_point and save_point come
        // back as the params is_add_point and is_save_point.
        app.getSharedPreferences("launch", 0).edit().putLong("startTime", 1000L).putLong("duration", 5000L)
                .putString("add_point", "true").putString("save_point", "false").commit();
        MeasureHost host = new MeasureHost();
        // the previous launch's figures, sent by the manual report at launch
        waitFor("the launch statistics", () -> server.arrived("SingleDelay", "00001|078") != null);
        JSONObject launch = server.arrived("SingleDelay", "00001|078");
        assertEquals("1000", launch.getString("start_time"));
        assertEquals("5000", launch.getString("duration"));
        assertEquals("true", launch.getJSONObject("params").getString("is_add_point"));
        assertEquals("false", launch.getJSONObject("params").getString("is_save_point"));

        host.measureLine();
        host.press(R.id.homeSave);
        // sent when the app has been in the background for 30 s
        host.controller.pause();
        advanceClock(Duration.ofSeconds(30));
        waitFor("the add-point and save events", () -> server.arrived("TraceDelay", "001|001|01|078") != null
                && server.arrived("TraceDelay", "001|002|01|078") != null);
        assertEquals("1", server.arrived("TraceDelay", "001|001|01|078").getJSONObject("params").getString("add_point"));
        assertEquals("1", server.arrived("TraceDelay", "001|002|01|078").getJSONObject("params").getString("save"));
    }
}
