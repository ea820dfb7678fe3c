/*
 * Bridges page script to the command classes: setWebview enables JavaScript and registers this
 * object as "reportCommand", so a page can call reportCommand.invokeLocal(name, json). Each call
 * goes through CommandFactory, and this object receives the resulting callbacks, either showing a
 * toast in test builds or calling back into the page. setWebview must run first, since invokeLocal
 * and the toasts use the stored WebView's context.
 */
package com.vivo.analytics.web;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.vivo.analytics.NoPorGuard;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;

/**
 * 进行js和sdk的通信，实例化webView传递给Manager代码
 * <pre>
 *    WebView webview = (WebView) findViewById(R.id.web_view);
 *    WebJSManager webJSManager = new WebJSManager();
 *    webJSManager.setWebview(webview);
 * </pre>
 */

@NoPorGuard
public class WebJSManager implements
        BaseReportCommand.OnCommandExcuteCallback, JSInterface {
    private static final String TAG = "WebJSManager";
    private static final String COMMAND = "reportCommand";

    private WebView mWebview;

    public void setWebview(WebView webview) {
        this.mWebview = webview;
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        mWebview.addJavascriptInterface(this, COMMAND);
    }

    @JavascriptInterface
    @Override
    public void invokeLocal(String funName, String params) {
        LogUtil.i(TAG, "invokeLocal() enter,---funName: " + funName);
        // The returned command is not kept: creating it already parsed the parameters and posted
        // its execution.
        CommandFactory factory = new CommandFactory();
        factory.createCommand(mWebview.getContext(), funName, params, this);
    }

    @Override
    public void catchErrorByLocal() {
        Log.d(TAG, "catchErrorByLocal()");
        // Toasts appear only when ReportConfig.IS_TEST_ENV is set; otherwise only the log line is
        // written.
        if (ReportConfig.IS_TEST_ENV) {
            Toast.makeText(mWebview.getContext(), "catch error by local !!!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void catchErrorByWeb(String funName) {
        Log.d(TAG, "catchErrorByWeb");
        if (TextUtils.isEmpty(funName) || mWebview == null) {
            return;
        }
        // Calls a no-argument page function, e.g. "onFail" gives "javascript:onFail()".
        String loadurl = "javascript:" + funName + "()";
        mWebview.loadUrl(loadurl);
    }

    @Override
    public void showWebErrorMsg(String msg) {
        Log.d(TAG, "showWebErrorMsg");
        if (ReportConfig.IS_TEST_ENV) {
            Toast.makeText(mWebview.getContext(), "catch error by web!!" + msg,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
