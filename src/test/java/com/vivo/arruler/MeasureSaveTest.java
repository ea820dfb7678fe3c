/*
 * Tests saving. After a line is measured, the save button must hide itself and turn on immersive
 * mode while the screenshot broadcast goes out, and both must be restored afterwards. With the
 * debug flag set, the save-file button must write camera frames under DCIM.
 */
package com.vivo.arruler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.vivo.arruler.data.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Saving the measurement as a screenshot (A8) and the debug frame dump (A13). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = MeasureHost.SCREEN)
public class MeasureSaveTest {

    @Test
    public void saveTakesAScreenshotWithoutTheButtons() {
        MeasureHost host = new MeasureHost();
        host.measureLine();
        host.press(R.id.homeSave);
        View save = host.activity.findViewById(R.id.homeSave);
        View decor = host.activity.getWindow().getDecorView();
        assertEquals(View.GONE, save.getVisibility());
        assertTrue("immersive", (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // The timing is fixed by these waits: 500 ms after the press the screenshot broadcast is
        // the last one sent, and after 1000 ms more (1.5 s in all) the button and the navigation
        // bar are back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertEquals("vivo.intent.action.SCREEN_SHOT", sent.get(sent.size() - 1).getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void saveFileButtonWritesTheFrames() {
        // A static flag the app reads, so it stays set across tests in the same JVM; the finally
        // block turns it off even when an assertion fails.
        MyApplication.isSaveFileEnabled = true;
        try {
            MeasureHost host = new MeasureHost();
            host.frames(MeasureHost.WALL, 2);
            host.activity.findViewById(R.id.save_file_btn).performClick();
            // Three more frames after the click; one new directory with six files is expected.
            host.frames(MeasureHost.WALL, 3);
            File[] dirs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
            assertEquals(1, dirs.length);
            File[] files = dirs[0].listFiles();
            assertEquals(6, files.length);
            for (File file : files) {
                // Files ending in _yuv.yuv must hold 1440 * 1080 * 3 / 2 = 2,332,800 bytes, and
                // every other file 640 * 480 * 2 = 614,400 bytes.
                assertEquals(file.getName().endsWith("_yuv.yuv") ? 1440 * 1080 * 3 / 2 : 640 * 480 * 2, file.length());
            }
        } finally {
            MyApplication.isSaveFileEnabled = false;
        }
    }
}
