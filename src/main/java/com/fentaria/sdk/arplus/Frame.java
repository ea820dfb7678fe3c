/*
 * Native tracking result for one input frame, giving the camera, a status code and movement flags;
 * toString makes four native calls.
 */
package com.fentaria.sdk.arplus;

public class Frame extends imiCReference {
   protected Frame() {
      // Creates a new native frame, passing true as the move flag.
      super(cNew(), true);
   }

   protected Frame(long ptr, boolean move) {
      super(ptr, move);
   }

   @Override
   public String toString() {
      return "{imf=" + isMovingFast() + ", im=" + isMoving() + ", st=" + getStatus() + ", cam=" + getCamera() + "}";
   }

   @Override
   protected void deleteCPtr(long ptr) {
      cDelete(ptr);
   }

   private static native void cDelete(long ptr);

   private static native long cNew();

   public native Camera getCamera();

   public native int getStatus();

   public native boolean isMoving();

   public native boolean isMovingFast();
}
