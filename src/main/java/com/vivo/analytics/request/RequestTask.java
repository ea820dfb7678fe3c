/*
 * Carries one request's inputs from RequestDispatcher onto a pool thread. There, run builds a
 * fresh HttpRequest and issues it with the stored values.
 */
package com.vivo.analytics.request;

import android.content.Context;

import com.vivo.analytics.util.LogUtil;

import java.util.HashMap;

final class RequestTask implements Runnable {

    final Context context;
    final RequestListener listener;
    final int flags;
    final String appId;
    final String url;
    /**
     * Raw map; RequestDispatcher fills it with String keys and values.
     */
    final HashMap params;

    RequestTask(Context ctx,
                RequestListener listener,
                String appId,
                String url,
                HashMap params,
                int flags) {
        this.context = ctx;
        this.listener = listener;
        this.appId = appId;
        this.url = url;
        this.params = params;
        this.flags = flags;
    }

    @Override
    public final void run() {
        LogUtil.i("DataRequest", "thread run()-------threadid; "+Thread.currentThread().getId());
        // Each run builds its own HttpRequest bound to this task's listener, so separate tasks
        // never share a request object.
        new HttpRequest(this.context, this.listener).request(this.appId, this.url, this.params, this.flags);
    }
}
