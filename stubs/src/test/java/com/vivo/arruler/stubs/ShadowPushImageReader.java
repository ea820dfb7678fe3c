/*
 * Replaces the native buffer queue behind ImageReader with a queue of pushed frames: pushImage
 * queues a frame and posts the real image-available event, then acquiring runs nativeImageSetup,
 * which hands the frame's planes, size and timestamp to the image's shadow.
 */
package com.vivo.arruler.stubs;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the camera's buffer queue behind android.media.ImageReader (part of the TOF camera device, see TofCamera):
 * a shadow (SDK 35) that takes images pushed with chosen plane bytes, strides and timestamp into a reader the app made.
 * The real ImageReader/SurfaceImage Java code runs; only the native parts are replaced, and delivery goes through the
 * real ImageReader.postEventFromNative, so the app's OnImageAvailableListener runs on the handler the app registered.
 */
@Implements(value = ImageReader.class, isInAndroidSdk = false)
public class ShadowPushImageReader {
    private static final int ACQUIRE_SUCCESS = 0, ACQUIRE_NO_BUFS = 1, ACQUIRE_MAX_IMAGES = 2;
    private static final List<ImageReader> created = Collections.synchronizedList(new ArrayList<>());

    @RealObject private ImageReader reader;
    private final Deque<Frame> pending = new ArrayDeque<>();
    private final List<Image> acquired = new ArrayList<>();
    private Surface surface;

    /** One plane of a pushed frame. */
    public static final class PlaneData {
        final byte[] bytes; final int rowStride; final int pixelStride;
        PlaneData(byte[] bytes, int rowStride, int pixelStride) { this.bytes = bytes; this.rowStride = rowStride; this.pixelStride = pixelStride; }
    }

    static final class Frame {
        final long timestampNs; final int width; final int height; final PlaneData[] planes;
        Frame(long ts, int w, int h, PlaneData[] p) { timestampNs = ts; width = w; height = h; planes = p; }
    }

    public static PlaneData plane(byte[] bytes, int rowStride, int pixelStride) {
        return new PlaneData(bytes, rowStride, pixelStride);
    }

    /** The newest live reader with this format, or null. */
    public static ImageReader findReader(int imageFormat) {
        List<ImageReader> all;
        synchronized (created) { all = new ArrayList<>(created); }
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getImageFormat() == imageFormat) return all.get(i);
        }
        return null;
    }

    /** Queue a frame and fire the reader's OnImageAvailableListener (on its handler). */
    public static void pushImage(ImageReader reader, int width, int height, long timestampNs, PlaneData... planes) {
        ShadowPushImageReader s = Shadow.extract(reader);
        synchronized (s.pending) { s.pending.add(new Frame(timestampNs, width, height, planes)); }
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(reader)));
    }

    @Implementation
    protected void nativeInit(Object weakSelf, int w, int h, int maxImgs, long usage, int hardwareBufferFormat, int dataSpace) {
        // Ignores every size, count, usage and format argument and builds no native consumer,
        // unlike Android, which allocates a buffer queue from them; it only records the reader.
        created.add(reader);
    }

    @Implementation
    protected Surface nativeGetSurface() {
        // A plain Surface tied to no buffer queue, so nothing a producer draws into it reaches
        // this reader; only pushImage feeds frames.
        if (surface == null) surface = new Surface();
        return surface;
    }

    @Implementation
    protected int nativeImageSetup(Image image) {
        synchronized (pending) {
            if (acquired.size() >= reader.getMaxImages()) return ACQUIRE_MAX_IMAGES;
            Frame f = pending.poll();
            if (f == null) return ACQUIRE_NO_BUFS;
            acquired.add(image);
            ShadowPushSurfaceImage si = Shadow.extract(image);
            si.frame = f;
            ReflectionHelpers.setField(image, "mTimestamp", f.timestampNs);
            return ACQUIRE_SUCCESS;
        }
    }

    @Implementation
    protected void nativeReleaseImage(Image image) {
        synchronized (pending) { acquired.remove(image); }
    }

    @Implementation
    protected void nativeClose() {
        synchronized (pending) { pending.clear(); }
        created.remove(reader);
    }

    @Resetter
    public static void reset() {
        created.clear();
    }

    /** Shadow of the private inner class ImageReader$SurfaceImage: planes and size from the pushed frame. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowPushSurfaceImage {
        @RealObject private Object image;
        Frame frame;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> ctor = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            ctor.setAccessible(true);
            PlaneData[] src = frame == null ? new PlaneData[0] : frame.planes;
            Object planes = java.lang.reflect.Array.newInstance(planeClass, src.length);
            for (int i = 0; i < src.length; i++) {
                ByteBuffer buf = ByteBuffer.allocateDirect(src[i].bytes.length);
                buf.put(src[i].bytes).flip();
                java.lang.reflect.Array.set(planes, i, ctor.newInstance(image, src[i].rowStride, src[i].pixelStride, buf));
            }
            return planes;
        }

        @Implementation
        protected int nativeGetWidth() { return frame.width; }

        @Implementation
        protected int nativeGetHeight() { return frame.height; }

        @Implementation
        protected int nativeGetFormat(int readerFormat) { return readerFormat; }
    }
}
