/*
 * Starts HomeActivity as if on the back display and checks the request it sends to the back
 * toolbar's service. A dynamic-proxy lifecycle callback puts the back display into each activity's
 * base context just before creation, so the activity sees itself on the second display. After
 * setup, all started services are drained and the last one carrying the move action is checked.
 */
package com.vivo.arruler.ui.home.prompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;

import com.vivo.arruler.R;
import com.vivo.arruler.ui.home.activity.HomeActivity;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

/** A3: on the back display (1080 x 1920 px) the prompt asks vivo's back toolbar to move the task to the front. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PromptFragmentTest {

    @Test
    public void backDisplayAsksToolbarToMoveTaskToFront() {
        Application app = RuntimeEnvironment.getApplication();
        // The added display has the back screen's qualifiers: 640 dp at xxhdpi, 1920 px tall.
        int backId = ShadowDisplayManager.addDisplay("w360dp-h640dp-xxhdpi");
        Display back = app.getSystemService(DisplayManager.class).getDisplay(backId);
        // the phone starts the activity on the back display
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> {
                    // Only onActivityPreCreated does anything. The other callbacks return void, so
                    // returning null is enough.
                    if (method.getName().equals("onActivityPreCreated")) {
                        ReflectionHelpers.setField(((Activity) args[0]).getBaseContext(), "mDisplay", back);
                    }
                    return null;
                }));

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent request = null;
        // Every started service is consumed, and if several carry the action, the last one is
        // kept.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.vivo.backtoolbar.multidisplay.MOVE_TASK_TO_DISPLAY".equals(started.getAction())) {
                request = started;
            }
        }
        assertNotNull(request);
        assertEquals(new ComponentName("com.vivo.backtoolbar", "com.vivo.backtoolbar.service.ToolbarService"),
                request.getComponent());
        assertEquals(activity.getString(R.string.switch_screen_tip), request.getStringExtra("extra_tips"));
        // The task is asked to move to display 0.
        assertEquals(0, request.getIntExtra("extra_toDisplayId", -1));
        assertEquals(activity.getTaskId(), request.getIntExtra("extra_taskId", -1));
        assertEquals("com.vivo.arruler", request.getStringExtra("extra_pkgName"));
    }
}
