/*
 * Tests live measuring through a MeasureHost built anew for each test, since JUnit makes a fresh
 * instance for each test method. Whether the add-point button is enabled shows whether the cursor
 * hits a surface. measureLine adds two points 50 cm apart, which drive the save, undo and clear
 * buttons, the result card and its copy button. The remaining tests cover the button's press
 * animation under a paused Choreographer, the sensor service's listener and PoseUtils.distance.
 */
package com.vivo.arruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fentaria.sdk.arplus.Pose;
import com.vivo.arruler.core.util.PoseUtils;
import com.vivo.arruler.service.SensorService;
import com.vivo.arruler.stubs.TofCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Live measuring (A4) with the IMU's service, points and lines (A5) with their buttons, the result card (A6). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = MeasureHost.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureTest {
    /**
     * The constructor settles every looper, so each test starts with HomeActivity running and the
     * renderer's surface set up but no camera frames delivered.
     */
    private final MeasureHost host = new MeasureHost();

    private View view(int id) {
        return host.activity.findViewById(id);
    }

    @Test
    public void framesOfASurfaceStartTrackingAndTheCursorHits() {
        // Three frames are not enough to start tracking and eight in all are; a surface 9 m away,
        // against the 1 m wall, must turn the cursor off again.
        host.frames(MeasureHost.WALL, 3);
        assertFalse("tracking starts after the first frames", view(R.id.homeAddPoint).isEnabled());
        host.frames(MeasureHost.WALL, 5);
        assertTrue("the cursor hits the wall", view(R.id.homeAddPoint).isEnabled());
        host.frames(TofCamera.surface(0, 0, 1, 9.0), 2);
        assertFalse("nothing in the depth camera's range", view(R.id.homeAddPoint).isEnabled());
    }

    @Test
    public void twoPointsMakeALineOfTheWallsLength() {
        // The wall is 1 m ahead and the phone turns by atan(0.5), so the second point lies 1 *
        // tan(atan(0.5)) = 0.5 m from the first, which gives the 50 cm shown; measureLine leaves
        // the label at the centre, where tapLabel hits it.
        host.measureLine();
        assertTrue(view(R.id.homeSave).isEnabled());
        host.tapLabel();
        assertEquals("50 cm", ((TextView) view(R.id.homeLength_value)).getText().toString());
        // Undo removes the line, so save turns off; the two frames let the change be drawn and the
        // button states update.
        host.press(R.id.homePre);
        host.frames(2);
        assertFalse("undo removed the line", view(R.id.homeSave).isEnabled());
        host.press(R.id.homeAddPoint);
        host.frames(2);
        assertTrue(view(R.id.homeDelete).isEnabled());
        host.press(R.id.homeDelete);
        host.frames(2);
        assertFalse("clear removed the points", view(R.id.homeDelete).isEnabled());
    }

    @Test
    public void theCardCopiesTheLength() {
        host.measureLine();
        host.tapLabel();
        assertEquals(View.VISIBLE, view(R.id.homeLength_LL).getVisibility());
        host.press(R.id.homeLength_copy);
        ClipboardManager clipboard = host.app.getSystemService(ClipboardManager.class);
        // The card shows "50 cm", but the clipboard gets the number alone.
        assertEquals("50", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(host.app.getString(R.string.copySuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pressedAgainDuringItsReleaseAButtonShrinksFromItsScale() {
        View add = view(R.id.homeAddPoint);
        // With the Choreographer paused, frames run only as the clock moves, so each 16 ms idle in
        // touch is one animation frame. Five frames (80 ms) finish the 50 ms press, but five
        // frames of release are only part of its 250 ms. The second DOWN therefore starts
        // mid-release, and two frames later the scale must still be above 0.8.
        ShadowChoreographer.setPaused(true); // a frame each 16 ms of the clock
        touch(add, MotionEvent.ACTION_DOWN, 5); // pressed in 50 ms
        touch(add, MotionEvent.ACTION_CANCEL, 5); // released in 250 ms
        touch(add, MotionEvent.ACTION_DOWN, 2);
        assertTrue("no jump to the pressed scale", add.getScaleX() > 0.8f);
    }

    /**
     * Each event gets a fresh down time at the fixed point (10, 10), followed by the given number
     * of 16 ms steps of main-looper time.
     */
    private static void touch(View view, int action, int frames) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        for (int i = 0; i < frames; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void aDestroyedSensorServiceStopsListening() {
        // This starts a second SensorService apart from the one MeasureHost started, then reads
        // its private gyroListener field by reflection, so renaming that field breaks the test.
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class,
                new Intent(host.app, SensorService.class).putExtra("type", 0)).create().startCommand(0, 1);
        SensorEventListener gyroscope = ReflectionHelpers.getField(service.get(), "gyroListener");
        assertTrue(shadowOf(host.app.getSystemService(SensorManager.class)).hasListener(gyroscope));
        service.destroy();
        assertFalse(shadowOf(host.app.getSystemService(SensorManager.class)).hasListener(gyroscope));
    }

    @Test
    public void aPoseOfTranslationAndRotationMeasuresFromItsTranslation() {
        // The translations differ by (0.3, 0.4, 0), so the distance is sqrt(0.09 + 0.16) = 0.5;
        // the second array must not change the result.
        Pose turned = new Pose(new float[] {0.3f, 0.4f, 1f}, new float[] {0, -1, 0, 1, 0, 0, 0, 0, 1});
        assertEquals(0.5, PoseUtils.distance(turned, new Pose(0, 0, 1f)), 1e-6);
    }
}
