/*
 * Launches HomeActivity on a screen the size of the front display and checks which fragment it
 * shows and how that follows changes of the focused display. It also checks the system-UI flags
 * after the panel broadcasts, closing while the history load is blocked, and the automatic finish
 * after five seconds paused. Each launch sets up the activity and then idles the main looper so
 * posted work has run. Every later step that changes state idles again before its asserts.
 */
package com.vivo.arruler.ui.home.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.multidisplay.MultiDisplayManager;
import android.os.Looper;
import android.view.View;

import com.vivo.arruler.data.db.dbhelp.MeasurementDbHelper;
import com.vivo.arruler.stubs.TofCamera;
import com.vivo.arruler.ui.home.measure.MeasureFragment;
import com.vivo.arruler.ui.home.prompt.PromptFragment;
import com.vivo.content.VivoContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** A1: launch and screen routing (the phone's front screen is 1080 x 2340 px). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class HomeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final MultiDisplayManager displays = new MultiDisplayManager();

    @Before
    public void setUp() {
        // The activity gets display focus from this MultiDisplayManager, so the tests change focus
        // through displays.
        shadowOf(app).setSystemService(VivoContext.MULTI_DISPLAY_SERVICE, displays);
        TofCamera.install(app);
    }

    private static ActivityController<HomeActivity> launch() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static boolean shows(Activity activity, Class<?> fragmentClass) {
        // Fragments are looked up by their class's simple name as tag. A fragment that is added
        // but not visible counts as not shown.
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
        return fragment != null && fragment.isVisible();
    }

    @Test
    public void frontDisplayShowsMeasureAndFocusChangesReroute() {
        HomeActivity activity = launch().get();
        assertTrue(shows(activity, MeasureFragment.class));
        assertFalse(shows(activity, PromptFragment.class));

        // The change of focus reaches the activity through the looper, hence the idle before the
        // checks.
        displays.setFocusedDisplayId(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity, PromptFragment.class));
        assertFalse(shows(activity, MeasureFragment.class));

        displays.setFocusedDisplayId(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity, MeasureFragment.class));
        assertFalse(shows(activity, PromptFragment.class));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void anotherScreenSizeShowsPrompt() {
        HomeActivity activity = launch().get();
        assertTrue(shows(activity, PromptFragment.class));
        assertFalse(shows(activity, MeasureFragment.class));
    }

    @Test
    public void panelCollapsedBroadcastLeavesImmersiveMode() {
        HomeActivity activity = launch().get();
        activity.applyDisplayMode(true);
        Intent panel = new Intent("vivo.intent.action.UPSLIDE_PANEL_STATE_CHANGED");
        // The same Intent is reused, and the second putExtra replaces panel_state, so the second
        // broadcast carries only "collapsed".
        app.sendBroadcast(panel.putExtra("panel_state", "expanded"));
        shadowOf(Looper.getMainLooper()).idle();
        // While the panel is expanded, the flags set by applyDisplayMode(true) stay on.
        assertTrue(activity.getWindow().getDecorView().getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE);

        app.sendBroadcast(panel.putExtra("panel_state", "collapsed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void closedWhileTheHistoryLoads() throws InterruptedException {
        synchronized (MeasurementDbHelper.class) { // the history's load waits for the database helper
            // Holding the class monitor keeps the load waiting. The 200 ms sleep gives it time to
            // start and block before the activity is destroyed.
            ActivityController<HomeActivity> controller = launch();
            Thread.sleep(200);
            // The activity is destroyed while the load still waits, so its update is posted after
            // destroy. The test passes if running that update throws nothing.
            controller.pause().stop().destroy();
        }
        for (int i = 0; i < 10; i++) { // the load ends and posts its update
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void finishesFiveSecondsInBackground() {
        ActivityController<HomeActivity> controller = launch();
        // Four seconds paused is short of the limit. After resume, ten more seconds still leave
        // the activity running, so resuming stops the countdown.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(controller.get().isFinishing());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(controller.get().isFinishing());

        // A new pause starts the full five seconds again, after which the activity is finishing.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(controller.get().isFinishing());
    }
}
