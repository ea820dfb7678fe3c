/*
 * Turns the camera pose held by the native tracker into OpenGL-style view and projection matrices,
 * using android.opengl.Matrix, which stores 16-element matrices in column-major order.
 */
package com.fentaria.sdk.arplus;

import android.opengl.Matrix;

public class Camera extends FloatArray {
   protected Camera(float[] data) {
      super(data);
   }

   public void getViewMatrix(float[] mat, int length) {
      // Arrays shorter than 16 are left untouched; the pose array from getEle must also hold at
      // least 16 values.
      if (mat.length >= 16) {
         for(int i = 0; i < 16; ++i) {
            mat[i] = this.getEle()[i];
         }

         float[] flipYZ = new float[]{1.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F};
         float[] m2 = new float[16];
         // Left-multiplying by diag(1,-1,-1,1) negates rows 1 and 2 of the matrix, which flips the
         // Y and Z axes; for example, translation (1,2,3) ends as (1,-2,-3).
         Matrix.multiplyMM(m2, 0, flipYZ, 0, mat, 0);
         mat[0] = m2[0];
         mat[1] = m2[1];
         mat[2] = m2[2];
         mat[3] = 0.0F;
         mat[4] = m2[4];
         mat[5] = m2[5];
         mat[6] = m2[6];
         mat[7] = 0.0F;
         mat[8] = m2[8];
         mat[9] = m2[9];
         mat[10] = m2[10];
         mat[11] = 0.0F;
         mat[12] = mat[12];
         mat[13] = -mat[13];
         mat[14] = -mat[14];
         mat[15] = 1.0F;
      }
   }

   /**
    * Builds a perspective matrix from pinhole intrinsics; for example, fx=500, width=1000 gives
    * ret[0]=1, and cx=500 gives ret[8]=0; near=0.1, far=100 gives ret[10]≈-1.002 and
    * ret[14]≈-0.2002.
    */
   public float[] getPorjectionMatrix(float fx, float fy, float cx, float cy, float width, float height, float near, float far) {
      float ret[] = new float[16];
      ret[0] = 2*fx/width;
      ret[1]=0;
      ret[2] = 0;
      ret[3] = 0;

      ret[4] = 0;
      ret[5] = 2*fy/height;
      ret[6] = 0;
      ret[7] = 0;

      ret[8] = 1-2*cx/width;
      ret[9] = 2*cy/height-1;
      ret[10] = -(far+near)/(far-near);
      ret[11] = -1;

      ret[12] = 0;
      ret[13] = 0;
      ret[14] = -2*far*near/(far-near);
      ret[15] = 0;

      return ret;
   }

   public native Pose getPose();
}
