/*
 * Checks the consent dialog at launch and the per-launch figures kept in the "launch" preferences.
 * Every launch sets up HomeActivity and idles the main looper. The dialog under test is the latest
 * shown one, and consent is the boolean "permission" in the "permission" preferences. Before each
 * test the camera stub is installed, the analytics hosts point at the stub server, and the
 * reporter's static flags are cleared.
 */
package com.vivo.arruler.ui.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.vivo.arruler.MeasureHost;
import com.vivo.arruler.R;
import com.vivo.arruler.core.util.AnalyticsReporter;
import com.vivo.arruler.stubs.AnalyticsServer;
import com.vivo.arruler.stubs.TofCamera;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A2: the consent dialog and this launch's figures (their upload: MeasureAnalyticsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class LaunchConsentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TofCamera.install(app);
        // vivo's analytics servers, as the SDK reads their hosts from the device settings: the replacement server
        AnalyticsServer.start().pointHostsHere(app.getContentResolver());
        // These static flags outlive a single test, so each test starts with both set to false.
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
        // The latest dialog may already be dismissed, so only a dialog that is still showing
        // counts; otherwise the result is null.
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
        // Refusing finishes the activity and stores no consent, so the next launch asks again.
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

        // Without the reset, the latest dialog would still be the accepted one. With consent
        // stored, the third launch shows no dialog.
        ShadowDialog.reset();
        launch();
        assertEquals(null, consentDialog());
    }

    @Test
    public void continueAfterTheCameraErrorsOk() {
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera(TofCamera.ID); // MeasureHost installs it
        new MeasureHost(false);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The consent dialog was shown first and the camera error on top of it, so the latest
        // showing dialog is the error.
        AlertDialog consent = (AlertDialog) shown.get(0), cameraError = consentDialog();
        assertEquals(app.getString(R.string.camera_error_tip), shadowOf(cameraError).getMessage().toString());
        cameraError.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Closing the error first and then accepting consent still stores consent.
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(consent.isShowing());
        assertTrue(consented());
    }

    @Test
    public void onDestroyStoresThisLaunchsFigures() {
        ActivityController<HomeActivity> controller = launch();
        View addPoint = controller.get().findViewById(R.id.homeAddPoint);
        long now = SystemClock.uptimeMillis();
        // A down and an up event at the same time make one tap on the add-point button. That tap
        // sets add_point to "true" while save_point stays "false".
        addPoint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        addPoint.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences launch = app.getSharedPreferences("launch", Context.MODE_PRIVATE);
        long startTime = launch.getLong("startTime", 0);
        // before and after bracket the destroy call, so the duration stored at destroy must lie
        // between them. For example, with startTime 1000 and clock readings of 5000 and 5003
        // around destroy, the duration is 4000 to 4003.
        long before = System.currentTimeMillis() - startTime;
        controller.pause().stop().destroy();
        long after = System.currentTimeMillis() - startTime;
        long duration = launch.getLong("duration", 0);
        assertTrue(before <= duration && duration <= after);
        assertEquals("true", launch.getString("add_point", null));
        assertEquals("false", launch.getString("save_point", null));
    }
}
