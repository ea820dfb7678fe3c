/*
 * Wraps a native image matrix behind a handle. The factory methods allocate a matrix of the given
 * rows, columns and element type through cNew, then fill it from a byte array, a ByteBuffer or
 * NV21 data. Type maps each depth and channel-count pair to the native type code; getType maps the
 * code back. shadow wraps an existing native pointer with move=false, while every constructor that
 * allocates passes true. Most queries, copies and raw-file I/O go straight to native methods.
 */
package com.fentaria.sdk.arplus;

import java.nio.ByteBuffer;

public class Mat extends imiCReference {
   /**
    * Depth codes passed to cvMakeType when building the Type constants.
    */
   private static final int CV_16S = 3;
   private static final int CV_16U = 2;
   private static final int CV_32F = 5;
   private static final int CV_32S = 4;
   private static final int CV_64F = 6;
   private static final int CV_8S = 1;
   private static final int CV_8U = 0;
   private static final int CV_USRTYPE1 = 7;

   public static Mat create(int rows, int cols, Mat.Type type) throws Exception {
      return new Mat(rows, cols, type.toNative());
   }

   public static Mat createFromArray(int rows, int cols, Mat.Type type, byte[] data) throws Exception {
      Mat mat = new Mat(rows, cols, type.toNative());
      mat.fillFromArray(data);
      return mat;
   }

   public static Mat createFromBuffer(int rows, int cols, Mat.Type type, ByteBuffer buffer) throws Exception {
      Mat mat = new Mat(rows, cols, type.toNative());
      mat.fillFromBuffer(buffer);
      return mat;
   }

   /**
    * Allocates a 3-channel 8-bit unsigned matrix and has the native side convert the NV21 bytes
    * into it.
    */
   public static Mat createFromNv21(int rows, int cols, byte[] data) throws Exception {
      Mat mat = new Mat(rows, cols, Mat.Type.CV_8UC3.toNative());
      mat.fillFromNv21(data);
      return mat;
   }

   private static native int cvMakeType(int depth, int cn);

   private native long fillFromNv21(byte[] data);

   /**
    * A native type code that matches no Type constant makes fromNative throw, and this method
    * returns null instead.
    */
   public Mat.Type getType() {
      try {
         return Mat.Type.fromNative(this.getTypeInternal());
      } catch (Exception e) {
         return null;
      }
   }

   private Mat(int rows, int cols, int type) {
      super(cNew(rows, cols, type), true);
   }

   protected Mat(long ptr, boolean move) {
      super(ptr, move);
   }

   /**
    * Wraps a native pointer without allocating, using move=false.
    */
   public static Mat shadow(long ptr) {
      return new Mat(ptr, false);
   }

   public Mat() {
      super(cNewEmpty(), true);
   }

   @Override
   protected void deleteCPtr(long ptr) {
      cDelete(getCPtr(this));
   }

   @Override
   public String toString() {
      // Calls four native getters; getType may print as null.
      return String.format("Matrix{dim=%d,type=%s,r=%d,c=%d}", this.getDims(), this.getType(), this.getRows(), this.getCols());
   }

   private static native void cDelete(long ptr);

   private static native long cNew(int rows, int cols, int type);

   private static native long cNewEmpty();

   public native long copyToArray(byte[] data);

   public native long copyToBuffer(ByteBuffer buffer);

   public native long fillFromArray(byte[] data);

   public native long fillFromBuffer(ByteBuffer buffer);

   public native boolean fillFromMat(Mat source, long length);

   public native int getChannels();

   public native int getCols();

   public native long getDataPtr();

   public native int getDims();

   public native int getRows();

   protected native int getTypeInternal();

   public native boolean loadFromRawFile(String path);

   public native boolean saveToRawFile(String path);

   /**
    * Each constant's code is computed by the native cvMakeType when the enum is initialized, so
    * the native library, which Session's static block loads, must already be loaded.
    */
   public static enum Type {
      CV_8UC1(Mat.cvMakeType(CV_8U, 1)),
      CV_8UC2(Mat.cvMakeType(CV_8U, 2)),
      CV_8UC3(Mat.cvMakeType(CV_8U, 3)),
      CV_8UC4(Mat.cvMakeType(CV_8U, 4)),
      CV_8SC1(Mat.cvMakeType(CV_8S, 1)),
      CV_8SC2(Mat.cvMakeType(CV_8S, 2)),
      CV_8SC3(Mat.cvMakeType(CV_8S, 3)),
      CV_8SC4(Mat.cvMakeType(CV_8S, 4)),
      CV_16UC1(Mat.cvMakeType(CV_16U, 1)),
      CV_16UC2(Mat.cvMakeType(CV_16U, 2)),
      CV_16UC3(Mat.cvMakeType(CV_16U, 3)),
      CV_16UC4(Mat.cvMakeType(CV_16U, 4)),
      CV_16SC1(Mat.cvMakeType(CV_16S, 1)),
      CV_16SC2(Mat.cvMakeType(CV_16S, 2)),
      CV_16SC3(Mat.cvMakeType(CV_16S, 3)),
      CV_16SC4(Mat.cvMakeType(CV_16S, 4)),
      CV_32SC1(Mat.cvMakeType(CV_32S, 1)),
      CV_32SC2(Mat.cvMakeType(CV_32S, 2)),
      CV_32SC3(Mat.cvMakeType(CV_32S, 3)),
      CV_32SC4(Mat.cvMakeType(CV_32S, 4)),
      CV_32FC1(Mat.cvMakeType(CV_32F, 1)),
      CV_32FC2(Mat.cvMakeType(CV_32F, 2)),
      CV_32FC3(Mat.cvMakeType(CV_32F, 3)),
      CV_32FC4(Mat.cvMakeType(CV_32F, 4)),
      CV_64FC1(Mat.cvMakeType(CV_64F, 1)),
      CV_64FC2(Mat.cvMakeType(CV_64F, 2)),
      CV_64FC3(Mat.cvMakeType(CV_64F, 3)),
      CV_64FC4(Mat.cvMakeType(CV_64F, 4));

      private final int mValue;

      private Type(int value) {
         this.mValue = value;
      }

      public int toNative() {
         return this.mValue;
      }

      /**
       * Linear search over the 28 constants; an unmatched code throws a plain Exception.
       */
      public static Mat.Type fromNative(int nativeInt) throws Exception {
         for(Mat.Type e : values()) {
            if(e.mValue == nativeInt) {
               return e;
            }
         }

         throw new Exception("Invalid Enum Value");
      }
   }
}
