/*
 * Static entry point to the native tracking library, which is loaded when the class is
 * initialized. IMIWorldInit takes the sensor sizes, intrinsics and distortion arrays and reports
 * through the callback. IMIWorldTrack sends each DataInput frame to one of two native track calls,
 * and pushImuData feeds accelerometer and gyro samples. Hit tests return HitResult arrays; the
 * stop, resume, reset and release calls return booleans.
 */
package com.fentaria.sdk.arplus;

public class Session {
   protected static native Frame updateWorldTrack(byte[] colorFrame, byte[] depthFrame, long timeStamp);
   protected static native Frame updateWorldTrackforVivo(byte[] dataFrame, byte[] depthFrame,byte[] ir, long timeStamp,int mode ,float af);

   public static Frame IMIWorldTrack(DataInput dataIn) throws Exception {
      // NV21 colour with 16-bit depth goes to the variant that also takes IR data, depth mode and
      // af; RGB888 with 16-bit depth uses the plain variant; any other pairing returns null.
      return dataIn.colorFotmat == DataInput.COLOR_NV21 && dataIn.depthFotmat == DataInput.DEPTH_16 ? updateWorldTrackforVivo(dataIn.colorData, dataIn.depthData,dataIn.irData,dataIn.timeStamp,dataIn.depthMode,dataIn.af):(dataIn.colorFotmat == DataInput.COLOR_RGB888 && dataIn.depthFotmat == DataInput.DEPTH_16 ? updateWorldTrack(dataIn.colorData, dataIn.depthData, dataIn.timeStamp): null);
   }

   public static native int getImuPoseSubState();

   public static native int version();

   public static native void IMIWorldInit(IMIWorldInitFinised listenerInit, String paramDirPath, int depth_width, int depth_height, int color_width, int color_height, float[] depth_instrinic, float[] color_instrinic, float[] depth_dist, float[] color_dist, boolean need_view);

   public static native void setIsMeasuringFlag(boolean flag);

   public static native void pushImuData(long timeStamp, Vector3 accel, Vector3 gyro);

   public static native boolean IMIWorldRelease();

   public static native boolean IMIWorldResume();

   public static native boolean IMIWorldStop();

   public static native boolean IMIWorldReset();

   public static native void hitPoint(int z);

   public static native boolean isReseting();

   public static native HitResult[] hitTest(float x, float y);

   public static native HitResult[] hitTestFromColorImage(float x, float y);

   public static native HitResult[] hitTestEdge(float line0x, float line0y, float line1x, float line1y);

   public static native HitResult[] hitTestEdgeFromColorImage(float line0x, float line0y, float line1x, float line1y);

   public static native boolean IMIIsTrackStop();

   static {
      System.loadLibrary("slamvivo-all");
   }
}
