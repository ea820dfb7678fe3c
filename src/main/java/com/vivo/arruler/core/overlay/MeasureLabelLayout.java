/*
 * Positions one rotated TextView label per MeasureData inside a FrameLayout overlay. A caller
 * hands over items and a callback with setItems and then runs the object. Because run changes
 * views, it has to execute on the thread that owns the container. It either hides every label, or
 * it matches the child count to the items, clips each segment's endpoints to the screen, and
 * centres and rotates its label along the segment. It then calls the callback with null. Tapping a
 * label sends a MeasureResult, built from that label's current text, rotation and geometry, to the
 * same callback.
 */
package com.vivo.arruler.core.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vivo.arruler.R;
import com.vivo.arruler.core.util.ListUtils;
import com.vivo.arruler.core.util.ScreenUtils;
import com.vivo.arruler.data.model.MeasureData;
import com.vivo.arruler.data.model.MeasureResult;
import com.vivo.arruler.data.callback.ObjectCallback;
import com.vivo.arruler.ui.base.BaseActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 标签文本的显示位置和旋转角度的计算
 */
public class MeasureLabelLayout implements Runnable {
    private Context context;
    private FrameLayout container;

    /**
     * Screen size in pixels, read once at construction. Every clip test treats points in [0,
     * screenWidth] x [0, screenHeight], edges included, as on screen.
     */
    private final int screenWidth;
    private final int screenHeight;

    /**
     * Base label size in pixels. labelWidth grows by extraCharWidth for each character beyond
     * charLimit, and labelHeight also sets the sideways shift applied to short segments.
     */
    private int labelHeight = 80;
    private int labelWidth = 200;
    private final int charLimit = 6;
    private int extraCharWidth = 20;

    private List<MeasureData> items;
    private ObjectCallback callback;

    private List<MeasureData> snapshot;

    public MeasureLabelLayout(Context context, FrameLayout container) {
        this.context = context;
        this.container = container;

        // The context must be a BaseActivity, otherwise these casts throw ClassCastException.
        this.screenWidth = ScreenUtils.getScreenWidth((BaseActivity) context);
        this.screenHeight = ScreenUtils.getScreenHeight((BaseActivity) context);
    }

    /**
     * Returns the same CopyOnWriteArrayList instance on every call, cleared and refilled, so a
     * list obtained earlier changes when copyItems is called again. With no items it comes back
     * empty.
     */
    public List<MeasureData> copyItems() {
        if (snapshot == null) {
            snapshot = new CopyOnWriteArrayList<>();
        } else {
            snapshot.clear();
        }
        if (items != null)
            snapshot.addAll(items);
        return snapshot;
    }

    /**
     * Only stores the references; nothing is drawn until run executes. The callback stored here is
     * also the one that label clicks report to.
     */
    public void setItems(List<MeasureData> items, ObjectCallback callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Empty or null items hide the labels with GONE rather than removing them, so later runs
        // can reuse the views.
        if (ListUtils.isEmpty(items)) {
            hideLabels();
        } else {
            layoutLabels();
        }
        // null here signals that a layout pass finished; a click passes a MeasureResult instead.
        if (callback != null) callback.onResult(null);
    }

    /**
     * 计算标签文本的旋转角度
     */
    private void layoutLabels() {
        // Makes child i the label for item i before the loop indexes children by position.
        syncChildCount();

        for (int i = 0; i < items.size(); i++) {
            MeasureData measureData = items.get(i);
            TextView textView = (TextView) container.getChildAt(i);
            // A null item leaves its label untouched, keeping whatever text and visibility it had
            // before.
            if (textView == null || measureData == null) continue;

            // 设置标签文本
            String text = measureData.getLength() + context.getString(R.string.centimeter);
            textView.setText(text);
            int width = labelWidth;
            int height = labelHeight;

            // 文本宽度调整
            if (text.length() > charLimit) {
                // Example: a 9-character text is 3 over the limit, so the width becomes 200 + 3 *
                // 20 = 260.
                width += (text.length() - charLimit) * extraCharWidth;
            }

            // Writes the clipped points back into measureData, so the points read next lie on
            // screen, and later runs over the same objects start from them.
            clipEndpoints(measureData, width); // 计算标记端点

            Point startPoint = measureData.getStartPoint();
            Point endPoint = measureData.getEndPoint();
            textView.setVisibility(View.VISIBLE);

            // 计算标签文本的宽高和中心点位置
            int textWidth = width;
            int textHeight = height;
            // These are top-left margins, not a centre: half the width and height are taken off
            // the segment midpoint. For example, start (100,200), end (500,400) and width 260 give
            // (600 - 260) / 2 = 170 and (600 - 80) / 2 = 260.
            int centerX = (endPoint.x + startPoint.x - textWidth) / 2;
            int centerY = (endPoint.y + startPoint.y - textHeight) / 2;

            // 计算偏移后标签文本的位置
            int angle = computeAngle(startPoint, endPoint);
            // The test uses the view's current laid-out width, which is 0 for a label not laid out
            // yet, not the width computed above. A short segment moves the label 0.8 * 80 = 64 px
            // at right angles to the segment; at angle 0 that is 64 px straight up.
            if (isShortSegment(startPoint, endPoint, textView.getWidth())) {
                centerX += labelHeight * 0.8 * Math.sin(Math.PI * angle / 180);
                centerY -= labelHeight * 0.8 * Math.cos(Math.PI * angle / 180);
            }

            // 设置标签文本的宽高
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textView.getLayoutParams();
            params.width = textWidth;
            params.height = textHeight;
            params.leftMargin = centerX;
            params.topMargin = centerY;
            textView.setLayoutParams(params);

            // 设置标签文本样式
            if (measureData.isSelected()) {
                // Selected labels are disabled so they ignore taps, and they show no arrow.
                textView.setEnabled(false);
                textView.setBackgroundResource(R.mipmap.measure_yellow);
                textView.setCompoundDrawables(null, null, null, null);
            } else {
                textView.setEnabled(true);
                textView.setBackgroundResource(R.mipmap.measure_white);
                // setCompoundDrawables draws nothing unless bounds are set, hence setBounds with
                // the drawable's own minimum size.
                Drawable drawable = context.getResources().getDrawable(R.mipmap.measure_arrow);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                textView.setCompoundDrawables(null, null, drawable, null);
            }
            textView.setRotation(Float.valueOf(angle));
        }
    }

    /**
     * 计算标记端点
     */
    private void clipEndpoints(MeasureData md, int tipWidth) {
        Point startPoint = md.getStartPoint();
        Point endPoint = md.getEndPoint();

        // Both points on screen: nothing changes. One on screen: the other becomes the point where
        // the ray from the on-screen end leaves the screen. Neither on screen: both come from
        // intersectBounds, and a null result keeps the original points.
        if (isOnScreen(startPoint)) {
            if (!isOnScreen(endPoint)) {
                endPoint = projectOntoEdge(startPoint, endPoint); // 重新计算点，获得交点
            }
        } else {
            if (isOnScreen(endPoint)) {
                startPoint = projectOntoEdge(endPoint, startPoint);
            } else {
                Point[] newPoints = intersectBounds(startPoint, endPoint); // 重新计算点，获得交点
                if (newPoints != null) {
                    startPoint = newPoints[0];
                    endPoint = newPoints[1];
                }
            }
        }

        md.setStartPoint(startPoint); // 设置起点和终点
        md.setEndPoint(endPoint);
    }

    /**
     * 重新计算点，获取与屏幕边界的交点
     */
    private Point[] intersectBounds(Point p1, Point p2) {
        // Returns the points where the line through p1 and p2 crosses the screen edges, or null
        // when the checks find the segment outside the screen.
        Point[] points = {new Point(), new Point()};
        double slope;

        // Vertical line: null when both ends are above the top or both are below the bottom.
        // Otherwise the ends become the top and bottom edges at the same x, and the first point
        // goes to y = 0 when p1 is the lower one on screen.
        if (p1.x == p2.x) {
            if ((p1.y < 0 && p2.y < 0) || (p1.y > screenHeight && p2.y > screenHeight)) {
                return null;
            }
            points[0].x = p1.x;
            points[1].x = p2.x;
            if (p1.y > p2.y) {
                points[0].y = 0;
                points[1].y = screenHeight;
            } else {
                points[0].y = screenHeight;
                points[1].y = 0;
            }
        } else {
            // The slope uses screen coordinates, where y grows downward, so a positive slope runs
            // down-right. For a positive slope the larger-x point is passed first; for a negative
            // slope the smaller-x point is. Each helper's range checks depend on that order.
            slope = ((p2.y - p1.y) * 1.0 / (p2.x - p1.x)); // 计算斜率

            if (slope > 0.0) {
                if (p1.x > p2.x) {
                    points = clipPositiveSlope(p1, p2, points, slope);
                } else {
                    points = clipPositiveSlope(p2, p1, points, slope);
                }
            } else if (slope < 0.0) {
                if (p1.x < p2.x) {
                    points = clipNegativeSlope(p1, p2, points, slope);
                } else {
                    points = clipNegativeSlope(p2, p1, points, slope);
                }
            } else {
                // Horizontal line, handled like the vertical case but on x.
                if ((p1.x < 0 && p2.x < 0) || (p1.x > screenWidth && p2.x > screenWidth)) {
                    return null;
                }
                points[0].y = p1.y;
                points[1].y = p2.y;
                if (p1.x > p2.x) {
                    points[0].x = screenWidth;
                    points[1].x = 0;
                } else {
                    points[0].x = 0;
                    points[1].x = screenWidth;
                }
            }
        }
        return points;
    }

    /**
     * 斜率为负数，求点与屏幕边框的交点
     */
    private Point[] clipNegativeSlope(Point p1, Point p2, Point[] points, double slope) {
        // Line rising to the right, with p1 the left end. The first point is the top-edge
        // crossing, moved to the right edge when it lies past screenWidth. The second is the
        // bottom-edge crossing, moved to the left edge when it lies before 0.
        double x1 = 0, x2 = 0, y1 = 0, y2 = 0;

        x1 = solveIntersection(p1.x, p1.y, p2.x, p2.y, -1, 0, slope);
        if (x1 > screenWidth) {
            x1 = screenWidth;
            y1 = solveIntersection(p1.x, p1.y, p2.x, p2.y, x1, -1, slope);
        }

        y2 = screenHeight;
        x2 = solveIntersection(p1.x, p1.y, p2.x, p2.y, -1, y2, slope);
        if (x2 < 0) {
            x2 = 0;
            y2 = solveIntersection(p1.x, p1.y, p2.x, p2.y, x2, -1, slope);
        }

        // On screen the line runs from x2 to x1; the segment, spanning p1.x to p2.x, must overlap
        // that range.
        if (y1 == 0) { // 交点不在线段范围内时不裁剪
            if (p1.x > x1 || p2.x < x2) return null;
        }

        // With a right-edge entry the overlap test runs on y: on screen the line spans y1 to y2,
        // and the segment spans p2.y to p1.y.
        if (x1 == screenWidth) { // 排除直线小于屏幕时的误判情况
            if (p1.y < y1 || p2.y > y2) return null;
        }

        points[0].x = (int) x1;
        points[0].y = (int) y1;
        points[1].x = (int) x2;
        points[1].y = (int) y2;
        return points;
    }

    /**
     * 斜率为正数，点与屏幕边框的交点
     */
    private Point[] clipPositiveSlope(Point p1, Point p2, Point[] points, double slope) {
        // Line falling to the right, with p1 the right end. The first point is the top-edge
        // crossing, moved to the left edge when it lies before 0; the second is the bottom-edge
        // crossing, moved to the right edge when past screenWidth. Example on a 1000 x 2000 screen
        // with p1 (600,2100), p2 (-200,100) and slope 2.5: the top crossing x = -2100 / 2.5 + 600
        // = -240 moves to the left edge at y = -600 * 2.5 + 2100 = 600. The bottom crossing is x =
        // -100 / 2.5 + 600 = 560, giving (0,600) and (560,2000), and both checks pass.
        double x1 = 0, x2 = 0, y1 = 0, y2 = 0;

        x1 = solveIntersection(p1.x, p1.y, p2.x, p2.y, -1, 0, slope);
        if (x1 < 0) {
            x1 = 0;
            y1 = solveIntersection(p1.x, p1.y, p2.x, p2.y, x1, -1, slope);
        }

        y2 = screenHeight;
        x2 = solveIntersection(p1.x, p1.y, p2.x, p2.y, -1, y2, slope);
        if (x2 > screenWidth) {
            x2 = screenWidth;
            y2 = solveIntersection(p1.x, p1.y, p2.x, p2.y, x2, -1, slope);
        }

        // With a left-edge entry the segment must overlap the on-screen part in y, from y1 to y2;
        // p2 is the segment's upper end and p1 its lower end.
        if (x1 == 0) { // 交点不在线段范围内时不裁剪
            if (p1.y < y1 || p2.y > y2) return null;
        }

        // With a top-edge entry the test runs on x: on screen the line spans x1 to x2, and the
        // segment spans p2.x to p1.x.
        if (y1 == 0) { // 排除直线小于屏幕时的误判情况
            if (p1.x < x1 || p2.x > x2) return null;
        }

        points[0].x = (int) x1;
        points[0].y = (int) y1;
        points[1].x = (int) x2;
        points[1].y = (int) y2;
        return points;
    }

    /**
     * 求点与屏幕边框的交点
     */
    private Point projectOntoEdge(Point startPoint, Point endPoint) {
        // startPoint must be the on-screen end. The ray toward endPoint is first cut with the top
        // or bottom edge it heads for, then switched to a side edge when that crossing falls off
        // the side. Example on a 1000 x 2000 screen: start (500,1000), end (1500,-500), slope
        // -1.5. The top crossing x ≈ 1166.7 exceeds 1000, so the point becomes (1000, 500 * -1.5 +
        // 1000) = (1000,250).
        double x, y;

        if (endPoint.x == startPoint.x) {
            x = endPoint.x;
            y = endPoint.y <= startPoint.y ? 0 : screenHeight;
        } else {
            double slope = ((endPoint.y - startPoint.y) * 1.0 / (endPoint.x - startPoint.x)); // 斜率计算

            // Moving right, a negative slope heads up and a positive one down; moving left, the
            // pairing flips.
            if (endPoint.x > startPoint.x) {
                if (slope < 0) {
                    y = 0;
                    x = solveIntersection(startPoint.x, startPoint.y, endPoint.x, endPoint.y, -1, y, slope);
                    if (x > screenWidth) {
                        x = screenWidth;
                        y = solveIntersection(startPoint.x, startPoint.y, endPoint.x, endPoint.y, x, -1, slope);
                    }
                } else if (slope > 0) {
                    y = screenHeight;
                    x = solveIntersection(startPoint.x, startPoint.y, endPoint.x, endPoint.y, -1, y, slope);
                    if (x > screenWidth) {
                        x = screenWidth;
                        y = solveIntersection(startPoint.x, startPoint.y, endPoint.x, endPoint.y, x, -1, slope);
                    }
                } else { // slope == 0，为横向直线的特殊情况
                    y = startPoint.y;
                    x = screenWidth;
                }
            } else {
                if (slope < 0) {
                    y = screenHeight;
                    x = solveIntersection(startPoint.x, startPoint.y, endPoint.x, endPoint.y, -1, y, slope);
                    if (x < 0) {
                        x = 0;
                        y = solveIntersection(startPoint.x, startPoint.y, endPoint.x, endPoint.y, x, -1, slope);
                    }
                } else if (slope > 0) {
                    y = 0;
                    x = solveIntersection(startPoint.x, startPoint.y, endPoint.x, endPoint.y, -1, y, slope);
                    if (x < 0) {
                        x = 0;
                        y = solveIntersection(startPoint.x, startPoint.y, endPoint.x, endPoint.y, x, -1, slope);
                    }
                } else {
                    y = startPoint.y;
                    x = 0;
                }
            }
        }

        Point point = new Point();
        point.x = (int) Math.floor(x);
        point.y = (int) Math.floor(y);
        return point;
    }

    private boolean isOnScreen(Point p) {
        return !(p.x < 0 || p.x > screenWidth || p.y < 0 || p.y > screenHeight);
    }

    /**
     * 判断是否为短线
     */
    private boolean isShortSegment(Point startPoint, Point endPoint, int textWidth) {
        // Short means shorter than the label width plus 20 px; e.g. width 260 and a segment from
        // (0,0) to (150,200) of length 250, which is below 280.
        int sum = textWidth + 20;
        int diffX = Math.abs(startPoint.x - endPoint.x);
        int diffY = Math.abs(startPoint.y - endPoint.y);
        double length = Math.sqrt(Math.pow(diffX, 2) + Math.pow(diffY, 2));
        if (length < sum)
            return true;
        else
            return false;
    }

    private int computeAngle(Point startPoint, Point endPoint) {
        double x = startPoint.x;
        double y = startPoint.y;
        double x2 = endPoint.x;
        double y2 = endPoint.y;

        // dy is flipped so atan2 works with y pointing up, and the -180/PI factor turns the result
        // into the clockwise degrees that View.setRotation uses. For example, start (0,0) and end
        // (100,100) give atan2(-100,100) = -45 degrees, which becomes 45.
        double dx = x2 - x;
        double dy = y - y2;
        int degree = (int) (Math.atan2(dy, dx) * (-180 / Math.PI));
        // Angles pointing left are turned by 180 so the text never reads upside down: -180 becomes
        // 0 and 135 becomes 315. Results lie in [-90,90] or [271,360], and the click handler maps
        // the second range back by subtracting 360.
        if (degree > 90) {
            degree += 180;
        } else if (degree < -90) {
            degree += 180;
        }
        return degree;
    }

    /**
     * 同步标签文本的数量
     */
    private void syncChildCount() {
        int trueSize = items.size();
        int childCount = container.getChildCount();

        // New labels are appended and surplus ones are removed from the front, so the remaining
        // children keep their order. The layout loop resets their text and style.
        if (trueSize > childCount) {
            int addChildCount = trueSize - childCount;
            for (int i = 0; i < addChildCount; i++) {
                TextView textView = createLabel(context);
                container.addView(textView);
            }
        } else if (trueSize < childCount) {
            int removeChildCount = childCount - trueSize;
            for (int i = 0; i < removeChildCount; i++) {
                container.removeView(container.getChildAt(0));
            }
        }
    }

    private void hideLabels() {
        int childCount = container.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++)
                container.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * 创建标签文本
     */
    private TextView createLabel(Context context) {
        TextView textView = new TextView(context);
        // This starting style is the selected look; layoutLabels overwrites it on every pass.
        textView.setBackgroundResource(R.mipmap.measure_yellow);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(10, 5, 10, 5);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeasureResult mr = new MeasureResult();
                int r = (int) textView.getRotation();
                // Turns the rotation into a signed angle, e.g. 315 becomes -45.
                r = r > 270 ? r - 360 : r;
                mr.setRotation(r);
                // Gets the length back by stripping the unit string from the label text, so it
                // depends on the text format set in layoutLabels. Text that is not a number after
                // stripping makes Float.valueOf throw NumberFormatException.
                float s = Float.valueOf(textView.getText().toString().replace(context.getResources().getString(R.string.centimeter), ""));
                mr.setLength(s);

                mr.setWidth(textView.getWidth());
                mr.setHeight(textView.getHeight());

                float x = textView.getX();
                float y = textView.getY();

                // getWidth() / 2 is integer division done before adding to the float position;
                // width 261 adds 130.
                mr.setCenterX(x + textView.getWidth() / 2);
                mr.setCenterY(y + textView.getHeight() / 2);

                // Reads the callback field at click time, so the report goes to whatever setItems
                // stored last.
                if (callback != null) callback.onResult(mr);
            }
        });
        return textView;
    }

    /**
     * 求交点的值X;Y
     */
    private double solveIntersection(int startX, int startY, int endX, int endY, double x, double y, double slope) {
        // -1 marks the unknown coordinate. Given y it solves x = (y - startY) / slope + startX;
        // given x it gives y = (x - startX) * slope + startY. Callers pass only 0, screenWidth or
        // screenHeight as the known value, and never a zero slope.
        if (x == -1) {
            return (y - startY) / slope + startX;
        } else if (y == -1) {
            return (x - startX) * slope + startY;
        } else {
            return 0;
        }
    }
}
