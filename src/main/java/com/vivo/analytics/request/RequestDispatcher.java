/*
 * Runs analytics requests on one shared thread pool instead of the caller's thread. requestWithIds
 * builds the parameter map (appId, SDK code, data, and ids joined by dashes) and hands it to
 * submitRequest. submitRequest wraps the map in a RequestTask for the pool, and results reach the
 * listener only through that task's HttpRequest callbacks.
 */
package com.vivo.analytics.request;

import android.content.Context;

import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class RequestDispatcher {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Example: 8 CPUs gives max(2, min(7, 4)) = 4 core threads, and 2 CPUs gives max(2, min(1, 4))
     * = 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE_SECONDS = 30;
    /**
     * Being unbounded, this queue takes every task once the core threads are busy, so the pool
     * stays at CORE_POOL_SIZE threads rather than growing toward MAX_POOL_SIZE.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private static final ThreadFactory threadFactory = new RequestThreadFactory();
    private static final Executor executor;

    private static final String TAG = "DataRequest";
    
    static {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
                MAX_POOL_SIZE, (long) KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, workQueue,
                threadFactory);
        // Idle core threads also exit after 30 seconds, so the pool can drop to zero threads
        // between bursts of requests.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        executor = threadPoolExecutor;
    }
    
    private RequestDispatcher() {}
    
    public static void submitRequest(String appId, Context ctx, String url,
                                     HashMap<String,String> paramsPair, RequestListener listener, int flags) {
        try {
        	executor.execute(new RequestTask(ctx, listener, appId, url, paramsPair, flags));
        } catch (Error e) {
        }
    }

    public static void requestWithIds(String appId, Context context, String url, String data, Set<String> idList, RequestListener listener, int flags) {
        LogUtil.i(TAG, "request by appId:" + appId);
        HashMap<String, String> paramsPair = new HashMap<>();

        // A null set leaves the idList key out of the map entirely.
        if (idList != null) {
            StringBuilder builder = new StringBuilder();
            for (String id : idList) {
                builder.append(id);
                builder.append("-");
            }
            // Drops the trailing dash: ids a and b build "a-b-" and become "a-b". An empty set
            // still sends idList as an empty string.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            paramsPair.put("idList", builder.toString());
        }

        paramsPair.put("appId", appId);
        paramsPair.put("sdkversion", ReportConfig.SDK_CODE);
        paramsPair.put("data", data);
        submitRequest(appId, context, url, paramsPair, listener, flags);
    }
}
