/*
 * Draws four 80-degree arcs around the view centre on an ellipse whose height is three quarters of
 * its width. setSize must be called first to fix the centre. setProgress then sets the radius as a
 * fraction of half the width and scales the stroke by the same factor, while a non-positive scale
 * only dims the colour and keeps the last shape.
 */
package com.vivo.arruler.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.vivo.arruler.R;

public class CircularView extends View {

    /**
     * radius and arcHeight stay 0 until setProgress gets a positive scale, and onDraw draws
     * nothing while radius is 0.
     */
    private int viewHeight, viewWidth, radius, arcHeight;
    private int centerX, centerY;
    private Paint paint;
    private int strokeWidth = 20;
    private Context context;

    public CircularView(Context context) {
        this(context, null);
    }

    public CircularView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        if(context != null) {
            paint.setColor(context.getColor(R.color.color_white_80));
        }
        paint.setStyle(Paint.Style.STROKE);
        //画笔宽度
        paint.setStrokeWidth(strokeWidth);
    }

    public void setSize(int w, int h) {
        if (viewHeight != h || viewWidth != w) {
            viewHeight = h;
            viewWidth = w;
            centerX = w / 2;
            centerY = h / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius > 0) {
            // These are the bounds of the ellipse: half-width radius and half-height arcHeight
            // around the centre.
            RectF arcRect = new RectF(centerX - radius, centerY - arcHeight, centerX + radius, centerY + arcHeight);
            int dis = 5;
            // The arcs start at 5, 95, 185 and 275 degrees and each spans 80, which leaves
            // 10-degree gaps centred on 0, 90, 180 and 270.
            for (int i = 0; i < 4; i++) {
                canvas.drawArc(arcRect, dis, 80, false, paint);
                dis += 90;
            }
        }
    }

    public void setProgress(float scale, float rotateX, float rotateY) {
        if (scale > 0) {
            if(context != null) {
                paint.setColor(context.getColor(R.color.color_white_80));
            }
            // For example, after setSize with a width of 1080, centerX is 540; a scale of 0.5 then
            // gives radius 270, arcHeight 202, and a stroke of 10.
            radius = (int)(centerX * scale);
            arcHeight = (int)(radius * 0.75f);
            paint.setStrokeWidth(strokeWidth * scale);
        } else {
            if(context != null) {
                paint.setColor(context.getColor(R.color.color_white_20));
            }
        }
        invalidate();
    }

}
