package com.vivo.arruler.ui.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.analytics.db.SingleEventDbAdapter;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.single.SingleTask;
import com.vivo.arruler.R;
import com.vivo.arruler.core.util.AnalyticsReporter;
import com.vivo.arruler.stubs.TofCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A2: the consent dialog and the launch statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class LaunchConsentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TofCamera.install(app);
        AnalyticsReporter.addPointEnabled = false;
        AnalyticsReporter.savePointEnabled = false;
    }

    private static ActivityController<HomeActivity> launch() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private AlertDialog consentDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private boolean consented() {
        return app.getSharedPreferences("permission", Context.MODE_PRIVATE).getBoolean("permission", false);
    }

    @Test
    public void consentDialogUntilAccepted() {
        HomeActivity first = launch().get();
        AlertDialog dialog = consentDialog();
        assertEquals(app.getString(R.string.tips), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertFalse(consented());

        launch();
        dialog = consentDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(consented());

        ShadowDialog.reset();
        launch();
        assertEquals(null, consentDialog());
    }

    @Test
    public void launchWithConsentInitializesAnalyticsAndReportsThePreviousLaunch() throws Exception {
        // vivo's analytics hosts, as the SDK reads them from the device settings: this machine, where the upload host
        // of delayed single events counts the connections and closes them, so the reported event stays stored
        ServerSocket uploads = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        AtomicInteger attempts = new AtomicInteger();
        new Thread(() -> {
            while (true) {
                try (Socket socket = uploads.accept()) {
                    attempts.incrementAndGet();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        for (String host : new String[]{"onrt", "ort", "pnrt", "prt", "cfg", "monitor"}) {
            Settings.System.putString(app.getContentResolver(), "com.vivo.analytics_" + host + "_key",
                    "127.0.0.1:" + (host.equals("onrt") ? uploads.getLocalPort() : 9));
        }
        app.getSharedPreferences("permission", Context.MODE_PRIVATE).edit().putBoolean("permission", true).commit();
        app.getSharedPreferences("launch", Context.MODE_PRIVATE).edit().putLong("startTime", 1000L)
                .putLong("duration", 5000L).putString("add_point", "true").putString("save_point", "false").commit();

        launch();
        SingleEvent reported = null;
        for (int i = 0; i < 100 && (reported == null || attempts.get() == 0); i++) {
            List<SingleTask> stored = SingleEventDbAdapter.getInstance(app).querySingleTasks2(app.getString(R.string.appId));
            for (SingleTask task : stored == null ? new ArrayList<SingleTask>() : stored) {
                if ("00001|078".equals(task.getEventId())) {
                    reported = task.toSingleEvent();
                }
            }
            Thread.sleep(50);
        }
        assertEquals("1000", reported.getStartTime());
        assertEquals("5000", reported.getDuration());
        assertEquals("true", reported.getParams().get("is_add_point"));
        assertEquals("false", reported.getParams().get("is_save_point"));
        assertTrue("the manual report uploads it", attempts.get() > 0);
        uploads.close();
    }

    @Test
    public void onDestroyStoresThisLaunchsFigures() {
        ActivityController<HomeActivity> controller = launch();
        View addPoint = controller.get().findViewById(R.id.homeAddPoint);
        long now = SystemClock.uptimeMillis();
        addPoint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        addPoint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences launch = app.getSharedPreferences("launch", Context.MODE_PRIVATE);
        long startTime = launch.getLong("startTime", 0);
        long before = System.currentTimeMillis() - startTime;
        controller.pause().stop().destroy();
        long after = System.currentTimeMillis() - startTime;
        long duration = launch.getLong("duration", 0);
        assertTrue(before <= duration && duration <= after);
        assertEquals("true", launch.getString("add_point", null));
        assertEquals("false", launch.getString("save_point", null));
    }
}
