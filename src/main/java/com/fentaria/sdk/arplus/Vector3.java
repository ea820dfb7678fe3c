/*
 * Three-float vector over FloatArray, used for IMU samples and QuadRangle corners; the setters
 * write into the shared array, so changes show through getEle.
 */
package com.fentaria.sdk.arplus;

public class Vector3 extends FloatArray {
   public Vector3(float x, float y, float z) {
      super(new float[]{x, y, z});
   }

   public Vector3() {
      super(new float[]{0.0F, 0.0F, 0.0F});
   }

   /**
    * Wraps the given array as is; the getters and setters need at least three elements.
    */
   protected Vector3(float[] ele) {
      super(ele);
   }

   public float getX() {
      return this.ele[0];
   }

   public float getY() {
      return this.ele[1];
   }

   public float getZ() {
      return this.ele[2];
   }

   public void setZ(float z) {this.ele[2] = z;}

   public void setX(float x) {this.ele[0] = x;}

   public void setY(float y) {this.ele[1] = y;}
}
