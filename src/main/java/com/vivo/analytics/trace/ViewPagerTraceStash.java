/*
 * Holds another process-wide list of trace IDs, separate from those in TraceStash and
 * FragmentTraceStash. It is reached through a lazily built holder singleton, every method locks
 * the instance, and apart from isLast it matches FragmentTraceStash method for method.
 */
package com.vivo.analytics.trace;

import android.text.TextUtils;

import com.vivo.analytics.NoPorGuard;

import java.util.LinkedList;

@NoPorGuard
public class ViewPagerTraceStash {
    private static LinkedList<String> traceList;

    private ViewPagerTraceStash() {
        traceList = new LinkedList<String>();
    }

    public static ViewPagerTraceStash getInstance() {
        return ViewPagerTraceStashHolder.INSTANCE;
    }

    public synchronized void add(String traceId) {
        if (TextUtils.isEmpty(traceId)) {
            return;
        }

        TraceStashUtil.add(traceList, traceId);
    }

    /**
     * Works on a copy, so later changes to the caller's list do not show up here.
     */
    public synchronized void init(LinkedList<String> list) {
        traceList = new LinkedList<String>(list);
    }

    /**
     * Compares against the last entry only. Returns false when the list is empty, and a null ID
     * fails only when entries exist.
     */
    public synchronized boolean isLast(String traceId) {
        if (traceList.isEmpty()) {
            return false;
        } else {
            return traceId.equals(traceList.getLast());
        }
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

    private static final class ViewPagerTraceStashHolder {
        private static final ViewPagerTraceStash INSTANCE = new ViewPagerTraceStash();
    }
}
