/*
 * Base for commands that page script triggers by name: parse turns a JSON string into subclass
 * state through doParser, then posts doExcute to the main thread through a CommandRunnable.
 * Execution is posted even when parameters are empty, so doExcute must cope with fields that
 * doParser never set.
 */
package com.vivo.analytics.web;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.analytics.NoPorGuard;

import org.json.JSONObject;

@NoPorGuard
public abstract class BaseReportCommand {
    private static final String TAG = "BaseReportCommand";
    protected Context mContext;
    private final boolean mNotCompatibility;
    private final Handler mHandler;
    final OnCommandExcuteCallback mOnCommandExcuteCallback;

    /**
     * @param context 上下文
     * @param onCommandExcuteCallback 回调
     */
    BaseReportCommand(Context context, OnCommandExcuteCallback onCommandExcuteCallback) {
        this(context, onCommandExcuteCallback, false);
    }

    BaseReportCommand(Context context, OnCommandExcuteCallback onCommandExcuteCallback,
                      boolean notCompatibility) {
        mContext = context;
        mNotCompatibility = notCompatibility;
        // Bound to the context's main looper, so doExcute always runs on the main thread, after
        // parse has returned, whatever thread called parse.
        mHandler = new Handler(context.getMainLooper());
        mOnCommandExcuteCallback = onCommandExcuteCallback;
    }

    public void parse(String parameters) throws Exception {
        if (TextUtils.isEmpty(parameters)) {
            excute();
            Log.d(TAG, "doParse, parameters is null");
            return;
        }
        // A malformed string throws here, before anything is posted, so a failed parse never
        // executes the command.
        JSONObject object = new JSONObject(parameters);
        doParser(object);
        excute();
    }

    private void excute() {
        mHandler.post(new CommandRunnable(this));
    }

    protected abstract void doParser(JSONObject obj);

    protected abstract void doExcute();

    @NoPorGuard
    public interface OnCommandExcuteCallback {
        void catchErrorByLocal();

        void catchErrorByWeb(String webCatchErrorFunc);

        void showWebErrorMsg(String msg);
    }
}
