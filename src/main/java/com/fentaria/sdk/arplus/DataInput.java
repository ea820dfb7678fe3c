/*
 * Public, mutable description of one input frame for Session.IMIWorldTrack; the format fields pick
 * the native call, and the defaults describe 1440x1080 colour and 640x480 depth.
 */
package com.fentaria.sdk.arplus;

public class DataInput {
    public static final int COLOR_NV21 = 0;
    public static final int COLOR_RGB888 = 1;
    public static final int DEPTH_16 = 0;
    public byte[] colorData;
    public int colorFotmat = COLOR_NV21;
    public int colorHeight = 1080;
    public int colorWidth = 1440;
    public byte[] depthData;
    public int depthFotmat = DEPTH_16;
    public int depthHeight = 480;
    public int depthWidth = 640;
    public long timeStamp;
    public byte[] irData;
    public int depthMode = 0;

    public float af = 0;

}
