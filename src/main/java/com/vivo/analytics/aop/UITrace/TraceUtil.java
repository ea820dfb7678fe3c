/*
 * Reads a traced object's class annotations and annotated fields by reflection and turns them into
 * a TraceEvent for VivoDataReport. The page id comes from TraceDelay or TraceImmediately. The
 * trace and pierce parameter maps come from fields marked TraceParams and PierceParams.
 * uploadData, called by each lifecycle tracer, combines these with the given trace id. For pages
 * that intercept pierce parameters, it also merges parameters cached in TraceStash by pages in the
 * chain. It then sends the event down the delayed or immediate path.
 */
package com.vivo.analytics.aop.UITrace;

import com.vivo.analytics.VivoDataReport;
import com.vivo.analytics.aop.InterceptPierce;
import com.vivo.analytics.aop.PierceParams;
import com.vivo.analytics.aop.TraceDelay;
import com.vivo.analytics.aop.TraceImmediately;
import com.vivo.analytics.aop.TraceParams;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.trace.TraceStash;
import com.vivo.analytics.util.LogUtil;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;

public class TraceUtil {

    private static final String TAG = "TraceUtil";

    /**
     * TraceDelay wins when both annotations are present; a class with neither yields an empty page
     * id.
     */
    static String getPageId(JoinPoint joinPoint) {
        String pageId = "";
        if (joinPoint.getThis().getClass().getAnnotation(TraceDelay.class) != null) {
            pageId = (joinPoint.getThis().getClass().getAnnotation(TraceDelay.class)).value();
        } else if (joinPoint.getThis().getClass().getAnnotation(TraceImmediately.class) != null) {
            pageId = (joinPoint.getThis().getClass().getAnnotation(TraceImmediately.class)).value();
        }
        return pageId;
    }

    private static boolean isDelayTrace(JoinPoint joinPoint) {
        return joinPoint.getThis().getClass().getAnnotation(TraceDelay.class) != null;
    }

    private static Map<String, String> getTraceParams(JoinPoint joinPoint) {
        Field[] fields = joinPoint.getThis().getClass().getDeclaredFields();
        Map<String, String> traceParams = null;
        // Every declared field is scanned, so with several TraceParams fields the last one visited
        // is kept; a failure on one field is printed and the scan continues.
        for (Field field : fields) {
            try {
                if (field.getAnnotations() != null && field.isAnnotationPresent(TraceParams
                        .class)) {
                    field.setAccessible(true);
                    traceParams = (Map<String, String>) field.get(joinPoint.getTarget());
                    LogUtil.i(TAG, "getTraceParams: " + traceParams.toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A copy is returned so later changes to the object's own map do not alter the event built
        // from it.
        if (traceParams != null) {
            return new HashMap<>(traceParams);
        } else {
            return null;
        }
    }

    /**
     * Uses the same reflective scan as getTraceParams, but for PierceParams fields; the tracers
     * also call it to fill TraceStash's cache before uploading.
     */
    static Map<String, String> getPierceParams(JoinPoint joinPoint) {
        Field[] fields = joinPoint.getThis().getClass().getDeclaredFields();
        Map<String, String> piercePrams = null;
        for (Field field : fields) {
            try {
                if (field.getAnnotations() != null && field.isAnnotationPresent(PierceParams
                        .class)) {
                    field.setAccessible(true);
                    piercePrams = (Map<String, String>) field.get(joinPoint.getTarget());
                    LogUtil.i(TAG, "getPierceParams: " + piercePrams.toString());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (piercePrams != null) {
            return new HashMap<>(piercePrams);
        } else {
            return null;
        }
    }

    /**
     * False unless the class carries InterceptPierce, whose value then decides; the page id is
     * read only for the log line.
     */
    private static boolean isInterceptPierce(JoinPoint joinPoint) {
        String pageId = getPageId(joinPoint);
        boolean interceptPierce = false;
        if (joinPoint.getThis().getClass().getAnnotation(InterceptPierce.class) != null) {
            interceptPierce = (joinPoint.getThis().getClass().getAnnotation(InterceptPierce.class))
                    .value();
        }
        LogUtil.i(TAG, "isInterceptPierce: " + pageId + "--isInterceptPierce:" + interceptPierce);
        return interceptPierce;
    }

    static void uploadData(JoinPoint joinPoint, String pageId, String traceId) {
        boolean isDelayTrace = isDelayTrace(joinPoint);
        Map<String, String> traceParams = getTraceParams(joinPoint);
        Map<String, String> pierceParams = getPierceParams(joinPoint);
        TraceEvent traceEvent = new TraceEvent(pageId, TraceEvent.TYPE_JUMP, traceParams);
        traceEvent.setTraceId(traceId);
        boolean interceptPierce = isInterceptPierce(joinPoint);
        traceEvent.setInterceptPierce(interceptPierce);
        Map<String, Map<String, String>> piercePrarmCache = TraceStash.getPierceParamCache();
        // The trace id is treated as page ids joined by "-"; e.g. "a-b-c" gives the list [a, b,
        // c].
        String[] idArr = traceId.split("-");
        List<String> idList = Arrays.asList(idArr);
        //获取当前页面的应插入的index
        int insertIndex = idList.indexOf(String.valueOf(pageId));
        // Sets the index to this page's first position in the chain, or leaves -1 if it is absent;
        // e.g. page "c" in [a, b, c] gives 2.
        for (int i = 0; i < idArr.length; i++) {
            if (pageId.equals(idArr[i])) {
                insertIndex = i;
                break;
            }
        }
        Map<String, String> commitPierceParams = new HashMap<>();
        // Only intercepting pages collect pierce parameters, merging the cached maps of every page
        // in the chain, this one included.
        if (interceptPierce && piercePrarmCache != null) {
            //过滤符合规则的穿透参数
            for (String id : idList) {
                LogUtil.i(TAG, "initPierceParams  pageId: " + id);
                Map<String, String> params = piercePrarmCache.get(id);
                if (params != null) {
                    // Keys from pages earlier in the chain get one "@" per step back; e.g. in [a,
                    // b, c] with page c, a's keys get "@@" and b's get "@". Later pages, and all
                    // pages when this one is absent, keep bare keys. A key that is equal after
                    // prefixing is overwritten by the page visited later.
                    int pierceIndex = idList.indexOf(id);
                    LogUtil.i(TAG, "initPierceParams  pageId: " + id + " --pierceIndex:" + pierceIndex + " --interceptIndex:" + insertIndex);
                    StringBuilder atBuilder = new StringBuilder();
                    if (pierceIndex != -1 && pierceIndex < insertIndex) {
                        for (int i = 0; i < insertIndex - pierceIndex; i++) {
                            atBuilder.append("@");
                        }
                    }
                    String prefix = atBuilder.toString();
                    Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        commitPierceParams.put(prefix + entry.getKey(), entry.getValue());
                    }
                }
            }
            LogUtil.i(TAG, "uploadData: " + commitPierceParams.toString());
            traceEvent.setCommitPierceParams(commitPierceParams);
        }
        // The page's own pierce parameters travel separately from the committed ones, and only
        // when its field held a non-null map.
        if (pierceParams != null) {
            traceEvent.setPierceParams(pierceParams);
        }
        // Routing uses the same TraceDelay check as getPageId, so a class with both annotations
        // takes the delayed path.
        if (isDelayTrace) {
            VivoDataReport.getInstance().onTraceDelayEvent(traceEvent);
        } else {
            VivoDataReport.getInstance().onTraceImediateEvent(traceEvent);
        }
        LogUtil.i(TAG, "uploadData" + " pageId:" + pageId + " -traceId:" + traceId);
    }
}
