package com.vivo.analytics.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * display related util
 */
public final class DisplayUtils {
    /**
     * Holds static helpers only. Throwing here also stops instances being made through reflection.
     */
    private DisplayUtils() {
        throw new UnsupportedOperationException("");
    }

    /**
     * get displayMetrics
     *
     * @param context the context
     * @return the DisplayMetrics
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        // Each call builds a new DisplayMetrics and fills it from the default display, so callers
        // may change the result without affecting others.
        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * display width in pixels
     *
     * @param context the context
     * @return display width
     */
    private static int getScreenWidth(Context context) {
        // The width is in raw pixels, not dp. Divide by displayMetrics.density to get dp.
        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * display height in pixels
     *
     * @param context the context
     * @return display height
     */
    private static int getScreenHeight(Context context) {
        // The height is in raw pixels, not dp, and uses the same window service lookup as
        // getDisplayMetrics.
        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }
}
