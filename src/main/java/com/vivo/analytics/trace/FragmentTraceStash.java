/*
 * Holds one process-wide list of trace IDs, separate from the TraceStash list, reached through a
 * lazily built holder singleton. Every method locks the instance, add skips empty IDs and hands
 * the rest to TraceStashUtil, and init swaps in a new list.
 */
package com.vivo.analytics.trace;

import android.text.TextUtils;

import com.vivo.analytics.NoPorGuard;

import java.util.LinkedList;

@NoPorGuard
public class FragmentTraceStash {
    private static LinkedList<String> traceList;

    private FragmentTraceStash() {
        traceList = new LinkedList<String>();
    }

    public static FragmentTraceStash getInstance() {
        return FragmentTraceStashHolder.INSTANCE;
    }

    public synchronized void add(String traceId) {
        if (TextUtils.isEmpty(traceId)) {
            return;
        }

        TraceStashUtil.add(traceList, traceId);
    }

    /**
     * Works on a copy, so later changes to the caller's list do not show up in this stash.
     */
    public synchronized void init(LinkedList<String> list) {
        traceList = new LinkedList<String>(list);
    }

    public synchronized boolean isEmpty() {
        return traceList.isEmpty();
    }

    public synchronized void clear() {
        traceList.clear();
    }

    public synchronized String getTraceId() {
        return TraceStashUtil.getTraceId(traceList);
    }

    private static final class FragmentTraceStashHolder {
        private static final FragmentTraceStash INSTANCE = new FragmentTraceStash();
    }
}
