package com.fentaria.sdk.arplus;

import android.util.Log;

public class Pose extends FloatArray {
   public Pose(float x, float y, float z) { super(new float[]{x,y,z}); }

   public Pose(float[] translationIn, float[] rotationIn)
   {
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

   public float tx() {
      return this.ele[0];
   }

   public float ty() {
      return this.ele[1];
   }

   public float tz() {
      return this.ele[2];
   }

   float distance(Pose pose) {
      float x = pose.ele[0] - this.ele[0];
      float y = pose.ele[1] - this.ele[1];
      float z = pose.ele[2] - this.ele[2];
      return (float)Math.sqrt(x * x + y * y + z * z);
   }
}
