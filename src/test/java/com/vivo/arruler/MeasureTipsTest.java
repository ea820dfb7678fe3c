/*
 * Tests the tip text in showTextView as the host feeds scenes and sensor events. A surface too
 * near or too far brings a tip, and a tip is held for 2 s. Fast turning while a point is open
 * brings a tip of its own. Four seconds without depth while measuring brings a reset. The vendor
 * light and cover sensors bring the dark and covered-camera tips.
 */
package com.vivo.arruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.vivo.arruler.stubs.TofCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The tips over the camera view (A7). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = MeasureHost.SCREEN)
public class MeasureTipsTest {
    private final MeasureHost host = new MeasureHost();

    private String tip() {
        return ((TextView) host.activity.findViewById(R.id.showTextView)).getText().toString();
    }

    @Test
    public void depthAndMotionTips() {
        // Eight frames start tracking first; a surface at 0.2 m asks to move away, and one at 5 m
        // asks to move nearer.
        host.frames(MeasureHost.WALL, 8);
        host.frames(TofCamera.surface(0, 0, 1, 0.2), 1);
        assertEquals(host.app.getString(R.string.moveFar), tip());
        host.frames(TofCamera.surface(0, 0, 1, 5), 1);
        assertEquals(host.app.getString(R.string.moveNear), tip());
        host.frames(MeasureHost.WALL, 1);
        // Back at 1 m the near tip stays until the main looper has idled 2 s, and only then does
        // the text become empty.
        assertEquals("a tip stays 2 s", host.app.getString(R.string.moveNear), tip());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("", tip());
        host.press(R.id.homeAddPoint);
        // 3 rad/s about x, sent with no time advanced, while a point is open.
        host.sendSensor(host.gyroscope, 3, 0, 0);
        host.frames(MeasureHost.WALL, 1);
        assertEquals(host.app.getString(R.string.moveFast), tip());
    }

    @Test
    public void fourSecondsOnTheImuAloneWhileMeasuringReset() throws InterruptedException {
        host.frames(MeasureHost.WALL, 8);
        host.press(R.id.homeAddPoint);
        host.frames(2);
        assertTrue(host.activity.findViewById(R.id.homeDelete).isEnabled());
        host.frames(TofCamera.surface(0, 0, 1, 9.0), 2); // nothing in the depth camera's range
        // Waits 4.1 s of real time, just over the four seconds, instead of advancing the main
        // looper's clock.
        Thread.sleep(4100);
        host.frames(2);
        assertFalse("the open point is cleared", host.activity.findViewById(R.id.homeDelete).isEnabled());
        // Only after twelve more frames of the wall does the reset tip show.
        host.frames(12); // the engine starts again
        assertEquals(host.app.getString(R.string.reset_fast), tip());
    }

    @Test
    public void vendorSensorTips() {
        host.frames(MeasureHost.WALL, 8);
        // Both light sensors at 5 give the dark-light tip; the cover sensor at 0 then replaces it
        // with the occlusion tip.
        host.sendSensor(MeasureHost.LIGHT_SENSOR_A, 5);
        host.sendSensor(MeasureHost.LIGHT_SENSOR_B, 5);
        host.settle();
        assertEquals(host.app.getString(R.string.light_dark_tip), tip());
        host.sendSensor(MeasureHost.COVER_SENSOR, 0);
        host.settle();
        assertEquals(host.app.getString(R.string.occlusion_camera_tip), tip());
    }
}
