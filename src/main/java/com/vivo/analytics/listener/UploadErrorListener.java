/*
 * Implementers get one callback per kind: a lone SingleEvent for one, a whole list of TraceEvent
 * objects for the other.
 */
package com.vivo.analytics.listener;

import com.vivo.analytics.NoPorGuard;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;

import java.util.List;

/**
 * 事件因超过大小限制被丢弃时回调
 */
@NoPorGuard
public interface UploadErrorListener {
    void onDroppedSingleEvent(SingleEvent singleEvent);

    void onDroppedTraceEvent(List<TraceEvent> traceEvents);
}
