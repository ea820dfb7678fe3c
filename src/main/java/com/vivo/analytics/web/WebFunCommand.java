/*
 * Command that reads a "msg" string from its parameters and, on the main thread, passes it to the
 * callback's showWebErrorMsg.
 */
package com.vivo.analytics.web;

import android.content.Context;

import com.vivo.analytics.util.JsonUtil;

import org.json.JSONObject;

public class WebFunCommand extends BaseReportCommand {

    private static final String KEY_MSG = "msg";

    private String mMsg;

    private WebFunCommand(Context context, OnCommandExcuteCallback onCommandExcuteCallback) {
        super(context, onCommandExcuteCallback);
    }

    @Override
    public void doParser(JSONObject obj) {
        mMsg = JsonUtil.getString(KEY_MSG, obj);
    }

    @Override
    public void doExcute() {
        // Without a callback the message is dropped silently.
        if (null != mOnCommandExcuteCallback) {
            mOnCommandExcuteCallback.showWebErrorMsg(mMsg);
        }
    }
}
