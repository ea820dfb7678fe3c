/*
 * Fallback command used when a requested command cannot be resolved or built; it tells the
 * callback how the failure should be handled.
 */
package com.vivo.analytics.web;

import android.content.Context;

import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.JsonUtil;

import org.json.JSONObject;

public class NotCompatiblityCommond extends BaseReportCommand {
    private static final String TAG = "NotCompatiblityCommond";

    private static final String KEY_LOCAL_ERROR_CATCH = "localErrorCatch";
    private static final String KEY_WEB_ERROR_CATCH = "webErrorCatch";

    /**
     * Both defaults stay in effect when parameters are empty, since doParser is then skipped, and
     * they lead to catchErrorByLocal.
     */
    private boolean mCatchErrorByLocal = false;
    private String mWebCatchErrorFunc = "";

    public NotCompatiblityCommond(Context context, OnCommandExcuteCallback onCommandExcuteCallback) {
        super(context, onCommandExcuteCallback, true);
    }

    @Override
    public void doParser(JSONObject obj) {
        if (obj.has(KEY_LOCAL_ERROR_CATCH)) {
            mCatchErrorByLocal = JsonUtil.getBoolean(KEY_LOCAL_ERROR_CATCH, obj);
        }
        if (obj.has(KEY_WEB_ERROR_CATCH)) {
            mWebCatchErrorFunc = JsonUtil.getString(KEY_WEB_ERROR_CATCH, obj);
        }
        LogUtil.i(TAG, "doParser() ,mCatchErrorByLocal: " + mCatchErrorByLocal + " mWebCatchErrorFunc: " + mWebCatchErrorFunc);
    }

    @Override
    public void doExcute() {
        if (mOnCommandExcuteCallback == null) {
            return;
        }
        // The web handler wins only when local catching is off and a non-blank function name was
        // given: {"webErrorCatch":"onFail"} calls catchErrorByWeb("onFail"), while adding
        // "localErrorCatch":true, or giving a blank name, reports locally.
        if (!mCatchErrorByLocal &&
                mWebCatchErrorFunc != null && mWebCatchErrorFunc.trim().length() > 0) {
            mOnCommandExcuteCallback.catchErrorByWeb(mWebCatchErrorFunc);
        } else {
            mOnCommandExcuteCallback.catchErrorByLocal();
        }
    }
}
