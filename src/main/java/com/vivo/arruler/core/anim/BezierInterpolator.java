package com.vivo.arruler.core.anim;

import android.graphics.PointF;
import android.view.animation.Interpolator;

/**
 * Cubic Bezier easing with fixed end points (0,0) and (1,1). The x curve is inverted by a forward
 * linear search in 4096 steps of t, and y is then evaluated at that t.
 */
public class BezierInterpolator implements Interpolator {

    /**
     * This is the step found by the last call, and the next search resumes from it, so rising
     * inputs cost only a few steps. It is shared by every animation that uses this instance.
     */
    private int index = 0;

    // 以下PointF坐标代表对应Interpolator的控制点
    private final PointF controlPoint1 = new PointF();
    private final PointF controlPoint2 = new PointF();

    public BezierInterpolator(float ctrlPointX1, float ctrlPointY1, float ctrlPointX2, float ctrlPointY2) {
        controlPoint1.x = ctrlPointX1;
        controlPoint1.y = ctrlPointY1;
        controlPoint2.x = ctrlPointX2;
        controlPoint2.y = ctrlPointY2;
    }

    @Override
    public float getInterpolation(float input) {
        // The search only moves forward. It restarts at step 0 when the input returns to 0 or the
        // cached step already maps past the input.
        if (input == 0 || bezierValue(index * 0.00024414062f, controlPoint1.x, controlPoint2.x) > input) {
            index = 0; // (also when another animation using this interpolator moved the index past the input)
        }
        // 将需要求得值带入函数中
        // 从上次找到的位置开始，按1/4096的步长逐个查找
        // 找到X轴上第一个不小于入参的贝塞尔函数值，取得t的近似值
        float t = input;
        // If no step reaches the input, t stays at the last step tried, 4095/4096. For example,
        // step 2048 gives t = 0.5.
        for (int i = index; i < 4096; i++) {
            // 1 / 4096 = 0.000244140625
            t = i * 0.00024414062f;
            if (bezierValue(t, controlPoint1.x, controlPoint2.x) >= input) {
                index = i;
                break;
            }
        }
        // 并最终得出其y的值
        double results = bezierValue(t, controlPoint1.y, controlPoint2.y);
        // Resetting at the end lets the next run start the search from t = 0.
        if (input == 1) {
            index = 0;
        }
        return (float) results;
    }

    /**
     * 根据贝塞尔函数B(t) = (1-t)^3 * P0 + 3*(1-t)^2 * t * P1 + 3*(1-t) * t^2 * P2 + t^3 * P3
     * 取P0 = 0、P3 = 1化简得出
     *
     * @param s  t的值，范围为0~1
     * @param p1 P1点
     * @param p2 P2点
     * @return B(t)的值
     */
    public double bezierValue(double s, double p1, double p2) {
        return (3 * p1 * (1 - s) * (1 - s) * s) + (3 * p2 * (1 - s) * s * s) + (s * s * s);
    }
}
