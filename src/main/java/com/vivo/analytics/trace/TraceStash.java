/*
 * Keeps the process-wide list of trace IDs, reached through a lazily built holder singleton, plus
 * a static cache of pierce parameters keyed by trace ID. The list methods lock the instance, while
 * the cache methods are static and take no lock. getTraceList hands out the live list, whereas
 * cloneTraceList returns a copy taken under the lock.
 */
package com.vivo.analytics.trace;

import android.text.TextUtils;

import com.vivo.analytics.NoPorGuard;
import com.vivo.analytics.util.LogUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

@NoPorGuard
public class TraceStash {
    private static final String TAG = "TraceStash";

    private static LinkedList<String> traceList;
    private static Map<String, Map<String, String>> pierceParamsCache = new HashMap<>();

    private TraceStash() {
        traceList = new LinkedList<String>();
    }

    public static TraceStash getInstance() {
        return TraceStashHolder.INSTANCE;
    }

    public synchronized void add(String traceId) {
        if (TextUtils.isEmpty(traceId)) {
            return;
        }

        LogUtil.i(TAG, "add: " + traceId);
        TraceStashUtil.add(traceList, traceId);
    }

    public LinkedList<String> getTraceList() {
        return traceList;
    }

    public synchronized void remove(String traceId) {
        // Removes only the first occurrence, and an unknown ID is ignored.
        int index = traceList.indexOf(traceId);
        if (index < 0) {
            return;
        }
        traceList.remove(index);
    }

    /**
     * A null map is skipped. Otherwise the map is stored by reference and replaces any earlier
     * entry for the same trace ID.
     */
    public static void cachePierceParams(String traceId, Map<String, String> pierceParams) {
        if (pierceParams == null) {
            return;
        }
        pierceParamsCache.put(traceId, pierceParams);
    }

    public static Map<String, Map<String, String>> getPierceParamCache() {
        return pierceParamsCache;
    }

    /**
     * Returns false for an empty list. The ID must be non-null whenever the list has entries.
     */
    public synchronized boolean isLast(String traceId) {
        if (traceList.isEmpty()) {
            return false;
        } else {
            if (traceId.equals(traceList.getLast())) {
                return true;
            } else {
                return false;
            }
        }
    }

    public synchronized String getTraceId() {
        return TraceStashUtil.getTraceId(traceList);
    }

    public synchronized LinkedList<String> cloneTraceList() {
        return new LinkedList<>(traceList);
    }

    private static final class TraceStashHolder {
        private static final TraceStash INSTANCE = new TraceStash();
    }

}
