/*
 * Connects the AR renderer to the measuring logic. The renderer feeds in frames, touches, actions,
 * view size and pause state, and the controller answers through its MeasureListener. The listener
 * draws points, lines, measures and labels, and it reports cursor, label and vibration events back
 * to the view.
 */
package com.vivo.arruler.core.render.measure;

import android.view.MotionEvent;

import com.fentaria.sdk.arplus.Frame;
import com.vivo.arruler.core.render.ARRender;
import com.vivo.arruler.data.model.Anchor;
import com.vivo.arruler.data.model.CalibrationData;
import com.vivo.arruler.data.model.MeasureLabel;
import com.vivo.arruler.data.model.Measurement;
import com.vivo.arruler.data.model.Point2D;
import com.vivo.arruler.data.model.ScreenPoint;

import java.util.ArrayList;

/**
 * The measuring logic behind ARRender: points and lines from the hit tests, actions and touches, drawn through the
 * listener.
 */
public interface MeasureController {

    interface MeasureListener {
        /**
         * The type values line up with LengthRenderer.draw: 2 is the yellow start of the line
         * being measured, while 1 and 3 are faint dots and anything else is white.
         */
        void drawPoint(ScreenPoint point, int type, float size);

        void drawLine(ScreenPoint start, ScreenPoint end, boolean pending, boolean overlapped, Measurement measurement, float size);

        void drawMeasure(Measurement measurement, float[] color, float alpha, boolean isLength, boolean singleLine, float size);

        /**
         * In LabelRenderer the current flag wins over pending, and a label that is neither falls
         * back to the overlapped or plain tag.
         */
        void drawLabel(Measurement measurement, boolean current, boolean pending);

        void onLineClicked(ScreenPoint start, ScreenPoint end, ScreenPoint center, int tagWidth, int tagHeight, int length);

        void onVibrate();

        /**
         * Corners in normalized device coordinates, in the order that GridRenderer.draw fills and
         * outlines them as a fan and a loop.
         */
        void updateCursor(Point2D a, Point2D b, Point2D c, Point2D d);

        void onLabelsChanged(ArrayList<MeasureLabel> labels);

        void onCursorStateChanged(boolean canShow, boolean measuring);
    }

    void setCallback(MeasureListener callback);

    void onAction(ARRender.ACTION action);

    void onFrame(Frame frame);

    void onTouch(MotionEvent evt, MotionEvent lastEvent, boolean touching);

    void setViewSize(int width, int height, int viewWidth, int viewHeight);

    /**
     * Takes the camera calibration along with the two anchors, either of which carries a world
     * pose and the surface normal there.
     */
    void updateFrame(Frame frame, CalibrationData calibration, Anchor hit, Anchor tracking);

    boolean isMeasuring();

    boolean hasLines();

    String getLengths();

    void setPaused(boolean paused);

    boolean isPaused();
}
