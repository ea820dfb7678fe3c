/*
 * Picks one tip text from the conditions reported through the setters, each of which recomputes
 * the choice under the object's lock. A new tip replaces the current one at once. A cleared
 * condition leaves the old tip in place for delayMs; a Runnable posted on the main handler then
 * clears it and notifies the listener with 2. getTip reads the result and returns null while tips
 * are disabled.
 */
package com.vivo.arruler.core.overlay;

import android.os.Handler;
import android.text.TextUtils;

import com.vivo.arruler.R;
import com.vivo.arruler.data.application.MyApplication;
import com.vivo.arruler.data.callback.IntCallback;

/**
 * 消息盒子管理类
 */
public class TipManager {
    /**
     * pendingTip is the latest computed choice and currentTip is what getTip returns. The clear
     * Runnable reads and writes both on the main handler without taking the lock.
     */
    private volatile String pendingTip;
    private volatile String currentTip;

    private boolean enabled = true; // 是否允许弹出消息
    private boolean occluded = false; // 摄像头是否被遮挡
    private int lightState = 0; // 2 - 亮度过暗
    private boolean moveFast = false;
    /**
     * 0 and 1 select the far and near tips; the default 2 selects none.
     */
    private int moveDistance = 2;
    private boolean forceReset = false;
    private boolean resetActive = false;
    private boolean updating = false;

    private IntCallback listener;
    private Handler handler;
    private int delayMs = 2000;
    /**
     * Keeps at most one clear queued at a time.
     */
    private volatile boolean scheduled = false;

    public TipManager(IntCallback listener) {
        this.listener = listener;
        handler = MyApplication.getMainHandler();
    }

    public String getTip() {
        if (!enabled) return null;
        return currentTip;
    }

    public void release() {
        if (listener != null) listener = null;
        // After release the setters must not be called, since a clear would then be posted to the
        // null handler.
        handler.removeCallbacks(clearRunnable);
        handler = null;
    }

    private synchronized void updateTip() {
        // Either reset flag wins. After that the order is occlusion, darkness, fast movement, then
        // distance, and the first match decides the tip.
        if (!forceReset && !resetActive) {
            if (occluded) {
                pendingTip = MyApplication.getContext().getString(R.string.occlusion_camera_tip);
            } else if (lightState == 2) {
                pendingTip = MyApplication.getContext().getString(R.string.light_dark_tip);
            } else if (moveFast) {
                pendingTip = MyApplication.getContext().getString(R.string.moveFast);
            } else if (moveDistance == 0) {
                pendingTip = MyApplication.getContext().getString(R.string.moveFar);
            } else if (moveDistance == 1) {
                pendingTip = MyApplication.getContext().getString(R.string.moveNear);
            } else {
                pendingTip = null;
            }
        } else {
            pendingTip = MyApplication.getContext().getString(R.string.reset_fast);
        }

        if (TextUtils.isEmpty(pendingTip)) {
            // the tip stays delayMs more, then clearRunnable clears it and tells the listener
            if (!scheduled && !TextUtils.isEmpty(currentTip)) {
                scheduled = true;
                handler.postDelayed(clearRunnable, delayMs);
            }
        } else {
            // A non-empty tip shows at once. A clear already queued still runs, but it just copies
            // this pending tip, so no notification goes out.
            currentTip = pendingTip;
        }
    }

    public void setOccluded(boolean occluded) {
        this.occluded = occluded;
        updateTip();
    }

    public void setLightState(int lightState) {
        this.lightState = lightState;
        updateTip();
    }

    public void setMoveFast(boolean moveFast) {
        this.moveFast = moveFast;
        updating = true;
        updateTip();
        updating = false;
    }

    public void setMoveDistance(int moveDistance) {
        this.moveDistance = moveDistance;
        updateTip();
    }

    public void setEnabled(boolean enabled) {
        // Only affects getTip; conditions keep being tracked while tips are disabled.
        this.enabled = enabled;
    }

    public void setForceReset(boolean forceReset) {
        this.forceReset = forceReset;
        updateTip();
    }

    public void setResetActive(boolean resetActive) {
        this.resetActive = resetActive;
        updateTip();
    }

    private Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(clearRunnable);
            // Copies the latest choice, so a tip chosen during the delay survives; the listener
            // hears 2 only if the choice is still empty.
            currentTip = pendingTip;
            if (TextUtils.isEmpty(currentTip) && listener != null)
                listener.onResult(2);
            scheduled = false;
        }
    };

}
