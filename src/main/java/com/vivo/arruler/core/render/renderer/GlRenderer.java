package com.vivo.arruler.core.render.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.vivo.arruler.core.util.GlShaderUtils;
import com.vivo.arruler.data.model.Measurement;
import com.vivo.arruler.data.model.ScreenPoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * What the renderers share: one shader program built from two raw sources, the view size, and the drawing of
 * shapes and bitmaps with it. Screen points are pixels with y down.
 */
public abstract class GlRenderer {
    private static final String TAG = "GlRenderer";
    static final float[] WHITE = {1f, 1f, 1f};
    static final float[] YELLOW = {1f, 220 / 255f, 0f};
    // a bitmap's corners as a triangle strip: top-left, top-right, bottom-left, bottom-right
    static final float[] QUAD = {0, 0, 1, 0, 0, 1, 1, 1};
    private static final float LINE_WIDTH = 6f;

    private final int vertexShader;
    private final int fragmentShader;
    private final FloatBuffer positions = newBuffer();
    private final FloatBuffer texCoords = newBuffer();
    /**
     * Each bitmap is uploaded once; if a cached bitmap's pixels change later, the first upload
     * keeps showing.
     */
    private final HashMap<Bitmap, Integer> textures = new HashMap<>();
    int program;
    int width;
    int height;

    GlRenderer(int vertexShader, int fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    private static FloatBuffer newBuffer() {
        // Room for four 2D vertices of four bytes each, the most any draw passes; direct and
        // native-ordered because GL reads it from memory.
        return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void init(Context context) throws Exception {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, GlShaderUtils.compileShader(TAG, context, GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, GlShaderUtils.compileShader(TAG, context, GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new Exception("Error linking program: " + GLES20.glGetProgramInfoLog(program));
        }
        // Emptied on each init so every bitmap is uploaded again rather than bound by an id from
        // before.
        textures.clear();
    }

    public void onSurfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Makes the program current; colours blend premultiplied, as bitmaps are uploaded.
     */
    void use() {
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /**
     * Draws vertices in normalized device coordinates, with texture coordinates for the textured programs.
     */
    void drawArrays(int mode, float[] xy, float[] uv) {
        setAttribute("a_Position", positions, xy);
        if (uv != null) {
            setAttribute("a_TexCoord", texCoords, uv);
        }
        GLES20.glDrawArrays(mode, 0, xy.length / 2);
        GlShaderUtils.checkGlError(TAG, "draw");
    }

    private void setAttribute(String name, FloatBuffer buffer, float[] values) {
        int location = GLES20.glGetAttribLocation(program, name);
        // Resets position and limit so no vertex from an earlier draw is left.
        buffer.clear();
        buffer.put(values).flip();
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, buffer);
        GLES20.glEnableVertexAttribArray(location);
    }

    /**
     * Draws in one colour (color program); with a point size, GL_POINTS are round dots of that many pixels.
     */
    void drawColored(int mode, float[] xy, float[] rgb, float alpha, float pointSize) {
        use();
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "u_Color"), rgb[0], rgb[1], rgb[2], alpha);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "u_PointSize"), pointSize);
        drawArrays(mode, xy, null);
    }

    /**
     * Draws a line between two screen points as a quad LINE_WIDTH pixels wide.
     */
    void drawLine(ScreenPoint a, ScreenPoint b, float[] rgb, float alpha) {
        float length = (float) Math.hypot(b.x - a.x, b.y - a.y);
        // Coinciding ends would divide by zero and give NaN vertices.
        if (length == 0) {
            return;
        }
        // Half the width along the unit normal. From (0,0) to (10,0): length 10, nx 0, ny 3, so
        // the strip spans y -3 to 3.
        float nx = (a.y - b.y) / length * LINE_WIDTH / 2;
        float ny = (b.x - a.x) / length * LINE_WIDTH / 2;
        drawColored(GLES20.GL_TRIANGLE_STRIP, new float[]{ndcX(a.x + nx), ndcY(a.y + ny), ndcX(a.x - nx), ndcY(a.y - ny),
                ndcX(b.x + nx), ndcY(b.y + ny), ndcX(b.x - nx), ndcY(b.y - ny)}, rgb, alpha, 0);
    }

    /**
     * Draws a bitmap (texture program) w x h pixels, centred on a screen point and turned by angle degrees.
     */
    void drawBitmap(Bitmap bitmap, float cx, float cy, float w, float h, double angle) {
        use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureOf(bitmap));
        // Screen y runs down, so a positive angle turns the bitmap clockwise.
        float cos = (float) Math.cos(Math.toRadians(angle));
        float sin = (float) Math.sin(Math.toRadians(angle));
        float[] xy = new float[8];
        for (int i = 0; i < 8; i += 2) {
            float u = (QUAD[i] - 0.5f) * w;
            float v = (QUAD[i + 1] - 0.5f) * h;
            xy[i] = ndcX(cx + u * cos - v * sin);
            xy[i + 1] = ndcY(cy + u * sin + v * cos);
        }
        // QUAD also serves as texture coordinates, so the bitmap's top row lands at the top
        // corners.
        drawArrays(GLES20.GL_TRIANGLE_STRIP, xy, QUAD);
    }

    private int textureOf(Bitmap bitmap) {
        Integer id = textures.get(bitmap);
        if (id == null) {
            id = newTexture();
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            textures.put(bitmap, id);
        }
        return id;
    }

    /**
     * Creates a texture, bound, with linear filtering, clamped at its edges.
     */
    int newTexture() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        // No mipmaps are made, so the min filter must not need them; GLES 2.0 also needs clamped
        // edges for non-power-of-two bitmaps.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return id[0];
    }

    /**
     * With width 1080, x 0 maps to -1 and x 540 to 0.
     */
    float ndcX(float x) {
        return 2 * x / width - 1;
    }

    /**
     * Flips y: with height 2000, y 0 maps to 1, the top of the view.
     */
    float ndcY(float y) {
        return 1 - 2 * y / height;
    }

    /**
     * The angle of a label along its line, turned half round when the line runs leftwards so that it reads upright.
     */
    static double labelAngle(Measurement m) {
        // Degrees clockwise on screen from the +x axis, as drawBitmap turns; from (0,0) to (10,10)
        // gives 45.
        double angle = Math.toDegrees(Math.atan2(m.end.y - m.start.y, m.end.x - m.start.x));
        return m.flipped ? angle + 180 : angle;
    }
}
