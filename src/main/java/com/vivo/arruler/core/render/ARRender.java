/*
 * GLSurfaceView renderer for an AR measuring view. setFrame stores each SLAM frame and camera
 * image and checks tracking status and elapsed time to decide on a world reset. It then hit-tests
 * a calibration-derived screen point for an anchor and hands the queued action, anchor and touches
 * to the MeasureController. onDrawFrame uploads the image and draws camera and grid, and lets the
 * controller draw measurements when state is 2. The controller draws back through measureListener,
 * which routes shapes to the individual renderers and relays results to the Callback. UI-side
 * setters only queue an action or touch, and one lock serializes them with setFrame and
 * onDrawFrame.
 */
package com.vivo.arruler.core.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fentaria.sdk.arplus.Frame;
import com.fentaria.sdk.arplus.HitResult;
import com.fentaria.sdk.arplus.IMITrackState;
import com.fentaria.sdk.arplus.Pose;
import com.fentaria.sdk.arplus.Session;
import com.vivo.arruler.core.render.measure.DefaultMeasureController;
import com.vivo.arruler.core.render.measure.MeasureController;
import com.vivo.arruler.core.render.renderer.AngleRenderer;
import com.vivo.arruler.core.render.renderer.CameraRenderer;
import com.vivo.arruler.core.render.renderer.GridRenderer;
import com.vivo.arruler.core.render.renderer.LabelRenderer;
import com.vivo.arruler.core.render.renderer.LengthRenderer;
import com.vivo.arruler.core.render.renderer.MeasureRenderer;
import com.vivo.arruler.core.render.renderer.OverlayRenderer;
import com.vivo.arruler.core.render.renderer.RulerRenderer;
import com.vivo.arruler.core.util.Logger;
import com.vivo.arruler.data.model.Anchor;
import com.vivo.arruler.data.model.CalibrationData;
import com.vivo.arruler.data.model.MeasureLabel;
import com.vivo.arruler.data.model.Measurement;
import com.vivo.arruler.data.model.Point2D;
import com.vivo.arruler.data.model.ScreenPoint;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ARRender implements GLSurfaceView.Renderer {
    private static final String TAG = "ARRender";

    public enum MODE {LENGTH, ANGLE, DISTANCE, HEIGHT}

    /**
     * Pending user request, set by the public methods below, applied once by setFrame and then
     * reset to DEFAULT.
     */
    public enum ACTION {DEFAULT, ADD_POINT, DELAY_ADD_POINT, FIRST_ADD_POINT, CANCEL, CLEAR}

    /**
     * setFrame calls onTrackingLost, onDepthStatus and onResetReason itself while holding lock;
     * the other methods are relayed from the controller through measureListener.
     */
    public interface Callback {
        void onTrackingLost();
        void onDepthStatus(int status);
        void onMeasureResult(ScreenPoint start, ScreenPoint end, ScreenPoint center, int tagWidth, int tagHeight, int length);

        void onLabelsChanged(ArrayList<MeasureLabel> labels);

        void onStateChanged(boolean canShow, boolean measuring);

        void onVibrate();
        void onResetReason(int reason);
    }

    /**
     * Guards frame, image bytes, action, touch fields, state and the reset flags shared by
     * setFrame, onDrawFrame and the setters.
     */
    private final Object lock = new Object();

    /**
     * 0 makes onDrawFrame draw nothing; any other value draws camera and grid; only 2 also lets
     * the controller draw measurements.
     */
    private int state = 0;
    private ACTION action = ACTION.DEFAULT;
    private MODE mode = MODE.LENGTH;
    private MeasureController measureController = null;

    private Callback callback;
    private Anchor previousAnchor = null;
    private Anchor anchor = null;

    private Frame frame;
    private Pose pose;
    private int viewWidth;
    private int viewHeight;
    private int initWidth;
    private int initHeight;

    private Context context;
    /**
     * Default instance until setCalibration; findAnchor reads intrinsics entries 2 and 3 from it.
     */
    private CalibrationData calibration = new CalibrationData();
    /**
     * Holds at most 16 taps; offer returns false and drops a tap once it is full.
     */
    private ArrayBlockingQueue<MotionEvent> touchEvents = new ArrayBlockingQueue<>(16);

    private CameraRenderer cameraRenderer;
    private LengthRenderer lengthRenderer;
    private AngleRenderer angleRenderer;
    private MeasureRenderer measureRenderer;

    private GridRenderer gridRenderer;
    private RulerRenderer rulerRenderer;
    private OverlayRenderer overlayRenderer;
    private LabelRenderer labelRenderer;

    /**
     * Latest camera image; the dirty flag makes onDrawFrame upload it once per setFrame call
     * rather than every draw.
     */
    private byte[] frameBytes = null;
    private boolean frameBytesDirty = false;

    /**
     * Passed to gridRenderer each draw; set on every failed hit or lost tracking and cleared only
     * by updateCursor.
     */
    private boolean noHitResult = false;

    private long hitTime = 0;
    /**
     * Screen coordinates of the last hit test, computed in findAnchor.
     */
    private float hitX = 0;
    private float hitY = 0;
    /**
     * Armed when IMU_POSE tracking is seen while measuring (first flag) or while idle (second);
     * stateTimestamp records when the measuring timer started.
     */
    private boolean imiMeasuring = false;
    private boolean imiNoMeasuring = false;
    private long stateTimestamp = 0;

    /**
     * Milliseconds of IMU-only tracking without fast motion allowed during a measurement before
     * the world is reset.
     */
    private long measureTimeout = 4000;
    private long lostTimeout = 2 * 1000;

    /**
     * Set after a timeout-triggered reset; while true setFrame skips the measuring checks until
     * resetTimeout milliseconds have passed.
     */
    private boolean resetting = false;
    private long resetStartTime = 0;
    private long resetTimeout = 3300;

    /**
     * True only from the setFrame call that invoked Session.IMIWorldReset until the next setFrame;
     * meanwhile onDrawFrame skips grid and controller.
     */
    private boolean worldReset = false;

    /**
     * Recomputed on every frame; when true, addPoint queues DELAY_ADD_POINT instead of ADD_POINT.
     */
    private boolean delayAddPoint = false;

    public ARRender(Context context, int width, int height) {
        this.context = context;
        this.initWidth = width;
        this.initHeight = height;

        // The camera renderer is sized from the construction-time size; the real surface size
        // arrives later through onSurfaceChanged.
        cameraRenderer = new CameraRenderer(initWidth, initHeight);

        lengthRenderer = new LengthRenderer();
        angleRenderer = new AngleRenderer();
        measureRenderer = new MeasureRenderer();
        gridRenderer = new GridRenderer();
        rulerRenderer = new RulerRenderer();
        labelRenderer = new LabelRenderer();
        overlayRenderer = new OverlayRenderer();

        measureController = new DefaultMeasureController();
        // measureListener is a field initializer, so it is already assigned when this constructor
        // body runs despite being declared below.
        measureController.setCallback(measureListener);
    }

    /**
     * Bridges controller draw requests to the renderers; every draw method does nothing until a
     * frame has been set.
     */
    private MeasureController.MeasureListener measureListener = new MeasureController.MeasureListener() {

        @Override
        public void drawPoint(ScreenPoint point, int type, float size) {
            if (frame != null) {
                lengthRenderer.draw(point, type, size);
            }
        }

        @Override
        public void drawLine(ScreenPoint start, ScreenPoint end, boolean pending, boolean overlapped, Measurement measurement, float size) {
            if (frame != null) {
                // A pending line goes to measureRenderer marked unfinished (third argument false);
                // a non-pending one is drawn by angleRenderer instead.
                if (pending) {
                    measureRenderer.draw(start, end, false, overlapped, measurement, size);
                } else {
                    angleRenderer.draw(start, end);
                }
            }
        }

        @Override
        public void drawMeasure(Measurement measurement, float[] color, float alpha, boolean isLength, boolean singleLine, float size) {
            if (frame != null) {
                // Drawn as a finished line using the measurement's own endpoints; the color, alpha
                // and isLength arguments do not reach the renderer.
                measureRenderer.draw(measurement.start, measurement.end, true, singleLine, measurement, size);
            }
        }

        @Override
        public void drawLabel(Measurement measurement, boolean current, boolean pending) {
            if (frame != null) {
                // Both use the view size last stored by onSurfaceChanged.
                labelRenderer.draw(measurement, viewWidth, viewHeight, current, pending);
                overlayRenderer.draw(measurement, viewWidth, viewHeight);
            }
        }

        @Override
        public void onLineClicked(ScreenPoint start, ScreenPoint end, ScreenPoint center, int tagWidth, int tagHeight, int length) {
            if (callback != null) {
                callback.onMeasureResult(start, end, center, tagWidth, tagHeight, length);
            }
        }

        @Override
        public void onVibrate() {
            if (callback != null) {
                callback.onVibrate();
            }
        }

        @Override
        public void updateCursor(Point2D offset1, Point2D offset2, Point2D offset3, Point2D offset4) {
            // Any missing corner counts as no hit and keeps the previous offsets, so the grid
            // stays where it was last drawn.
            if (offset1 == null || offset2 == null || offset3 == null || offset4 == null) {
                noHitResult = true;
            } else {
                noHitResult = false;

                // Replaces the renderer's own fields, which onDrawFrame passes to gridRenderer as
                // the four grid corners.
                ARRender.this.offset1 = offset1;
                ARRender.this.offset2 = offset2;
                ARRender.this.offset3 = offset3;
                ARRender.this.offset4 = offset4;
            }
        }

        @Override
        public void onLabelsChanged(ArrayList<MeasureLabel> labels) {
            if (callback != null) {
                callback.onLabelsChanged(labels);
            }
        }

        @Override
        public void onCursorStateChanged(boolean canShow, boolean measuring) {
            if (callback != null) {
                callback.onStateChanged(canShow, measuring);
            }
        }
    };

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread whenever a new context is created; if one renderer's init throws,
        // the ones after it in this list are skipped.
        try {
            cameraRenderer.init(context);
            lengthRenderer.init(context);
            angleRenderer.init(context);
            measureRenderer.init(context);
            gridRenderer.init(context);
            rulerRenderer.init(context);
            labelRenderer.init(context);
            overlayRenderer.init(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;

        // The viewport is set even for a zero size, but renderers and offsets are only updated
        // once both dimensions are non-zero.
        GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        if (this.viewWidth == 0 || this.viewHeight == 0) {
            return;
        }

        cameraRenderer.onSurfaceChanged(this.viewWidth, this.viewHeight);
        lengthRenderer.onSurfaceChanged(this.viewWidth, this.viewHeight);
        angleRenderer.onSurfaceChanged(this.viewWidth, this.viewHeight);
        measureRenderer.onSurfaceChanged(this.viewWidth, this.viewHeight);
        rulerRenderer.onSurfaceChanged(this.viewWidth, this.viewHeight);

        // Default grid corners: x offsets ±0.5, y offsets ±0.5 scaled by width/height. For
        // example, 1080x2160 gives y offsets of ±0.25.
        offset1 = new Point2D(-0.5f, 0);
        offset2 = new Point2D(0, -0.5f * viewWidth / viewHeight);
        offset3 = new Point2D(0.5f, 0);
        offset4 = new Point2D(0, 0.5f * viewWidth / viewHeight);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared outside the lock and before the state check, so a view with state 0 shows an
        // empty buffer rather than the previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        synchronized (lock) {
            try {
                if (state == 0) {
                    return;
                }
                // The image is uploaded here because the GL texture can only be touched on this
                // thread; setFrame just flags it.
                if (frameBytesDirty) {
                    frameBytesDirty = false;
                    if (frameBytes != null) {
                        cameraRenderer.updateImage(frameBytes, frameBytes.length);
                    }
                }

                Logger.debug(TAG,"onDrawFrame isLost:"+resetting+" isReset:"+worldReset);
                Logger.debug(TAG,"onDrawFrame glOffset1:"+offset1+"glOffset2:"+offset2+"glOffset3:"+offset3+"glOffset4:"+offset4);
                cameraRenderer.draw();
                // The grid is hidden during a reset, right after a world reset, and while paused
                // for a screenshot. It is also hidden until onSurfaceChanged has supplied offsets.
                if (!resetting && !worldReset && !measureController.isPaused() && offset1 != null && offset2 != null && offset3 != null && offset4 != null) {
                    gridRenderer.draw(offset1, offset2, offset3, offset4, noHitResult);
                }

                if(state!=2){
                    return;
                }
                if (frame == null) {
                    return;
                }
                if (worldReset) {
                    return;
                }
                // Only CAMERA_POSE, IMU_POSE and KLT_POSE count as tracking; any other status
                // leaves the frame with camera and grid only.
                int imiState = frame.getStatus();
                if(imiState!=IMITrackState.CAMERA_POSE&&imiState!=IMITrackState.IMU_POSE&&imiState!=IMITrackState.KLT_POSE){
                    return;
                }
                if (!resetting && !worldReset && measureController != null) {
                    measureController.onFrame(frame);
                }
            }catch (Throwable t) {
                Logger.errorWithThrowable(TAG, "Exception on the OpenGL thread", t);
            }
        }
    }

    /**
     * Hit-tests one fixed screen point and returns an anchor for the first hit. The result status
     * must be 0 and the depth status 2. Every other path sets noHitResult and returns null.
     */
    private Anchor findAnchor(Frame frame) {
        if(frame==null){
            noHitResult=true;
            return null;
        }
        int imiState = frame.getStatus();
        if(imiState!=IMITrackState.CAMERA_POSE&&imiState!=IMITrackState.IMU_POSE&&imiState!=IMITrackState.KLT_POSE){
            noHitResult=true;
            return null;
        }
        // Calibration entries 2 and 3 scaled by 2.25; for example, 480 and 640 give a hit test at
        // 1080, 1440.
        hitX = calibration.primaryIntrinsics[2] * 2.25f;
        hitY =  calibration.primaryIntrinsics[3] * 2.25f;
        long start=System.currentTimeMillis();
        HitResult[] hitResults = Session.hitTest(hitX, hitY);
        Logger.debug(TAG,"hitTestEdge:"+(System.currentTimeMillis()-start));
        if (hitResults == null) {
            Logger.debug(TAG,"tryGetMidAnchor:NO");
            noHitResult = true;
            return null;
        } else {
            Logger.debug(TAG,"tryGetMidAnchor:OK");
        }
        // An empty array falls through to the shared no-hit exit at the end.
        if(hitResults.length>0){
            HitResult hitResult=hitResults[0];
            if (hitResult.getResultStatus() == 0) {
                if(callback!=null){
                    callback.onDepthStatus(hitResult.getDepthStatus());
                }
                // The depth status is reported before this check, so the callback also hears
                // statuses that yield no anchor.
                if (hitResult.getDepthStatus() != 2) {
                    noHitResult = true;
                    return null;
                }
                return new Anchor(hitResult.getHitPose(), hitResult.getNormal());
            } else {
                // For a failed hit result only depth statuses 0 and 1 are forwarded; any other
                // value is not reported.
                int state=hitResult.getDepthStatus();
                if(callback!=null){
                    if(state == 0){
                        callback.onDepthStatus(0);
                    }else if(state==1){
                        callback.onDepthStatus(1);
                    }
                }
            }
        }
        noHitResult = true;
        return null;
    }

    /**
     * Early returns leave action and pendingTap queued for a later frame; only a frame that
     * reaches the controller update consumes them.
     */
    public void setFrame(Frame slamFrame, byte[] data) {
        synchronized (lock) {
            this.frame = slamFrame;
            this.frameBytes = data;
            this.frameBytesDirty = true;
            // A world reset lasts only until the next frame arrives.
            this.worldReset = false;

            // A null frame still marks the image dirty. setCallback must have been called before
            // this, because this path and the reset paths call callback without a null check.
            if (slamFrame == null) {
                noHitResult = true;
                callback.onTrackingLost();
                return;
            }
            Logger.debug(TAG, "setSlamFrame frame.getStatus():" + slamFrame.getStatus());
            // Only the idle branch below can set this again, so it reflects the current frame
            // alone.
            delayAddPoint = false;
            if (measureController != null) {
                long currentTime=System.currentTimeMillis();
                if (!resetting) {
                    if (measureController.isMeasuring()) {
                        // is measuring
                        imiNoMeasuring = false;
                        // The first IMU_POSE frame arms the timer. A CAMERA_POSE frame disarms it
                        // and fast motion restarts it. Otherwise, once measureTimeout passes, the
                        // lines are cleared, the world is reset and resetting begins. Example:
                        // armed at 10000 ms with slow motion, the reset happens on the first frame
                        // after 14000 ms.
                        if (imiMeasuring) {
                            if (slamFrame.getStatus() == IMITrackState.CAMERA_POSE) {
                                imiMeasuring = false;
                            } else if (slamFrame.isMovingFast()) {
                                stateTimestamp = currentTime;
                                Logger.debug(TAG, "!IMIReset!  measuring isMovingFast");
                            } else if (currentTime > stateTimestamp + measureTimeout) {
                                Logger.debug(TAG, "!IMIReset!  measuring isMovingSlow");
                                if(Session.getImuPoseSubState()==1){
                                    callback.onResetReason(6);
                                }else{
                                    callback.onResetReason(7);
                                }
                                imiMeasuring = false;
                                resetting = true;
                                // Starts the resetTimeout window checked in the resetting branch
                                // below.
                                resetStartTime = System.currentTimeMillis();
                                measureController.onAction(ACTION.CLEAR);
                                Logger.debug(TAG, "!IMIReset!  isMeasuring Session.IMIWorldReset()");
                                Session.IMIWorldReset();
                                worldReset = true;
                            }
                        } else {
                            if (slamFrame.getStatus() == IMITrackState.IMU_POSE) {
                                Logger.debug(TAG, "!IMIReset!  isMeasureReadyLost = true");
                                imiMeasuring = true;
                                stateTimestamp = System.currentTimeMillis();
                            }
                        }
                    } else {
                        // no measuring
                        imiMeasuring = false;
                        // While idle, an IMU_POSE frame arms imiNoMeasuring. On a later frame that
                        // is not CAMERA_POSE, having no lines resets the world at once. Having
                        // lines keeps the flag armed and sets delayAddPoint, so the reset waits
                        // for the next addPoint.
                        boolean hasMeasureResult =  measureController.hasLines();
                        if (imiNoMeasuring) {
                            if (slamFrame.getStatus() == IMITrackState.CAMERA_POSE) {
                                imiNoMeasuring = false;
                            } else if (!hasMeasureResult) {
                                imiNoMeasuring = false;
                                measureController.onAction(ACTION.CLEAR);
                                Logger.debug(TAG, "!IMIReset!  !hasMeasureResult Session.IMIWorldReset()");
                                Session.IMIWorldReset();
                                worldReset = true;
                            } else {
                                delayAddPoint = true;
                                Logger.debug(TAG, "DELAY_ADD_POINT delayAddPoint = true");
                            }
                        } else {
                            if (slamFrame.getStatus() == IMITrackState.IMU_POSE) {
                                Logger.debug(TAG, "!IMIReset!  isNoMeasureReadyLost = true");
                                imiNoMeasuring = true;
                                stateTimestamp = System.currentTimeMillis();
                            }
                        }
                    }
                } else {
                    // Frames are ignored until resetTimeout has passed. The first CAMERA_POSE or
                    // IMU_POSE frame after that ends resetting, and an IMU_POSE frame resets the
                    // world once more. Example: started at 20000 ms, frames before 23301 ms are
                    // ignored.
                    if (currentTime > resetStartTime + resetTimeout && (slamFrame.getStatus() == IMITrackState.CAMERA_POSE || slamFrame.getStatus() == IMITrackState.IMU_POSE)) {
                        if (slamFrame.getStatus() == IMITrackState.IMU_POSE) {
                            measureController.onAction(ACTION.CLEAR);
                            Logger.debug(TAG, "!IMIReset!  Lost End IMU Session.IMIWorldReset()");
                            Session.IMIWorldReset();
                            worldReset = true;
                        }
                        resetting = false;
                        callback.onResetReason(2);
                    }
                }
            }

            // A reset in this frame skips the hit test and controller update, so the queued action
            // waits for the next frame.
            if (worldReset) {
                noHitResult = true;
                callback.onTrackingLost();
                return;
            }

            if (slamFrame.getStatus() != IMITrackState.CAMERA_POSE && slamFrame.getStatus() != IMITrackState.IMU_POSE && slamFrame.getStatus() != IMITrackState.KLT_POSE) {
                noHitResult = true;
                callback.onTrackingLost();
                return;
            }

            // Only a non-null anchor is carried over, so previousAnchor is the last successful hit
            // before this frame.
            if(anchor!=null){
                previousAnchor = anchor;
            }
            anchor = findAnchor(slamFrame);
            pose = slamFrame.getCamera().getPose();
            //measureController逻辑处理
            if (measureController != null) {
                measureController.setViewSize(viewWidth, viewHeight, initWidth, initHeight);
                // A delayed add first clears the lines and resets the world, then is still passed
                // to onAction below. Because worldReset is now set, onDrawFrame draws no
                // measurements until the next setFrame.
                if (action == ACTION.DELAY_ADD_POINT) {
                    Logger.debug(TAG, "!IMIReset!  DELAY_ADD_POINT Session.IMIWorldReset()");
                    imiNoMeasuring = false;
                    measureController.onAction(ACTION.CLEAR);
                    Session.IMIWorldReset();
                    worldReset = true;
                }
                // Order matters: the action is applied before updateFrame and the touches. The
                // action and tap are cleared only after the controller has seen them.
                // pendingScroll and touching are kept, so they are passed again every frame.
                measureController.onAction(action);
                measureController.updateFrame(slamFrame, calibration, anchor, previousAnchor);
                measureController.onTouch(pendingTap, pendingScroll, touching);
                pendingTap = null;
                action = ACTION.DEFAULT;
            }
        }
    }

    private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Taps are queued in touchEvents; onDown returns true so the detector keeps following the
        // gesture.
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            touchEvents.offer(motionEvent);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

    };

    /**
     * Latest touch state, written by touchListener and read by setFrame, both under lock.
     */
    private MotionEvent pendingTap = null;
    private MotionEvent pendingScroll = null;
    private boolean touching = false;

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent incomingTap) {
            // copies: the framework recycles the event once this returns, and the frame thread reads them later
            synchronized (lock) {
            switch (incomingTap.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // DOWN and UP both replace pendingTap, so if both arrive between two frames
                    // the controller sees only the UP.
                    pendingTap = MotionEvent.obtain(incomingTap);
                    touching = true;
                    break;
                case MotionEvent.ACTION_UP:
                    pendingTap = MotionEvent.obtain(incomingTap);
                    touching = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    pendingScroll = MotionEvent.obtain(incomingTap);
                    break;
                default:
                    break;
            }
            }
            // Returns false so the view still receives the event for its own handling.
            return false;
        }
    };
    /**
     * Grid corner offsets; null until onSurfaceChanged, replaced by updateCursor when the
     * controller reports all four corners.
     */
    Point2D offset1 = null;
    Point2D offset2 = null;
    Point2D offset3 = null;
    Point2D offset4 = null;


    /**
     * Takes effect on the next onDrawFrame, which checks it under the same lock.
     */
    public void setState(int newState) {
        synchronized (lock) {
            this.state = newState;
        }
    }

    /**
     * Pausing the controller also hides the grid in onDrawFrame.
     */
    public void setScreenshotMode(boolean paused) {
        synchronized (lock) {
            if (measureController != null) {
                measureController.setPaused(paused);
            }
        }
    }

    public String getLengths() {
        synchronized (lock) {
            return measureController.getLengths();
        }
    }

    /**
     * Not synchronized; set it before frames start, since setFrame calls it without a null check.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Only queued; the controller applies it on the next frame that reaches the controller update
     * in setFrame.
     */
    public void clearPoints() {
        synchronized (lock) {
            action = ACTION.CLEAR;
        }
    }

    public void cancelPoint() {
        synchronized (lock) {
            action = ACTION.CANCEL;
        }
    }

    public void addPoint() {
        synchronized (lock) {
        if (!measureController.hasLines()) {
            measureController.isMeasuring();
        }
        // delayAddPoint comes from the most recent setFrame; DELAY_ADD_POINT makes the next
        // setFrame clear lines and reset the world before passing the action on.
        if(delayAddPoint){
            action = ACTION.DELAY_ADD_POINT;
        }else{
            action = ACTION.ADD_POINT;
        }
        }
    }

    public View.OnTouchListener getTouchListener() {
        return touchListener;
    }

    /**
     * Takes effect on the next findAnchor, which reads the hit-test coordinates from it.
     */
    public void setCalibration(CalibrationData data) {
        synchronized (lock) {
            calibration = data;
        }
    }
}
