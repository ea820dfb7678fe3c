/*
 * Runs one camera2 device that streams preview, TOF depth (DEPTH16) and raw frames into image
 * readers, sets custom request keys, and reports failures as numeric codes to an ErrorListener.
 * The surface view and image listeners are set first. setErrorListener then builds the custom keys
 * by reflection and asks for the device to open. onOpened runs startPreview, which creates the
 * readers, the capture session and a repeating request whose results are checked for TOF and
 * diffuser errors. A one-permit semaphore pairs each open with closeCamera, and loadNominalData
 * separately copies a calibration array from the camera characteristics into a CalibrationData.
 */
package com.vivo.arruler.core.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceView;

import com.vivo.arruler.core.util.Logger;
import com.vivo.arruler.core.util.ThreadUtils;
import com.vivo.arruler.data.application.MyApplication;
import com.vivo.arruler.data.model.CalibrationData;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera helper.
 */
public class CameraHelper {

    private static final String LOG_TAG = "a";

    //TOF API
    public static CaptureRequest.Key<Integer> tofRegisterKey = null;
    /**
     * These key fields are static, so all CameraHelper instances share them, and registerKeys
     * overwrites every one on each setErrorListener call; a field stays null when its reflective
     * construction failed.
     */
    public static CaptureRequest.Key<Integer> tofConfigKey = null;

    public static CaptureResult.Key<Integer> previewTofConfigKey = null;

    public static CaptureRequest.Key<Integer> tofAlgoKey = null;//深度算法
    public static CaptureRequest.Key<Integer> tofFillingKey = null;
    public static CaptureRequest.Key<Integer> sceneDetectKey = null;

    public static CaptureResult.Key<Integer> tofDistanceKey = null;//暂未用到
    public static CaptureRequest.Key<Integer> arrulerModeKey = null; //Arruler mode config
    public static CaptureResult.Key<Integer> tofErrorKey = null;//tof error

    public static CaptureResult.Key<Integer> tofDiffuserResultKey = null;//tof diffuser error

    private ImageReader previewReader = null;
    private ImageReader tofReader = null;
    private ImageReader rawReader = null;
    private ImageReader jpegReader = null;
    private ImageReader.OnImageAvailableListener previewListener = null;
    private ImageReader.OnImageAvailableListener tofListener = null;
    private ImageReader.OnImageAvailableListener rawListener = null;

    private SurfaceView surfaceView = null;

    private Handler handler;
    /**
     * One permit: openCameraDevice takes it, and onOpened, a failing open callback or an open
     * exception gives it back; closeCamera takes it for the whole close, so a close waits for an
     * open in progress.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);
    private CameraManager cameraManager;
    private CameraCharacteristics cameraCharacteristics;// All the information about the Camera's available stream configs, lens, and available capture settings
    private CameraDevice cameraDevice;
    private CameraCaptureSession cameraCaptureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    private String id;
    /**
     * Filled in place by loadNominalData and handed out by getCalibrationData as the same
     * instance.
     */
    CalibrationData calibrationData = new CalibrationData();
    private ErrorListener errorListener;
    private int state = -1;
    /**
     * Static single-thread executor shared by all instances; loadNominalData uses it only to run
     * the characteristics query so the wait can be bounded.
     */
    private static ExecutorService cameraExecutor = Executors.newSingleThreadExecutor();

    /**
     * Instantiates a new Camera helper.
     *
     * @param cameraId      the id of the Camera to initialize
     * @param handler       the handler
     * @param cameraManager the camera manager which will be used to open Camera
     */
    public CameraHelper(String cameraId, Handler handler, CameraManager cameraManager) {
        // Only stores its arguments; nothing is opened until setErrorListener.
        this.id = cameraId;
        this.handler = handler;
        this.cameraManager = cameraManager;
    }

    /**
     * Sets the error listener, registers the vendor keys and opens the camera.
     *
     * @param errorListener the error listener
     */
    public void setErrorListener(ErrorListener errorListener) {
        // The listener is assigned before the keys are built and the camera is opened, so key
        // failures (code 4) and open failures (codes 0, 2, 3) reach it.
        this.errorListener = errorListener;

        //register add key
        registerKeys();

        // Returns once the open is requested; the device opens later on the handler's thread, and
        // preview starts from onOpened.
        openCameraDevice();
    }

    /**
     * get CalibrationData.
     *
     * @return CalibrationData
     */
    public CalibrationData getCalibrationData() {
        return calibrationData;
    }


    /**
     * 加载calibrationData数据.
     *
     * @return true - success false - failed.
     */
    public boolean loadNominalData() {
        // Returns false, leaving calibrationData partly or wholly unchanged, when the key cannot
        // be built, the query fails or times out, the array is missing or too short, or any copy
        // throws; true only after every copy succeeds.
        try {
            CameraCharacteristics.Key<double[]> nominalDataKey = createCameraCharacteristicsKey("com.vivo.chi.override.NominalData", double[].class);

            if (nominalDataKey != null) {
                // The query runs on cameraExecutor as a FutureTask so that this caller can give up
                // after 2000 ms instead of blocking on the camera service.
                FutureTask<CameraCharacteristics> future = new FutureTask<>(new Callable() {
                    @Override
                    public CameraCharacteristics call() throws Exception {
                        return getCharacteristics();
                    }

                    private CameraCharacteristics getCharacteristics() throws Exception {
                        return cameraManager.getCameraCharacteristics(id);
                    }
                });
                cameraExecutor.execute(future);
                try {
                    // A timeout, an interruption or an exception thrown by the query all end in
                    // the catch below and a false result.
                    cameraCharacteristics = future.get(2000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                if (cameraCharacteristics == null) {
                    return false;
                }

                double[] nominalData = cameraCharacteristics.get(nominalDataKey);
                // Index 87 is the highest index read, so the length must be at least 88; an
                // 87-element array takes the else branch and logs "nominalData failfalse", while a
                // null array logs "nominalData failtrue".
                if (nominalData != null && nominalData.length > 87) {

                    //primary intrinsics
                    calibrationData.primaryIntrinsics[5 - 1] = (float) nominalData[83];
                    // Each target index is written as slot minus one, so slot 5 lands at array
                    // index 4; a target array shorter than nine entries makes these writes throw,
                    // and the outer catch returns false after a partial copy.
                    calibrationData.primaryIntrinsics[6 - 1] = (float) nominalData[84];
                    calibrationData.primaryIntrinsics[7 - 1] = (float) nominalData[85];
                    calibrationData.primaryIntrinsics[8 - 1] = (float) nominalData[86];
                    calibrationData.primaryIntrinsics[9 - 1] = (float) nominalData[87];
                    // Slots 1 to 4 take source indices 27, 31, 29 and 32 in that order, not
                    // consecutive indices, and each double is narrowed to float.
                    calibrationData.primaryIntrinsics[1 - 1] = (float) nominalData[27];
                    calibrationData.primaryIntrinsics[2 - 1] = (float) nominalData[31];
                    calibrationData.primaryIntrinsics[3 - 1] = (float) nominalData[29];
                    calibrationData.primaryIntrinsics[4 - 1] = (float) nominalData[32];

                    //secondary intrinsics
                    calibrationData.secondaryIntrinsics[5 - 1] = (float) nominalData[57];
                    calibrationData.secondaryIntrinsics[6 - 1] = (float) nominalData[58];
                    calibrationData.secondaryIntrinsics[7 - 1] = (float) nominalData[59];
                    calibrationData.secondaryIntrinsics[8 - 1] = (float) nominalData[60];
                    calibrationData.secondaryIntrinsics[9 - 1] = (float) nominalData[61];
                    // The secondary slots 1 to 4 likewise take the non-consecutive indices 18, 22,
                    // 20 and 23.
                    calibrationData.secondaryIntrinsics[1 - 1] = (float) nominalData[18];
                    calibrationData.secondaryIntrinsics[2 - 1] = (float) nominalData[22];
                    calibrationData.secondaryIntrinsics[3 - 1] = (float) nominalData[20];
                    calibrationData.secondaryIntrinsics[4 - 1] = (float) nominalData[23];

                    //rotation
                    calibrationData.rotation[1 - 1] = (float) nominalData[9];
                    // Rotation copies source indices 9 to 17 in order into array indices 0 to 8,
                    // and translation below copies indices 0 to 2 into 0 to 2.
                    calibrationData.rotation[2 - 1] = (float) nominalData[10];
                    calibrationData.rotation[3 - 1] = (float) nominalData[11];
                    calibrationData.rotation[4 - 1] = (float) nominalData[12];
                    calibrationData.rotation[5 - 1] = (float) nominalData[13];
                    calibrationData.rotation[6 - 1] = (float) nominalData[14];
                    calibrationData.rotation[7 - 1] = (float) nominalData[15];
                    calibrationData.rotation[8 - 1] = (float) nominalData[16];
                    calibrationData.rotation[9 - 1] = (float) nominalData[17];

                    //translation
                    calibrationData.translation[1 - 1] = (float) nominalData[0];
                    calibrationData.translation[2 - 1] = (float) nominalData[1];
                    calibrationData.translation[3 - 1] = (float) nominalData[2];

                } else {
                    Logger.error(LOG_TAG, "nominalData fail" + (nominalData == null));
                    return false;
                }
            } else {
                // Reached when createCameraCharacteristicsKey returned null; nothing is logged on
                // this path.
                return false;
            }
        } catch (Exception ex) {
            Logger.error(LOG_TAG, "all fail");

            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds the request keys and result keys by name through the reflective factories below; a
     * failed key is left null and reported with code 4, and startPreview later stops with code 4
     * if any of its five required keys is null.
     */
    private void registerKeys() {
        tofRegisterKey = this.createCaptureRequestKey("vivo.control.tof.register", Integer.class);
        tofConfigKey = this.createCaptureRequestKey("vivo.control.tofconfig", Integer.class);
        previewTofConfigKey = this.createCaptureResultKey("com.vivo.node.preview.tofconfig", Integer.class);
        tofAlgoKey = this.createCaptureRequestKey("vivo.control.tof.algo", Integer.class);
        tofFillingKey = this.createCaptureRequestKey("vivo.control.tof.filling", Integer.class);
        sceneDetectKey = this.createCaptureRequestKey("vivo.control.scenedetect", Integer.class);
        tofDistanceKey = this.createCaptureResultKey("vivo.control.tofdistance", Integer.class);
        arrulerModeKey = this.createCaptureRequestKey("vivo.control.arruler_mode", Integer.class);
        tofErrorKey = this.createCaptureResultKey("vivo.control.toferror", Integer.class);
        tofDiffuserResultKey = this.createCaptureResultKey("com.vivo.node.preview.tofDiffuserResult", Integer.class);
    }

    /**
     * Called by startPreview each time a device opens, so the readers are rebuilt per session; the
     * characteristics query here runs synchronously on the handler thread.
     */
    private void createReaders() {
        try {
            cameraCharacteristics = cameraManager.getCameraCharacteristics(id);
            if (cameraCharacteristics != null) {
                StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                //Init Preview Image Reader
                previewReader = ImageReader.newInstance(1440, 1080, ImageFormat.YUV_420_888, 2);
                // The preview reader holds at most 2 images, so its listener has to close each
                // image it acquires, because ImageReader throws IllegalStateException when more
                // are acquired; a listener set after this point is never attached.
                if (previewListener != null) {
                    previewReader.setOnImageAvailableListener(previewListener, handler);
                }

                //Init TOF Image Reader
                tofReader = ImageReader.newInstance(640, 480, ImageFormat.DEPTH16, 20);
                // The TOF and raw readers are 640x480 and hold up to 20 images each; like the
                // preview reader, they get a listener only if one was set before this runs.
                if (tofListener != null) {
                    tofReader.setOnImageAvailableListener(tofListener, handler);
                }

                //Init RAW Image Reader
                rawReader = ImageReader.newInstance(640, 480, ImageFormat.RAW_SENSOR, 20);
                if (rawListener != null) {
                    rawReader.setOnImageAvailableListener(rawListener, handler);
                }

                /*
                 * Largest available JPEG output size; the reader below uses a fixed size.
                 */
                List<Size> jpegList = Arrays.asList(map.getOutputSizes(ImageFormat.JPEG));
                // SizeComparator orders by pixel area, so for 4000x3000 and 1440x1080 it picks
                // 4000x3000; Collections.max throws NoSuchElementException on an empty list.
                Size jpegSize = Collections.max(jpegList, new SizeComparator());

                //Init JPEG Image Reader
                jpegReader = ImageReader.newInstance(1440, 1080, ImageFormat.JPEG, 20);
                // Each JPEG image is closed as soon as it arrives, which keeps the 20-image buffer
                // from filling; the repeating request never targets this surface.
                jpegReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image = reader.acquireNextImage();
                        if (image != null) {
                            image.close();
                        }
                    }
                }, handler);
            }
        } catch (CameraAccessException ex) {
            ex.printStackTrace();
            // Code 0; when no preview reader exists, startPreview's null check then ends preview
            // setup without a second report.
            if (errorListener != null) {
                errorListener.onError(0, "initReader catch CameraAccessException errMsg:" + ex.getMessage());
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void openCameraDevice() {
        // With no CameraManager the method returns without telling the listener.
        if (cameraManager == null) {
            return;
        }
        // A missing camera permission is reported as code 3 before any permit is taken.
        if (!ThreadUtils.hasCameraPermission()) {
            if (errorListener != null) {
                errorListener.onError(3, "openCamera checkSelfPermission error");
            }
            return;
        }

        try {
            // Waits up to 2500 ms for the permit, for instance while closeCamera holds it; on a
            // timeout, code 2 is sent and no open is attempted.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                if (errorListener != null) {
                    errorListener.onError(2, "cameraOpenCloseLock time out");
                }
                return;
            }

            Logger.debug(LOG_TAG, "!Camera! openCamera thread: " + Thread.currentThread());
            // All three callbacks run on the handler's thread, which is also where startPreview,
            // the readers and the capture callbacks run.
            cameraManager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice camera) {
                    // The device is stored before the permit is released, so a closeCamera that
                    // was waiting on the permit finds the device and closes it.
                    cameraDevice = camera;

                    cameraOpenCloseLock.release();
                    Logger.debug(LOG_TAG, "!Camera! onOpened thread: " + Thread.currentThread());

                    startPreview();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice camera) {
                    // A non-null field means onOpened already ran and released the permit, so only
                    // the device is closed; otherwise the open never finished and the permit still
                    // needs releasing here.
                    if (cameraDevice != null) {
                        cameraDevice.close();
                        cameraDevice = null;
                    } else { // still opening: onOpened has not released the lock
                        cameraOpenCloseLock.release();
                        camera.close();
                    }
                }

                @Override
                public void onError(@NonNull CameraDevice camera, int error) {
                    // Same handling as a disconnect; the camera error value is not passed to the
                    // ErrorListener.
                    if (cameraDevice != null) {
                        cameraDevice.close();
                        cameraDevice = null;
                    } else { // still opening: onOpened has not released the lock
                        cameraOpenCloseLock.release();
                        camera.close();
                    }
                }
            }, handler);

        } catch (CameraAccessException ex) {
            ex.printStackTrace();
            // openCamera threw, so no callback will release the permit taken above; it is released
            // here and code 0 is reported.
            cameraOpenCloseLock.release();
            if (errorListener != null) {
                errorListener.onError(0, "openCamera catch CameraAccessException errMsg:" + ex.getMessage());
            }
        } catch (InterruptedException ex) {
            // The wait in tryAcquire was interrupted before the permit was taken, so there is
            // nothing to release.
            ex.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(0, "openCamera catch InterruptedException errMsg:" + ex.getMessage());
            }
        }
    }

    /**
     * Runs from onOpened, so cameraDevice is set; surfaceView must already be set unless
     * MyApplication.previewWithoutSurface is true.
     */
    private void startPreview() {
        // Preview stops here with code 4 when any of these five keys failed to build in
        // registerKeys.
        if (tofRegisterKey == null || tofConfigKey == null
                || previewTofConfigKey == null || tofAlgoKey == null || tofFillingKey == null) {
            if (errorListener != null) {
                errorListener.onError(4, "startPreview param is null");
            }
            return;
        }

        try {
            // createReaders reports its own failures; if it left no preview or TOF reader, the
            // early return below ends setup without another report.
            createReaders();

            if (previewReader == null || tofReader == null) {
                return;
            }

            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            //the SurfaceView is only a target when previewing on it
            if (!MyApplication.previewWithoutSurface) {
                captureRequestBuilder.addTarget(surfaceView.getHolder().getSurface());
            }
            captureRequestBuilder.addTarget(previewReader.getSurface());
            captureRequestBuilder.addTarget(rawReader.getSurface());
            // The repeating request targets the optional surface view plus the preview, raw and
            // TOF readers, but not the JPEG reader.
            captureRequestBuilder.addTarget(tofReader.getSurface());

            Logger.debug(LOG_TAG, "!Camera! createCaptureSession");
            List<Surface> outputs;
            //the SurfaceView is only an output when previewing on it
            if (MyApplication.previewWithoutSurface) {
                // Session outputs must include every surface the request targets; the JPEG surface
                // is added as an output here even though it is not a target.
                outputs = Arrays.asList(previewReader.getSurface(), rawReader.getSurface(), tofReader.getSurface(), jpegReader.getSurface());
            } else {
                outputs = Arrays.asList(surfaceView.getHolder().getSurface(), previewReader.getSurface(), rawReader.getSurface(), tofReader.getSurface(), jpegReader.getSurface());
            }
            cameraDevice.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        Logger.debug(LOG_TAG, "!Camera! onConfigured");

                        // Kept so that closeCamera can stop and close the session.
                        cameraCaptureSession = session;

                        if (MyApplication.previewWithoutSurface) {
                            // The tofConfigKey value depends only on the surface flag: -1 without
                            // a surface view and 1 with one.
                            captureRequestBuilder.set(tofConfigKey, -1);
                        } else {
                            captureRequestBuilder.set(tofConfigKey, 1);
                        }

                        //tof register mode
                        captureRequestBuilder.set(tofRegisterKey, 0);

                        //disable tof filling
                        captureRequestBuilder.set(tofFillingKey, 0);

                        //scene detect
                        captureRequestBuilder.set(sceneDetectKey, 256);

                        //set Arruler mode
                        if (MyApplication.arrulerModeEnabled) {
                            // When the flag is off, arrulerModeKey is not set at all and the
                            // template's value, if any, stays.
                            captureRequestBuilder.set(arrulerModeKey, 1);
                        }

                        //disable OIS
                        if (!MyApplication.oisEnabled) {
                            // 0 is LENS_OPTICAL_STABILIZATION_MODE_OFF; with OIS enabled, the
                            // template's default mode is left as it is.
                            captureRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, 0);
                        }

                        //continuous AF, or AF off with focus at infinity
                        if (MyApplication.autoFocusEnabled) {
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        } else {
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0f);
                        }

                        // Pins auto-exposure to exactly 30 fps by giving the same lower and upper
                        // bound.
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(30, 30));

                        captureRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);

                        // The builder is built once here; later changes to captureRequestBuilder
                        // have no effect until setRepeatingRequest is called again.
                        cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                                super.onCaptureCompleted(session, request, result);
                                try {
                                    // Checked on every completed frame, so a lasting fault is
                                    // reported once per frame: a tofErrorKey of -202 gives code 5,
                                    // and a diffuser result of 1, 2 or 3 gives codes 6, 8 and 7
                                    // respectively, while any other value is ignored.
                                    if (result.get(tofErrorKey) != null && result.get(tofErrorKey) == -202) {
                                        errorListener.onError(5, "tof is error.");
                                    }
                                    if (result.get(tofDiffuserResultKey) != null) {
                                        if (1 == result.get(tofDiffuserResultKey)) {
                                            errorListener.onError(6, "diffuser is temporary error.");
                                        } else if (2 == result.get(tofDiffuserResultKey)) {
                                            errorListener.onError(8, "diffuser is oneday error.");
                                        } else if (3 == result.get(tofDiffuserResultKey)) {
                                            errorListener.onError(7, "diffuser is permanent error.");
                                        }
                                    }
                                } catch (Exception e) {
                                    // Exceptions are caught per frame so one bad result does not
                                    // stop later frames from being checked.
                                    e.printStackTrace();
                                }
                            }
                        }, handler);

                    } catch (CameraAccessException ex) {
                        ex.printStackTrace();
                        if (errorListener != null) {
                            // Failures of setRepeatingRequest and any other exception raised while
                            // configuring are both reported as code 0, with different messages.
                            errorListener.onError(0, "startPreview catch CameraAccessException1 errMsg:" + ex.getMessage());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (errorListener != null) {
                            errorListener.onError(0, "startPreview catch Exception errMsg:" + ex.getMessage());
                        }
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    if (errorListener != null) {
                        // Code 1 when the session cannot be built from the output list; the device
                        // stays open.
                        errorListener.onError(1, "startPreview onConfigureFailed");
                    }
                }
            }, handler);

        } catch (CameraAccessException ex) {
            ex.printStackTrace();
            if (errorListener != null) {
                // Covers createCaptureRequest and createCaptureSession throwing; the readers built
                // above stay open until closeCamera.
                errorListener.onError(0, "startPreview catch CameraAccessException2 errMsg:" + ex.getMessage());
            }
        }
    }

    /**
     * Sets on preview image.
     *
     * @param listener the listener
     */
    public void setPreviewListener(ImageReader.OnImageAvailableListener listener) {
        // Only stored here; createReaders attaches it when the preview reader is built, so it has
        // to be set before the device opens to take effect for that session.
        previewListener = listener;
    }

    /**
     * Sets on tof image.
     *
     * @param listener the listener
     */
    public void setTofListener(ImageReader.OnImageAvailableListener listener) {
        // Applies to the TOF reader under the same timing rule as setPreviewListener.
        tofListener = listener;
    }

    /**
     * Sets on raw image.
     *
     * @param listener the listener
     */
    public void setRawListener(ImageReader.OnImageAvailableListener listener) {
        // Applies to the raw reader under the same timing rule as setPreviewListener.
        rawListener = listener;
    }

    /**
     * Set surface view.
     *
     * @param surfaceView the SurfaceView
     */
    public void setSurfaceView(SurfaceView surfaceView) {
        // The holder's surface is used as both an output and a target unless
        // MyApplication.previewWithoutSurface is true.
        this.surfaceView = surfaceView;
    }

    /**
     * Close camera.
     */
    public void closeCamera() {
        Logger.error(LOG_TAG, "!Camera! closeCamera in thread: " + Thread.currentThread());
        try {
            // Waits without a timeout, so an open still in progress finishes or fails before the
            // session and device are torn down.
            cameraOpenCloseLock.acquire();

            long start = System.currentTimeMillis();
            if (cameraCaptureSession != null) {
                // The repeating request is stopped and any pending captures are aborted before the
                // session is closed.
                cameraCaptureSession.stopRepeating();
                cameraCaptureSession.abortCaptures();
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }
            Logger.debug(LOG_TAG, "!Camera! cameraHelper.cameraCaptureSession.close:" + (System.currentTimeMillis() - start));

            start = System.currentTimeMillis();
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            Logger.debug(LOG_TAG, "!Camera! cameraHelper.cameraDevice.close:" + (System.currentTimeMillis() - start));

        } catch (Exception ex) {
            // If teardown threw, the session is still closed here; the device field is left as it
            // was at the failure.
            ex.printStackTrace();
            if (cameraCaptureSession != null) {
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }
        } finally {
            //close image readers last
            try {
                // The readers are closed in finally, so they are released even when closing the
                // session or device failed.
                long start = System.currentTimeMillis();
                if (previewReader != null) {
                    previewReader.close();
                    previewReader = null;
                }
                if (tofReader != null) {
                    tofReader.close();
                    tofReader = null;
                }
                if (rawReader != null) {
                    rawReader.close();
                    rawReader = null;
                }
                if (jpegReader != null) {
                    jpegReader.close();
                    jpegReader = null;
                }
                Logger.debug(LOG_TAG, "!Camera! cameraHelper.reader.close:" + (System.currentTimeMillis() - start));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Released on every path, including after a failed acquire, so a later
            // openCameraDevice can take the permit.
            cameraOpenCloseLock.release();
            Logger.error(LOG_TAG, "!Camera! closeCamera finish in thread: " + Thread.currentThread());
        }
    }

    /**
     * 创建自定义TOF属性接口CaptureRequest
     *
     * @param name the key name
     * @param type the value type
     * @return the key, or null if it could not be created
     */
    public CaptureRequest.Key createCaptureRequestKey(String name, Class type) {
        // Calls the (String, Class) constructor of CaptureRequest.Key by reflection to build a key
        // for a custom name; on failure it returns null and, if a listener is set, reports code 4.
        CaptureRequest.Key key = null;
        try {
            key = (CaptureRequest.Key) CaptureRequest.Key.class.getDeclaredConstructor(String.class, Class.class)
                    .newInstance(name, type);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex) {
            ex.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(4, "createCaptureRequestKey error name--"+name+" errMsg:" + ex.getMessage());
            }
        }
        Logger.debug(LOG_TAG, "object:" + key);
        return key;
    }

    /**
     * 创建自定义TOF属性接口CaptureResult
     *
     * @param name the key name
     * @param type the value type
     * @return the key, or null if it could not be created
     */
    public CaptureResult.Key createCaptureResultKey(String name, Class type) {
        // Result-key counterpart of createCaptureRequestKey, with the same null return and code 4
        // report.
        CaptureResult.Key key = null;
        try {
            key = (CaptureResult.Key) CaptureResult.Key.class.getDeclaredConstructor(String.class, Class.class)
                    .newInstance(name, type);
        } catch (NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException ex) {
            ex.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(4, "createCaptureResultKey error name--"+name+" errMsg:" + ex.getMessage());
            }
        }
        Logger.debug(LOG_TAG, "object:" + key);
        return key;
    }

    /**
     * 创建自定义CameraCharacteristics接口Key
     *
     * @param name the key name
     * @param type the value type
     * @return the key, or null if it could not be created
     */
    public static CameraCharacteristics.Key createCameraCharacteristicsKey(String name, Class type) {
        // Static, so it works without an instance or a listener: each failure is only logged and
        // printed, and null is returned.
        CameraCharacteristics.Key key = null;
        try {
            key = (CameraCharacteristics.Key) CameraCharacteristics.Key.class
                    .getDeclaredConstructor(String.class, Class.class).newInstance(name, type);
        } catch (NoSuchMethodException ex) {
            Logger.debug(LOG_TAG, "NoSuchMethodException:" + ex);
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            Logger.debug(LOG_TAG, "InstantiationException:" + ex);
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            Logger.debug(LOG_TAG, "IllegalAccessException:" + ex);
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            Logger.debug(LOG_TAG, "InvocationTargetException:" + ex);
            ex.printStackTrace();
        }

        Logger.debug(LOG_TAG, "object:" + key);
        return key;
    }


    /**
     * Reports camera errors to the caller.
     */
    public interface ErrorListener {
        /**
         * Error deal method.
         *
         * @param errCode the error code
         * @param errMsg  the error message
         */
        void onError(int errCode, String errMsg);
    }

    /**
     * Orders sizes by pixel area only, so 1920x1080 and 1080x1920 compare as equal.
     */
    private static class SizeComparator implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            return compareArea(lhs, rhs);
        }

        /**
         * Each product is taken in long because int can overflow, for example 50000x50000 is
         * 2,500,000,000; 1440x1080 (1,555,200) against 640x480 (307,200) gives signum of a
         * positive value, which is 1.
         */
        public int compareArea(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
