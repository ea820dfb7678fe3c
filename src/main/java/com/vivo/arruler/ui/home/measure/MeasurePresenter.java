/*
 * Drives an AR measuring screen. It takes color (YUV), depth and IR images from camera listeners
 * and converts each to a byte array. Once the three timestamps line up, it builds one DataInput,
 * and a single loop on the session handler feeds that input to Session.IMIWorldTrack and hands the
 * resulting Frame and color data to ARRender. Session init, resume, stop and release share
 * sessionLock and the volatile cameraReady, sessionCreated and sessionRunning flags with the
 * tracking loop. Render callbacks return through MeasureHandler and mainHandler to the main
 * thread, where TipManager state and MeasureLabelLayout results reach the view. initThreads must
 * run before initCamera, which hands cameraHandler to CameraHelper, and initRender must run before
 * any preview stop.
 */
package com.vivo.arruler.ui.home.measure;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fentaria.sdk.arplus.DataInput;
import com.fentaria.sdk.arplus.Frame;
import com.fentaria.sdk.arplus.IMIWorldInitFinised;
import com.fentaria.sdk.arplus.Session;
import com.vivo.arruler.R;
import com.vivo.arruler.core.camera.CameraHelper;
import com.vivo.arruler.core.overlay.MeasureLabelLayout;
import com.vivo.arruler.core.overlay.TipManager;
import com.vivo.arruler.core.render.ARRender;
import com.vivo.arruler.core.util.AssetUtils;
import com.vivo.arruler.core.util.ListUtils;
import com.vivo.arruler.core.util.Logger;
import com.vivo.arruler.core.util.ThreadUtils;
import com.vivo.arruler.core.util.VectorMath;
import com.vivo.arruler.data.model.CalibrationData;
import com.vivo.arruler.data.model.MeasureLabel;
import com.vivo.arruler.data.model.MeasureData;
import com.vivo.arruler.data.model.MeasureResult;
import com.vivo.arruler.data.model.ScreenPoint;
import com.vivo.arruler.data.application.MyApplication;
import com.vivo.arruler.data.callback.IntCallback;
import com.vivo.arruler.data.callback.ObjectCallback;
import com.vivo.arruler.ui.base.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeasurePresenter {
    private static final String LOG_TAG = "c";
    private final boolean ready = true;
    boolean saveFrames;
    private AlertDialog dialog;
    private CameraManager cameraManager;
    private CameraHelper cameraHelper;
    /**
     * Closes the camera on any CameraHelper error and forwards the state code to the view;
     * startPreview installs it on the camera thread.
     */
    private CameraHelper.ErrorListener errorListener = new CameraHelper.ErrorListener() {
        @Override
        public void onError(int state, String msg) {
            Logger.error(LOG_TAG, "!Camera! closeCamera in: " + Thread.currentThread() + " state:" + state + " errMsg:" + msg);
            closeCamera();
            if (view != null) {
                view.showCameraError(state);
            }
        }
    };
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    /**
     * cameraReady is set by startPreview and cleared by stopPreview, and the image listeners drop
     * frames while it is false. sessionCreated becomes true after IMIWorldInit succeeds;
     * sessionRunning becomes false on IMIWorldStop. A stop without a release therefore leaves
     * created true and running false, which initSession treats as a resume.
     */
    private volatile boolean cameraReady = false;
    private volatile boolean sessionCreated = false;
    private volatile boolean sessionRunning = false;
    /**
     * Serialises every Session call made here (init, track, stop, reset, release) on the session
     * handler.
     */
    private final Object sessionLock = new Object();
    private SurfaceHolder surfaceHolder;
    private int frameIndex;
    private final int frameRate = 15;
    /**
     * Timestamps of the newest accepted frame in each stream, in the Image timestamp unit. A frame
     * with an equal or older timestamp is dropped, and isFrameSynced compares these three values.
     */
    private long colorTimestamp = 0;
    private int colorWidth = 0;
    private int colorHeight = 0;
    private byte[] colorData = new byte[0];
    private boolean hasPending;
    private long depthTimestamp = 0;
    private int depthWidth = 0;
    private int depthHeight = 0;
    private byte[] depthData = new byte[0];
    /**
     * Set from the first byte of each depth buffer. When true, submitFrame sends null depth and
     * IR, and trackFrame saves no files.
     */
    private volatile boolean noDepth = false;
    private long irTimestamp = 0;
    private int irWidth = 0;
    private int irHeight = 0;
    private byte[] irData = new byte[0];
    /**
     * Start at -1 and are read only by updatePointRunnable, which passes them to view.setScale.
     */
    private volatile float pointX = -1;
    private volatile float pointY = -1;
    private volatile float pointZ = -1;
    private Handler sessionHandler;
    private MeasureHandler uiHandler;
    /**
     * Color buffer handed to render together with the next tracking result. The tracking loop
     * writes it, and so does trackFrame while a Session reset is in progress.
     */
    byte[] lastColorData;
    /**
     * Latest synced input waiting for the tracking loop. Each submitFrame replaces it, so an input
     * not yet taken is overwritten rather than queued.
     */
    private DataInput pendingInput = null;
    private long lastSlamTime = 0;
    /**
     * Static, so one lock is shared by every presenter instance; it guards the pendingInput
     * handoff between the frame listeners and the tracking loop.
     */
    private static final Object DATA_LOCK = new Object();
    /**
     * Per-second frame counter for the tracking log. frameCount starts at -1, so the first log
     * line prints -1 before counting begins.
     */
    private int lastSecond = -1;
    private int frameCount = -1;
    /**
     * Second byte of the latest depth buffer. submitFrame maps the value 1 to depthMode 0 and any
     * other value to 1.
     */
    private int depthMode;
    long saveDirTime;
    private volatile boolean processing = false;
    /**
     * Whether the last measuring state reported lost tracking. Together with lastFastMoveTime, it
     * limits repeated fast-move tips to one every 2000 ms.
     */
    private boolean moveFast;
    private long lastFastMoveTime = 0;
    /**
     * Created lazily by runCalculation and posted to mainHandler as a Runnable; its copied item
     * list feeds refreshMeasureState.
     */
    private MeasureLabelLayout calculator;
    private List<MeasureData> measureItems = new CopyOnWriteArrayList<>();
    /**
     * Gate for runCalculation. It is cleared when a calculation is posted and set again only when
     * the calculator reports a null result, so calculations do not overlap.
     */
    private boolean canCalculate = true;
    private SharedPreferences preferences;
    private ContentResolver contentResolver;
    private MeasureContract.View view;
    /**
     * Holds the tip flags (light, occlusion, move distance, fast move, reset). Each change here is
     * followed by refreshUi, and release nulls it.
     */
    private volatile TipManager measureState;
    private final Handler mainHandler;
    private FrameLayout overlayLayout;
    /**
     * Set when a frame arrives during a Session reset; the tracking loop then skips drawing its
     * next tracked frame and clears the flag.
     */
    private boolean resetting;
    /**
     * Debounce flag for onHistoryClick, cleared by unlockClickRunnable clickDelay ms after an
     * accepted click.
     */
    private volatile boolean clickLocked = false;
    private final int clickDelay = 200;
    private Runnable unlockClickRunnable = new Runnable() {
        @Override
        public void run() {
            clickLocked = false;
        }
    };
    /**
     * Both save runnables show a toast and then call finishSaving, which finishes the activity and
     * clears processing; only the success path resumes measuring first.
     */
    private Runnable saveFailedRunnable = new Runnable() {
        @Override
        public void run() {
            String tip = MyApplication.getContext().getString(R.string.savePicFailed);
            if (view != null) {
                view.showToast(tip);
            }
            finishSaving();
        }
    };
    private Runnable saveSuccessRunnable = new Runnable() {
        @Override
        public void run() {
            String tip = MyApplication.getContext().getString(R.string.saveSuccess);
            if (view != null) {
                view.showToast(tip);
                view.resumeMeasure();
            }
            finishSaving();
        }
    };
    private Runnable updatePointRunnable = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.setScale(pointX, pointY, pointZ);
            }
        }
    };
    private ARRender render;
    private ARRender.Callback renderListener;
    /**
     * Set by trackFrame before it posts the tracking loop and cleared in the loop's finally block,
     * so at most one loop is queued or running.
     */
    private volatile boolean trackingLoopRunning;
    /**
     * Used only to log the intervals between consecutive color images.
     */
    private long lastFrameTime = 0;
    private long lastTimestamp = 0;

    /**
     * TipManager's callback refreshes the label on every tip change. Threads, render and camera
     * are set up later by their own init methods.
     */
    public MeasurePresenter(MeasureContract.View view, FrameLayout frameLayout, Context context) {
        contentResolver = context.getContentResolver();
        this.view = view;
        this.overlayLayout = frameLayout;
        mainHandler = MyApplication.getMainHandler();
        measureState = new TipManager(new IntCallback() {
            @Override
            public void onResult(int i) {
                refreshUi();
            }
        });
        canCalculate = true;
        measureItems.clear();
    }

    /**
     * Drops queued main-thread work, detaches the view and quits the camera thread. uiHandler must
     * already exist (initThreads has run), because its messages are removed without a null check.
     * The Session and camera are left to stopPreview.
     */
    public void release(Context context) {
        if (measureState != null) {
            measureState.release();
            measureState = null;
        }
        mainHandler.removeCallbacks(unlockClickRunnable);
        mainHandler.removeCallbacks(saveFailedRunnable);
        mainHandler.removeCallbacks(saveSuccessRunnable);
        mainHandler.removeCallbacks(updatePointRunnable);
        uiHandler.removeMessages(4);
        if (calculator != null) {
            mainHandler.removeCallbacks(calculator);
        }
        measureItems.clear();
        canCalculate = true;
        view = null;
        cameraHandler = null;
        if (cameraThread != null) {
            cameraThread.quit();
            cameraThread = null;
        }
    }

    /**
     * Clears cameraReady at once so the listeners stop feeding frames. On the session thread it
     * then either releases the Session (checkActive true, only if created) or stops and resets it
     * while keeping it created (checkActive false, only if running). Last, it closes the camera on
     * the camera thread. The stop path lets initSession resume the Session instead of initialising
     * it again.
     */
    public void stopPreview(Context context, boolean checkActive) {
        Logger.debug(LOG_TAG, "stopPreview isGlSurfaceReady : " + surfaceReady + ", isCameraReady : " + cameraReady);
        cameraReady = false;
        // render must exist here, so initRender has to run before any preview stops.
        render.clearPoints();
        if (sessionHandler != null) {
            sessionHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (sessionLock) {
                        if (checkActive) {
                            if (sessionCreated) {
                                Logger.debug(LOG_TAG, "IMIWorldRelease");
                                Session.IMIWorldRelease();
                                sessionCreated = false;
                            } else {
                                return;
                            }
                        } else if (sessionCreated) {
                            if (sessionRunning) {
                                sessionRunning = false;
                                Logger.debug(LOG_TAG, "IMIWorldStop");
                                Session.IMIWorldStop();
                                Session.IMIWorldReset();
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                }
            });
        }
        if (cameraHandler != null) {
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    Logger.error(LOG_TAG, "!Camera! stopPreview closeCamera in: " + Thread.currentThread());
                    closeCamera();
                }
            });
        }
    }

    public void closeCamera() {
        if (cameraHelper != null) {
            long startTs = System.currentTimeMillis();
            cameraHelper.closeCamera();
            Logger.debug(LOG_TAG, "cameraHelper.closeCamera:" + (System.currentTimeMillis() - startTs));
        }
    }

    /**
     * synchronized plus clickLocked turns taps within clickDelay (200 ms) into one. For example,
     * taps at 0 ms and 150 ms open history once, and a tap at 250 ms opens it again.
     */
    public synchronized void onHistoryClick() {
        if (!clickLocked) {
            clickLocked = true;
            if (view != null) {
                view.openHistory();
            }
            mainHandler.removeCallbacks(unlockClickRunnable);
            mainHandler.postDelayed(unlockClickRunnable, clickDelay);
        }
    }

    public void addPoint() {
        render.addPoint();
    }

    private void finishSaving() {
        if (view != null) {
            view.finishActivity();
        }
        processing = false;
    }

    /**
     * Acts only while the Session runs. A non-empty calculated item list marks measuring as
     * started and, if the first item is valid, resets the view; a null or empty list clears the
     * measurement.
     */
    private void refreshMeasureState() {
        if (sessionRunning && view != null) {
            List<MeasureData> items = getCalculatedItems();
            if (!ListUtils.isEmpty(items)) {
                view.onMeasureStart();
                if (items.get(0).isValid()) {
                    view.onReset();
                }
            } else {
                view.clearMeasure();
            }
        }
    }

    /**
     * replaceAll treats the resource string as a regular expression and removes every match before
     * the text is copied.
     */
    public void copyToClipboard(Context context, String value) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", value.replaceAll(context.getResources().getString(R.string.length_value1), ""));
        clipboard.setPrimaryClip(clip);
    }

    public void initRender(Context context) {
        // The render size 1440x1080 matches the color size passed to IMIWorldInit.
        render = new ARRender(context, 1440, 1080);
        // The callback is built once and reused if initRender runs again.
        if (renderListener == null) {
            renderListener = new ARRender.Callback() {
                @Override
                public void onTrackingLost() {
                    Logger.debug(LOG_TAG, "hideTag");
                    // Lost tracking disables adding points and starts a calculation with a null
                    // item list.
                    setAddPointEnabled(false);
                    runCalculation(null, context);
                }

                @Override
                public void onDepthStatus(int status) {
                    measureState.setMoveDistance(status);
                    refreshUi();
                }

                @Override
                public void onVibrate() {
                    Vibrator vibrator = (Vibrator) MyApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    VibrationEffect oneShot = VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE);
                    if (vibrator != null) {
                        vibrator.vibrate(oneShot);
                    }
                }

                @Override
                public void onMeasureResult(ScreenPoint start, ScreenPoint end, ScreenPoint center, int tagWidth, int tagHeight, int length) {
                    // Equal endpoints give zero length and no defined angle, so no result is sent.
                    if (start.equals(end)) {
                        return;
                    }

                    // dy is taken as start minus end because screen y grows downward. Flipping
                    // both signs when dx is negative keeps the line pointing right, so the asin
                    // angle stays within -90..90 degrees. Example: start (100,200) and end
                    // (200,100) give dx 100 and dy 100; with length2D as the Euclidean length
                    // 141.4, the sine is 0.707, the angle 45 and the rotation -45. Swapping the
                    // points flips both deltas and gives the same rotation.
                    float dx = end.x - start.x;
                    float dy = start.y - end.y;
                    if (dx < 0) {
                        dx = -dx;
                        dy = -dy;
                    }

                    double angle = Math.toDegrees(Math.asin(dy / VectorMath.length2D(dx, dy)));
                    MeasureResult result = new MeasureResult();
                    // The rotation is the negated angle truncated to int, and the result reaches
                    // the main thread as code 3 for view.setResult.
                    result.setRotation((int) (-angle));
                    result.setLength(length);
                    result.setWidth(tagWidth);
                    result.setHeight(tagHeight);
                    result.setCenterX(center.x);
                    result.setCenterY(center.y);

                    if (uiHandler != null) {
                        Message message = Message.obtain();
                        message.what = 3;
                        message.obj = result;
                        uiHandler.sendMessage(message);
                    }
                }

                @Override
                public void onResetReason(int reason) {
                    // Reasons 6 and 7 cancel any pending code-4 timeout and set exactly one of the
                    // force-reset and reset-active flags. Any other reason schedules code 4, which
                    // clears both flags after 5000 ms. uiHandler is used without a null check, so
                    // initThreads must have run.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (reason == 6 || reason == 7) {
                                uiHandler.removeMessages(4);
                                if (reason == 6) {
                                    measureState.setForceReset(true);
                                    measureState.setResetActive(false);
                                } else {
                                    measureState.setResetActive(true);
                                    measureState.setForceReset(false);
                                }
                            } else {
                                uiHandler.sendEmptyMessageDelayed(4, 5000L);
                            }
                        }
                    });
                }

                @Override
                public void onLabelsChanged(ArrayList<MeasureLabel> labels) {
                    // Any measuring label gives code 2. Otherwise at least one visible label gives
                    // 0 and no visible label gives 2, while a null or empty list gives 1. The loop
                    // stops at the first measuring label because that alone decides the code.
                    // Example: [visible, measuring] yields 2, and [hidden, visible] yields 0.
                    Message message = Message.obtain();
                    boolean measuring = false;
                    if (labels != null && !labels.isEmpty()) {
                        boolean visible = false;
                        for (MeasureLabel label : labels) {
                            if (label.isMeasuring()) {
                                measuring = true;
                                break;
                            }
                            if (label.isVisible()) {
                                visible = true;
                            }
                        }
                        if (visible && !measuring) {
                            message.what = 0;
                        } else {
                            message.what = 2;
                        }
                    } else {
                        message.what = 1;
                    }

                    if (uiHandler != null) {
                        uiHandler.sendMessage(message);
                    }
                }

                @Override
                public void onStateChanged(boolean isTracking, boolean measuring) {
                    // While measuring, the first loss of tracking sets the fast-move tip at once.
                    // Later losses re-apply it only after 2000 ms have passed since the last
                    // update, and regaining tracking clears it. Outside measuring, a set fast-move
                    // flag is simply cleared. Example: losses at 0, 1500 and 2100 ms update the
                    // tip at 0 and 2100 ms.
                    setAddPointEnabled(isTracking);
                    if (measuring) {
                        if (!isTracking) {
                            if (!moveFast) {
                                lastFastMoveTime = System.currentTimeMillis();
                                measureState.setMoveFast(!isTracking);
                                refreshUi();
                                Logger.debug(LOG_TAG, "setMoveFast : " + !isTracking);
                            } else {
                                long t = System.currentTimeMillis();
                                if (t - lastFastMoveTime >= 2000) {
                                    lastFastMoveTime = t;
                                    measureState.setMoveFast(!isTracking);
                                    refreshUi();
                                    Logger.debug(LOG_TAG, "setMoveFast : " + !isTracking);
                                }
                            }
                        } else if (moveFast) {
                            measureState.setMoveFast(!isTracking);
                            refreshUi();
                            Logger.debug(LOG_TAG, "setMoveFast : " + !isTracking);
                        }
                        moveFast = !isTracking;
                    } else if (moveFast) {
                        moveFast = false;
                        measureState.setMoveFast(!isTracking);
                        refreshUi();
                        Logger.debug(LOG_TAG, "setMoveFast : " + !isTracking);
                    }
                }
            };
        }
        render.setCallback(renderListener);
    }

    /**
     * Called from render and TipManager callbacks on any thread. Off the main thread it re-posts
     * itself to mainHandler, so the view is touched only on the main thread.
     */
    private void refreshUi() {
        if (ThreadUtils.isMainThread()) {
            if (view != null) {
                view.showLabel(measureState.getTip());
            }
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshUi();
                }
            });
        }
    }

    public void setDisplayMode(int mode) {
        measureState.setLightState(mode);
        refreshUi();
    }

    public void setOccluded(boolean occluded, BaseActivity activity) {
        measureState.setOccluded(occluded);
        refreshUi();
    }

    /**
     * The button re-enables the tip state, refreshes the label and asks the view to exit; the
     * dialog reference is kept until then.
     */
    public void showMessageDialog(BaseActivity activity, String message) {
        dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.known, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MeasurePresenter.this.dialog = null;
                        measureState.setEnabled(true);
                        refreshUi();
                        if (view != null) {
                            view.onExit();
                        }
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Shown only while the stored flag is false, and it cannot be cancelled. Continue stores the
     * flag, so the dialog is not shown again. Quit finishes the activity without storing it, so
     * the dialog returns on the next call.
     */
    public void showPermissionDialog(BaseActivity activity) {
        preferences = activity.getSharedPreferences("permission", 0);
        boolean permission = preferences.getBoolean("permission", false);
        if (!permission) {
            View dialogView = LayoutInflater.from(activity).inflate(R.layout.custom_dialog, null);
            dialog = new AlertDialog.Builder(activity)
                    .setView(dialogView)
                    .setTitle(R.string.tips)
                    .setPositiveButton(R.string.continue_use, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            preferences.edit().putBoolean("permission", true).apply();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    })
                    .create();
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Does nothing while an earlier calculation is outstanding. The callback receives either a
     * MeasureResult for the view or null; null reopens the gate and refreshes the measuring state.
     */
    private void runCalculation(List<MeasureData> measureData, Context context) {
        if (!canCalculate) {
            return;
        }

        if (calculator == null) {
            calculator = new MeasureLabelLayout(context, overlayLayout);
        }

        calculator.setItems(measureData, new ObjectCallback() {
            @Override
            public void onResult(Object data) {
                if (data == null) {
                    canCalculate = true;
                    refreshMeasureState();
                } else if (view != null) {
                    view.setResult((MeasureResult) data);
                }
            }
        });

        // The gate closes before the calculator runs on the main thread, so a second call before
        // its null result is ignored.
        canCalculate = false;
        mainHandler.post(calculator);
    }

    /**
     * Returns null until runCalculation has created the calculator.
     */
    public List<MeasureData> getCalculatedItems() {
        if (calculator == null) {
            return null;
        }
        return calculator.copyItems();
    }

    public ARRender getRender() {
        return render;
    }

    /**
     * Must run before initCamera, which passes cameraHandler to CameraHelper. The session handler
     * comes from the application and is shared, while uiHandler delivers MeasureHandler codes on
     * the main looper.
     */
    public void initThreads() {
        cameraThread = new HandlerThread("Camera Thread");
        cameraThread.start();
        cameraHandler = new Handler(cameraThread.getLooper());
        sessionHandler = MyApplication.getHandlerHolder().getSessionHandler();
        uiHandler = new MeasureHandler(Looper.getMainLooper());
    }

    /**
     * Returns false only when CameraHelper cannot load its nominal data, leaving all three image
     * listeners unset. Otherwise it installs the three listeners and the preview surface, and
     * hands the calibration data to render if initRender ran first.
     */
    public boolean initCamera(final Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        cameraHelper = new CameraHelper("7", cameraHandler, cameraManager);
        if (cameraHelper.loadNominalData()) {
            ImageReader.OnImageAvailableListener previewListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // Each listener closes its image in finally, because an unclosed image keeps
                    // holding one of the reader's buffers.
                    Image image = null;
                    try {
                        image = reader.acquireNextImage();
                        if (image == null) {
                            return;
                        }
                        long now = System.currentTimeMillis();
                        long ts = image.getTimestamp();
                        Logger.debug(LOG_TAG, "!Camera! YuvListener:" + ts + ", time stamp dura : " + (ts - lastTimestamp) + ", curr : " + now + ", dura : " + (now - lastFrameTime));
                        lastFrameTime = now;
                        lastTimestamp = ts;
                        // Frames are ignored until startPreview. Before the Session runs, each
                        // color image is converted and drawn directly with render state 1 as a
                        // plain preview; once the Session runs, it goes through the synced
                        // tracking path instead.
                        if (cameraReady) {
                            if (sessionRunning) {
                                handleColorFrame(image);
                            } else {
                                byte[] data = convertImage(image);
                                if (data != null) {
                                    render.setFrame(null, data);
                                    render.setState(1);
                                    if (view != null) {
                                        view.getGLSurfaceView().requestRender();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (image != null) {
                            image.close();
                        }
                    }
                }
            };
            cameraHelper.setPreviewListener(previewListener);

            ImageReader.OnImageAvailableListener tofListener = new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = null;
                    try {
                        image = reader.acquireNextImage();
                        if (image != null) {
                            Logger.debug(LOG_TAG, "!Camera! DepthListener:" + image.getTimestamp());
                            // Depth and IR images are used only once the Session runs, since only
                            // the tracking path consumes them.
                            if (cameraReady && sessionRunning) {
                                handleDepthFrame(image);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (image != null) image.close();
                    }
                }
            };
            cameraHelper.setTofListener(tofListener);
        } else {
            Logger.error(LOG_TAG, "initCameraInnerParam fail");
            return false;
        }

        ImageReader.OnImageAvailableListener rawListener = new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = null;
                try {
                    image = reader.acquireNextImage();
                    if (image != null) {
                        Logger.debug(LOG_TAG, "!Camera! IrListener:" + image.getTimestamp());
                        if (cameraReady && sessionRunning) {
                            handleIrFrame(image);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (image != null) {
                        image.close();
                    }
                }
            }
        };
        cameraHelper.setRawListener(rawListener);

        if (view != null) {
            cameraHelper.setSurfaceView(view.getSurfaceView());
        }
        if (render != null) {
            render.setCalibration(cameraHelper.getCalibrationData());
        }
        return true;
    }

    private boolean surfaceReady = false;

    public void initSurface(final Context context) {
        surfaceHolder = view.getSurfaceView().getHolder();
        SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                view.clearMeasure();
                startPreview(context);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
                stopPreview(context, false);
                view.hideResult();
            }
        };
        surfaceHolder.addCallback(callback);
    }

    /**
     * Runs only when the surface exists and preview is not already active. cameraReady is set
     * before posting, so a repeated call returns early. The camera thread installs the error
     * listener; model assets are then checked, and the Session is started or resumed.
     */
    public void startPreview(final Context context) {
        if (!surfaceReady) return;
        if (cameraReady) {
            return;
        }
        cameraReady = true;
        if (cameraHandler != null && cameraHelper != null) {
            cameraHandler.post(new Runnable() {
                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    cameraHelper.setErrorListener(errorListener);
                    Logger.debug(LOG_TAG, "cameraHelper.start:" + (System.currentTimeMillis() - start));
                }
            });
        }
        loadModelAssets(context);
    }

    /**
     * If every model file already exists under the app files directory, only params.yaml is copied
     * again. Otherwise the whole model folder is copied on the calling thread, and the Session
     * starts only if the files then check out. In both cases initSession runs on the session
     * thread under sessionLock.
     */
    public void loadModelAssets(final Context context) {
        final String path = context.getFilesDir().getPath();
        boolean assetModelExists = AssetUtils.allFilesExist(context, "model", path);
        Logger.debug(LOG_TAG, "checkAsset:" + assetModelExists);
        if (assetModelExists) {
            if (sessionHandler != null) {
                sessionHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (sessionLock) {
                            AssetUtils.copyAssetFile(context, "model/params.yaml", path + "/model/", "params.yaml");
                            initSession(context, path + "/model/");
                        }
                    }
                });
            }
        } else {
            AssetUtils.copyAssets(context, "model/", path);
            boolean success = AssetUtils.allFilesExist(context, "model", path);
            if (success && sessionHandler != null) {
                sessionHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (sessionLock) {
                            AssetUtils.copyAssetFile(context, "model/params.yaml", path + "/model/", "params.yaml");
                            initSession(context, path + "/model/");
                        }
                    }
                });
            }
        }
    }

    /**
     * The first call creates the Session with the sizes 1440x1080 and 640x480 and the camera
     * calibration. Success sets both flags and refreshes state on the main thread; failure only
     * logs and leaves the flags false, so frames never reach tracking. A created but stopped
     * Session is resumed instead.
     */
    private void initSession(final Context context, String modelPath) {
        if (!sessionCreated) {
            CalibrationData cal = cameraHelper.getCalibrationData();
            Session.IMIWorldInit(new IMIWorldInitFinised() {
                @Override
                public void onFinish(int ret) {
                    if (ret == SUCCESS) {
                        sessionCreated = true;
                        sessionRunning = true;
                        Logger.debug(LOG_TAG, "IMIWorldInit start");
                        if (uiHandler == null) {
                            uiHandler = new MeasureHandler(Looper.getMainLooper());
                        }
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshMeasureState();
                            }
                        });
                    } else {
                        Logger.error(LOG_TAG, "IMIWorldInit error:" + ret);
                    }
                }
            }, modelPath, 1440, 1080, 640, 480,
                    cal.primaryIntrinsics, cal.secondaryIntrinsics, cal.rotation, cal.translation, isLogControlEnabled());
        } else if (!sessionRunning) {
            Logger.debug(LOG_TAG, "IMIWorldResume start");
            Session.IMIWorldResume();
            sessionRunning = true;
            return;
        }

    }

    /**
     * Keeps only strictly newer images, stores the converted buffer and submits once the three
     * streams line up. A non-YUV image leaves colorData null, and nothing is submitted.
     */
    private void handleColorFrame(Image image) {
        if (image.getTimestamp() <= colorTimestamp) {
            return;
        }
        colorTimestamp = image.getTimestamp();
        colorWidth = image.getWidth();
        colorHeight = image.getHeight();
        colorData = convertImage(image);
        if (colorData == null) return;
        if (isFrameSynced()) {
            submitFrame();
        }
    }

    // Packs the Y plane and the interleaved chroma plane into one NV21 buffer.
    private byte[] convertImage(Image image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            return null;
        }

        Image.Plane[] planes = image.getPlanes();

        // Chroma bytes come from plane 2 only and are copied as rows of width bytes after the Y
        // data.
        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer vBuf = image.getPlanes()[2].getBuffer();
        int ySize = yBuf.remaining();
        int vSize = vBuf.remaining();

        int width = image.getWidth();
        int height = image.getHeight();

        int yRowStride = image.getPlanes()[0].getRowStride();
        int vRowStride = image.getPlanes()[2].getRowStride();

        int yOS = yBuf.position();
        int vOS = vBuf.position();

        // Sized for full-resolution Y plus half-height chroma; for example, 1440x1080 gives
        // 1555200 + 777600 = 2332800 bytes.
        byte[] data = new byte[width * height * 3 / 2];

        // When rows are padded, each row is copied from its stride offset and the padding is
        // skipped. The last row may hold fewer than width bytes, so only what remains is copied.
        // Without padding, the plane is copied in one call.
        if (width != yRowStride) {
            for (int i = 0; i < height; i++) {
                yBuf.position(yOS + i * yRowStride);
                if (yBuf.remaining() < width) {
                    yBuf.get(data, i * width, yBuf.remaining());
                } else {
                    yBuf.get(data, i * width, width);
                }
            }
        } else {
            yBuf.get(data, 0, ySize);
        }
        // The same row handling covers height/2 chroma rows, written after the Y block at offset
        // width*height.
        if (width != vRowStride) {
            for (int i = 0; i < height / 2; i++) {
                vBuf.position(vOS + i * vRowStride);
                if (vBuf.remaining() < width) {
                    vBuf.get(data, width * height + i * width, vBuf.remaining());
                } else {
                    vBuf.get(data, width * height + i * width, width);
                }
            }
        } else {
            vBuf.get(data, width * height, vSize);
        }

        return data;
    }

    /**
     * Copies the whole plane. The first byte flags missing depth (value 1) and the second sets
     * depthMode, so the buffer must hold at least two bytes.
     */
    private void handleDepthFrame(Image image) {
        if (image.getTimestamp() <= depthTimestamp) {
            return;
        }
        depthTimestamp = image.getTimestamp();
        depthWidth = image.getWidth();
        depthHeight = image.getHeight();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data, 0, buffer.remaining());
        depthData = data;
        if (1 == depthData[0]) {
            noDepth = true;
        } else {
            noDepth = false;
        }
        depthMode = depthData[1];
        if (isFrameSynced()) {
            submitFrame();
        }
    }

    /**
     * Stored the same way as depth and sent with it, unless the depth buffer flagged missing
     * depth.
     */
    private void handleIrFrame(Image image) {
        if (image.getTimestamp() <= irTimestamp) {
            return;
        }
        irTimestamp = image.getTimestamp();
        irWidth = image.getWidth();
        irHeight = image.getHeight();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data, 0, buffer.remaining());
        irData = data;
        if (isFrameSynced()) {
            submitFrame();
        }
    }

    /**
     * Each switch-on takes a new millisecond time as the folder name under DCIM for saveBuffer,
     * and the button label changes with the new state.
     */
    public void toggleSave(Button btn) {
        saveFrames = !saveFrames;
        if (saveFrames) {
            saveDirTime = System.currentTimeMillis();
            btn.setText("存文件");
        } else {
            btn.setText("不存文件");
        }
    }

    // Color, depth and IR frames count as one set when their timestamps lie within 3 ms.
    private boolean isFrameSynced() {
        // Image timestamps are in nanoseconds, so 3000000 is the window. Example: color at 10.0
        // ms, depth at 12.5 ms and IR at 14.0 ms pass, because each compared pair differs by less
        // than 3 ms; color and IR are never compared directly.
        return Math.abs(colorTimestamp - depthTimestamp) < 3000000L
                && Math.abs(depthTimestamp - irTimestamp) < 3000000L;
    }

    /**
     * Builds a fresh DataInput from the latest stored buffers under DATA_LOCK, replacing any input
     * not yet tracked, and then starts tracking. The color timestamp stamps the whole set.
     */
    private void submitFrame() {
        synchronized (DATA_LOCK) {
            pendingInput = new DataInput();
            pendingInput.colorFotmat = 0;
            pendingInput.colorWidth = colorWidth;
            pendingInput.colorHeight = colorHeight;
            pendingInput.depthFotmat = 0;
            pendingInput.depthWidth = depthWidth;
            pendingInput.depthHeight = depthHeight;
            pendingInput.colorData = colorData;

            if (noDepth) {
                pendingInput.depthData = null;
                pendingInput.irData = null;
            } else {
                pendingInput.depthData = depthData;
                pendingInput.irData = irData;
            }
            pendingInput.timeStamp = colorTimestamp;
            if (depthMode == 1) {
                pendingInput.depthMode = 0;
            } else {
                pendingInput.depthMode = 1;
            }
        }
        trackFrame();
    }

    /**
     * During a Session reset no tracking runs: render redraws lastColorData without a Frame, and
     * the newest color buffer becomes lastColorData. Otherwise a single loop is posted unless one
     * is already running. That loop keeps taking the newest pending input until none is left, the
     * Session stops, or a reset ends it.
     */
    private void trackFrame() {
        if (Session.isReseting()) {
            resetting = true;
            Logger.debug(LOG_TAG, "!IMIReset! Direct setSlamFrame");
            render.setFrame(null, lastColorData);
            synchronized (DATA_LOCK) {
                if (pendingInput != null) { // the tracking loop may have taken it
                    lastColorData = pendingInput.colorData;
                }
            }
            return;
        }
        if (!cameraReady) {
            return;
        }
        if (trackingLoopRunning) {
            return;
        }
        trackingLoopRunning = true;
        sessionHandler.post(new Runnable() {
            @Override
            public void run() {
                long start = 0;
                long end = 0;
                try {
                    Logger.debug(LOG_TAG, "!Camera! IMIWorldTrack startLoop");
                    // The loop re-checks sessionCreated and sessionRunning on each pass, so
                    // stopPreview ends it.
                    while (trackingLoopRunning && sessionCreated && sessionRunning) {
                        DataInput input;
                        synchronized (DATA_LOCK) {
                            input = pendingInput;
                            pendingInput = null;
                        }
                        if (input == null) {
                            break;
                        }

                        // sessionLock keeps IMIWorldTrack from running at the same time as stop,
                        // reset or release.
                        synchronized (sessionLock) {
                            if (sessionCreated && sessionRunning) {
                                start = System.currentTimeMillis();
                                Logger.debug(LOG_TAG, "!Camera! IMIWorldTrack start");
                                Frame frame = Session.IMIWorldTrack(input);
                                end = System.currentTimeMillis();
                                long duration = end - start;
                                if (duration > 30L) {
                                    Logger.debug(LOG_TAG, "!Camera! end IMIWorldTrack:" + duration + ", time out.");
                                } else {
                                    Logger.debug(LOG_TAG, "!Camera! end IMIWorldTrack:" + duration);
                                }

                                final Calendar cale = Calendar.getInstance();
                                cale.setTimeInMillis(end);
                                int hour = cale.get(Calendar.HOUR);
                                int min = cale.get(Calendar.MINUTE);
                                int sec = cale.get(Calendar.SECOND);
                                if (sec == lastSecond) {
                                    frameCount++;
                                } else {
                                    Logger.debug("FrameTest", "time :" + hour + ":" + min + ":" + sec + "  frameCount:" + frameCount);
                                    frameCount = 1;
                                    lastSecond = sec;
                                }
                                // Each Frame is drawn with the color buffer kept from the previous
                                // pass, and then this pass's buffer is kept; the first pass has no
                                // buffer yet and draws nothing. After a reset, the first tracked
                                // frame is not drawn: resetting is cleared and the loop exits.
                                if (!resetting) {
                                    if (lastColorData != null) {
                                        render.setState(2);
                                        render.setFrame(frame, lastColorData);
                                        if (view != null) {
                                            view.getGLSurfaceView().requestRender();
                                        }
                                    }
                                    lastColorData = input.colorData;
                                    continue;
                                }
                                resetting = false;
                            }
                        }
                        break;
                    }
                    Logger.debug(LOG_TAG, "!Camera! IMIWorldTrack endLoop");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleared even after an exception, so the next trackFrame can post a new loop.
                    trackingLoopRunning = false;
                }
            }
        });

        // Saving runs on the thread that called trackFrame, not in the loop, and only for frames
        // that carry depth. Color and depth files share the color timestamp in their names.
        if (saveFrames && !noDepth) {
            saveBuffer(ByteBuffer.wrap(colorData), "/" + saveDirTime + "/", colorTimestamp, "_yuv.yuv");
            saveBuffer(ByteBuffer.wrap(depthData), "/" + saveDirTime + "/", colorTimestamp, "_depth.raw");
        }
    }

    /**
     * Writes the buffer's remaining bytes to DCIM plus targetPath, under the name timestamp plus
     * fileName. Parent folders are created when the file is new, and an existing file is
     * truncated. I/O errors are only printed.
     */
    private void saveBuffer(ByteBuffer image, String targetPath, long timestamp, String fileName) {
        FileChannel channel = null;
        FileOutputStream output = null;
        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + targetPath, timestamp + fileName);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            output = new FileOutputStream(file);
            channel = new FileOutputStream(file, false).getChannel();
            channel.write(image);
            channel.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancels the pending reset timeout and clears both reset flags. It also runs through code 4,
     * five seconds after any reset reason other than 6 or 7.
     */
    public void resetMeasureState() {
        uiHandler.removeMessages(4);
        measureState.setResetActive(false);
        measureState.setForceReset(false);
    }

    private void setAddPointEnabled(final boolean enabled) {
        if (view == null) return;
        view.setAddPointEnabled(enabled);
    }

    /**
     * Main-looper handler for render callback codes: 0 starts measuring, 1 clears it, 2 starts and
     * resets, 3 shows a MeasureResult, and 4 runs resetMeasureState. The view cases check view
     * first, since release nulls it while messages may still be queued.
     */
    class MeasureHandler extends Handler {

        public MeasureHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (view != null) {
                        view.clearMeasure();
                    }
                    break;
                case 2:
                    if (view != null) {
                        view.onMeasureStart();
                        view.onReset();
                    }
                    break;
                case 3:
                    if (msg.obj instanceof MeasureResult && view != null) {
                        view.setResult((MeasureResult) msg.obj);
                    }
                    break;
                case 4: {
                    resetMeasureState();
                    break;
                }
                case 0:
                    if (view != null) {
                        view.onMeasureStart();
                        break;
                    }
            }
        }
    }

    /**
     * Reads the persist.sys.log.ctrl system property through reflection, because SystemProperties
     * is not part of the public API. Only the exact value yes enables logging, and any reflection
     * failure yields false. The result is passed to IMIWorldInit.
     */
    private boolean isLogControlEnabled() {
        boolean isDebug = false;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            if (systemProperties != null) {
                Method get = systemProperties.getMethod("get", String.class, String.class);
                if (get != null) {
                    String value = (String) get.invoke(null, "persist.sys.log.ctrl", "no");
                    if (value != null && value.equals("yes")) {
                        isDebug = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDebug;
    }
}
