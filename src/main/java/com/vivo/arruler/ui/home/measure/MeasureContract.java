package com.vivo.arruler.ui.home.measure;

import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import com.vivo.arruler.data.model.MeasureResult;

public interface MeasureContract {
    interface View {
        void setScale(float width, float text, float height);

        void showToast(String unit);

        void showLabel(String label);

        void clearMeasure();

        void pauseMeasure();

        void resumeMeasure();

        void onCalibrated();

        void onReset();

        void onCapture();

        void onExit();

        void onMeasureStart();

        SurfaceView getSurfaceView();

        GLSurfaceView getGLSurfaceView();

        void setResult(MeasureResult result);

        void setMode(int screenVertical);

        void setAddPointEnabled(boolean enabled);
    }
}
