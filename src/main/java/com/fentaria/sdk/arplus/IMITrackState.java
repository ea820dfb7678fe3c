/*
 * Integer codes for tracking states; the ten values are all distinct and run from -2 to 7, with
 * the two negative codes for the first-frame and not-ready states.
 */
package com.fentaria.sdk.arplus;

public interface IMITrackState {
    public static final int NO_IMAGES_YET = 0;
    public static final int FIRST_FRAME_POSE = -2;
    public static final int SYSTEM_NOT_READY = -1;
    public static final int NOT_INITIALIZED = 1;
    public static final int CAMERA_POSE = 2;
    public static final int IMU_POSE = 3;
    public static final int INVALID_POSE = 4;
    public static final int KLT_POSE = 5;
    public static final int RESET_LOST_BY_FAST_MOVE = 6;
    public static final int RESET_LOST_BY_LOW_TEXTURE = 7;
}
