/*
 * Keeps a set of measured 3D points and the lines between pairs of them, turns user actions,
 * touches and per-frame hit results into new points, moved points and finished lines, and asks a
 * listener to draw lines, points, labels and a cursor quad. Each frame, updateFrame must run
 * before onFrame: it rebuilds the view-projection matrix, reprojects every anchor to screen
 * pixels, finds the anchor nearest the cursor, applies any queued add request, moves the snap
 * point and refreshes every line's measurement. onFrame then only draws from that state. onAction
 * sets flags or trims the lists, and onTouch drags an anchor or reports a tap on a line label. The
 * anchor list, the screen-point list and link indices must stay in step.
 */
package com.vivo.arruler.core.render.measure;

import android.opengl.Matrix;
import android.view.MotionEvent;

import com.fentaria.sdk.arplus.Camera;
import com.fentaria.sdk.arplus.Frame;
import com.fentaria.sdk.arplus.HitResult;
import com.fentaria.sdk.arplus.IMITrackState;
import com.fentaria.sdk.arplus.Pose;
import com.fentaria.sdk.arplus.Session;
import com.vivo.arruler.core.render.ARRender;
import com.vivo.arruler.core.util.Logger;
import com.vivo.arruler.core.util.PoseUtils;
import com.vivo.arruler.core.util.TagBitmapCache;
import com.vivo.arruler.core.util.VectorMath;
import com.vivo.arruler.data.model.Anchor;
import com.vivo.arruler.data.model.CalibrationData;
import com.vivo.arruler.data.model.MeasureLabel;
import com.vivo.arruler.data.model.Measurement;
import com.vivo.arruler.data.model.Point2D;
import com.vivo.arruler.data.model.ScreenPoint;

import java.util.ArrayList;

public class DefaultMeasureController implements MeasureController {
    /**
     * Cursor point sizes indexed by sizeIndex, which adjustSizeIndex moves one step per frame;
     * index 2 is the fixed size for finished lines, their points and the live line's start point.
     */
    static final float[] TEXT_SIZES = new float[] {24.0f, 27.0f, 32.0f, 37.0f, 40.0f};
    private static final String TAG = "b";
    private static final float[] WHITE = new float[]{255, 255, 255};
    /**
     * Colour of the line being measured, as 0–255 RGB components passed straight to drawMeasure.
     */
    private static final float[] YELLOW = new float[]{255, 220, 0};
    /**
     * Per-frame multipliers for the cursor quad after a point is added: easeIndex restarts at 0,
     * then frames 1 to 6 scale it by 0.93, 0.77, 0.7, 0.77, 0.93 and 1.0, so the cursor shrinks
     * and regrows once.
     */
    private static final float[] SMOOTH_WEIGHTS = new float[]{1.0f, 0.93f, 0.77f, 0.7f, 0.77f, 0.93f, 1.0f};
    /**
     * Blend weights from 0 to 1, one per 16 ms step since the last normal sample; with 29 entries
     * the blend ends after 28 steps (448 ms), and a new sample is taken every 29 × 16 = 464 ms in
     * updateOverlay.
     */
    static final float[] EASE_TABLE = new float[]{
            0f, .0159f, .052681f, .1091f, .1825f, .2677f, .3550f, .4368f, .5151f, .5884f, .6554f,
            .7151f, .7668f, .8107f, .8472f, .8771f, .9016f, .9214f, .9374f, .9503f, .9607f, .9692f,
            .9760f, .9814f, .9857f, .9892f, .9920f, .9942f, 1.0f
    };
    /**
     * While false, onTouch only handles label presses and label clicks; anchor dragging needs it
     * true.
     */
    private static boolean hitTestEnabled;
    /**
     * Dead band for the label flip: slopes between -0.15 and 0.15 leave the previous flipped value
     * unchanged.
     */
    float slopeThreshold = 0.15f;
    /**
     * World anchors; screenPoints holds their projections in the same order, and links refer to
     * them by index.
     */
    private ArrayList<Anchor> anchors = new ArrayList<>();
    private ArrayList<ScreenPoint> screenPoints = new ArrayList<>();
    /**
     * Every link made in updateFrame has fromIndex lower than toIndex, so the highest anchor index
     * is always a link's toIndex.
     */
    private ArrayList<Link> links = new ArrayList<>();
    private float[] projMatrix = new float[16];
    private float[] viewMatrix = new float[16];
    private float[] rotateMatrix = new float[16];
    private float[] projViewMatrix = new float[16];
    /**
     * Full transform used for every projection here: rotateMatrix × projMatrix × viewMatrix.
     */
    private float[] vpMatrix = new float[16];
    private int height = 0;
    /**
     * Pixel size of the screen that projected points are mapped into; viewWidth and viewHeight are
     * used for touch hit tests and for the aspect correction in updateFrame.
     */
    private int width = 0;
    private int viewHeight = 0;
    private int viewWidth = 0;
    /**
     * Cursor pixel position; -1 means not yet placed, so the first setViewSize centres it.
     */
    float cursorX = -1;
    float cursorY = -1;
    private Frame currentFrame = null;
    private boolean measuring = false;
    private Anchor lastAnchor = null;
    /**
     * Index of the existing anchor the live line starts from, or -1 when the start is
     * pendingAnchor or no line is in progress.
     */
    private int activeIndex = -1;
    /**
     * Start point of a live line that is not in anchors yet; it is added to the list only when the
     * line is finished.
     */
    private Anchor pendingAnchor = null;
    private int hoverIndex = -1;
    /**
     * Raw hit point to use as the target when no existing anchor is close enough to the cursor.
     */
    private Anchor hoverAnchor = null;
    private boolean paused = false;
    private MeasureController.MeasureListener callback = null;
    /**
     * At most one of the three add flags is set by onAction; updateFrame consumes them.
     */
    private boolean addPointRequested = false;
    private boolean delayedAddRequested = false;
    private boolean firstAddRequested = false;
    private long firstAddTime = 0;
    /**
     * True when no line is in progress and finished lines exist; lets IMU_POSE frames keep showing
     * the cursor.
     */
    private boolean canResume = false;
    /**
     * Reused measurement of the live line; its frameCount is reset each time a line starts.
     */
    private Measurement currentMeasure = new Measurement();
    private boolean hasHover = false;
    int sizeIndex = 0;
    private int easeIndex = 0;
    private Anchor touchAnchor = null;
    private int touchIndex = -1;
    /**
     * Set when a finger goes down on a line label, so the release is checked as a possible click.
     */
    private boolean pendingTouch = false;
    private int pressedIndex = -1;
    /**
     * Cursor state of the previous frame (2 anchor hover, 3 no target, 0 free hit point), used to
     * detect changes that should vibrate.
     */
    private int lastState = 0;
    private int lastHover = -1;
    private Anchor candidate = null;
    private long vibrateTime = 0;
    /**
     * Set by moveSnap when the snap point lands exactly on the hover projection; a deferred
     * vibration fires only then.
     */
    boolean anchorMoved = false;
    private boolean shouldVibrate = false;
    /**
     * Set when a first-add request has already vibrated while waiting for good tracking, so the
     * point added later does not vibrate a second time.
     */
    private boolean firstAddPending = false;
    /**
     * Smoothed cursor position that moves toward the hover target's projection by at most snapStep
     * pixels per frame.
     */
    private ScreenPoint snapPoint = null;
    private float snapStep = 5.0f;
    long lastSampleTime = 0;
    Pose olderNormal = null;
    Pose newerNormal = null;
    /**
     * Cursor half-size in pixels as drawn; it moves toward the measured size by scaleStep per
     * frame.
     */
    float currentScale = -1;
    boolean scaleChanged = false;
    /**
     * Cursor quad corners in normalized device coordinates; the same objects are refilled each
     * frame and passed to updateCursor.
     */
    Point2D quadA = new Point2D(0, 0);
    Point2D quadB = new Point2D(0, 0);
    Point2D quadC = new Point2D(0, 0);
    Point2D quadD = new Point2D(0, 0);
    private float scaleStep = 10.0f;
    boolean poseInit = false;
    /**
     * Scratch vectors shared by all projection helpers; each caller reads tmpOut before the next
     * projection overwrites it.
     */
    private float[] tmpIn = new float[4];
    private float[] tmpOut = new float[4];

    /**
     * @brief fillMeasure
     * @return void
     */
    private void fillMeasure(Measurement meas, Pose startPose, Pose endPose, ScreenPoint startPoint, ScreenPoint endPoint) {
        // Distances are in metres: getLengths reports distance × 100 rounded as centimetres.
        double distance = PoseUtils.distance(startPose, endPose);
        // Label centre is the projected 3D midpoint, which under perspective can differ from the
        // midpoint of the two screen points.
        meas.center = projectPose(PoseUtils.midpoint(startPose, endPose), vpMatrix);
        meas.start = startPoint;
        meas.end = endPoint;
        meas.distance = distance;
        // Rounds to whole centimetres, e.g. 0.4237 gives 42.37 + 0.5 = 42.87, cast to 42.
        meas.tagWidth = TagBitmapCache.getTagWidth((int) (meas.distance * 100 + 0.5));
        meas.tagHeight = TagBitmapCache.getTagHeight();
        // Horizontal run over absolute vertical run: start (100,300) to end (400,200) gives
        // 300/100 = 3, so not flipped; an end left of the start gives a negative value and flips.
        // A horizontal line gives ±Infinity, which still picks a branch.
        float s = (meas.end.x - meas.start.x) / Math.abs(meas.end.y - meas.start.y);
        if (s > slopeThreshold) {
            meas.flipped = false;
        } else if (s < -slopeThreshold) {
            meas.flipped = true;
        }
    }

    /**
     * @brief Places the label near the midpoint, pulled back so it stays inside the visible area.
     * @return void
     */
    private void fillMeasureAdjusted(Measurement meas, Pose startPose, Pose endPose, ScreenPoint startPoint, ScreenPoint endPoint) {
        // A null measurement is ignored; both screen points must be set.
        if (meas == null) {
            return;
        }
        // Screen midpoint is the fallback centre when either pose is missing, e.g. when there is
        // no hover target.
        ScreenPoint center = new ScreenPoint((startPoint.x + endPoint.x) / 2, (startPoint.y + endPoint.y) / 2, (startPoint.z + endPoint.z) / 2);
        if (startPose != null && endPose != null) {
            center = projectPose(PoseUtils.midpoint(startPose, endPose), vpMatrix);
        }
        // Vector from the end (snap point) to the centre; the label goes at end + k × v, so k = 1
        // is the centre and smaller k pulls it toward the end.
        float vx = center.x - endPoint.x;
        float vy = center.y - endPoint.y;
        float vz = center.z - endPoint.z;
        double vlen = VectorMath.length2D(vx, vy);
        float k = 1;
        // Only the dominant axis is checked: x against 0..width, y against a band of height width
        // centred vertically on the screen.
        if (Math.abs(vx) > Math.abs(vy)) {
            double tx = endPoint.x + vx;
            // Keeps 90 px of room past the label along the line. With width 1080, end.x 900 and v
            // = (200,50): vlen ≈ 206.2, dx ≈ 87.3, fx ≈ 1187.3 > 1080, so k = (1080 − 900 −
            // 87.3)/200 ≈ 0.46 and the label lands at x ≈ 992.7.
            double dx = (90 * vx) / vlen;
            double fx = tx + dx;
            if (fx < 0) {
                k = (float) (0 - endPoint.x - dx) / vx;
            } else if (fx > width) {
                k = (float) (width - endPoint.x - dx) / vx;
            }
        } else {
            double ty = endPoint.y + vy;
            double dy = (90 * vy) / vlen;
            double fy = ty + dy;
            // Integer arithmetic: for height 2340 and width 1080 the band is 630..1710.
            if (fy < (height / 2 - width / 2)) {
                k = (float) (height / 2 - width / 2 - endPoint.y - dy) / vy;
            } else if (fy > (height / 2 + width / 2)) {
                k = (float) (height / 2 + width / 2 - endPoint.y - dy) / vy;
            }
        }
        // z is scaled by the same k so the label depth stays on the line.
        meas.center = new ScreenPoint(endPoint.x + vx * k, endPoint.y + vy * k, endPoint.z + vz * k);
        meas.start = startPoint;
        meas.end = endPoint;
        // Without both poses the previous distance is kept, so the label value does not reset.
        if (startPose != null && endPose != null) {
            meas.distance = PoseUtils.distance(startPose, endPose);
        }
        meas.tagWidth = TagBitmapCache.getTagWidth((int) (meas.distance * 100 + 0.5));
        meas.tagHeight = TagBitmapCache.getTagHeight();
        float s = (meas.end.x - meas.start.x) / Math.abs(meas.end.y - meas.start.y);
        if (s > slopeThreshold) {
            meas.flipped = false;
        } else if (s < -slopeThreshold) {
            meas.flipped = true;
        }
    }

    /**
     * @brief adjustSizeIndex
     * @return void
     */
    void adjustSizeIndex(boolean hasHover) {
        // Called once per updateFrame, so the cursor grows over four frames while hovering an
        // anchor and shrinks back the same way; the result stays within 0..4.
        if (hasHover) {
            sizeIndex++;
        } else {
            sizeIndex--;
        }
        if (sizeIndex >= (TEXT_SIZES.length - 1)) {
            sizeIndex = TEXT_SIZES.length - 1;
        }
        if (sizeIndex < 0) {
            sizeIndex = 0;
        }
    }

    /**
     * @brief setCallback
     * @return void
     */
    @Override
    public void setCallback(MeasureListener callback) {
        // onFrame and the end of updateFrame use the listener without checking for null, so it has
        // to be set before frames arrive.
        this.callback = callback;
    }

    /**
     * @brief onAction
     * @return void
     */
    @Override
    public void onAction(ARRender.ACTION action) {
        // ADD_POINT, DELAY_ADD_POINT and FIRST_ADD_POINT only record a request; the next
        // updateFrame carries it out.
        switch (action) {
            case ADD_POINT:
                addPointRequested = true;
                delayedAddRequested = false;
                firstAddRequested = false;
                break;
            case DELAY_ADD_POINT:
                addPointRequested = false;
                delayedAddRequested = true;
                firstAddRequested = false;
                break;
            case FIRST_ADD_POINT:
                addPointRequested = false;
                delayedAddRequested = false;
                firstAddRequested = true;
                // Start of the 300 ms window after which updateFrame drops an unserved first-add
                // request.
                firstAddTime = System.currentTimeMillis();
                break;
            case CANCEL:
                // Cancelling a live line adds nothing to the lists: a start on an existing anchor
                // is just forgotten, and a pending start is discarded.
                if (measuring) {
                    measuring = false;
                    if (activeIndex >= 0) {
                        activeIndex = -1;
                    } else {
                        pendingAnchor = null;
                    }
                } else {
                    // Idle cancel undoes the newest link, then removes the last anchor only if no
                    // remaining link uses it. Example: links 0-1 and 1-2 leave anchor 2 unused
                    // after 1-2 goes, so it is removed; with 0-2 and 1-2, removing 1-2 keeps
                    // anchor 2.
                    if (!links.isEmpty()) {
                        links.remove(links.size() - 1);
                    }
                    // With no links left, every anchor goes, including any that no link used.
                    if (links.isEmpty()) {
                        anchors.clear();
                    } else {
                        int lastIndex = anchors.size() - 1;
                        boolean exists = false;
                        for (Link l : links) {
                            if (l.fromIndex == lastIndex || l.toIndex == lastIndex) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            anchors.remove(lastIndex);
                        }
                    }
                }
                break;
            case CLEAR:
                // Removes all lines and points and abandons a line in progress.
                if (links != null) {
                    links.clear();
                    anchors.clear();
                }
                if (measuring) {
                    measuring = false;
                    activeIndex = -1;
                    pendingAnchor = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * @brief onFrame
     * @return void
     */
    @Override
    public void onFrame(Frame frame) {
        // Same choice of active and hover as in updateFrame, also recording whether each comes
        // from outside the anchor list.
        Anchor active = null;
        boolean activePending = false;
        if (activeIndex >= 0 && activeIndex < anchors.size()) {
            active = anchors.get(activeIndex);
        } else {
            active = pendingAnchor;
            activePending = pendingAnchor != null;
        }
        Anchor hover = null;
        boolean hoverPending = false;
        if (hoverIndex >= 0 && hoverIndex < anchors.size()) {
            hover = anchors.get(hoverIndex);
        } else {
            hover = hoverAnchor;
            // Set whenever hover is not an existing anchor, even when hoverAnchor is null.
            hoverPending = true;
        }
        float tagSize = TEXT_SIZES[sizeIndex];
        // Nothing about the live line or cursor is drawn until updateFrame has placed a snap
        // point.
        if (snapPoint != null && currentMeasure != null) {
            if (measuring && active != null) {
                // With a target and full camera tracking, the live line shows its label unless the
                // measurement is compact; otherwise it is drawn without one and the cursor uses
                // point style 1 instead of 0.
                if (hover != null && frame.getStatus() != IMITrackState.KLT_POSE && frame.getStatus() != IMITrackState.IMU_POSE) {
                    callback.drawMeasure(currentMeasure, YELLOW, 0.6f, true, !currentMeasure.isCompact(), TEXT_SIZES[2]);
                    callback.drawPoint(currentMeasure.start, 2, TEXT_SIZES[2]);
                    callback.drawPoint(snapPoint, 0, tagSize);
                } else {
                    callback.drawMeasure(currentMeasure, YELLOW, 0.6f, true, false, TEXT_SIZES[2]);
                    callback.drawPoint(currentMeasure.start, 2, TEXT_SIZES[2]);
                    callback.drawPoint(snapPoint, 1, tagSize);
                }
            } else {
                // When idle, the cursor shows only on non-KLT frames, on IMU frames only if
                // canResume, and never while paused; IMU frames use the smallest size.
                if (hover != null && frame.getStatus() != IMITrackState.KLT_POSE && (frame.getStatus() != IMITrackState.IMU_POSE || canResume)) {
                    if (!paused) {
                        if (frame.getStatus() == IMITrackState.IMU_POSE) {
                            callback.drawPoint(snapPoint, 0, TEXT_SIZES[0]);
                        } else {
                            callback.drawPoint(snapPoint, 0, tagSize);
                        }
                    }
                }
            }
        }

        // Finished lines, their points and labels are drawn only on frames that are neither
        // KLT_POSE nor IMU_POSE.
        if ((frame.getStatus() != IMITrackState.KLT_POSE && frame.getStatus() != IMITrackState.IMU_POSE)) {
            boolean hasPending = false;
            ScreenPoint tp = null;
            // A dragged anchor is projected once here and replaces whichever end of a line it
            // belongs to.
            if (touchAnchor != null) {
                tp = projectPose(touchAnchor.getPose(), vpMatrix);
            }
            // True when a live line has neither end in the anchor list; finishing it replaces all
            // existing lines, and the listener is told this so it can draw them differently.
            if (activePending && hoverPending && measuring) {
                hasPending = true;
            }
            if (links.size() > 0) {
                for (int i = 0; i < links.size(); i++) {
                    Link link = links.get(i);
                    int from = link.fromIndex;
                    int to = link.toIndex;
                    if (from > anchors.size() || to > anchors.size()) {
                        continue;
                    }
                    Measurement meas = link.measure;
                    if (meas == null) {
                        continue;
                    }
                    ScreenPoint a = meas.start;
                    ScreenPoint b = meas.end;
                    if (touchIndex == from && tp != null) {
                        a = tp;
                    }
                    if (touchIndex == to && tp != null) {
                        b = tp;
                    }
                    // Ends come from the measurement filled by updateFrame, except a dragged end,
                    // which uses its fresh projection.
                    callback.drawLine(a, b, hasPending, meas.isOverlapped(), meas, TEXT_SIZES[2]);
                }
                for (int i = 0; i < anchors.size(); i++) {
                    Anchor anchor = anchors.get(i);
                    ScreenPoint p;
                    if (touchIndex == i) {
                        anchor = touchAnchor;
                    }
                    // Points are projected fresh here, with the dragged anchor standing in at
                    // touchIndex.
                    p = projectPose(anchor.getPose(), vpMatrix);
                    if (hasPending) {
                        callback.drawPoint(p, 3, TEXT_SIZES[2]);
                    } else {
                        callback.drawPoint(p, 0, TEXT_SIZES[2]);
                    }
                }
                // Labels are issued after every line and point.
                for (int i = 0; i < links.size(); i++) {
                    Link link = links.get(i);
                    int from = link.fromIndex;
                    int to = link.toIndex;
                    if (from > anchors.size() || to > anchors.size() || link.measure == null) {
                        continue;
                    }
                    callback.drawLabel(link.measure, false, hasPending);
                }
            }
        }
        // The live line's label is issued last, after every finished label.
        if (snapPoint != null && currentMeasure != null) {
            if (measuring && active != null) {
                if (hover != null && frame.getStatus() != IMITrackState.KLT_POSE && frame.getStatus() != IMITrackState.IMU_POSE) {
                    callback.drawLabel(currentMeasure, true, false);
                }
            }
        }
    }

    /**
     * @brief onTouch
     * @return void
     */
    @Override
    public void onTouch(MotionEvent evt, final MotionEvent lastEvent, boolean touching) {
        // Touches are ignored while a line is being measured.
        if (measuring) {
            return;
        }
        if (touching) {
            if (evt != null) {
                boolean downLink = false;
                // Checked from the newest link back, so where labels overlap the most recently
                // added one is pressed.
                for (int i = links.size() - 1; i >= 0; i--) {
                    boolean hit = hitLink(evt, links.get(i));
    
                    if (hit) {
                        pressedIndex = i;
                        downLink = true;
                        break;
                    }
                }
                // Pressing a label also stops an anchor drag from starting.
                if (downLink) {
                    // A label was pressed; it is handled when the finger is lifted.
                    pendingTouch = true;
                    return;
                }
                if (!hitTestEnabled) {
                    return;
                }
                float x = evt.getX();
                float y = evt.getY();
                // Maps the touch into the hit test's frame: axes swapped, rescaled by view size
                // over screen size, with a 30-unit shift on the first axis. Example: screen
                // 1080×2340, view 800×600, touch (540,1170) gives 800×1170/2340 − 30 = 370 and 600
                // − 600×540/1080 = 300.
                HitResult[] hits = Session.hitTest(viewWidth * y / height - 30, viewHeight - viewHeight * x / width);
                if (hits == null) {
                    return;
                }
                if (hits.length <= 0) {
                    return;
                }
                // Only a first hit with result status 0 and depth status 2 is used; any other
                // result leaves the drag state as it was.
                if (hits[0].getResultStatus() != 0) {
                    return;
                }
                if (hits[0].getDepthStatus() != 2) {
                    return;
                }
                // The hit becomes the drag candidate even if no anchor is near the finger;
                // touchIndex decides whether it is used.
                touchAnchor = new Anchor(hits[0].getHitPose(), hits[0].getNormal());
                float minDistance = 999;
                touchIndex = -1;
                // Picks the nearest anchor within 100 px Manhattan distance, using last frame's
                // projections: an anchor at (500,800) and a touch at (540,850) give 40 + 50 = 90,
                // close enough.
                for (int i = 0; i < screenPoints.size(); i++) {
                    ScreenPoint p = screenPoints.get(i);
                    float distance = Math.abs(p.x - x) + Math.abs(p.y - y);
                    if (distance > 100) {
                        continue;
                    }
                    if (minDistance > distance) {
                        minDistance = distance;
                        touchIndex = i;
                    }
                }
            } else {
                // A move continues only a drag that began on an anchor.
                if (touchIndex == -1) {
                    return;
                }
                if (lastEvent == null) {
                    return;
                }
                if (!hitTestEnabled) {
                    return;
                }
                float x = lastEvent.getX();
                float y = lastEvent.getY();
                HitResult[] hits = Session.hitTest(viewWidth * y / height - 30, viewHeight - viewHeight * x / width);
                if (hits == null) {
                    return;
                }
                if (hits.length <= 0) {
                    return;
                }
                if (hits[0].getResultStatus() != 0) {
                    return;
                }
                if (hits[0].getDepthStatus() != 2) {
                    return;
                }
                // Only touchAnchor changes during a move; the list is updated on release, and both
                // frame methods draw the substitute meanwhile.
                touchAnchor = new Anchor(hits[0].getHitPose(), hits[0].getNormal());
            }
        } else {
            if (evt != null) {
                if (pendingTouch) {
                    pendingTouch = false;
                    // Release after a label press: the click counts only if the same label is
                    // under the finger again.
                    if (pressedIndex == -1) {
                        return;
                    }
                    // A click counts only if the finger is lifted over the same label it pressed.
                    int index = -1;
                    for (int i = links.size() - 1; i >= 0; i--) {
                        if (hitLink(evt, links.get(i))) {
                            index = i;
                            break;
                        }
                    }
                    if (index == -1) {
                        return;
                    }
                    if (index == pressedIndex) {
                        Link link = links.get(index);
                        Measurement meas = link.measure;
                        if (meas != null) {
                            if (callback != null) {
                                // Reports the line's screen geometry and its length in whole
                                // centimetres.
                                callback.onLineClicked(meas.start, meas.end, meas.center, meas.tagWidth, meas.tagHeight, (int) (meas.distance * 100 + 0.5));
                            }
                            return;
                        }
                    }
                }
                if (!hitTestEnabled) {
                    return;
                }
                // Commits the drag by replacing the anchor in place; links keep their indices, so
                // every line using it follows.
                if (touchIndex >= 0) {
                    if (touchAnchor == null) {
                        return;
                    }
                    if (touchIndex < anchors.size()) {
                        anchors.set(touchIndex, touchAnchor);
                    }
                    // touchAnchor stays set, but with touchIndex at -1 it no longer replaces any
                    // anchor.
                    touchIndex = -1;
                }
            }
        }
    }

    /**
     * @brief Whether the MotionEvent hits the line's label.
     * @return boolean
     */
    private boolean hitLink(MotionEvent evt, Link link) {
        return hitMeasure(link.measure, evt.getX(), evt.getY());
    }

    /**
     * @brief Whether the point lies inside the measurement's label box.
     * @return boolean
     */
    private boolean hitMeasure(Measurement meas, float x, float y) {
        if (meas == null) {
            return false;
        }
        ScreenPoint a = meas.start;
        ScreenPoint b = meas.end;
        ScreenPoint o = meas.center;
        // v is the point relative to the label centre and u is the line direction; dx is v's
        // length along the line and dy its perpendicular distance, giving a box aligned with the
        // line.
        float vx = x - o.x;
        float vy = y - o.y;
        float ux = b.x - a.x;
        float uy = b.y - a.y;
        float dx = (ux * vx + uy * vy) / (float) VectorMath.length2D(ux, uy);
        float dy = (float) Math.sqrt(vx * vx + vy * vy - dx * dx);
        // Example: line direction (300,0), centre (500,500), point (530,510) gives dx 30 and dy
        // 10; with a 120×40 label, 30 < 60 and 10 < 20, so it is a hit.
        if (Math.abs(dx) < meas.tagWidth / 2 && Math.abs(dy) < meas.tagHeight / 2) {
            return true;
        }
        return false;
    }

    /**
     * @brief setViewSize
     * @return void
     */
    @Override
    public void setViewSize(int width, int height, int viewWidth, int viewHeight) {
        // Only the first call, or any call while the cursor is unplaced, centres the cursor; later
        // calls change sizes but keep its position.
        this.width = width;
        this.height = height;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // The cursor starts in the center of the view.
        if (cursorX < 0 || cursorY < 0) {
            cursorX = width / 2;
            cursorY = height / 2;
        }
    }

    /**
     * @brief updateFrame
     * @return void
     */
    @Override
    public void updateFrame(Frame frame, CalibrationData calibration, Anchor hit, Anchor tracking) {
        currentFrame = frame;

        Camera camera = frame.getCamera();
        // Projection is rebuilt each frame from the first four calibration intrinsics and fixed
        // constants.
        projMatrix = camera.getPorjectionMatrix(calibration.primaryIntrinsics[0], calibration.primaryIntrinsics[1], calibration.primaryIntrinsics[2], calibration.primaryIntrinsics[3], 640f, 480f, 0.1f, 10f);
        camera.getViewMatrix(viewMatrix, 0);

        rotateMatrix = new float[16];
        // Rotates −90° about z so camera-frame coordinates line up with the screen's orientation.
        Matrix.setRotateM(rotateMatrix, 0, -90, 0f, 0f, 1f);
        if (width != 0 && height != 0 && viewWidth != 0 && viewHeight != 0) {
            // Compensate for the aspect ratio difference between screen and camera view.
            float v = (float) (height * viewHeight) / (width * viewWidth);
            Matrix.scaleM(rotateMatrix, 0, 1, v, 1);
        }
        // Order matters: view, then projection, then the rotate-and-scale, giving vp = rotate ×
        // proj × view.
        Matrix.multiplyMM(projViewMatrix, 0, projMatrix, 0, viewMatrix, 0);
        Matrix.multiplyMM(vpMatrix, 0, rotateMatrix, 0, projViewMatrix, 0);

        // The cursor follows the projected hit point.
        if (hit != null) {
            tmpIn[0] = hit.getPose().tx();
            tmpIn[1] = hit.getPose().ty();
            tmpIn[2] = hit.getPose().tz();
            tmpIn[3] = 1f;
            Matrix.multiplyMV(tmpOut, 0, vpMatrix, 0, tmpIn, 0);
            ScreenPoint p = toScreenPoint(tmpOut);
            cursorX = p.x;
            cursorY = p.y;
        }

        // Refreshed before the hover search so distances use this frame's projections.
        refreshScreenPoints(vpMatrix);

        // Check current anchor closest to cursor.
        hoverIndex = -1;
        hasHover = false;
        // Nearest anchor within 70 px Manhattan distance wins; the line's own start anchor is
        // skipped, so a line cannot snap back onto its start.
        float min = 70;
        int currentState = 0;
        for (int i = 0; i < screenPoints.size(); i++) {
            if (activeIndex == i) {
                continue;
            }
            ScreenPoint p = screenPoints.get(i);
            float distance = Math.abs(p.x - cursorX) + Math.abs(p.y - cursorY);
            if (distance < min) {
                hoverIndex = i;
                candidate = null;
                hasHover = true;
                min = distance;
                currentState = 2;
            }
        }
        // A raw hit is used only when no anchor is hovered, so the cursor prefers existing points.
        hoverAnchor = null;
        // Anchor hover.
        if (hoverIndex != -1) {
            // Entering anchor hover or switching to another anchor arms a vibration, which fires
            // only when the snap point reaches the target.
            if (currentState == 2) {  // point hover
                if (lastState != 2) {
                    shouldVibrate = true;
                    Logger.debug(TAG, "shouldVibrate 3 :" + lastState);
                } else if (lastHover != hoverIndex) {
                    shouldVibrate = true;
                    Logger.debug(TAG, "shouldVibrate 4");
                }
            }
        }
        if (hoverIndex == -1) {
            if (hit != null && hoverAnchor == null) {
                hoverAnchor = hit;
            }
        }
        // With neither an anchor nor a hit the state is 3; a free hit point stays 0.
        if (hoverIndex == -1 && hoverAnchor == null) {
            currentState = 3;
        }
        boolean needVibrate = false;
        // Leaving anchor hover for a free hit point vibrates at once.
        if (currentState == 0) {
            if (lastState != 3 && lastState != 0) {
                Logger.debug(TAG, "shouldVibrate 5");
                needVibrate = true;
            }
        }
        lastState = currentState;
        lastHover = hoverIndex;

        if (tracking != null) {
            lastAnchor = tracking;
        }

        // Whether there is a hovered anchor or hit point to add.
        boolean hoverHasTarget = false;
        if ((hoverIndex >= 0 && hoverIndex < anchors.size()) || (hoverAnchor != null)) {
            hoverHasTarget = true;
        }
        // Add requests are dropped while tracking is in KLT_POSE or IMU_POSE.
        if (frame.getStatus() == IMITrackState.KLT_POSE || frame.getStatus() == IMITrackState.IMU_POSE) {
            addPointRequested = false;
        }
        // A first-add request lives for 300 ms; after that it is dropped.
        if (System.currentTimeMillis() - firstAddTime > 300 && firstAddRequested) {
            firstAddRequested = false;
            firstAddPending = false;
        }

        // A delayed add waits with no time limit until a CAMERA_POSE frame arrives.
        if (frame.getStatus() == IMITrackState.CAMERA_POSE && delayedAddRequested) {
            Logger.debug(TAG, "DELAY_ADD_POINT addPoint = true");
            delayedAddRequested = false;
            firstAddRequested = false;
            addPointRequested = true;
        }

        Logger.debug(TAG, "Session.IMIIsTrackStop() check FIRST_ADD_POINT:" + frame.getStatus() + " " + Session.IMIIsTrackStop() + " " + firstAddRequested + " ");
        // First add succeeds on a CAMERA_POSE frame while tracking runs; otherwise it vibrates
        // once and retries each frame until the 300 ms limit.
        if (firstAddRequested) {
            if (frame.getStatus() == IMITrackState.CAMERA_POSE && !Session.IMIIsTrackStop()) {
                Logger.debug(TAG, "FIRST_ADD_POINT addPoint = true");
                delayedAddRequested = false;
                firstAddRequested = false;
                addPointRequested = true;
            } else {
                if (!firstAddPending) {
                    firstAddPending = true;
                    needVibrate = true;
                }
            }
        }
        // Add point.
        if (addPointRequested) {
            // Resetting easeIndex starts the SMOOTH_WEIGHTS pulse on the cursor.
            addPointRequested = false;
            easeIndex = 0;
            // A request with no hover anchor and no hit point is consumed without effect.
            if (hoverHasTarget) {
                // Finishing a line: the end is the hovered anchor or the raw hit, and the start is
                // activeIndex or pendingAnchor.
                if (measuring) {
                    measuring = false;
                    if (hoverIndex >= 0 && hoverIndex < anchors.size()) {
                        if (activeIndex >= 0 && activeIndex < anchors.size()) {
                            Link link = null;
                            // Ending on the start anchor makes no line.
                            if (activeIndex == hoverIndex) {
                                link = null;
                            } else if (activeIndex > hoverIndex) {
                                link = new Link(hoverIndex, activeIndex);
                            } else {
                                link = new Link(activeIndex, hoverIndex);
                            }
                            if (link != null) {
                                links.add(link);
                            }
                        } else {
                            // The pending start is added first, so it takes the last index and
                            // becomes toIndex.
                            if (pendingAnchor != null) {
                                anchors.add(pendingAnchor);
                                // Projections are rebuilt so screenPoints matches anchors before
                                // the link loop below indexes both lists.
                                refreshScreenPoints(vpMatrix);
                                int idx = anchors.size() - 1;
                                Link link = new Link(hoverIndex, idx);
                                links.add(link);
                                needVibrate = true;
                            }
                        }
                    } else {
                        if (hoverAnchor != null) {
                            if (activeIndex >= 0 && activeIndex < anchors.size()) {
                                anchors.add(hoverAnchor);
                                refreshScreenPoints(vpMatrix);
                                int idx = anchors.size() - 1;
                                Link link = new Link(activeIndex, idx);
                                links.add(link);
                            } else {
                                // When both ends are new points, all earlier anchors and links are
                                // cleared first, leaving just this line at indices 0 and 1.
                                if (pendingAnchor != null) {
                                    anchors.clear();
                                    links.clear();
                                    anchors.add(pendingAnchor);
                                    anchors.add(hoverAnchor);
                                    refreshScreenPoints(vpMatrix);
                                    Link link = new Link(0, 1);
                                    links.add(link);
                                    needVibrate = true;
                                }
                            }
                        }
                    }
                    // Finishing always clears the start, whether or not a line was made.
                    activeIndex = -1;
                    pendingAnchor = null;
                } else {
                    // Starting a line from an existing anchor or a new hit point; the start is not
                    // added to anchors yet.
                    if (hoverIndex >= 0 && hoverIndex < anchors.size()) {
                        activeIndex = hoverIndex;
                        measuring = true;
                        currentMeasure.frameCount = 0;
                    } else {
                        if (hoverAnchor != null) {
                            pendingAnchor = hoverAnchor;
                            measuring = true;
                            if (!firstAddPending) {
                                needVibrate = true;
                            } else {
                                firstAddPending = false;
                            }
                            currentMeasure.frameCount = 0;
                        }
                    }
                }
            }
        }

        canResume = !measuring && !links.isEmpty();

        // Active and hover are looked up again because the add step may have changed the lists and
        // indices.
        Anchor active = null;
        if (activeIndex >= 0 && activeIndex < anchors.size()) {
            active = anchors.get(activeIndex);
        } else {
            active = pendingAnchor;
        }
        Anchor hover = null;
        if (hoverIndex >= 0 && hoverIndex < anchors.size()) {
            hover = anchors.get(hoverIndex);
        } else {
            hover = hoverAnchor;
        }

        // Cleared before moveSnap so it reports only this frame's arrival at the target.
        anchorMoved = false;
        moveSnap(hover);

        adjustSizeIndex(hasHover);
        updateOverlay(hover, frame);
        if (callback != null) {
            callback.onCursorStateChanged(canShow(hover, frame), measuring);
        }

        // An armed vibration fires once the snap point lands on the target, then disarms.
        if (shouldVibrate) {
            if (anchorMoved) {
                shouldVibrate = false;
                needVibrate = true;
            }
        }
        if (needVibrate) {
            if (callback != null) {
                callback.onVibrate();
            }
        }

        Pose hoverPose = null;
        if (hover != null) {
            hoverPose = hover.getPose();
        }
        // The live line runs from the start's projection to the snap point, with its label pulled
        // on screen. Between 180 and 200 px the overlap flag keeps its previous value, so it does
        // not flicker near the threshold.
        if (measuring && active != null && snapPoint != null) {
            ScreenPoint p = projectPose(active.getPose(), vpMatrix);
            fillMeasureAdjusted(currentMeasure, active.getPose(), hoverPose, p, snapPoint);
            double distance = PoseUtils.distance2D(p, snapPoint);
            if (distance < 180) {
                currentMeasure.setOverlapped(true);
            } else if (distance > 200) {
                currentMeasure.setOverlapped(false);
            }
        }

        ScreenPoint tp = null;
        if (touchAnchor != null && touchAnchor.getPose() != null) {
            tp = projectPose(touchAnchor.getPose(), vpMatrix);
        }
        if (links.size() > 0) {
            for (int i = 0; i < links.size(); i++) {
                Link link = links.get(i);
                int from = link.fromIndex;
                int to = link.toIndex;
                // Links pointing past the end of the anchor list are skipped.
                if (from >= anchors.size() || to >= anchors.size()) {
                    continue;
                }
                Anchor ga = null;
                ScreenPoint sa = null;
                Anchor gb = null;
                ScreenPoint sb = null;
                if (touchIndex == from && touchAnchor != null && tp != null) {
                    ga = touchAnchor;
                    sa = tp;
                } else {
                    ga = anchors.get(from);
                    sa = screenPoints.get(from);
                }
                if (touchIndex == to && touchAnchor != null && tp != null) {
                    gb = touchAnchor;
                    sb = tp;
                } else {
                    gb = anchors.get(to);
                    sb = screenPoints.get(to);
                }
                // Each finished line's measurement is recomputed every frame from current poses
                // and projections.
                fillMeasure(link.measure, ga.getPose(), gb.getPose(), sa, sb);
                boolean touch = false;
                // A finished line counts as overlapped while the snap point lies in its label box.
                if (snapPoint != null) {
                    touch = hitMeasure(link.measure, snapPoint.x, snapPoint.y);
                }
                link.measure.setOverlapped(touch);
            }
        }
        // Labels in centimetres: the live line first, then one per finished link in list order,
        // each marked visible when its centre is on screen.
        ArrayList<MeasureLabel> labels = new ArrayList<>();
        if (measuring && currentMeasure != null) {
            boolean visible = isOnScreen(currentMeasure.center);
            int label = (int) (currentMeasure.distance * 100 + 0.5);
            labels.add(new MeasureLabel(label, visible, true));
        }
        if (links != null && !links.isEmpty()) {
            for (Link l : links) {
                Measurement meas = l.measure;
                if (meas != null) {
                    boolean visible = isOnScreen(meas.center);
                    int label = (int) (meas.distance * 100 + 0.5);
                    labels.add(new MeasureLabel(label, visible, false));
                }
            }
        }
        callback.onLabelsChanged(labels);
    }

    /**
     * @brief isOnScreen
     * @return boolean
     */
    boolean isOnScreen(ScreenPoint p) {
        if (p == null) {
            return false;
        }
        // Edges count as on screen.
        if (p.x < 0 || p.x > width) {
            return false;
        }
        if (p.y < 0 || p.y > height) {
            return false;
        }
        return true;
    }

    /**
     * @brief isMeasuring
     * @return boolean
     */
    @Override
    public boolean isMeasuring() {
        return measuring;
    }

    /**
     * @brief hasLines
     * @return boolean
     */
    @Override
    public boolean hasLines() {
        return !links.isEmpty();
    }

    /**
     * @brief getLengths
     * @return String the lengths of the lines (cm), joined by ","
     */
    @Override
    public String getLengths() {
        StringBuilder lengths = new StringBuilder();
        for (Link l : links) {
            // Whole centimetres joined by commas, e.g. 0.42 m and 1.07 m give "42,107"; no lines
            // give an empty string.
            lengths.append(lengths.length() > 0 ? "," : "").append((int) (l.measure.distance * 100 + 0.5));
        }
        return lengths.toString();
    }

    /**
     * @brief setPaused
     * @return void
     */
    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * @brief isPaused
     * @return boolean
     */
    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * @brief adjustSnapStep
     * @return void
     */
    void adjustSnapStep(float k) {
        // k is the distance still to cover. The step doubles when k exceeds twice the step, halves
        // below 1.5 times, and stays within 5..40 px; a 300 px gap lets it go 5, 10, 20, 40 over
        // frames.
        if (k > snapStep * 2) {
            snapStep = snapStep * 2;
        } else if (k < snapStep * 1.5) {
            snapStep = snapStep / 2;
        }

        if (snapStep > 40) {
            snapStep = 40;
        }
        if (snapStep < 5) {
            snapStep = 5;
        }
    }

    /**
     * @brief moveSnap
     * @return void
     */
    void moveSnap(Anchor hoverAnchor) {
        // Without a target the snap point stays put.
        if (hoverAnchor == null) {
            return;
        }
        if (hoverAnchor.getPose() == null) {
            return;
        }
        // Calculate screen position.
        ScreenPoint hover = projectPose(hoverAnchor.getPose(), vpMatrix);
        // A target projected off screen leaves the snap point where it is.
        if (hover.x < 0 || hover.x > width) return;
        if (hover.y < 0 || hover.y > height) return;
        // The first target places the snap point directly.
        if (snapPoint == null) {
            snapPoint = hover;
            anchorMoved = true;
        }
        float vx = hover.x - snapPoint.x;
        float vy = hover.y - snapPoint.y;
        float l = (float) VectorMath.length2D(vx, vy);
        // Within one step it jumps onto the target and the step resets to 5 px.
        if (l < snapStep) {
            snapPoint = hover;
            anchorMoved = true;
            snapStep = 5.0f;
        } else {
            // Otherwise it moves snapStep px toward the target, truncated to whole pixels: step 10
            // toward v = (30,40) with l = 50 gives (6,8).
            int dx = (int) (snapStep * vx / l);
            int dy = (int) (snapStep * vy / l);
            snapPoint.x += dx;
            snapPoint.y += dy;
            adjustSnapStep(l);
        }
    }

    /**
     * Same growth scheme as adjustSnapStep, applied to the cursor size and kept within 10..80 px.
     */
    void adjustScaleStep(float k) {
        if (k > scaleStep * 2) {
            scaleStep = scaleStep * 2;
        } else if (k < scaleStep * 1.5) {
            scaleStep = scaleStep / 2;
        }

        if (scaleStep > 80) {
            scaleStep = 80;
        }
        if (scaleStep < 10) {
            scaleStep = 10;
        }
    }

    /**
     * @brief updateOverlay
     * @return void
     */
    void updateOverlay(Anchor anchor, Frame frame) {
        if (callback != null) {
            // Same visibility rule as canShow; a hidden cursor is sent as four nulls.
            if (anchor == null || (frame.getStatus() == IMITrackState.KLT_POSE || (frame.getStatus() == IMITrackState.IMU_POSE && !canResume))) {
                callback.updateCursor(null, null, null, null);
            } else {
                frame.getCamera().getPose();
                Pose pose = anchor.getPose();
                long time = System.currentTimeMillis();
                Pose easedNormal = null;
                if (poseInit) {
                    poseInit = false;
                    olderNormal = anchor.getNormal();
                    newerNormal = anchor.getNormal();
                    easedNormal = anchor.getNormal();
                } else {
                    // Record update time and last pose.
                    if (time > lastSampleTime + EASE_TABLE.length * 16) {
                        lastSampleTime = time;
                        if (newerNormal != null) {
                            olderNormal = newerNormal;
                        } else {
                            olderNormal = anchor.getNormal();
                        }
                        newerNormal = anchor.getNormal();
                    }
                    // Generate current pose by ease.
                    if (newerNormal != null && olderNormal != null) {
                        // Blend by elapsed 16 ms steps, clamped to 0..28: 160 ms gives step 10,
                        // weight 0.6554 on the newer normal.
                        int frameIndex = (int) ((time - lastSampleTime) / 16);
                        if (frameIndex < 0) {
                            frameIndex = 0;
                        }
                        if (frameIndex >= EASE_TABLE.length) {
                            frameIndex = EASE_TABLE.length - 1;
                        }
                        float x = newerNormal.tx() * EASE_TABLE[frameIndex] + olderNormal.tx() * (1f - EASE_TABLE[frameIndex]);
                        float y = newerNormal.ty() * EASE_TABLE[frameIndex] + olderNormal.ty() * (1f - EASE_TABLE[frameIndex]);
                        float z = newerNormal.tz() * EASE_TABLE[frameIndex] + olderNormal.tz() * (1f - EASE_TABLE[frameIndex]);
                        easedNormal = new Pose(x, y, z);
                    }
                }
                if (easedNormal != null) {
                    // Split the anchor position into its part along the normal and the rest.
                    float vx = pose.tx() - 0.0f;
                    float vy = pose.ty() - 0.0f;
                    float vz = pose.tz() - 0.0f;
                    float k = VectorMath.dotProduct(new Pose(vx, vy, vz), easedNormal);
                    float wx = k * easedNormal.tx() / (easedNormal.tx() * easedNormal.tx() + easedNormal.ty() * easedNormal.ty() + easedNormal.tz() * easedNormal.tz());
                    float wy = k * easedNormal.ty() / (easedNormal.tx() * easedNormal.tx() + easedNormal.ty() * easedNormal.ty() + easedNormal.tz() * easedNormal.tz());
                    float wz = k * easedNormal.tz() / (easedNormal.tx() * easedNormal.tx() + easedNormal.ty() * easedNormal.ty() + easedNormal.tz() * easedNormal.tz());
                    vx = pose.tx() - wx;
                    vy = pose.ty() - wy;
                    vz = pose.tz() - wz;
                    // v is scaled to 0.1, and w × v, also scaled to 0.1, is perpendicular to both,
                    // so the four offset points lie on the plane through the anchor facing the
                    // normal.
                    float w = 0.1f / (float) VectorMath.length3D(vx, vy, vz);
                    // Second offset direction, perpendicular to both parts.
                    float nx = wy * vz - vy * wz;
                    float ny = wz * vx - vz * wx;
                    float nz = wx * vy - wy * vx;
                    float u = 0.1f / (float) VectorMath.length3D(nx, ny, nz);
                    vx = vx * w;
                    vy = vy * w;
                    vz = vz * w;
                    wx = nx * u;
                    wy = ny * u;
                    wz = nz * u;
                    Pose pA = new Pose(pose.tx() + vx, pose.ty() + vy, pose.tz() + vz);
                    Pose pB = new Pose(pose.tx() + wx, pose.ty() + wy, pose.tz() + wz);
                    Pose pC = new Pose(pose.tx() - vx, pose.ty() - vy, pose.tz() - vz);
                    // Opposite offsets are projected to normalized device coordinates; half their
                    // difference is the on-screen half-extent of a 0.1-unit offset.
                    Point2D s1 = toScreen(pA, vpMatrix);
                    Point2D s2 = toScreen(pB, vpMatrix);
                    Point2D s3 = toScreen(pC, vpMatrix);
                    Pose pD = new Pose(pose.tx() - wx, pose.ty() - wy, pose.tz() - wz);
                    Point2D s4 = toScreen(pD, vpMatrix);
                    float stepAx = (s1.getX() - s3.getX()) / 2;
                    float stepAy = (s1.getY() - s3.getY()) / 2;
                    float stepBx = (s2.getX() - s4.getX()) / 2;
                    float stepBy = (s2.getY() - s4.getY()) / 2;
                    // Normalized device coordinates span 2, so multiplying by width/2 and height/2
                    // gives pixels; the larger of the two half-extents is the target size.
                    float ax = width * stepAx / 2;
                    float ay = height * stepAy / 2;
                    float bx = width * stepBx / 2;
                    float by = height * stepBy / 2;
                    float scale = Math.max((float) VectorMath.length2D(ax, ay), (float) VectorMath.length2D(bx, by));
                    // Size changes by at most scaleStep per frame. Example: scale 150, current
                    // 100, step 10 gives adjustScaleStep(50), step 20, current 120, and the quad
                    // axes are multiplied by 120/150.
                    if (scale > currentScale + scaleStep) {
                        adjustScaleStep(scale - currentScale);
                        scaleChanged = true;
                        currentScale += scaleStep;
                    } else if (scale < currentScale - scaleStep) {
                        adjustScaleStep(currentScale - scale);
                        scaleChanged = true;
                        currentScale -= scaleStep;
                    } else {
                        // Within one step the drawn size snaps to the target and the step resets.
                        scaleStep = 10.0f;
                        currentScale = scale;
                        scaleChanged = false;
                    }
                    if (scaleChanged) {
                        // A size change jumps easeIndex to the end, ending any running pulse.
                        easeIndex = SMOOTH_WEIGHTS.length - 1;
                        stepAx = stepAx * currentScale / scale;
                        stepAy = stepAy * currentScale / scale;
                        stepBx = stepBx * currentScale / scale;
                        stepBy = stepBy * currentScale / scale;
                    } else if (easeIndex < SMOOTH_WEIGHTS.length - 1 && easeIndex >= 0) {
                        easeIndex++;
                        stepAx = stepAx * SMOOTH_WEIGHTS[easeIndex];
                        stepAy = stepAy * SMOOTH_WEIGHTS[easeIndex];
                        stepBx = stepBx * SMOOTH_WEIGHTS[easeIndex];
                        stepBy = stepBy * SMOOTH_WEIGHTS[easeIndex];
                    }
                    // The quad is centred on the snap point, converted to normalized device
                    // coordinates, not on the anchor's own projection.
                    float x = snapPoint.x * 2.0f / width - 1;
                    float y = 1.0f - snapPoint.y * 2 / height;
                    // Corners go around the centre: +A, +B, −A, −B.
                    quadA.set(x + stepAx, y + stepAy);
                    quadB.set(x + stepBx, y + stepBy);
                    quadC.set(x - stepAx, y - stepAy);
                    quadD.set(x - stepBx, y - stepBy);
                    callback.updateCursor(quadA, quadB, quadC, quadD);
                } else {
                    callback.updateCursor(null, null, null, null);
                }
            }
        }
    }

    /**
     * @brief canShow
     * @return boolean
     */
    boolean canShow(Anchor anchor, Frame frame) {
        if (frame == null) {
            return false;
        }
        if (anchor != null) {
            // Hidden in KLT_POSE, and in IMU_POSE unless canResume; shown otherwise whenever there
            // is a target.
            if (frame.getStatus() == IMITrackState.KLT_POSE || (frame.getStatus() == IMITrackState.IMU_POSE && !canResume)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * @brief Reprojects all anchors to screen points.
     * @return void
     */
    private void refreshScreenPoints(float[] mvpMatrix) {
        // Rebuilt from scratch so each index matches the same index in anchors.
        screenPoints.clear();
        for (Anchor anchor : anchors) {
            tmpIn[0] = anchor.getPose().tx();
            tmpIn[1] = anchor.getPose().ty();
            tmpIn[2] = anchor.getPose().tz();
            tmpIn[3] = 1f;
            Matrix.multiplyMV(tmpOut, 0, mvpMatrix, 0, tmpIn, 0);
            ScreenPoint p = toScreenPoint(tmpOut);
            screenPoints.add(p);
        }
    }

    /**
     * Returns normalized device x and y without the pixel mapping or rounding of toScreenPoint.
     */
    private Point2D toScreen(Pose pose, float[] mvpMatrix) {
        tmpIn[0] = pose.tx();
        tmpIn[1] = pose.ty();
        tmpIn[2] = pose.tz();
        tmpIn[3] = 1f;
        Matrix.multiplyMV(tmpOut, 0, mvpMatrix, 0, tmpIn, 0);
        // Dividing by |w| keeps a point behind the camera (negative w) from having its x and y
        // mirrored.
        float w = Math.abs(tmpOut[3]);
        float x = tmpOut[0] / w;
        float y = tmpOut[1] / w;
        return new Point2D(x, y);
    }

    /**
     * Shares tmpIn and tmpOut with the other projection helpers.
     */
    private ScreenPoint projectPose(Pose pose, float[] mvpMatrix) {
        tmpIn[0] = pose.tx();
        tmpIn[1] = pose.ty();
        tmpIn[2] = pose.tz();
        tmpIn[3] = 1f;
        Matrix.multiplyMV(tmpOut, 0, mvpMatrix, 0, tmpIn, 0);
        return toScreenPoint(tmpOut);
    }

    private ScreenPoint toScreenPoint(float[] projection) {
        float w = Math.abs(projection[3]);
        // Maps −1..1 to 0..width and flips y so the top is 0: with a 1080×2340 screen, (0.5,0.5)
        // gives (810,585). x and y are truncated to whole pixels; z stays as normalized depth.
        float x = (projection[0] / w + 1) / 2 * width;
        float y = (1 - projection[1] / w) / 2 * height;
        x = (int) (x);
        y = (int) (y);
        float z = projection[2] / w;
        return new ScreenPoint(x, y, z);
    }

    /**
     * A line between two anchor indices, with its own measurement refreshed every frame; the
     * indices remain valid because anchors are only appended, replaced in place, cleared, or
     * removed from the end when no link uses them.
     */
    class Link {
        public int fromIndex;
        public int toIndex;
        public Measurement measure = new Measurement();

        public Link(int from, int to) {
            this.fromIndex = from;
            this.toIndex = to;
        }
    }
}
