/*
 * Display helpers for an activity: real screen size, status bar height, and system UI flags on the
 * decor view. setStatusBarStyle and setDisplayMode each replace the whole flag set, so whichever
 * runs last decides what is shown.
 */
package com.vivo.arruler.core.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

public class ScreenUtils {
    /**
     * Sticky immersive: bars swiped into view hide again on their own, while the layout flags keep
     * content laid out under where the bars would be.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * The full size of the display the activity is on, in pixels.
     */
    private static DisplayMetrics getRealMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes the area under the system bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public static int getScreenWidth(Activity activity) {
        return getRealMetrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return getRealMetrics(activity).heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the platform has no such dimension.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Lays the content out under a transparent status bar, with dark icons when light.
     */
    public static void setStatusBarStyle(boolean light, Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags);
    }

    /**
     * Hides the status and navigation bars (immersive), or shows them again.
     */
    public static void setDisplayMode(Activity activity, boolean immersive) {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so leaving immersive mode also clears the layout flags set
        // by setStatusBarStyle.
        activity.getWindow().getDecorView().setSystemUiVisibility(immersive ? IMMERSIVE_FLAGS : View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static void updateDisplayMode(boolean immersive, Activity activity) {
        setDisplayMode(activity, immersive);
    }
}
