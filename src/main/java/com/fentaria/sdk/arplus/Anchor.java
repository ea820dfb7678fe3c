/*
 * Java handle for a native anchor object; getPose asks the native side for its pose, and
 * deleteCPtr passes the handle to the native cDelete.
 */
package com.fentaria.sdk.arplus;

public class Anchor extends imiCReference {
   protected Anchor(long ptr, boolean move) {
      super(ptr, move);
   }

   @Override
   protected void deleteCPtr(long ptr) {
      cDelete(ptr);
   }

   private static native void cDelete(long ptr);

   private static native long cNew();

   public native Pose getPose();
}
