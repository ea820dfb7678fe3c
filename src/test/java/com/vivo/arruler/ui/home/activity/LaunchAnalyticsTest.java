package com.vivo.arruler.ui.home.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.analytics.AnalyticsTestBase;
import com.vivo.arruler.R;
import com.vivo.arruler.stubs.AnalyticsServer;
import com.vivo.arruler.stubs.TofCamera;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** A2, A5: with consent, the launch statistics and the add-point event reach vivo's analytics server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class LaunchAnalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withConsentTheLaunchStatisticsAndTheAddPointEventReachTheServer() throws Exception {
        TofCamera.install(app);
        final AnalyticsServer server = AnalyticsServer.start();
        server.pointHostsHere(app.getContentResolver());
        app.getSharedPreferences("permission", Context.MODE_PRIVATE).edit().putBoolean("permission", true).commit();
        app.getSharedPreferences("launch", Context.MODE_PRIVATE).edit().putLong("startTime", 1000L)
                .putLong("duration", 5000L).putString("add_point", "true").putString("save_point", "false").commit();

        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // the previous launch's figures, sent by the manual report at launch
        AnalyticsTestBase.waitFor("the launch statistics", () -> server.arrived("SingleDelay", "00001|078") != null);
        JSONObject launch = server.arrived("SingleDelay", "00001|078");
        assertEquals("1000", launch.getString("start_time"));
        assertEquals("5000", launch.getString("duration"));
        assertEquals("true", launch.getJSONObject("params").getString("is_add_point"));
        assertEquals("false", launch.getJSONObject("params").getString("is_save_point"));

        // the add-point event goes up when the app has been in the background for 30 s
        View addPoint = controller.get().findViewById(R.id.homeAddPoint);
        long now = SystemClock.uptimeMillis();
        addPoint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        addPoint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AnalyticsTestBase.waitFor("the add-point event", () -> server.arrived("TraceDelay", "001|001|01|078") != null);
        assertEquals("1", server.arrived("TraceDelay", "001|001|01|078").getJSONObject("params").getString("add_point"));
    }
}
