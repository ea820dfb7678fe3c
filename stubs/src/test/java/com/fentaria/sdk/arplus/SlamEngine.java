package com.fentaria.sdk.arplus;

import java.io.File;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the SLAM engine, the native library slamvivo-all behind com.fentaria.sdk.arplus, which exists only on
 * the phone. Robolectric shadows of Session, Frame, HitResult and Camera implement the natives the app calls, in the
 * engine's plainest form: the camera only turns, with the gyro data pushed through Session.pushImuData, and hitTest
 * back-projects the latest depth frame with the intrinsics IMIWorldInit was given. A length measured between two hits
 * thus comes from the depth frames and the phone's turning.
 * The engine tracks on the IMU alone (IMU_POSE) while the phone turns fast, or while the depth frame has nothing at its
 * centre (nothing within the sensor's range, or a frame without depth).
 * Axes: the camera's are OpenCV's (x right, y down, z forward, metres, landscape sensor); the world is the camera's
 * frame at init or reset, with its origin put off the camera (the app's cursor divides by the part of the hit point
 * across the surface's normal, zero for a hit straight ahead of the origin).
 */
public final class SlamEngine {
    private static final int START_FRAMES = 5;   // frames reported NOT_INITIALIZED after init or reset
    private static final float FAST = 2f;        // rad/s: faster turns track on the IMU alone (IMU_POSE)
    private static final long RESET_NS = 50_000_000L;
    private static final float COLOR_TO_DEPTH = 2.25f; // colour 1440x1080 over depth 640x480
    private static final float NEAR = 0.25f, FAR = 4f;
    private static final double[] ORIGIN = {0.37, 1.41, -0.23}; // the camera's position in the world
    private static final Object LOCK = new Object();

    private static float[] intrinsics;           // fx, fy, cx, cy, k1.. at 640x480
    private static boolean stopped;
    private static double[] rotation = identity(); // camera to world, row-major
    private static double[] omega = new double[3]; // latest angular velocity, camera axes
    private static long imuTime;
    private static int frames;
    private static long resetEnd;
    private static byte[] depth;                   // latest DEPTH16 frame, little-endian
    private static int depthWidth;

    private static double[] identity() {
        return new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
    }

    private static void restart() {
        rotation = identity();
        frames = 0;
    }

    private static boolean fast() {
        return Math.sqrt(omega[0] * omega[0] + omega[1] * omega[1] + omega[2] * omega[2]) > FAST;
    }

    /** R = R * exp([w]x dt) (Rodrigues). */
    private static void turn(double[] w, double dt) {
        double angle = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]) * dt;
        if (angle == 0) {
            return;
        }
        double x = w[0] * dt / angle, y = w[1] * dt / angle, z = w[2] * dt / angle;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        double[] e = {t * x * x + c, t * x * y - s * z, t * x * z + s * y,
                t * x * y + s * z, t * y * y + c, t * y * z - s * x,
                t * x * z - s * y, t * y * z + s * x, t * z * z + c};
        double[] r = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = rotation[i * 3] * e[j] + rotation[i * 3 + 1] * e[3 + j] + rotation[i * 3 + 2] * e[6 + j];
            }
        }
        rotation = r;
    }

    /** Median depth (m) of the valid samples in the 5x5 window at depth pixel (u, v), or 0. */
    private static double depthAt(float u, float v) {
        int height = depth.length / 2 / depthWidth;
        int cu = Math.round(u), cv = Math.round(v), n = 0;
        int[] mm = new int[25];
        for (int j = cv - 2; j <= cv + 2; j++) {
            for (int i = cu - 2; i <= cu + 2; i++) {
                int k = j * depthWidth + i;
                if (i < 0 || j < 0 || i >= depthWidth || j >= height || k == 0) {
                    continue; // out of the frame, or pixel 0, which holds the flags
                }
                int s = (depth[2 * k] & 0xff) | (depth[2 * k + 1] & 0xff) << 8;
                if ((s & 0x1FFF) != 0 && s >> 13 != 1) { // confidence 1 is 0 %
                    mm[n++] = s & 0x1FFF;
                }
            }
        }
        if (n == 0) {
            return 0;
        }
        Arrays.sort(mm, 0, n);
        return mm[n / 2] / 1000.0;
    }

    /** The camera-frame point seen at depth pixel (u, v), or null. */
    private static double[] point(float u, float v) {
        double z = depthAt(u, v);
        return z == 0 ? null : new double[] {(u - intrinsics[2]) * z / intrinsics[0], (v - intrinsics[3]) * z / intrinsics[1], z};
    }

    private static double[] toWorld(double[] p, boolean direction) {
        double[] w = new double[3];
        for (int i = 0; i < 3; i++) {
            w[i] = rotation[i * 3] * p[0] + rotation[i * 3 + 1] * p[1] + rotation[i * 3 + 2] * p[2] + (direction ? 0 : ORIGIN[i]);
        }
        return w;
    }

    private static HitResult hit(float x, float y) {
        HitResult result = new HitResult(0, false);
        ShadowHitResult s = Shadow.extract(result);
        float u = x / COLOR_TO_DEPTH, v = y / COLOR_TO_DEPTH;
        double[] p = depth == null ? null : point(u, v);
        double[] a = p == null ? null : point(u + 4, v), b = p == null ? null : point(u - 4, v);
        double[] c = p == null ? null : point(u, v + 4), d = p == null ? null : point(u, v - 4);
        if (a == null || b == null || c == null || d == null) {
            s.resultStatus = 1;
            s.depthStatus = 1;
            return result;
        }
        double[] e = {a[0] - b[0], a[1] - b[1], a[2] - b[2]}, f = {c[0] - d[0], c[1] - d[1], c[2] - d[2]};
        double[] n = {e[1] * f[2] - e[2] * f[1], e[2] * f[0] - e[0] * f[2], e[0] * f[1] - e[1] * f[0]};
        double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        double sign = n[0] * p[0] + n[1] * p[1] + n[2] * p[2] > 0 ? -len : len; // faces the camera
        s.depthStatus = p[2] < NEAR ? 0 : p[2] > FAR ? 1 : 2;
        s.hit = toWorld(p, false);
        s.normal = toWorld(new double[] {n[0] / sign, n[1] / sign, n[2] / sign}, true);
        return result;
    }

    /** World to camera, 16 floats column-major: R' and -R't. */
    private static float[] cameraMatrix() {
        float[] m = new float[16];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                m[c * 4 + r] = (float) rotation[c * 3 + r];
            }
            m[12 + r] = (float) -(rotation[r] * ORIGIN[0] + rotation[3 + r] * ORIGIN[1] + rotation[6 + r] * ORIGIN[2]);
        }
        m[15] = 1;
        return m;
    }

    private static Pose pose(double[] p) {
        return new Pose((float) p[0], (float) p[1], (float) p[2]);
    }

    @Implements(value = Session.class, isInAndroidSdk = false)
    public static class ShadowSession {
        @Implementation
        protected static void IMIWorldInit(IMIWorldInitFinised listener, String paramDirPath, int dw, int dh, int cw, int ch,
                float[] depthIntrinsics, float[] colorIntrinsics, float[] depthDist, float[] colorDist, boolean needView) {
            int ret = paramDirPath == null ? IMIWorldInitFinised.ERR_ParamDirPathIsNull
                    : new File(paramDirPath, "params.yaml").canRead() ? IMIWorldInitFinised.SUCCESS : IMIWorldInitFinised.ERR_OpenParamFail;
            if (ret == IMIWorldInitFinised.SUCCESS) {
                synchronized (LOCK) {
                    intrinsics = depthIntrinsics.clone();
                    stopped = false;
                    restart();
                }
            }
            listener.onFinish(ret);
        }

        @Implementation
        protected static Frame updateWorldTrackforVivo(byte[] color, byte[] depthFrame, byte[] ir, long timeStamp, int mode, float af) {
            synchronized (LOCK) {
                if (intrinsics == null || stopped || color == null) {
                    return null;
                }
                if (depthFrame != null) {
                    depth = depthFrame.clone();
                    depthWidth = depthFrame.length / 2 / 480;
                }
                frames++;
                Frame frame = new Frame(0, false);
                ShadowFrame s = Shadow.extract(frame);
                s.movingFast = fast();
                boolean blind = depth == null || depthAt(depthWidth / 2f, 240) == 0; // nothing in sight: the IMU alone
                s.status = frames <= START_FRAMES ? IMITrackState.NOT_INITIALIZED
                        : s.movingFast || blind ? IMITrackState.IMU_POSE : IMITrackState.CAMERA_POSE;
                s.camera = cameraMatrix();
                return frame;
            }
        }

        @Implementation
        protected static void pushImuData(long timeStamp, Vector3 accel, Vector3 gyro) {
            float[] w = gyro.getEle();
            synchronized (LOCK) {
                omega = new double[] {-w[1], -w[0], -w[2]}; // device axes to the back camera's (sensor turned 90 degrees)
                if (imuTime != 0 && timeStamp > imuTime) {
                    turn(omega, (timeStamp - imuTime) * 1e-9);
                }
                imuTime = timeStamp;
            }
        }

        @Implementation
        protected static HitResult[] hitTest(float x, float y) {
            synchronized (LOCK) {
                return intrinsics == null ? null : new HitResult[] {hit(x, y)};
            }
        }

        @Implementation
        protected static boolean IMIWorldReset() {
            synchronized (LOCK) {
                restart();
                resetEnd = System.nanoTime() + RESET_NS;
                return true;
            }
        }

        @Implementation
        protected static boolean isReseting() {
            synchronized (LOCK) {
                return System.nanoTime() < resetEnd;
            }
        }

        @Implementation
        protected static boolean IMIWorldStop() {
            synchronized (LOCK) {
                stopped = true;
                return true;
            }
        }

        @Implementation
        protected static boolean IMIWorldResume() {
            synchronized (LOCK) {
                stopped = false;
                return true;
            }
        }

        @Implementation
        protected static boolean IMIIsTrackStop() {
            synchronized (LOCK) {
                return stopped;
            }
        }

        @Implementation
        protected static boolean IMIWorldRelease() {
            reset();
            return true;
        }

        @Implementation
        protected static int getImuPoseSubState() {
            return 0;
        }

        @Resetter
        public static void reset() {
            synchronized (LOCK) {
                intrinsics = null;
                depth = null;
                stopped = false;
                omega = new double[3];
                imuTime = 0;
                resetEnd = 0;
                restart();
            }
        }
    }

    @Implements(value = Frame.class, isInAndroidSdk = false)
    public static class ShadowFrame {
        int status;
        boolean movingFast;
        float[] camera;

        @Implementation
        protected int getStatus() {
            return status;
        }

        @Implementation
        protected boolean isMovingFast() {
            return movingFast;
        }

        @Implementation
        protected Camera getCamera() {
            return new Camera(camera);
        }
    }

    @Implements(value = HitResult.class, isInAndroidSdk = false)
    public static class ShadowHitResult {
        int resultStatus;
        int depthStatus;
        double[] hit;
        double[] normal;

        @Implementation
        protected int getResultStatus() {
            return resultStatus;
        }

        @Implementation
        protected int getDepthStatus() {
            return depthStatus;
        }

        @Implementation
        protected Pose getHitPose() {
            return hit == null ? null : pose(hit);
        }

        @Implementation
        protected Pose getNormal() {
            return normal == null ? null : pose(normal);
        }
    }

    @Implements(value = Camera.class, isInAndroidSdk = false)
    public static class ShadowCamera {
        @RealObject
        private Camera camera;

        /** The camera's position in the world: -R't of its world-to-camera matrix. */
        @Implementation
        protected Pose getPose() {
            float[] m = camera.getEle();
            double[] p = new double[3];
            for (int i = 0; i < 3; i++) {
                p[i] = -(m[i * 4] * m[12] + m[i * 4 + 1] * m[13] + m[i * 4 + 2] * m[14]);
            }
            return pose(p);
        }
    }
}
