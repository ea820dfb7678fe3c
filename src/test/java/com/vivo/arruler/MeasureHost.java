package com.vivo.arruler;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.multidisplay.MultiDisplayManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.vivo.arruler.core.render.ARRender;
import com.vivo.arruler.service.SensorService;
import com.vivo.arruler.stubs.TofCamera;
import com.vivo.arruler.ui.home.activity.HomeActivity;
import com.vivo.content.VivoContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part around the measuring screen, as the phone would do it: grants CAMERA, installs the TOF camera, the
 * sensors and vivo's multi-display service, starts HomeActivity (the launcher), fires the SurfaceView callbacks,
 * starts the service the app asked for, calls ARRender's Renderer methods as the GL thread would, and delivers frames
 * and sensor events. Used with {@link #SCREEN} as qualifiers: measuring is on the 1080 x 2340 px front display.
 */
public class MeasureHost {
    /**
     * 360 x 780 dp at xxhdpi (3x) gives the 1080 x 2340 px display.
     */
    public static final String SCREEN = "w360dp-h780dp-xxhdpi";
    /** A wall 1 m straight ahead of the camera. */
    public static final TofCamera.Scene WALL = wall(0);
    /** vivo's sensors the measuring screen reads: the camera's cover (66550) and two light sensors. */
    public static final int COVER_SENSOR = 66550, LIGHT_SENSOR_B = 66551, LIGHT_SENSOR_A = 66553;
    private static final int[] VENDOR_SENSORS = {COVER_SENSOR, LIGHT_SENSOR_B, LIGHT_SENSOR_A};
    /**
     * One frame every 33.3 ms is about 30 frames/s; one IMU event every 5 ms is 200 Hz.
     */
    private static final long FRAME_NS = 33_333_333L, IMU_NS = 5_000_000L;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<HomeActivity> controller;
    public final HomeActivity activity;
    public final ARRender render;
    private final ShadowSensorManager sensors;
    public final Sensor accelerometer;
    public final Sensor gyroscope;
    /**
     * Sensor and frame timestamps in ns start at 1 s rather than 0.
     */
    private long time = 1_000_000_000L;
    private TofCamera.Scene scene = WALL;

    public MeasureHost() {
        this(true);
    }

    public MeasureHost(boolean cameraPermitted) {
        if (cameraPermitted) {
            // The permission must be granted before the activity starts; with false, CAMERA stays
            // denied.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // The camera, the sensors and the display service are put in place before buildActivity,
        // because setup already looks them up.
        TofCamera.install(app);
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = addSensor(Sensor.TYPE_GYROSCOPE);
        for (int vendorType : VENDOR_SENSORS) {
            addSensor(vendorType);
        }
        shadowOf(app).setSystemService(VivoContext.MULTI_DISPLAY_SERVICE, new MultiDisplayManager());
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        // Robolectric only records the activity's startService calls, so the services are created
        // here.
        startServices();
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The loop runs over a copy, so a callback that changes the holder's list does not disturb
        // it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
            callback.surfaceCreated(holder);
        }
        GLSurfaceView gl = activity.findViewById(R.id.glSurfaceView);
        // Robolectric runs no GL thread, so the renderer is taken from GLSurfaceView's private
        // field and driven by hand.
        render = ReflectionHelpers.getField(gl, "mRenderer");
        render.onSurfaceCreated(null, null);
        render.onSurfaceChanged(null, gl.getWidth(), gl.getHeight());
        settle();
    }

    /** The same wall, seen after {@link #turn} by the angle (rad). */
    public static TofCamera.Scene wall(double angle) {
        // The wall's normal is (sin a, 0, cos a) at 1.0 m; an angle of 0 gives (0, 0, 1), which is
        // WALL.
        return TofCamera.surface(Math.sin(angle), 0, Math.cos(angle), 1.0);
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    /** Starts the services the app asked for, as the system would. */
    private void startServices() {
        Intent intent;
        // The queue is read until empty, so services started while others are created are picked
        // up too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(SensorService.class, intent).create().startCommand(0, 1);
        }
    }

    /** Lets the camera, session and main threads finish what they have been given. */
    public void settle() {
        // Work handed from one looper to the next needs a pass each: camera, then session, then
        // main. Three rounds cover that chain.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is left for last in each round, after the worker threads have
                // posted to it.
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Delivers frame sets of the scene, each drawn by the GL thread; false if the camera was not streaming. */
    public boolean frames(TofCamera.Scene scene, int count) {
        this.scene = scene;
        boolean streaming = true;
        for (int i = 0; i < count; i++) {
            advance(FRAME_NS);
            // With &=, a single frame that is not delivered makes the result false.
            streaming &= TofCamera.deliver(scene, time);
            settle();
            // Drawing comes after settle, so each drawn frame uses the data just delivered.
            render.onDrawFrame(null);
        }
        return streaming;
    }

    /** More frames of the last scene. */
    public boolean frames(int count) {
        return frames(scene, count);
    }

    /** Turns the phone at w rad/s about its x axis (the camera's vertical) for the given time. */
    public void turn(double w, double seconds) {
        sendSensor(gyroscope, (float) w, 0, 0);
        // The rate holds between the two gyroscope events; in between, only accelerometer events
        // are sent. For example, 0.927 s at 0.5 rad/s turns the phone by atan(0.5).
        advance((long) (seconds * 1e9));
        sendSensor(gyroscope, 0, 0, 0);
    }

    /** Lets time pass, with the accelerometer's events (the phone held still against gravity). */
    private void advance(long ns) {
        // The clock moves in 5 ms steps, with the last step cut to end. One frame (33.3 ms) gives
        // 7 events: six steps of 5 ms and one of 3.33 ms.
        for (long end = time + ns; time < end; ) {
            time = Math.min(end, time + IMU_NS);
            // 9.81 on z only means gravity alone, with the phone held still.
            sendSensor(accelerometer, 0, 0, 9.81f);
        }
    }

    public void sendSensor(int type, float... values) {
        // The sensor is looked up by type, so the vendor types added in the constructor work here
        // too.
        sendSensor(app.getSystemService(SensorManager.class).getDefaultSensor(type), values);
    }

    public void sendSensor(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(time).build(), sensor);
    }

    /**
     * Measures 50 cm on the wall, as a user does: point added, phone turned by atan(0.5) with the sensors, point added;
     * then turned half way back, so that the line's label sits at the screen's centre.
     */
    public void measureLine() {
        // On a wall 1 m away, turning by atan(0.5) moves the cursor tan(angle) x 1 m = 0.5 m, so
        // the line is 50 cm.
        double angle = Math.atan(0.5);
        frames(WALL, 8);
        press(R.id.homeAddPoint);
        turn(0.5, angle / 0.5);
        frames(wall(angle), 3);
        press(R.id.homeAddPoint);
        // Turning half way back, by atan(0.5) / 2, puts the middle of the line, where its label
        // is, at the screen's centre.
        turn(-0.5, angle / 2 / 0.5);
        frames(wall(angle / 2), 3);
    }

    /** Taps the middle of the camera view, where measureLine leaves the label. */
    public void tapLabel() {
        View gl = activity.findViewById(R.id.glSurfaceView);
        tap(gl, gl.getWidth() / 2f, gl.getHeight() / 2f);
    }

    /** A tap with the finger at (x, y) of the view, held for a frame of the last scene. */
    public void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up share the same down time and are 50 ms apart, with a frame in between.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(1);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(1);
    }

    public void press(int id) {
        View view = activity.findViewById(id);
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }
}
