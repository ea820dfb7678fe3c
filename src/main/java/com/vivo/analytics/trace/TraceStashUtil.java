/*
 * add appends a page id only when it is absent, so ids stay unique in first-seen order, and
 * getTraceId joins them, e.g. [home, detail] gives "home-detail".
 */
package com.vivo.analytics.trace;

import java.util.LinkedList;

/**
 * 页面 id 栈：traceId 为栈中页面 id 以 "-" 连接
 */
final class TraceStashUtil {
    private TraceStashUtil() {
    }

    static void add(LinkedList<String> traceList, String pageId) {
        if (!traceList.contains(pageId)) {
            traceList.addLast(pageId);
        }
    }

    static String getTraceId(LinkedList<String> traceList) {
        return String.join("-", traceList);
    }
}
