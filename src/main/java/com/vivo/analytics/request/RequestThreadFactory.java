/*
 * Creates threads named "DataRequest #1", "DataRequest #2" and so on; the atomic counter keeps the
 * numbers distinct even when threads are created concurrently.
 */
package com.vivo.analytics.request;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class RequestThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger(1);

    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "DataRequest #" + count.getAndIncrement());
    }
}
