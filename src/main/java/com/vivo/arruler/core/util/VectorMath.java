/*
 * Small vector helpers: a dot product of two pose translations and Euclidean lengths of 2D and 3D
 * components.
 */
package com.vivo.arruler.core.util;

import com.fentaria.sdk.arplus.Pose;

public class VectorMath {
    public static float dotProduct(Pose v1, Pose v2) {
        return v1.tx()*v2.tx()+v1.ty()*v2.ty()+v1.tz()*v2.tz();
    }

    public static double length2D(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }

    public static double length3D(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
