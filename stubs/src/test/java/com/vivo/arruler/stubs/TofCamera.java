package com.vivo.arruler.stubs;

import static com.vivo.arruler.stubs.ShadowPushImageReader.plane;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Handler;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowTotalCaptureResult;

/**
 * Stand-in for vivo's TOF camera device, camera "7" (a colour camera with a time-of-flight depth sensor and the vendor
 * camera HAL), which exists only on the phone. install registers it with Robolectric's CameraManager: characteristics
 * holding the vendor NominalData calibration and a stream map with JPEG, YUV_420_888, RAW_SENSOR and DEPTH16. While the
 * app's capture session repeats a request, deliver renders one synced frame set of a scene (YUV 1440x1080, DEPTH16
 * 640x480 with the vendor flags in its first two bytes, RAW (IR) 640x480, one timestamp) into the ImageReaders the app
 * made, and sendResult gives the app's capture callback a result carrying the vendor TOF error keys.
 */
public final class TofCamera {
    public static final String ID = "7";
    /** Intrinsics at 640x480, the same for both streams: the HAL registers the depth to the colour image. */
    public static final double FX = 500, FY = 500, CX = 320, CY = 240;
    private static final int W = 640, H = 480, COLOR_W = 1440, COLOR_H = 1080;
    private static final int HAL_BLOB = 33, HAL_RAW16 = 32, HAL_PRIVATE = 34, HAL_YCBCR_420_888 = 35, HAL_Y16 = 0x20363159;

    /** What the camera looks at: the depth (m, along the optical axis) seen in direction (x, y, 1) of the camera's axes; <= 0 for nothing. */
    public interface Scene {
        double depth(double x, double y);
    }

    /** A flat surface n.P = distance; n is its unit normal in the camera's axes (x right, y down, z forward), away from the camera. */
    public static Scene surface(double nx, double ny, double nz, double distance) {
        return (x, y) -> distance / (nx * x + ny * y + nz);
    }

    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        StreamConfiguration[] outputs = {stream(HAL_BLOB, COLOR_W, COLOR_H), stream(HAL_YCBCR_420_888, COLOR_W, COLOR_H),
                stream(HAL_RAW16, W, H), stream(HAL_PRIVATE, COLOR_W, COLOR_H)};
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, none, none,
                new StreamConfiguration[] {stream(HAL_Y16, W, H)}, none, none,
                null, null, null, null, null, null, null, null, null, null, null, false));
        double[] nominal = new double[88];
        nominal[9] = nominal[13] = nominal[17] = 1; // rotation between the two cameras: none; translation 0-2: none
        for (int base : new int[] {18, 27}) {       // secondary (18-23) and primary (27-32) fx, cx, fy, cy
            nominal[base] = FX;
            nominal[base + 2] = CX;
            nominal[base + 4] = FY;
            nominal[base + 5] = CY;
        }
        shadow.set(new CameraCharacteristics.Key<>("com.vivo.chi.override.NominalData", double[].class), nominal);
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        manager.addCamera(ID, characteristics);
    }

    private static StreamConfiguration stream(int format, int width, int height) {
        return new StreamConfiguration(format, width, height, false);
    }

    /** Renders one frame set of the scene (null: the TOF reports no depth); false when the camera is not streaming. */
    public static boolean deliver(Scene scene, long timestampNs) {
        if (ShadowTofCaptureSession.callback == null) {
            return false;
        }
        byte[] depth = new byte[W * H * 2], ir = new byte[W * H * 2];
        int[] mm = new int[W * H];
        for (int v = 0; v < H; v++) {
            for (int u = 0; u < W; u++) {
                double z = scene == null ? 0 : scene.depth((u - CX) / FX, (v - CY) / FY);
                int k = v * W + u, d = z > 0 && z < 8.191 ? (int) Math.round(z * 1000) : 0;
                int sample = d == 0 ? 1 << 13 : d, amplitude = d == 0 ? 0 : (int) Math.min(1023, 200 / (z * z));
                mm[k] = d;
                depth[2 * k] = (byte) sample;
                depth[2 * k + 1] = (byte) (sample >> 8);
                ir[2 * k] = (byte) amplitude;
                ir[2 * k + 1] = (byte) (amplitude >> 8);
            }
        }
        depth[0] = (byte) (scene == null ? 1 : 0); // vendor flags: no depth in this frame,
        depth[1] = 0;                              // and the depth mode
        byte[] y = new byte[COLOR_W * COLOR_H], vu = new byte[COLOR_W * COLOR_H / 2];
        for (int row = 0; row < COLOR_H; row++) {
            for (int col = 0; col < COLOR_W; col++) {
                int d = mm[(int) (row / 2.25) * W + (int) (col / 2.25)];
                y[row * COLOR_W + col] = (byte) (d == 0 ? 16 : Math.max(40, 235 - d / 20));
            }
        }
        Arrays.fill(vu, (byte) 128);
        push(ImageFormat.YUV_420_888, COLOR_W, COLOR_H, timestampNs, plane(y, COLOR_W, 1), plane(vu, COLOR_W, 2), plane(vu, COLOR_W, 2));
        push(ImageFormat.DEPTH16, W, H, timestampNs, plane(depth, W * 2, 2));
        push(ImageFormat.RAW_SENSOR, W, H, timestampNs, plane(ir, W * 2, 2));
        return sendResult(null, null);
    }

    private static void push(int format, int width, int height, long timestampNs, ShadowPushImageReader.PlaneData... planes) {
        ImageReader reader = ShadowPushImageReader.findReader(format);
        if (reader != null) {
            ShadowPushImageReader.pushImage(reader, width, height, timestampNs, planes);
        }
    }

    /** Gives the app's capture callback a result with these vendor TOF keys (null: key absent); false when not streaming. */
    public static boolean sendResult(Integer tofError, Integer diffuserResult) {
        CameraCaptureSession.CaptureCallback callback = ShadowTofCaptureSession.callback;
        if (callback == null) {
            return false;
        }
        TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
        ShadowCaptureResult shadow = Shadow.extract(result);
        if (tofError != null) {
            shadow.set(new CaptureResult.Key<>("vivo.control.toferror", Integer.class), tofError);
        }
        if (diffuserResult != null) {
            shadow.set(new CaptureResult.Key<>("com.vivo.node.preview.tofDiffuserResult", Integer.class), diffuserResult);
        }
        CameraCaptureSession session = ShadowTofCaptureSession.session;
        CaptureRequest request = ShadowTofCaptureSession.request;
        // Only onCaptureCompleted reaches the callback here, with no onCaptureStarted before it,
        // unlike the camera2 framework, which reports the start of each capture first.
        ShadowTofCaptureSession.handler.post(() -> callback.onCaptureCompleted(session, request, result));
        return true;
    }

    /** The capture session of the device: keeps the repeating request and its callback while it streams. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class ShadowTofCaptureSession extends ShadowCameraCaptureSessionImpl {
        static volatile CameraCaptureSession.CaptureCallback callback;
        static CameraCaptureSession session;
        static CaptureRequest request;
        static Handler handler;

        @RealObject
        private CameraCaptureSession real;

        @Override
        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            ShadowTofCaptureSession.session = real;
            ShadowTofCaptureSession.request = request;
            ShadowTofCaptureSession.handler = handler;
            ShadowTofCaptureSession.callback = callback;
            return super.setRepeatingRequest(request, callback, handler);
        }

        @Implementation
        protected void stopRepeating() {
            // Only forgets the callback when this session is the one streaming, and does not call
            // super, whereas camera2's stopRepeating cancels the repeating request of the session
            // it is called on.
            if (session == real) {
                reset();
            }
        }

        /**
         * Does nothing here, so the repeating request and its callback stay in place, unlike
         * camera2, where abortCaptures discards pending and in-progress captures.
         */
        @Implementation
        protected void abortCaptures() {
        }

        @Override
        @Implementation
        protected void close() {
            stopRepeating();
            super.close();
        }

        @Resetter
        public static void reset() {
            callback = null;
            session = null;
        }
    }
}
