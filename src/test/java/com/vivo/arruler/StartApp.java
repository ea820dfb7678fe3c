package com.vivo.arruler;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.multidisplay.MultiDisplayManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vivo.arruler.service.SensorService;
import com.vivo.arruler.stubs.TofCamera;
import com.vivo.content.VivoContext;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the phone does, on its front screen (1080 x 2340 px) with the TOF camera and vivo's multi-display
 * service: the launcher activity from the manifest is created, the user allows CAMERA in the system's permission
 * request, the SurfaceView comes up, the services the app asked for are started and the camera sends frames of a wall.
 * Prints what the screen shows and writes target/screenshots/StartApp.png. Not one of the tests; run it with:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setSystemService(VivoContext.MULTI_DISPLAY_SERVICE, new MultiDisplayManager());
        TofCamera.install(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        System.out.println("application: " + app.getClass().getName() + ", launcher activity: " + info.activityInfo.name);
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, launch.setClassName(app, info.activityInfo.name)).setup();
        Activity activity = controller.get();

        // the user answers the system's permission request; then the surface comes up and the services start
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SurfaceView surfaceView = activity.findViewById(R.id.surface_view);
        if (surfaceView != null) {
            SurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, surfaceView.getWidth(), surfaceView.getHeight());
            }
        }
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (SensorService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(SensorService.class, service).create().startCommand(0, 1);
            }
        }
        boolean streaming = false;
        for (int i = 0; i < 40 && !streaming; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            streaming = TofCamera.deliver(TofCamera.surface(0, 0, 1, 1), SystemClock.elapsedRealtimeNanos());
            Thread.sleep(50);
        }
        System.out.println("camera " + TofCamera.ID + (streaming ? " streams (a wall 1 m away)" : " does not stream"));

        System.out.println("screen (" + activity.getWindow().getDecorView().getWidth() + " x "
                + activity.getWindow().getDecorView().getHeight() + " px):");
        dump(activity.findViewById(android.R.id.content), "  ");
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("dialog over it:");
                dump(window, "  ");
                canvas.drawColor(Color.argb(150, 0, 0, 0));
                canvas.save();
                canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        File out = new File("target/screenshots/StartApp.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());

        controller.pause().stop().destroy();
        System.out.println("activity destroyed; done");
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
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
