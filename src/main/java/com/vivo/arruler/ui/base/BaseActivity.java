/*
 * Common base for screens. onCreate sets the subclass layout, requests camera and network
 * permissions with request code 0, keeps the screen on, then calls initViews before initData, so
 * views exist when data setup runs. It also offers a toast helper that can be called from any
 * thread and a dp-to-pixel conversion.
 */
package com.vivo.arruler.ui.base;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import com.vivo.app.VivoBaseActivity;
import com.vivo.arruler.core.util.Logger;
import com.vivo.arruler.core.util.ThreadUtils;
import com.vivo.arruler.data.application.MyApplication;

public abstract class BaseActivity extends VivoBaseActivity {
    protected abstract int getLayoutId();
    protected abstract void initViews();
    protected abstract void initData(Bundle savedInstanceState);
    public boolean commonTitleEnabled = false;  // 默认不要加载vivo标准样式的title
    /**
     * Distance of toasts above the bottom edge, in pixels. The value -1 means it is not yet
     * computed, and the first toast fills it in from 140 dp.
     */
    int toastOffset = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Logger.error("BaseActivity", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE}, 0);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
        initData(savedInstanceState);
    }

    public boolean useVivoCommonTitle() {
        return commonTitleEnabled;
    }

    public void showToast(final String message) {
        if (ThreadUtils.isMainThread()) {
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            if (toastOffset < 0) {
                toastOffset = dp2px(this, 140);
            }
            toast.setGravity(Gravity.BOTTOM, 0, toastOffset);
            toast.show();
        } else {
            // Off the main thread, the call posts itself to the main handler, so the toast is
            // always built and shown on the UI thread.
            MyApplication.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    showToast(message);
                }
            });
        }
    }


    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 is 4.5, plus 0.5 gives 5.0, which casts to 5, where plain truncation would give 4.
        return (int) (dp * scale + 0.5f);
    }
}
