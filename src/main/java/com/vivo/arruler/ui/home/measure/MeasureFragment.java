/*
 * Runs the measuring screen's UI around a presenter that drives the camera, the GL renderer and
 * the measured points. The presenter reports back through the view contract (results, hint text,
 * add-point availability, errors), and this class turns those reports into button states, a result
 * panel, a shaking hint label and warning dialogs. Deferred or cross-thread UI work, screen on/off
 * handling, screenshot steps and the repeated temperature check all queue on one SlamHandler,
 * whose message codes 1 to 8 must stay distinct. initView must bind the views before initData
 * builds the presenter and schedules work, and onDestroy removes that work and releases the
 * presenter just before the superclass call. Screen, battery, power-save and sensor input picks
 * dialogs and display modes, and a two-minute idle timer, restarted by every click, finishes the
 * activity.
 */
package com.vivo.arruler.ui.home.measure;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.arruler.R;
import com.vivo.arruler.core.anim.ScaleBounceAnimator;
import com.vivo.arruler.core.anim.ViewAnimHelper;
import com.vivo.arruler.core.util.ActivityStarter;
import com.vivo.arruler.core.util.AnalyticsReporter;
import com.vivo.arruler.core.util.LengthFormatter;
import com.vivo.arruler.core.util.Logger;
import com.vivo.arruler.core.util.ScreenUtils;
import com.vivo.arruler.core.util.ThreadUtils;
import com.vivo.arruler.data.model.MeasureResult;
import com.vivo.arruler.data.application.MyApplication;
import com.vivo.arruler.data.callback.IntCallback;
import com.vivo.arruler.data.db.dbhelp.MeasurementDbHelper;
import com.vivo.arruler.service.SensorService;
import com.vivo.arruler.ui.base.BaseFragment;
import com.vivo.arruler.ui.custom.CircularView;
import com.vivo.arruler.ui.history.activity.HistoryActivity;
import com.vivo.arruler.ui.home.activity.HomeActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements the measure view contract so the presenter can push results, hints and button state
 * back. Touches on the five home image buttons go through onTouch for the press animation, and the
 * other clickable views go straight to onClick.
 */
public class MeasureFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, MeasureContract.View {

    /**
     * Together with PICTURES_DIR_NAME and SCREENSHOT_FILE_PREFIX, this builds the path in
     * saveBitmap: external storage root, then DCIM, then Screenshots, then a file named
     * Screenshot_<timestamp>.jpg.
     */
    private static final String SCREENSHOT_DIR_NAME = "Screenshots";
    private static final String PICTURES_DIR_NAME = "DCIM";
    private static final String SCREENSHOT_FILE_PREFIX = "Screenshot";
    private TextView addPointPromptView;
    private Button saveFileButton;
    /**
     * Handed to the presenter through getSurfaceView; the GL view below goes through
     * getGLSurfaceView.
     */
    SurfaceView surfaceView;
    GLSurfaceView glSurfaceView;
    private ImageButton homePreButton;
    private ImageButton homeDeleteButton;
    private ImageButton homeHistoryButton;
    private ImageButton homeSaveButton;
    private ImageButton homeAddPointButton;
    private View homeBackGroundView;
    private RelativeLayout animateBackgroundView;
    private ImageView animateIcon;
    private TextView animateText;
    private LinearLayout homeLengthLayout;
    private TextView homeLengthValue;
    private TextView homeLengthCopy;
    private FrameLayout homeFrameLayout;
    /**
     * Last result given to setResult. It is kept so a tap on the dim background can play the hide
     * animation for it, and hideResult clears it.
     */
    private MeasureResult measureResult;

    /**
     * Created in initData and nulled after release in onDestroy; the sensor listeners and the
     * preview messages check it for null before use.
     */
    private MeasurePresenter presenter = null;

    /**
     * Set in onResume and cleared in onPause. While false, distance-sensor readings are ignored
     * and showLabel treats any text as empty.
     */
    private volatile boolean isResumed = false;
    private WindowManager windowManager = null;
    private Display display;
    private DisplayMetrics displayMetrics;
    private Bitmap screenBitmap = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Set by prepareScreenshot; cleared when the capture completes or when sending the screenshot
     * broadcast throws.
     */
    private boolean isTakingScreenshot = false;
    /**
     * True once onMeasureStart has enabled undo, delete and save, and false after clearMeasure.
     * While true the add-point prompt is kept GONE. Only its transitions send a prompt-state
     * message.
     */
    private boolean buttonsEnabled = false;
    /**
     * Last value passed to setAddPointEnabled, starting true. Repeats of the same value are
     * dropped there, and sendAddPointState forwards whatever it holds.
     */
    private boolean canAddPoint = true;
    private float hintBaseTranslationX = 0.0f;
    /**
     * Built on first use in startHintAnimation and reused for every later hint, along with the two
     * listeners below it.
     */
    private ValueAnimator hintAnimator = null;
    private ValueAnimator.AnimatorUpdateListener hintUpdateListener = null;
    private AnimatorListenerAdapter hintAnimatorListener = null;
    private String lastHintText = null;
    private ScaleBounceAnimator scaleAnimator;
    private SensorManager sensorManager;
    private BroadcastReceiver screenReceiver;
    /**
     * A screen-on within this many milliseconds (10 s) of the last screen-off restarts the
     * preview; a later screen-on finishes the activity.
     */
    private final int screenOffWindowMs = 10000;
    /**
     * Stays -1 until the first ACTION_SCREEN_OFF; a screen-on while it is still -1 finishes the
     * activity.
     */
    long lastScreenOffTime = -1L;
    private Handler mainHandler;
    /**
     * Built with no explicit looper, so it runs messages on the looper of the thread that ran
     * initData. Hint steps, add-point updates, screenshot steps, preview stop/start, the
     * temperature check and the settings observer all go through it.
     */
    private SlamHandler slamHandler;
    /**
     * -1 means no battery broadcast has arrived yet, which sends the first reading down its own
     * branch in the receiver.
     */
    private int batteryPercent = -1;
    private boolean powerSaveMode = false;
    private AlertDialog temperatureDialog = null;
    private AlertDialog lowBatteryDialog = null;
    private AlertDialog lowPowerDialog = null;
    /**
     * Once set, neither initData nor the periodic check shows the temperature dialog again, so it
     * appears at most once per fragment instance.
     */
    private boolean temperatureWarningShown = false;
    private SettingsObserver powerSaveObserver;
    /**
     * Set for promptDelayMs after updateAddPointPrompt hides the prompt, so a quick request to
     * show it again is ignored; resetSuppressRunnable clears it.
     */
    private boolean promptSuppressed = false;
    private final int promptDelayMs = 500;
    private Runnable resetSuppressRunnable = new Runnable() {
        public void run() {
            promptSuppressed = false;
        }
    };
    /**
     * Sized in updateCircularViewSize and fed progress by setScale; both skip it when it is null.
     */
    private CircularView circularView;
    private ImageView yuvImageView;
    private TextView showTextView;

    @Override
    protected void initData(Bundle bundle) {
        // The connection's callbacks do nothing. Binding with BIND_AUTO_CREATE keeps SensorService
        // created while bound, and onDestroy unbinds it.
        Intent intent = new Intent(getContext(), SensorService.class);
        getContext().bindService(intent, serviceConnection, getContext().BIND_AUTO_CREATE);

        // Must exist before clearMeasure, the power-save observer and the temperature check, which
        // all post to it.
        slamHandler = new SlamHandler();

        mainHandler = MyApplication.getMainHandler();
        // The presenter receives the frame layout found in initView, so initView must already have
        // run.
        presenter = new MeasurePresenter(this, homeFrameLayout, getActivity());
        scaleAnimator = new ScaleBounceAnimator();
        // Starts with undo, delete and save disabled. Because buttonsEnabled is still false, no
        // state message goes out here.
        clearMeasure();
        adjustLengthLayoutWidth();
        // Needs the presenter's renderer, so it has to come after the presenter is built.
        setupGlView();
        updateCircularViewSize();
        presenter.initThreads();
        // On camera failure the method returns early. Sensors, display metrics, receivers and the
        // temperature check are then never set up, which is why registerSensors and onDestroy
        // check those fields for null.
        if (!presenter.initCamera(getContext())) {
            Logger.error(TAG, "initCamera fail.");
            showCameraError(0);
            return;
        }
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        presenter.initSurface(getContext());
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
        displayMetrics = new DisplayMetrics();
        display.getRealMetrics(displayMetrics);
        // These resource metrics size the screenshot in screenshotRunnable. displayMetrics above
        // holds the real metrics of the default display.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // the temperature warning is shown once cpu6 and cpu7 are both isolated
        int isolateSixValue = readIntFromFile(SYS_FILE_ISOLATE_SIX);
        int isolateSevenValue = readIntFromFile(SYS_FILE_ISOLATE_SEVEN);

        // If both files already read 1, the warning shows at once and the periodic check is not
        // scheduled here. Otherwise the first check runs after 10 s and then reposts itself.
        if (!(isolateSixValue == 1 && isolateSevenValue == 1)) {
            slamHandler.postDelayed(temperatureRunnable, 10000);
        } else {
            if (!temperatureWarningShown) {
                showDialog(TYPE_TEMPERATURE_DIALOG, getString(R.string.temp_high), false);
                temperatureWarningShown = true;
            }
        }
        // Screen on/off and battery broadcasts go to this receiver; the settings observer follows.
        registerScreenReceiver();
        registerPowerSaveObserver();

        // The permission dialog is requested through the presenter after the rest of setup has
        // run.
        if (!ThreadUtils.hasCameraPermission()) {
            presenter.showPermissionDialog(activity);
        }
    }

    // checks the temperature every 10 s, from the start until onDestroy
    private final Runnable temperatureRunnable = new Runnable() {
        // Each run reads both isolate files and reposts itself on slamHandler. A screen-off clears
        // it along with all other handler work, and the screen-on path posts it again.
        public void run() {
            int isolateSixValue = readIntFromFile(SYS_FILE_ISOLATE_SIX);
            int isolateSevenValue = readIntFromFile(SYS_FILE_ISOLATE_SEVEN);
            if (isolateSixValue == 1 && isolateSevenValue == 1 && !temperatureWarningShown) {
                showDialog(TYPE_TEMPERATURE_DIALOG, getString(R.string.temp_high), false);
                temperatureWarningShown = true;
            }
            slamHandler.postDelayed(this, 10000);
        }
    };

    /**
     * Keeps at most one warning on screen with a fixed priority. The temperature dialog dismisses
     * the other two. Low battery is blocked by an open temperature dialog and dismisses a
     * low-power one. Low power is blocked by either. A dialog of the same type already showing is
     * left alone. Each dismiss listener nulls its field so the next call builds a fresh dialog,
     * and it finishes the activity when isFinish is true.
     */
    private void showDialog(int type, String message, boolean isFinish) {
        switch (type) {
            case TYPE_TEMPERATURE_DIALOG:
                if (temperatureDialog != null && temperatureDialog.isShowing()) {
                    return;
                }
                if (lowBatteryDialog != null && lowBatteryDialog.isShowing()) {
                    lowBatteryDialog.dismiss();
                }
                if (lowPowerDialog != null && lowPowerDialog.isShowing()) {
                    lowPowerDialog.dismiss();
                }

                // A null listener on the positive button just closes the dialog, which still runs
                // the dismiss listener that clears the field.
                temperatureDialog = new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.known, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Log.i(TAG, "mTemperatureAlertDialog onDismiss: ");
                        temperatureDialog = null;
                        if (isFinish) {
                            getActivity().finish();
                        }
                    }
                }).create();
                temperatureDialog.show();
                break;
            case TYPE_LOW_POWER_DIALOG:
                if (lowBatteryDialog != null && lowBatteryDialog.isShowing()) {
                    return;
                }
                if (temperatureDialog != null && temperatureDialog.isShowing()) {
                    return;
                }
                if (lowPowerDialog != null && lowPowerDialog.isShowing()) {
                    lowPowerDialog.dismiss();
                }
                lowBatteryDialog = new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.known, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        lowBatteryDialog = null;
                        if (isFinish) {
                            getActivity().finish();
                        }
                    }
                }).create();
                lowBatteryDialog.show();
                break;
            case TYPE_LOW_ENERGY_SAVE_DIALOG:
                if (lowPowerDialog != null && lowPowerDialog.isShowing()) {
                    return;
                }
                if (temperatureDialog != null && temperatureDialog.isShowing()) {
                    return;
                }
                if (lowBatteryDialog != null && lowBatteryDialog.isShowing()) {
                    return;
                }
                lowPowerDialog = new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.known, null).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        lowPowerDialog = null;
                        if (isFinish) {
                            getActivity().finish();
                        }
                    }
                }).create();
                lowPowerDialog.show();
                break;
            default:
                break;
        }
    }


    /**
     * Dismissing fires the dialog's dismiss listener, which nulls its field; a dialog that is not
     * showing is left as it is.
     */
    private void dismissDialog(int type) {
        switch (type) {
            case TYPE_TEMPERATURE_DIALOG:
                if (temperatureDialog != null && temperatureDialog.isShowing()) {
                    temperatureDialog.dismiss();
                }
                break;
            case TYPE_LOW_POWER_DIALOG:
                if (lowBatteryDialog != null && lowBatteryDialog.isShowing()) {
                    lowBatteryDialog.dismiss();
                }
                break;
            case TYPE_LOW_ENERGY_SAVE_DIALOG:
                if (lowPowerDialog != null && lowPowerDialog.isShowing()) {
                    lowPowerDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from onResume. Looks up three sensors by raw type number, each with its own listener;
     * the distance listener asks for the fastest rate. It then asks SensorService to open through
     * a start intent carrying SENSOR_SERVICE_TYPE_OPEN, and any exception from startService is
     * printed and ignored.
     */
    private void registerSensors() {
        // Null when initCamera failed in initData; in that case only the service request is sent.
        if (sensorManager != null) {
            Sensor tofSensor = sensorManager.getDefaultSensor(66551);
            sensorManager.registerListener(tofSensorListener, tofSensor, SensorManager.SENSOR_DELAY_NORMAL);
            Sensor distanceSensor = sensorManager.getDefaultSensor(66550);
            sensorManager.registerListener(distanceSensorListener, distanceSensor, SensorManager.SENSOR_DELAY_FASTEST);
            Sensor offScreenSensor = sensorManager.getDefaultSensor(66553);
            sensorManager.registerListener(offScreenSensorListener, offScreenSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        try {
            Intent intent = new Intent(getContext(), SensorService.class);
            intent.putExtra("type", SENSOR_SERVICE_TYPE_OPEN);
            getActivity().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of registerSensors, run from onPause: it removes all three listeners and sends the
     * service a start intent with SENSOR_SERVICE_TYPE_CLOSE.
     */
    private void unregisterSensors() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(offScreenSensorListener);
            sensorManager.unregisterListener(tofSensorListener);
            sensorManager.unregisterListener(distanceSensorListener);
        }

        Intent intent = new Intent(getContext(), SensorService.class);
        intent.putExtra("type", SENSOR_SERVICE_TYPE_CLOSE);
        try {
            getActivity().startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both callbacks are empty and no calls are made through the binder. onDestroy unbinds this
     * connection and nulls the field so it is not unbound twice.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    /**
     * Sizes the circular view to the full screen; skipped when the fragment is detached or the
     * view was not found.
     */
    public void updateCircularViewSize() {
        if (!isAdded() || circularView == null) {
            return;
        }
        circularView.setSize(ScreenUtils.getScreenWidth(getActivity()), ScreenUtils.getScreenHeight(getActivity()));
    }

    /**
     * Each time the fragment comes to the front, this registers sensors, asks the host
     * HomeActivity to refresh its fragments and restarts the two-minute auto-exit countdown from
     * its full length.
     */
    @Override
    public void onResume() {
        Logger.debug(TAG, "onResume");
        super.onResume();

        registerSensors();
        updateFragments();
        isResumed = true;
        autoExitTimer.start();
    }

    /**
     * Undoes onResume: sensors are turned off, isResumed is cleared and the countdown is
     * cancelled, so the timer cannot finish the activity while paused.
     */
    @Override
    public void onPause() {
        Logger.debug(TAG, "onPause");
        super.onPause();

        unregisterSensors();
        isResumed = false;
        autoExitTimer.cancel();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupGlView() {
        presenter.initRender(context);
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(presenter.getRender());
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glSurfaceView.setOnTouchListener(presenter.getRender().getTouchListener());
    }

    /**
     * Sets the length panel to 70% of the screen width; for example, 1080 px wide gives (int)(1080
     * × 0.7) = 756 px.
     */
    private void adjustLengthLayoutWidth(){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) homeLengthLayout.getLayoutParams();
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        int layoutWidth = (int) (screenWidth * 0.7);
        params.width = layoutWidth;
        homeLengthLayout.setLayoutParams(params);
    }

    @Override
    public void showCameraError(final int errorCode) {
        // Calls made off the main thread, or before the presenter exists, are re-posted to the UI
        // thread. Without an activity the error is dropped.
        if (!(ThreadUtils.isMainThread() && presenter != null)) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCameraError(errorCode);
                    }
                });
            }
            return;
        }
        String errorMsg = MyApplication.getContext().getString(R.string.camera_error_tip);
        // Codes 8 or 5 pick the drop message, 6 the reset-environment message and 7 the broken
        // message. Any other code, including the 0 passed from initData, keeps the generic camera
        // error.
        if ((errorCode == 8) | (errorCode == 5)) {
            errorMsg = MyApplication.getContext().getString(R.string.string_tof_drop_error);
        } else if (errorCode == 6) {
            errorMsg = MyApplication.getContext().getString(R.string.reset_environment);
        } else if (errorCode == 7) {
            errorMsg = MyApplication.getContext().getString(R.string.string_tof_broken_error);
        }
        presenter.showMessageDialog(activity, errorMsg);
    }

    private void registerScreenReceiver() {
        Log.i(TAG, "registerReceiver: ");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.i(TAG, "onReceive: action = " + action);
                // Example: screen off at t and on at t+4000 ms clears pending work, sends
                // SCREEN_ON to restart the preview and reschedules the temperature check. On at
                // t+12000 ms, or a screen-on with no screen-off recorded, finishes the activity
                // instead.
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    if (lastScreenOffTime != -1) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime < lastScreenOffTime + screenOffWindowMs) {
                            if (slamHandler != null) {
                                // This also drops a SCREEN_OFF still waiting out its 1 s delay. A
                                // quick off-on therefore never stops the preview, and SCREEN_ON
                                // then returns early because isPreviewStopped is still false.
                                slamHandler.removeCallbacksAndMessages(null);
                                Message msg = Message.obtain();
                                msg.what = SlamHandler.SCREEN_ON;
                                slamHandler.sendMessage(msg);
                                // the screen-off removed the temperature check with the rest
                                slamHandler.postDelayed(temperatureRunnable, 10000);
                            }
                        } else {
                            activity.finish();
                        }
                    } else {
                        activity.finish();
                    }
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    if (slamHandler != null) {
                        // Clears every queued message and runnable, the temperature check
                        // included, then stops the preview only after a 1 s delay.
                        slamHandler.removeCallbacksAndMessages(null);
                        Message msg = Message.obtain();
                        msg.what = SlamHandler.SCREEN_OFF;
                        slamHandler.sendMessageDelayed(msg, 1000);
                    }
                    lastScreenOffTime = System.currentTimeMillis();
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    Bundle bundle = intent.getExtras();
                    int currentBatteryLevel = bundle.getInt("level");
                    int batteryCapacity = bundle.getInt("scale");
                    // Percent comes from level and scale; for example, level 45 with scale 50
                    // gives 90.
                    int batteryPercentTemp = (int) (currentBatteryLevel * 100.0 / batteryCapacity);
                    Log.i(TAG, "onReceive: batteryPercent = " + batteryPercentTemp);
                    // The first reading arrives as soon as the receiver registers, because
                    // ACTION_BATTERY_CHANGED is sticky. It shows the low-battery dialog at 15% or
                    // less and also makes the first power-save check.
                    if (batteryPercent == -1) {
                        batteryPercent = batteryPercentTemp;
                        if (batteryPercent <= 15) {
                            showDialog(TYPE_LOW_POWER_DIALOG, getString(R.string.low_battery), false);
                        }
                        updatePowerSaveMode();
                    } else if (batteryPercent > 15 && batteryPercentTemp == 15) {
                        batteryPercent = batteryPercentTemp;
                        showDialog(TYPE_LOW_POWER_DIALOG, getString(R.string.low_battery), false);
                    } else if (batteryPercent < 16 && batteryPercentTemp == 16) {
                        batteryPercent = batteryPercentTemp;
                        dismissDialog(TYPE_LOW_POWER_DIALOG);
                    } else {
                        batteryPercent = batteryPercentTemp;
                    }
                }
            }
        };
        // Registered on the activity, and onDestroy unregisters it there.
        getActivity().registerReceiver(screenReceiver, filter);
    }

    /**
     * Watches only the power_save_type system setting, not its descendants. onChange is delivered
     * through slamHandler.
     */
    private void registerPowerSaveObserver() {
        ContentResolver resolver = getActivity().getContentResolver();
        powerSaveObserver = new SettingsObserver(slamHandler);

        resolver.registerContentObserver(Settings.System.getUriFor("power_save_type"), false, powerSaveObserver);
    }

    private void unregisterPowerSaveObserver() {
        ContentResolver resolver = getActivity().getContentResolver();
        if (powerSaveObserver != null) {
            resolver.unregisterContentObserver(powerSaveObserver);
            powerSaveObserver = null;
        }
    }

    /**
     * Reads power_save_type with a default of 1. Only a value of 2 sets the flag and shows the
     * low-power dialog; any other value dismisses it. Runs for the first battery reading and on
     * each change of the setting.
     */
    private void updatePowerSaveMode() {
        int powerSaveMode = Settings.System.getInt(getActivity().getContentResolver(), "power_save_type", 1);
        this.powerSaveMode = powerSaveMode == 2;

        if (this.powerSaveMode) {
            showDialog(TYPE_LOW_ENERGY_SAVE_DIALOG, getString(R.string.low_power_mode), false);
        } else {
            dismissDialog(TYPE_LOW_ENERGY_SAVE_DIALOG);
        }
    }

    private final class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Compares the URI's last path segment, so only a change to power_save_type triggers a
            // re-read.
            String name = uri.getLastPathSegment();
            Log.i(TAG, "selfChange = " + selfChange + ", name  = " + name);
            if ("power_save_type".equals(name)) {
                updatePowerSaveMode();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_measure;
    }

    /**
     * Binds views and listeners that initData depends on. The five home image buttons get this
     * class as a touch listener, not a click listener, so onTouch drives both the press animation
     * and the click.
     */
    @Override
    protected void initView(View rootView) {
        // The save-file button is shown and wired only when the app flag is on; otherwise
        // saveFileButton stays null.
        if (MyApplication.isSaveFileEnabled) {
            saveFileButton = rootView.findViewById(R.id.save_file_btn);
            saveFileButton.setVisibility(View.VISIBLE);
            saveFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (presenter != null) {
                        presenter.toggleSave(saveFileButton);
                    }
                }
            });
        }
        surfaceView = rootView.findViewById(R.id.surface_view);
        glSurfaceView = rootView.findViewById(R.id.glSurfaceView);

        homePreButton = rootView.findViewById(R.id.homePre);
        homePreButton.setOnTouchListener(this);
        homeDeleteButton = rootView.findViewById(R.id.homeDelete);
        homeDeleteButton.setOnTouchListener(this);
        homeHistoryButton = rootView.findViewById(R.id.homeHistory);
        homeHistoryButton.setOnTouchListener(this);
        homeSaveButton = rootView.findViewById(R.id.homeSave);
        homeSaveButton.setOnTouchListener(this);
        homeAddPointButton = rootView.findViewById(R.id.homeAddPoint);
        homeAddPointButton.setOnTouchListener(this);

        homeBackGroundView = rootView.findViewById(R.id.homeBackGroundView);
        homeBackGroundView.setOnClickListener(this);
        animateBackgroundView = rootView.findViewById(R.id.animate_background_view);
        animateIcon = rootView.findViewById(R.id.animate_icon);
        animateText = rootView.findViewById(R.id.animate_text);

        homeLengthLayout = rootView.findViewById(R.id.homeLength_LL);
        homeLengthLayout.setOnClickListener(this);
        homeLengthValue = rootView.findViewById(R.id.homeLength_value);
        homeLengthCopy = rootView.findViewById(R.id.homeLength_copy);
        homeLengthCopy.setOnClickListener(this);

        homeFrameLayout = rootView.findViewById(R.id.homeFramelayout);

        yuvImageView = rootView.findViewById(R.id.yuvImageView);
        // Hidden from the start; onExit hides it again.
        yuvImageView.setVisibility(View.GONE);

        circularView = rootView.findViewById(R.id.circularView);
        showTextView = rootView.findViewById(R.id.showTextView);
        addPointPromptView = rootView.findViewById(R.id.homeAddPoint_promptView);
    }

    /**
     * Readings below 10 mark this sensor dark, and preview-only mode is chosen only when the TOF
     * flag is also dark. Readings above 500 select tilt mode, and anything in between selects
     * arrow mode. Example: 5 here while the TOF flag is set gives preview-only; 300 gives arrow
     * and clears this flag.
     */
    private SensorEventListener offScreenSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (presenter == null)
                return;
            if (event.values[0] < 10) {
                offScreenSensorDark = true;
                if (tofSensorDark) {
                    presenter.setDisplayMode(DISPLAY_MODE_ONLY_PREVIEW);
                }
            } else if (event.values[0] > 500) {
                presenter.setDisplayMode(DISPLAY_MODE_TILT);
                offScreenSensorDark = false;
            } else {
                offScreenSensorDark = false;
                presenter.setDisplayMode(DISPLAY_MODE_ARROW);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Each listener sets its own flag and reads the other's, so preview-only mode needs both
     * sensors dark at once.
     */
    private boolean offScreenSensorDark = false;
    private boolean tofSensorDark = false;

    /**
     * Same thresholds as the off-screen listener with the roles swapped. A dark reading alone
     * changes no mode, while any bright reading sets tilt or arrow at once.
     */
    private SensorEventListener tofSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (presenter == null)
                return;
            if (event.values[0] < 10) {
                tofSensorDark = true;
                if (offScreenSensorDark) {
                    presenter.setDisplayMode(DISPLAY_MODE_ONLY_PREVIEW);
                }
            } else if (event.values[0] > 500) {
                presenter.setDisplayMode(DISPLAY_MODE_TILT);
                tofSensorDark = false;
            } else {
                presenter.setDisplayMode(DISPLAY_MODE_ARROW);
                tofSensorDark = false;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * While resumed, a reading of exactly 0 reports occlusion to the presenter and any other value
     * clears it.
     */
    private SensorEventListener distanceSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (presenter == null)
                return;
            if (isResumed) {
                if (event.values[0] == 0) {
                    presenter.setOccluded(true, activity);
                } else {
                    presenter.setOccluded(false, activity);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 10 × 12 × 1000 = 120000 ms, ticking each second with no action; when it runs out the
     * activity finishes. onResume starts it, onPause cancels it, and every click restarts it from
     * the full two minutes.
     */
    private CountDownTimer autoExitTimer = new CountDownTimer(10 * 12 * 1000, 1000) {
        @Override
        public void onTick(long leftSeconds) {
        }

        @Override
        public void onFinish() {
            getActivity().finish();
        }
    };

    /**
     * Undoes initData. It stops animations, unbinds the service, unregisters the receiver and
     * observer, and removes pending runnables and message types, then releases the presenter just
     * before the superclass call. Nulling serviceConnection and screenReceiver keeps a second pass
     * from unregistering them again.
     */
    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");

        if (scaleAnimator != null) {
            scaleAnimator.cancelAll();
            scaleAnimator = null;
        }

        if (serviceConnection != null) {
            getContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
        if (screenReceiver != null) {
            getActivity().unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        unregisterPowerSaveObserver();
        mainHandler.removeCallbacks(screenshotRunnable);
        cancelHint();

        slamHandler.removeCallbacks(temperatureRunnable);
        slamHandler.removeMessages(SlamHandler.TAKE_SCREEN_END);
        slamHandler.removeMessages(SlamHandler.TAKE_SCREEN);
        slamHandler.removeMessages(SlamHandler.HIDE_HINT);
        slamHandler.removeMessages(START_HINT_ANIM);
        slamHandler.removeMessages(SlamHandler.UPDATE_ADD_POINT_ENABLE);
        slamHandler.removeMessages(SlamHandler.UPDATE_ADD_POINT_STATE);
        mainHandler.removeCallbacks(resetSuppressRunnable);

        if (presenter != null) {
            presenter.release(context);
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onMeasureStart() {
        // Enables undo, delete and save on every call, but sends the prompt state only on the
        // first call after a clear, when buttonsEnabled flips to true.
        homePreButton.setEnabled(true);
        homeDeleteButton.setEnabled(true);
        homeSaveButton.setEnabled(true);
        if (!buttonsEnabled) {
            buttonsEnabled = true;
            sendAddPointState();
        }
    }

    /**
     * With true, hides a visible prompt and blocks re-showing for promptDelayMs; a repeat inside
     * the window restarts the 500 ms. With false, shows the prompt unless that block is active.
     * Example: hidden at t, a false call at t+200 ms is ignored and one at t+600 ms shows it.
     */
    private void updateAddPointPrompt(boolean isEmpty) {
        Logger.debug(TAG, "homeAddPointPrompt flag : " + isEmpty);
        if (isEmpty) {
            if (addPointPromptView.getVisibility() == View.VISIBLE) {
                addPointPromptView.setVisibility(View.GONE);
                promptSuppressed = true;
                mainHandler.removeCallbacks(resetSuppressRunnable);
                mainHandler.postDelayed(resetSuppressRunnable, promptDelayMs);
            }
        } else {
            if (addPointPromptView.getVisibility() != View.VISIBLE && !promptSuppressed) {
                addPointPromptView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void clearMeasure() {
        // Disables undo, delete and save. The prompt-state message goes out only when
        // buttonsEnabled actually flips to false.
        homePreButton.setEnabled(false);
        homeDeleteButton.setEnabled(false);
        homeSaveButton.setEnabled(false);
        if (buttonsEnabled) {
            buttonsEnabled = false;
            sendAddPointState();
        }
    }

    @Override
    public void onReset() {
        // Only save is disabled here; undo, delete and buttonsEnabled keep their state.
        homeSaveButton.setEnabled(false);
    }

    @Override
    public void resumeMeasure() {

    }

    @Override
    public void openHistory() {
        ActivityStarter.startActivity(context, HistoryActivity.class);
    }

    public void onMeasureIdle() {

    }

    @Override
    public void showToast(final String message) {
        activity.showToast(message);
    }

    @Override
    public void showLabel(String text) {
        // A paused fragment clears the label instead of showing new text.
        if (!isResumed) {
            text = null;
        }
        if (TextUtils.isEmpty(text)) {
            cancelHint();
            if (showTextView.getVisibility() == View.VISIBLE) {
                showTextView.setVisibility(View.GONE);
            }
            showTextView.setText("");
        } else {
            // Text equal to the last one does nothing, so repeated calls don't restart the shake.
            // New text starts the hint animation 100 ms later through START_HINT_ANIM, replacing
            // any pending start.
            if (lastHintText == null || !lastHintText.equals(text)) {
                if (showTextView.getVisibility() != View.VISIBLE) {
                    showTextView.setVisibility(View.VISIBLE);
                }
                cancelHint();
                showTextView.setText(text);
                slamHandler.removeMessages(START_HINT_ANIM);
                slamHandler.sendEmptyMessageDelayed(START_HINT_ANIM, 100);
            }
        }
        // Stored even when null, so the same text shown again after a clear animates again.
        lastHintText = text;
    }

    @Override
    public void setScale(float scale, float rotateX, float rotateY) {
        // Forwards scale and rotation to the circular view when it exists.
        if (circularView != null) {
            circularView.setProgress(scale, rotateX, rotateY);
        }
    }

    @Override
    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    public GLSurfaceView getGLSurfaceView() {
        return glSurfaceView;
    }


    /**
     * Consumes every event. DOWN scales the view down, UP performs the click and then releases,
     * and CANCEL only releases. Because the events are consumed, these buttons get their clicks
     * only through this method.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        switch (motionEvent.getAction()) {

            case MotionEvent.ACTION_DOWN:
                scaleAnimator.press(view);
                return true;
            case MotionEvent.ACTION_UP:
                onClick(view);
                scaleAnimator.release(view);
                return true;
            case MotionEvent.ACTION_CANCEL:
                scaleAnimator.release(view);
                return true;

        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Every click, including those from onTouch, first restarts the auto-exit timer.
        resetAutoExitTimer();
        switch (view.getId()) {
            case R.id.homeBackGroundView:
                if (measureResult != null) {
                    showResult(measureResult, false);
                }
                break;
            case R.id.homeAddPoint:
                // Measure state is reset before the point is added; the analytics flag is set
                // after the report.
                presenter.resetMeasureState();
                presenter.addPoint();
                AnalyticsReporter.reportAddPoint();
                AnalyticsReporter.addPointEnabled = true;
                break;
            case R.id.homeSave:
                // The screenshot is only scheduled here, 500 ms ahead, while the lengths are
                // inserted into the database right away.
                prepareScreenshot();
                MeasurementDbHelper.insert(presenter.getRender().getLengths());
                AnalyticsReporter.reportSave();
                AnalyticsReporter.savePointEnabled = true;
                break;
            case R.id.homePre:
                presenter.getRender().cancelPoint();
                break;
            case R.id.homeDelete:
                // After the points are cleared, the prompt block is lifted so the prompt can show
                // at once.
                presenter.getRender().clearPoints();
                mainHandler.removeCallbacks(resetSuppressRunnable);
                promptSuppressed = false;
                updateAddPointPrompt(false);
                break;
            case R.id.homeHistory:
                presenter.onHistoryClick();
                break;
            case R.id.homeLength_copy:
                //复制结果
                presenter.copyToClipboard(context, homeLengthValue.getText().toString());
                showToast(getString(R.string.copySuccess));
                break;
            default:
                break;
        }
    }

    /**
     * Cancels and restarts, so the two-minute countdown starts over from the latest click.
     */
    public void resetAutoExitTimer() {
        autoExitTimer.cancel();
        autoExitTimer.start();
    }

    @Override
    public void setResult(MeasureResult result) {
        // Dropped when the fragment is not attached; otherwise the result is kept for the
        // background tap and shown with the enter animation.
        if (!isAdded()) {
            return;
        }
        measureResult = result;
        showResult(result, true);
    }

    @Override
    public void hideResult() {
        // Returns early when the background is already gone. Off the main thread it re-posts
        // itself to the UI thread, where the check runs again. Hides both views without animation
        // and forgets the stored result.
        if (homeBackGroundView.getVisibility() == View.GONE) {
            return;
        }
        if (ThreadUtils.isMainThread()) {
            homeBackGroundView.setVisibility(View.GONE);
            homeLengthLayout.setVisibility(View.GONE);
            if (measureResult != null) {
                measureResult = null;
            }
        } else if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideResult();
                }
            });
        }
    }

    /**
     * With show, the background is disabled until the enter animation calls back, so a tap during
     * the animation cannot start the hide. The value is formatted by LengthFormatter and the
     * result marked selected. Without show, the result is unselected and both views go GONE when
     * the exit animation calls back.
     */
    private void showResult(final MeasureResult result, boolean show) {
        if (show) {
            if (homeBackGroundView.isEnabled()) {
                homeBackGroundView.setEnabled(false);
            }
            String length = LengthFormatter.formatLength(result.getLength());
            homeLengthValue.setText(length);
            homeBackGroundView.setVisibility(View.VISIBLE);
            homeLengthLayout.setVisibility(View.VISIBLE);
            result.setSelected(true);
            ViewAnimHelper.playResultAnimation(result, homeLengthLayout, homeBackGroundView, activity, new IntCallback() {
                @Override
                public void onResult(int value) {
                    homeBackGroundView.setEnabled(true);
                }
            });
        } else {
            homeBackGroundView.setEnabled(false);
            result.setSelected(false);
            ViewAnimHelper.playResultAnimation(result, homeLengthLayout, homeBackGroundView, activity, new IntCallback() {
                @Override
                public void onResult(int value) {
                    homeBackGroundView.setVisibility(View.GONE);
                    homeLengthLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shares slamHandler with the SlamHandler codes 1 to 7, so it takes 8 to stay distinct.
     */
    static final int START_HINT_ANIM = 8;
    private static final String TAG = "MeasureFragment";
    private static final int TYPE_TEMPERATURE_DIALOG = 0;
    private static final int TYPE_LOW_POWER_DIALOG = 1;
    private static final int TYPE_LOW_ENERGY_SAVE_DIALOG = 2;
    private static final int SENSOR_SERVICE_TYPE_OPEN = 0;
    private static final int SENSOR_SERVICE_TYPE_CLOSE = 1;
    /**
     * Passed to presenter.setDisplayMode by the off-screen and TOF sensor listeners.
     */
    private static final int DISPLAY_MODE_ONLY_PREVIEW = 2;
    private static final int DISPLAY_MODE_TILT = 1;
    private static final int DISPLAY_MODE_ARROW = 0;
    /**
     * Read with readIntFromFile, which gives 0 when a file can't be read, so a missing file never
     * triggers the warning.
     */
    private static final String SYS_FILE_ISOLATE_SIX = "/sys/devices/system/cpu/cpu6/isolate";
    private static final String SYS_FILE_ISOLATE_SEVEN = "/sys/devices/system/cpu/cpu7/isolate";

    @Override
    public void onExit() {
        // Hides the YUV image on the main thread, re-posting itself when called from another
        // thread.
        if (ThreadUtils.isMainThread()) {
            yuvImageView.setVisibility(View.GONE);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onExit();
                }
            });
        }
    }

    /**
     * Assumes the host context is a HomeActivity; with any other host the cast throws
     * ClassCastException.
     */
    public void updateFragments() {
        ((HomeActivity) context).updateFragments();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the hint label, cancelling its animation and pending start and hide messages.
        showLabel(null);
    }

    @Override
    public void finishActivity() {
        HomeActivity homeActivity = (HomeActivity) context;
        homeActivity.finish();
    }

    /**
     * Hides the save, add-point and undo buttons, and puts the activity and renderer into
     * screenshot mode. TAKE_SCREEN is then sent after 500 ms. A pending TAKE_SCREEN_END from an
     * earlier save is removed so it can't restore the buttons during this capture.
     */
    private void prepareScreenshot() {
        ((HomeActivity) context).applyDisplayMode(true);
        homeSaveButton.setVisibility(View.GONE);
        homeSaveButton.setVisibility(View.GONE);
        homeAddPointButton.setVisibility(View.GONE);
        homePreButton.setVisibility(View.GONE);
        presenter.getRender().setScreenshotMode(true);
        slamHandler.removeMessages(SlamHandler.TAKE_SCREEN_END);
        slamHandler.sendEmptyMessageDelayed(SlamHandler.TAKE_SCREEN, 500);
        isTakingScreenshot = true;
    }

    /**
     * Recycles the bitmap only if it is still live, then drops the reference either way.
     */
    private void recycleScreenBitmap() {
        if (screenBitmap != null && !screenBitmap.isRecycled()) {
            screenBitmap.recycle();
        }
        screenBitmap = null;
    }

    /**
     * Calls the static SurfaceControl.screenshot(Rect, int, int, int) through reflection with a
     * null receiver. Any failure, including a missing method, is logged and gives null.
     */
    private Bitmap captureScreen(Rect crop, int width, int height, int rotation) {
        Bitmap bitmap = null;
        try {
            Class<?> cls = Class.forName("android.view.SurfaceControl");
            if (cls == null) {
                Logger.debug(TAG, "got class surfacecontrol failed.");
                return null;
            }
            Method method = cls.getDeclaredMethod("screenshot",
                new Class[]{Rect.class, int.class, int.class, int.class});
            if (method == null) {
                Logger.debug(TAG, "got method failed.");
                return null;
            }
            bitmap = (Bitmap) method.invoke(null, new Object[]{crop, width, height, rotation});
        } catch (Exception e) {
            Logger.debug(TAG, "screenShotMain err : " + e);
        }
        return bitmap;
    }

    // logs the focused display id; the result is always 0
    private int logFocusedDisplay() {
        int focusedDisplayId = 0;
        try {
            // Looks up the service by name and calls getFocusedDisplayId by reflection just to log
            // its value; each failure is logged as well.
            Object service = getActivity().getSystemService("multidisplay");
            if (service == null) {
                Logger.error(TAG, "got service failed.");
                return focusedDisplayId;
            }
            Class<?> cls = Class.forName("android.multidisplay.MultiDisplayManager");
            if (cls == null) {
                Logger.error(TAG, "got class failed.");
                return focusedDisplayId;
            }
            Method method = cls.getMethod("getFocusedDisplayId");
            if (method == null) {
                Logger.error(TAG, "got method failed.");
                return focusedDisplayId;
            }
            Logger.error(TAG, "got focused diplay is : " + ((Integer) method.invoke(service)).intValue());
        } catch (Exception e) {
            Logger.error(TAG, "getFocusedDisplayId err : " + e);
        }
        return focusedDisplayId;
    }

    /**
     * Writes into external storage root, then DCIM, then Screenshots, creating each directory with
     * one mkdir if it is absent. The file name joins the prefix and a yyyyMMdd_HHmmss timestamp,
     * so a second save within the same second writes to the same file. Compression quality is 100.
     * Errors while creating, flushing or closing are logged, not thrown.
     */
    private void saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

        String picturePath = dirPath + PICTURES_DIR_NAME;
        File projectPath = new File(picturePath);
        if (!projectPath.exists()) {
            projectPath.mkdir();
        }

        picturePath += "/";

        String screenPath = picturePath + SCREENSHOT_DIR_NAME;

        File shotPath = new File(screenPath);
        if (!shotPath.exists()) {
            shotPath.mkdir();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateStr = dateFormat.format(new Date(System.currentTimeMillis()));

        screenPath += "/";

        String imageFileName = screenPath + String.format("%s_%s.jpg", SCREENSHOT_FILE_PREFIX, dateStr);
        Logger.error(TAG, "screen shot file name : " + imageFileName);
        File file_path = new File(imageFileName);
        try {
            file_path.createNewFile();
        } catch (Exception e) {
            Logger.error(TAG, "create file error : " + e);
        }
        FileOutputStream opt = null;
        try {
            opt = new FileOutputStream(file_path);
        } catch (Exception e) {
            Logger.error(TAG, "create file stream error : " + e);
        }

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, opt);
        try {
            opt.flush();
        } catch (Exception e) {
            Logger.error(TAG, "flush error : " + e);
        }
        try {
            opt.close();
        } catch (Exception e) {
            Logger.error(TAG, "close stream error : " + e);
        }
    }

    /**
     * Sends the screenshot broadcast. On success, TAKE_SCREEN_END restores the buttons after 1 s;
     * if sending throws, screenshot mode ends at once and isTakingScreenshot is cleared.
     */
    private void sendScreenshotBroadcast() {
        Intent intent = new Intent("vivo.intent.action.SCREEN_SHOT");
        boolean ret = true;
        try {
            getActivity().sendBroadcast(intent);
        } catch (Exception e) {
            Logger.debug(TAG, "send failed : " + e);
            ret = false;
        }

        if (!ret) {
            isTakingScreenshot = false;
            slamHandler.sendEmptyMessage(SlamHandler.TAKE_SCREEN_END);
        } else {
            slamHandler.sendEmptyMessageDelayed(SlamHandler.TAKE_SCREEN_END, 1000);
        }
    }

    boolean isCapturing = false;
    /**
     * Frees any earlier bitmap, then captures the full screen at the current rotation using the
     * resource width and height. The bitmap is saved and freed again, screenshot mode is ended and
     * a toast is shown. A null capture is only logged, and nothing is restored here.
     */
    private Runnable screenshotRunnable = new Runnable() {
        public void run() {
            recycleScreenBitmap();
            int rotation = display.getRotation();
            int screenWidth = MeasureFragment.this.screenWidth;
            int screenHeight = MeasureFragment.this.screenHeight;
            Rect frame = new Rect(0, 0, screenWidth, screenHeight);
            if (logFocusedDisplay() == 0) {
                screenBitmap = captureScreen(frame, screenWidth, screenHeight, rotation);
            }
            if (screenBitmap == null) {
                Log.w(TAG, "task screen shot return null, Maybe SECURE Window!");
            } else {
                Logger.debug(TAG, "screen bitmap : " + screenBitmap);
                saveBitmap(screenBitmap);
                recycleScreenBitmap();
                isTakingScreenshot = false;
                slamHandler.removeMessages(SlamHandler.TAKE_SCREEN);
                slamHandler.sendEmptyMessage(SlamHandler.TAKE_SCREEN_END);
                showToast(getString(R.string.saveSuccess));
            }
        }
    };

    @Override
    public void setAddPointEnabled(boolean enable) {
        // Repeats of the current value are ignored. A change is posted to slamHandler with arg1
        // set to 1 or 0, and updateAddPointButton handles it.
        if (canAddPoint == enable) {
            return;
        }
        canAddPoint = enable;
        Logger.debug(TAG, "updateCanAddPoint enable : " + enable + ", update enable: " + buttonsEnabled);
        Message msg = Message.obtain();
        msg.what = SlamHandler.UPDATE_ADD_POINT_ENABLE;
        msg.arg1 = enable ? 1 : 0;
        slamHandler.sendMessage(msg);
    }

    /**
     * Posts canAddPoint as arg1; the handler passes it on to updatePromptVisibility.
     */
    private void sendAddPointState() {
        Message msg = Message.obtain();
        msg.what = SlamHandler.UPDATE_ADD_POINT_STATE;
        msg.arg1 = canAddPoint ? 1 : 0;
        slamHandler.sendMessage(msg);
    }

    /**
     * Once measuring has enabled the buttons, the prompt is GONE. Otherwise the flag, which is
     * canAddPoint from sendAddPointState, makes it VISIBLE when true or INVISIBLE (keeping its
     * space) when false.
     */
    private void updatePromptVisibility(boolean isEmpty) {
        if (buttonsEnabled) {
            addPointPromptView.setVisibility(View.GONE);
        } else {
            addPointPromptView.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateAddPointButton(boolean enable) {
        // When adding is not allowed, the button drops to 20% opacity and is disabled; the prompt
        // follows the same rules as updatePromptVisibility.
        homeAddPointButton.setAlpha(enable ? 1.0f : 0.2f);
        homeAddPointButton.setEnabled(enable);
        if (buttonsEnabled) {
            addPointPromptView.setVisibility(View.GONE);
        } else {
            addPointPromptView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Drops a pending start or hide and cancels a running shake; the cancel listener puts the text
     * back at translation 0. The text itself stays visible.
     */
    private void cancelHint() {
        if (showTextView == null) {
            return;
        }
        slamHandler.removeMessages(START_HINT_ANIM);
        slamHandler.removeMessages(SlamHandler.HIDE_HINT);
        if (hintAnimator != null && hintAnimator.isRunning()) {
            hintAnimator.cancel();
        }
    }

    /**
     * Cancels any running shake and pending hide, then restarts the shared 1 s animator from 0 to
     * 1. When it ends, HIDE_HINT hides the text 3 s later.
     */
    private void startHintAnimation() {
        if (showTextView == null) {
            return;
        }
        slamHandler.removeMessages(SlamHandler.HIDE_HINT);
        if (hintAnimator != null && hintAnimator.isRunning()) {
            hintAnimator.cancel();
        }
        hintBaseTranslationX = showTextView.getTranslationX();
        if (hintUpdateListener == null) {
            hintUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float value = (float) animator.getAnimatedValue();
                    // Damped shake: offset = −100·sin(55v)/e^(5.5v). At v = 0 the offset is 0. At
                    // v = 0.03, sin(1.65) ≈ 0.997 and e^0.165 ≈ 1.18, giving about −85 px. By v =
                    // 1 the divisor e^5.5 ≈ 245 keeps it under 0.5 px.
                    double offset = -100 * Math.sin(55 * value) / Math.pow(Math.E, 5.5 * value);
                    float x = (float) offset;
                    showTextView.setTranslationX(hintBaseTranslationX + x);
                }
            };
        }
        if (hintAnimatorListener == null) {
            hintAnimatorListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    slamHandler.sendEmptyMessageDelayed(SlamHandler.HIDE_HINT, 3000);
                }

                @Override
                public void onAnimationStart(Animator a) {
                    Logger.debug(TAG, "hint text anim start");
                    // The base is reset to 0 on start, so the shake always swings around the
                    // untranslated position.
                    hintBaseTranslationX = 0.0f;
                }

                @Override
                public void onAnimationCancel(Animator a) {
                    Logger.debug(TAG, "hint text anim end");
                    showTextView.setTranslationX(0.0f);
                }
            };
        }
        if (hintAnimator == null) {
            hintAnimator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
            hintAnimator.setDuration(1000);
            hintAnimator.addUpdateListener(hintUpdateListener);
            hintAnimator.addListener(hintAnimatorListener);
        }
        hintAnimator.start();
    }

    private void hideHint() {
        if (showTextView == null) {
            return;
        }
        showTextView.setVisibility(View.GONE);
    }

    /**
     * Parses the first line as an int. A missing or unreadable file, an empty file or a
     * non-numeric line all end in a NumberFormatException, so each returns 0.
     */
    private int readIntFromFile(String path) {
        BufferedReader reader = null;
        String line = "";

        try {
            reader = new BufferedReader(new FileReader(path));
            line = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            return Integer.parseInt(line);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Runs the fragment's queued UI work on its looper. isPreviewStopped makes SCREEN_OFF and
     * SCREEN_ON act only on a real change, so repeated messages don't stop or start the preview
     * twice.
     */
    private class SlamHandler extends Handler {
        static final int HIDE_HINT = 7;
        static final int UPDATE_ADD_POINT_STATE = 6;
        static final int UPDATE_ADD_POINT_ENABLE = 5;
        static final int TAKE_SCREEN_END = 4;
        static final int TAKE_SCREEN = 3;
        static final int SCREEN_OFF = 2;
        static final int SCREEN_ON = 1;

        boolean isPreviewStopped = false;

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            // Starts true; an arg1 of 0 or less turns it false for the two add-point messages.
            boolean enabled = true;
            switch (msg.what) {

                case SlamHandler.SCREEN_OFF:
                    if (isPreviewStopped) {
                        return;
                    }
                    isPreviewStopped = true;
                    if (presenter != null) {
                        Logger.debug(TAG, "SlamHandler stopPreview");
                        presenter.stopPreview(getActivity(), false);
                        // The result panel is hidden along with the stopped preview.
                        hideResult();
                    }
                    break;
                case SlamHandler.SCREEN_ON:
                    if (!isPreviewStopped) {
                        return;
                    }
                    isPreviewStopped = false;
                    if (presenter != null) {
                        Logger.debug(TAG, "SlamHandler startPreview");
                        presenter.startPreview(getActivity());
                    }
                    break;
                case TAKE_SCREEN:
                    sendScreenshotBroadcast();
                    break;
                case TAKE_SCREEN_END:
                    ((HomeActivity) context).applyDisplayMode(false);
                    homeSaveButton.setVisibility(View.VISIBLE);
                    homeAddPointButton.setVisibility(View.VISIBLE);
                    homePreButton.setVisibility(View.VISIBLE);
                    presenter.getRender().setScreenshotMode(false);
                    break;
                case UPDATE_ADD_POINT_ENABLE:
                    if (msg.arg1 <= 0) {
                        enabled = false;
                    }
                    updateAddPointButton(enabled);
                    break;
                case UPDATE_ADD_POINT_STATE:
                    if (msg.arg1 <= 0) {
                        enabled = false;
                    }
                    updatePromptVisibility(enabled);
                    break;
                case HIDE_HINT:
                    hideHint();
                    break;
                case START_HINT_ANIM:
                    startHintAnimation();
                    break;
                default:
                    break;
            }
        }
    }
}
