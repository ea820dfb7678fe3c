/*
 * Native handle for a four-corner shape, produced by HitResult.createQuadRangle, whose corners
 * come back as Vector3 values.
 */
package com.fentaria.sdk.arplus;

public class QuadRangle extends imiCReference {
   protected QuadRangle(long ptr, boolean move) {
      super(ptr, move);
   }

   @Override
   public String toString() {
      // The corners print as adjacent [x, y, z] groups in the order left-top, right-top,
      // right-bottom, left-bottom, with no separator.
      return "QuadRangle{" + this.getLeftTop() + this.getRightTop() + this.getRightBottom() + this.getLeftBottom() + "}";
   }

   @Override
   protected void deleteCPtr(long ptr) {
      cDelete(ptr);
   }

   private static native void cDelete(long ptr);

   private static native long cNew();

   public native Vector3 getLeftBottom();

   public native Vector3 getLeftTop();

   public native Vector3 getRightBottom();

   public native Vector3 getRightTop();
}
