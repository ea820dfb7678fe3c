/*
 * Tests the guards around measuring. Each test builds a MeasureHost, which starts HomeActivity
 * with a fake TOF camera and sensors, and then changes the system around it: the battery level and
 * power-save setting, the screen going off and on, idle time, a camera error, or a missing CAMERA
 * permission. It then checks the dialog shown, the camera's streaming, or whether the activity is
 * finishing. Two helpers do the shared work: one reads the newest showing AlertDialog, and one
 * posts a sticky battery broadcast.
 */
package com.vivo.arruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import com.vivo.arruler.stubs.TofCamera;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The guards around measuring (A9). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = MeasureHost.SCREEN)
public class MeasureGuardsTest {

    /**
     * Gives null when no dialog was ever created or the newest one is no longer showing, so one
     * assertion checks both that a dialog is up and what it says. Only the latest dialog is read,
     * so one hidden behind it is never seen.
     */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /**
     * Sticky, so a receiver registered later, as HomeActivity's is when MeasureHost starts it,
     * still gets the last level. With scale 100 the level is the percentage itself: 15 means
     * 15/100.
     */
    private static void battery(int percent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", percent).putExtra("scale", 100));
    }

    @Test
    public void powerSaveAndLowBatteryDialogs() {
        // With power_save_type set as shown and the battery at 50 %, the low-power-mode message
        // must be the first dialog.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "power_save_type", 2);
        battery(50);
        MeasureHost host = new MeasureHost();
        assertEquals(host.app.getString(R.string.low_power_mode), dialogMessage());
        // This broadcast reaches the receiver that is already registered; settle runs every looper
        // so the low-battery dialog replaces the first one before it is read.
        battery(15);
        host.settle();
        assertEquals(host.app.getString(R.string.low_battery), dialogMessage());
    }

    @Test
    public void screenOffStopsThePreviewAndScreenOnRestartsIt() {
        MeasureHost host = new MeasureHost();
        host.frames(MeasureHost.WALL, 8);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Advances the main looper by one second before settling, so anything the app schedules
        // within that second after screen off has run before the camera is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
        // frames gives false when TofCamera.deliver reports that the camera was not streaming.
        assertFalse("the camera stopped", host.frames(MeasureHost.WALL, 1));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.settle();
        assertTrue("the camera streams again", host.frames(MeasureHost.WALL, 8));
        assertTrue("measuring again", host.activity.findViewById(R.id.homeAddPoint).isEnabled());
    }

    @Test
    public void idleFor120SecondsFinishes() {
        MeasureHost host = new MeasureHost();
        // 119 s and then 2 s more, 121 s in all, straddle the 120 s limit: the activity must still
        // be running at 119 s and finishing at 121 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(host.activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void cameraErrorsShowTheirDialogs() {
        MeasureHost host = new MeasureHost();
        host.frames(MeasureHost.WALL, 2);
        // Two frames first put the camera in a streaming state; the result code sent here must
        // bring up the TOF drop error dialog.
        TofCamera.sendResult(-202, null);
        host.settle();
        assertEquals(host.app.getString(R.string.string_tof_drop_error), dialogMessage());
    }

    @Test
    public void cameraWithoutPermissionShowsTheCameraError() {
        // CAMERA is not granted; the host object is not kept, since only the dialog matters.
        new MeasureHost(false);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.camera_error_tip), dialogMessage());
    }
}
