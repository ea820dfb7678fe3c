/*
 * Draws the NV21 camera frame as a full-screen quad. init creates two textures, updateImage
 * uploads the Y plane and the interleaved VU plane into them, onSurfaceChanged sets texture
 * coordinates that rotate and crop, and draw binds both to samplers. All of it issues GLES20
 * calls, so it must run with the GL context current, after init.
 */
package com.vivo.arruler.core.render.renderer;

import android.content.Context;
import android.opengl.GLES20;

import com.vivo.arruler.R;

import java.nio.ByteBuffer;

/**
 * The camera image behind everything, from the NV21 frame.
 */
public class CameraRenderer extends GlRenderer {
    private static final float[] SCREEN = {-1, 1, 1, 1, -1, -1, 1, -1};
    private final int imageWidth;
    private final int imageHeight;
    private int textureY;
    private int textureVU;
    private float[] texCoords = {0, 1, 0, 0, 1, 1, 1, 0};

    public CameraRenderer(int imageWidth, int imageHeight) {
        super(R.raw.texture_vertex, R.raw.camera_fragment);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public void init(Context context) throws Exception {
        super.init(context);
        textureY = newTexture();
        textureVU = newTexture();
    }

    /**
     * The landscape image stands upright on the screen (image x runs down, image y from right to left), fills its
     * height and is cropped at the sides, as the measure controller projects the points.
     */
    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        // Half the visible share of the image's y axis: at 1080×2340 with a 640×480 image, 691,200
        // / 1,123,200 / 2 ≈ 0.308, so t spans about 0.192 to 0.808.
        float half = (float) (width * imageWidth) / (height * imageHeight) / 2;
        texCoords = new float[]{0, 0.5f + half, 0, 0.5f - half, 1, 0.5f + half, 1, 0.5f - half};
    }

    public void updateImage(byte[] nv21, int length) {
        int size = imageWidth * imageHeight;
        // A frame needs width×height luma bytes plus half as many chroma bytes, e.g. 460,800 for
        // 640×480; a shorter buffer is skipped and the previous frame stays.
        if (length < size * 3 / 2) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureY);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, imageWidth, imageHeight, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(nv21, 0, size));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureVU);
        // NV21 stores V and U interleaved at half resolution, so each two-byte LUMINANCE_ALPHA
        // texel carries V in luminance and U in alpha.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, imageWidth / 2, imageHeight / 2, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(nv21, size, size / 2));
    }

    public void draw() {
        use();
        bind(0, textureY, "u_TextureY");
        bind(1, textureVU, "u_TextureVU");
        drawArrays(GLES20.GL_TRIANGLE_STRIP, SCREEN, texCoords);
    }

    private void bind(int unit, int texture, String sampler) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // glUniform1i applies to the current program, which is why draw calls use() before bind.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, sampler), unit);
    }
}
