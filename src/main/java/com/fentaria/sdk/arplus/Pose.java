/*
 * Pose values as a float array in one of two shapes: three elements for a translation only, or a
 * 4x4 column-major matrix with rotation in the upper 3x3 and translation in elements 12 to 14. tx,
 * ty and tz read the translation from either shape, so distance works across the two.
 */
package com.fentaria.sdk.arplus;

import android.util.Log;

public class Pose extends FloatArray {
   public Pose(float x, float y, float z) { super(new float[]{x,y,z}); }

   public Pose(float[] translationIn, float[] rotationIn)
   {
      // The nine rotation values fill the first three columns in order, each column padded with 0,
      // and the last column is the translation with 1.
      super(new float[]{rotationIn[0], rotationIn[1],rotationIn[2],0,
              rotationIn[3], rotationIn[4],rotationIn[5],0,
              rotationIn[6], rotationIn[7],rotationIn[8],0,
              translationIn[0], translationIn[1],translationIn[2],1});
      if(translationIn.length <3 || rotationIn.length<9)
      {
         Log.e("get error!", "Error length for pose !!!!!!!");
      }
   }
   float[] getRotationQuaternion()
   {
      float[] q = {0,0,0,0};
      return q;
   }


   protected Pose(float[] data) {
      super(data);
   }

   // the translation: the whole of a 3-element pose, elements 12-14 of a 4x4 one
   private int translationStart() {
      return this.ele.length == 16 ? 12 : 0;
   }

   public float tx() {
      return this.ele[translationStart()];
   }

   public float ty() {
      return this.ele[translationStart() + 1];
   }

   public float tz() {
      return this.ele[translationStart() + 2];
   }

   /**
    * Euclidean distance between the two translations; for example, (0,0,0) and (3,4,0) give 5.
    */
   float distance(Pose pose) {
      float x = pose.tx() - this.tx();
      float y = pose.ty() - this.ty();
      float z = pose.tz() - this.tz();
      return (float)Math.sqrt(x * x + y * y + z * z);
   }
}
