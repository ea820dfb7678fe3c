/*
 * FrameLayout that passes its new width and height to registered listeners whenever a size change
 * leaves both dimensions positive. Listeners are kept in the order they were added, without
 * duplicates. They are called synchronously from onSizeChanged, in the layout pass that caused the
 * change.
 */
package com.vivo.arruler.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * 封装一下view大小变化的处理
 */
public class ChangeSizeFrameLayout extends FrameLayout {

    public interface SizeChangeListener {
        void onViewSizeChanged(int w, int h);
    }

    private ArrayList<SizeChangeListener> sizeListeners = new ArrayList<SizeChangeListener>();

    public ChangeSizeFrameLayout(Context context) {
        this(context, null);
    }

    public ChangeSizeFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChangeSizeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ChangeSizeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void addSizeChangeListener(SizeChangeListener listener) {
        // Adding a listener that is already registered does nothing, so each listener is notified
        // at most once per change.
        if (sizeListeners.contains(listener))
            return;
        sizeListeners.add(listener);
    }

    public void removeSizeChangeListener(SizeChangeListener listener) {
        if (sizeListeners.contains(listener))
            sizeListeners.remove(listener);
    }

    private void notifySizeChanged(int w, int h) {
        if (sizeListeners.size() > 0) {
            for (SizeChangeListener listener : sizeListeners)
                listener.onViewSizeChanged(w, h);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size with a zero width or height is not forwarded, so listeners only ever receive
        // positive dimensions.
        if (w > 0 && h > 0) {
            notifySizeChanged(w, h);
        }
    }
}
