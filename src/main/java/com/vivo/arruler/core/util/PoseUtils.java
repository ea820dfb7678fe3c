/*
 * Geometry helpers over AR poses and screen points: translation distance, translation midpoint and
 * pixel distance, with square roots taken by VectorMath.
 */
package com.vivo.arruler.core.util;

import com.fentaria.sdk.arplus.Pose;
import com.vivo.arruler.data.model.ScreenPoint;

public class PoseUtils {
    private static final float[] scratch3 = new float[3];
    private static final float[] scratch4 = new float[4];
    public static double distance(Pose p1, Pose p2) {
        // A null pose gives distance 0 rather than an error. Only translations are compared, so
        // rotation does not affect the result.
        if (p1 == null || p2 == null) {
            return 0;
        }
        double diffPose[] = new double[3];
        diffPose[0] = p1.tx()- p2.tx();
        diffPose[1] = p1.ty()- p2.ty();
        diffPose[2] = p1.tz()- p2.tz();
        return VectorMath.length3D(diffPose[0], diffPose[1], diffPose[2]);
    }

    public static Pose midpoint(Pose p1, Pose p2) {
        float tx = (p1.tx() + p2.tx()) / 2;
        float ty = (p1.ty() + p2.ty()) / 2;
        float tz = (p1.tz() + p2.tz()) / 2;
        return new Pose( tx ,  ty,  tz);
    }

    public static double distance2D(ScreenPoint p1, ScreenPoint p2) {
        // Symmetric in its arguments; for example, (0,0) and (3,4) give 5.
        return VectorMath.length2D(p2.x - p1.x, p2.y - p1.y);
    }
}
