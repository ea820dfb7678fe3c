package com.vivo.arruler.data.model;

/**
 * The TOF camera calibration (vendor NominalData): intrinsics [fx, fy, cx, cy, k1..k5] of the two cameras
 * (640x480 pixels), the rotation (3x3, row-major) and translation between them.
 */
public class CalibrationData {
    /**
     * Nine floats each, in the order fx, fy, cx, cy, then k1..k5.
     */
    public final float[] primaryIntrinsics = new float[9];
    public final float[] secondaryIntrinsics = new float[9];
    public final float[] rotation = new float[9];
    /**
     * Three values, one per axis.
     */
    public final float[] translation = new float[3];
}
