package com.vivo.analytics.request;

import android.content.Context;

import com.vivo.analytics.util.LogUtil;

import java.util.HashMap;

final class RequestTask implements Runnable {

    final Context context;
    final RequestListener listener;
    final int requestType;
    final String appId;
    final String data;
    final HashMap params;

    RequestTask(Context ctx,
                RequestListener listener,
                String appId,
                String mode,
                HashMap params,
                int requestType) {
        this.context = ctx;
        this.listener = listener;
        this.appId = appId;
        this.data = mode;
        this.params = params;
        this.requestType = requestType;
    }

    @Override
    public final void run() {
        LogUtil.i("DataRequest", "thread run()-------threadid; "+Thread.currentThread().getId());
        new HttpRequest(this.context, this.listener).request(this.appId, this.data, this.params, this.requestType);
    }
}
