package com.vivo.arruler;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vivo.arruler.stubs.TofCamera;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the phone does, on its front screen (1080 x 2340 px) with the TOF camera, the sensors and vivo's
 * multi-display service (MeasureHost): the launcher activity, CAMERA allowed, the SurfaceView up, the services the app
 * asked for started; the camera sends frames of a wall for a few seconds, then a line is measured and its label tapped.
 * Prints what the screen shows and writes target/screenshots/StartApp.png. Not one of the tests; run it with:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = MeasureHost.SCREEN)
public class StartApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The category and package narrow resolution to this app's launcher activity.
        // resolveActivity returns null when nothing matches, and the print below would then throw.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        System.out.println("application: " + app.getClass().getName() + ", launcher activity: " + info.activityInfo.name);
        // Building the host launches the app. Every print, the dump and the screenshot below read
        // its activity.
        MeasureHost host = new MeasureHost();
        Activity activity = host.activity;

        // the camera sends frames of a wall 1 m away for three seconds
        View addPoint = activity.findViewById(R.id.homeAddPoint);
        TextView tip = activity.findViewById(R.id.showTextView);
        // Three rounds of 30 frames, 90 in all, stand for three seconds of camera time. The cursor
        // and tip are printed after each round.
        for (int second = 1; second <= 3; second++) {
            boolean streaming = host.frames(MeasureHost.WALL, 30);
            System.out.println(second + " s: camera " + TofCamera.ID + (streaming ? " streams" : " does not stream") + ", cursor "
                    + (addPoint.isEnabled() ? "on the wall" : "lost") + ", tip \"" + tip.getText() + "\"");
        }
        // a point, the phone turned by atan(0.5), a point; the line's label tapped
        host.measureLine();
        host.tapLabel();
        System.out.println("measured: " + ((TextView) activity.findViewById(R.id.homeLength_value)).getText());

        System.out.println("screen (" + activity.getWindow().getDecorView().getWidth() + " x "
                + activity.getWindow().getDecorView().getHeight() + " px):");
        dump(activity.findViewById(android.R.id.content), "  ");
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's laid-out size, 1080 x 2340 px on this screen. createBitmap
        // throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // Each dialog still showing is dimmed over what is drawn so far and then centred. For
        // example, a 900 px wide dialog is shifted (1080 - 900) / 2 = 90 px right. Two dialogs
        // darken the screen twice.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("dialog over it:");
                dump(window, "  ");
                canvas.drawColor(Color.argb(150, 0, 0, 0));
                // Saved and restored so one dialog's shift does not carry over to the next.
                canvas.save();
                canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File out = new File("target/screenshots/StartApp.png");
        // FileOutputStream fails if the folder is missing. The relative path lands under the
        // working directory, which is the module root under mvn.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());

        // Pausing and stopping before destroy takes the activity through the same steps as closing
        // it on the phone.
        host.controller.pause().stop().destroy();
        System.out.println("activity destroyed; done");
    }

    /**
     * Prints a view, then its visible children one level deeper each: class, id name, text, and
     * bounds as left,top width x height relative to the parent. An invisible or gone view is
     * skipped with its whole subtree.
     */
    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print no name.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        // Only non-empty text is shown, and disabled text views are marked.
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" + (view.isEnabled() ? "" : " (disabled)") : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " [" + view.getLeft() + ","
                + view.getTop() + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
