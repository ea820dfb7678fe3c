package com.vivo.arruler.core.util;

import android.content.Context;
import android.opengl.GLES20;

public class GlShaderUtils {

    private static final String TAG = "m";

    /**
     * Checks if we've had an error inside of OpenGL ES, and if so what that error is.
     *
     * @param TAG   Log tag.
     * @param label Label to report in case of error.
     */
    public static void checkGlError(String TAG, String label) {
        int error;
        // GL can hold several error flags, and each glGetError clears one, so the loop drains all
        // of them.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Logger.error(TAG, label + ": glError " + error);
        }
    }

    /**
     * Converts a raw text resource into an OpenGL ES shader.
     *
     * @param TAG     Log tag.
     * @param context Used to get access to resources.
     * @param type    The type of shader we will be creating.
     * @param resId   The id of the raw resource holding the shader source.
     * @return The shader object handler.
     * @throws Exception If could not create shader.
     */
    public static int compileShader(String TAG, Context context, int type, int resId) throws Exception {

        String code = ResourceReader.readRawText(context, resId);

        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // A failed shader is deleted before the throw, so the caller never receives a handle it
        // would have to free.
        if (compileStatus[0] == 0) {
            Logger.error(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        // Also catches glCreateShader returning 0.
        if (shader == 0) {
            throw new Exception("Error creating shader.");
        }

        return shader;
    }
}
