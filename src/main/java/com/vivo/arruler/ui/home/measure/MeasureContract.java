/*
 * Declares what a measuring screen offers its presenter: scaling and rotating its content, showing
 * toasts, labels, results and camera errors, resetting or clearing a measurement, opening history,
 * and exposing the surface views it draws into.
 */
package com.vivo.arruler.ui.home.measure;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import com.vivo.arruler.data.model.MeasureResult;

public interface MeasureContract {
    interface View {
        void setScale(float scale, float rotateX, float rotateY);

        void showToast(String message);

        void showLabel(String label);

        void clearMeasure();

        void openHistory();

        void resumeMeasure();

        void finishActivity();

        void onReset();

        void hideResult();

        void onExit();

        void onMeasureStart();

        SurfaceView getSurfaceView();

        GLSurfaceView getGLSurfaceView();

        void setResult(MeasureResult result);

        void showCameraError(int errorCode);

        void setAddPointEnabled(boolean enabled);
    }
}
