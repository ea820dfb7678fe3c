/*
 * Native handle for one hit-test result from Session, giving hit pose, normal, the normal-angle
 * cosine, status codes and a derived QuadRangle.
 */
package com.fentaria.sdk.arplus;

public class HitResult extends imiCReference {
   protected HitResult(long ptr, boolean move) {
      super(ptr, move);
   }

   @Override
   protected void deleteCPtr(long ptr) {
      cDelete(ptr);
   }

   private static native void cDelete(long ptr);

   private static native long cNew();

   public native QuadRangle createQuadRangle();

   public native int getDepthStatus();

   public native Pose getHitPose();

   public native Pose getNormal();

   public native float getNormalAngleCos();

   public native int getResultStatus();

   public native boolean isAbsorbedResult();
}
