package com.vivo.arruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.fentaria.sdk.arplus.Pose;
import com.vivo.arruler.core.util.PoseUtils;
import com.vivo.arruler.stubs.TofCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Live measuring (A4), points and lines (A5), the result card (A6). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = MeasureHost.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureTest {
    private final MeasureHost host = new MeasureHost();

    private View view(int id) {
        return host.activity.findViewById(id);
    }

    @Test
    public void framesOfASurfaceStartTrackingAndTheCursorHits() {
        host.frames(MeasureHost.WALL, 3);
        assertFalse("tracking starts after the first frames", view(R.id.homeAddPoint).isEnabled());
        host.frames(MeasureHost.WALL, 5);
        assertTrue("the cursor hits the wall", view(R.id.homeAddPoint).isEnabled());
        host.frames(TofCamera.surface(0, 0, 1, 9.0), 2);
        assertFalse("nothing in the depth camera's range", view(R.id.homeAddPoint).isEnabled());
    }

    @Test
    public void twoPointsMakeALineOfTheWallsLength() {
        host.measureLine();
        assertTrue(view(R.id.homeSave).isEnabled());
        host.tapLabel();
        assertEquals("50 cm", ((TextView) view(R.id.homeLength_value)).getText().toString());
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
        assertEquals("50", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(host.app.getString(R.string.copySuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPoseOfTranslationAndRotationMeasuresFromItsTranslation() {
        Pose turned = new Pose(new float[] {0.3f, 0.4f, 1f}, new float[] {0, -1, 0, 1, 0, 0, 0, 0, 1});
        assertEquals(0.5, PoseUtils.distance(turned, new Pose(0, 0, 1f)), 1e-6);
    }
}
