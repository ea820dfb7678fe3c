/*
 * Keeps, for each appId, a short in-memory chain of recent jump-type events and hands event
 * batches to a SessionManager store that persists them. init must run first, because it sets the
 * application context and the store that most methods call directly. Each batch passes through
 * initEvents, which stamps every event with time, network type, account, a trace id and pierce
 * params taken from the chain, then appends jump events to the chain. getTraceId and
 * getPierceParams both read that chain, so its order and cap decide their output; eventsById is
 * the shared state, guarded by LOCK when caching, clearing, joining ids and popping.
 */
package com.vivo.analytics.trace;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.util.ErrorLogger;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.NetworkUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class TraceManager {
    private static final String TAG = "TraceManager";

    /**
     * cacheEvent evicts the oldest entry once a list holds this many, so a cached chain never
     * grows past four events.
     */
    private static final int MAX_EVENTS_PER_ID = 4;

    /**
     * Created lazily inside the class-level lock of getInstance.
     */
    private static TraceManager instance;
    /**
     * Set together with context in the first init call and null until then.
     */
    private SessionManager store;
    private Context context;
    private String accountName;
    /**
     * Serializes changes to and reads of the per-appId lists in cacheEvent, clearEventList,
     * getTraceId and popTraceEvent.
     */
    private static final Object LOCK = new Object();

    /**
     * appId to its chain of cached jump events, oldest first.
     */
    private Map<String, LinkedList<TraceEvent>> eventsById = new HashMap<String, LinkedList<TraceEvent>>();

    /**
     * traceKey to eventId, filled by cacheTraceEvent and read by popTraceEvent to choose the event
     * to drop; a pop does not remove the entry here.
     */
    private Map<String, String> cachedEventIds = new HashMap<String, String>();

    // singleton
    private TraceManager() {
    }

    /**
     * Static synchronized, so two threads calling at the same moment still share one instance.
     */
    public static synchronized TraceManager getInstance() {
        if (instance == null) {
            instance = new TraceManager();
        }
        return instance;
    }


    /**
     *
     * 1、set the app context
     * 2、refresh the trace data
     */
    public final void init(String appId, Context context) {
        // set the app context
        if (this.context == null) {
            // Only the first call stores a context and a store; later calls skip this block and
            // just refresh. The application context is kept so the singleton does not hold on to
            // an activity.
            this.context = context.getApplicationContext();
            // set the tracBase instance
            store = SessionManager.getInstance(context);
        }

        // refresh the trace data
        store.refreshTraceData(appId);
    }

    /**
     * 设置账户名，用于将账户与事件绑定
     *
     * @param accountName
     */
    public final void setAccountName(final String accountName) {
        // Applies only to events stamped after this call; events that were already stamped keep
        // their earlier account.
        this.accountName = accountName;
    }

    /**
     * 添加事件信息
     *
     * @param appId
     * @param tasks
     * @return session, null when not initialized
     */
    public final TraceSession reportEvents(final String appId, final List<TraceEvent> tasks) {
        // Returns null before init. Otherwise the events are stamped and cached in place before
        // the store builds a session from them.
        if (store == null) {
            ErrorLogger.log("\u8bf7\u5148\u6267\u884c\u521d\u59cb\u5316\u65b9\u6cd5");
            return null;
        }
        initEvents(appId, tasks);

        return store.createSession(appId, tasks);
    }

    /**
     * Delegates straight to the store, so it needs init to have run.
     */
    public final TraceSession queryTrace(final String appId, final int limit) {
        return store.getTopSession(appId, limit);
    }

    /**
     * Removes the given session from the store and returns the store's int result unchanged.
     */
    public final int updateTrace(final String appId, final TraceSession appTask) {
        return store.deleteSession(appId, appTask);
    }

    public final void clearAll() {
        store.shutdown();
    }

    public final int countEvents(final String appId) {
        return store.getEventCount(appId);
    }

    /**
     * Checks context instead of store; init sets both at the same time.
     */
    public final void clearTrace(final String appId) {
        if (context == null) {
            ErrorLogger.log("\u8bf7\u9996\u5148\u8c03\u7528init\u521d\u59cb\u5316");
            return;
        }
        // The store's current session is cleared first, then the in-memory chain, so later trace
        // ids and pierce params start from an empty chain.
        store.clearCurrentSession(appId);
        clearEventList(appId);
    }

    /**
     * Empties the list but keeps its map entry, so getTraceId then finds an empty list and returns
     * "" instead of going through the null path.
     */
    private void clearEventList(String accountName) {
        synchronized (LOCK) {
            LogUtil.i(TAG, "clear: ");
            LinkedList<TraceEvent> events = eventsById.get(accountName);
            if (events != null) {
                events.clear();
            }
        }
    }

    /**
     * Returns the store's addEvents result, or -1 when any event has an empty id; stamping and
     * caching happen before that check.
     */
    public final int addAndCheckEvents(final String appId, final List<TraceEvent> events) {
        initEvents(appId, events);
        return checkAndReportEvents(appId, events);
    }

    private void initEvents(String appId, List<TraceEvent> events) {
        LogUtil.i(TAG, "initEvents");
        // The store sets up its session for every batch, before any event is stamped.
        store.initSession(appId);
        // add the trace events && params
        if (eventsById.get(appId) == null) {
            // Registers an empty chain so later lookups for this appId find a list.
            LinkedList<TraceEvent> traceEvents = new LinkedList<TraceEvent>();
            eventsById.put(appId, traceEvents);
        }

        // Events are handled in list order, so a jump event cached earlier in the batch already
        // feeds the trace id and pierce params of the events after it. An event's own trace id is
        // computed before it is cached, so that id leaves the event out.
        for (TraceEvent trace : events) {
            // add trace params
            initEventParams(appId, trace);
            int type = trace.getEventType();

            // event type must be set
            if (type == TraceEvent.TYPE_UNKNOW) {
                // Unknown-type events have already been stamped above; the skip only keeps them
                // out of the chain.
                ErrorLogger.log("task type \u4e0d\u80fd\u4e3a\u7a7a");
                continue;
            }

            // only events of type 2 are cached
            if (type == TraceEvent.TYPE_JUMP) {
                // Only jump events enter the chain that trace ids and pierce params are built
                // from.
                cacheEvent(appId, trace);
            }
        }
    }

    /**
     * A non-empty id from TraceStash takes priority. Otherwise the cached event ids are joined
     * with '-': a chain A, B, C gives "A-B-C", and a missing or empty chain gives "".
     */
    public final String getTraceId(final String appId) {
        LogUtil.i(TAG, "getTraceId: " + appId);
        String id = TraceStash.getInstance().getTraceId();
        if (!TextUtils.isEmpty(id)) {
            LogUtil.i(TAG, "getTraceId by TraceStash: " + id);
            return id;
        }

        // join the cached event ids
        StringBuilder builder = new StringBuilder();
        synchronized (LOCK) {
            if (eventsById.get(appId) == null) {
                // Returning inside the synchronized block still releases LOCK.
                return "";
            }

            for (TraceEvent tmp : eventsById.get(appId)) {
                builder.append(tmp.getEventId());
                builder.append("-");
            }
        }
        // Removes the trailing '-' the loop leaves; with an empty chain the builder stays empty
        // and "" is returned.
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * Only events flagged to intercept pierce get params, and params that are already set are
     * never overwritten.
     */
    private void initPierceParams(String appId, TraceEvent trace) {
        if (trace.isInterceptPierce()) {
            LogUtil.i(TAG, "initPierceParams eventID: " + trace.getEventId());
        } else {
            return;
        }

        if (trace.containsCommitPierceParams()) {
            LogUtil.i(TAG, "initPierceParams: PierceParams already set");
            return;
        }

        // fill params
        HashMap<String, String> map = getPierceParams(appId);
        // The map is built from the whole chain as it stands at this moment, without this event.
        trace.setCommitPierceParams(map);
    }

    public final HashMap<String, String> getPierceParams(String appId) {
        HashMap<String, String> map = new HashMap<String, String>();
        LogUtil.i(TAG, "initPierceParams: get from events ");
        LinkedList<TraceEvent> events = eventsById.get(appId);
        if (events == null) {
            return map;
        }
        // else, from event stash
        int size = events.size();
        for (int i = 0; i < size; i++) {
            StringBuilder builder = new StringBuilder();
            // Runs size - i times: for i = 0 in a chain of three, that gives three '@'.
            for (int j = 0; j < size - i; j++) {
                builder.append("@");
            }

            String prefix = builder.toString();
            TraceEvent event = events.get(i);
            Map<String, String> tagsMap = event.getPierceParams();
            if (tagsMap != null) {
                LogUtil.i(TAG, "getPierceParams: " + tagsMap);

                for (Map.Entry<String, String> entry : tagsMap.entrySet()) {
                    map.put((prefix + entry.getKey()), entry.getValue());
                }
                LogUtil.i(TAG, "getPierceParams current params: " + map);
            }
        }
        return map;
    }

    private void cacheEvent(String appId, TraceEvent trace) {
        synchronized (LOCK) {
            LinkedList<TraceEvent> collections = eventsById.get(appId);
            // A missing chain is created here and registered by the put at the end.
            if (collections == null) {
                collections = new LinkedList<TraceEvent>();
            }
            // 两个连续相同的 eventId ,后一个删除前一个
            if (collections.size() > 0) {
                // When the new event has the same id as the last cached one, the last one is
                // replaced.
                TraceEvent temp = collections.getLast();
                if (temp != null && trace.getEventId().equals(temp.getEventId())) {
                    // The replacement happens only when neither event is in standard mode; if
                    // either one is, both events stay in the chain.
                    if (!temp.isStandardMode() && !trace.isStandardMode()) {
                        LogUtil.i(TAG, " remvoe same eventId " + trace.getEventId());
                        collections.removeLast();
                    } else {
                        LogUtil.i(TAG, "standard task mode");
                    }
                }
            }
            // size 大于最大值时删除
            if (collections.size() >= MAX_EVENTS_PER_ID) {
                // The cap is checked after the possible replacement. With four events and a
                // matching last id, the last is removed (three remain), nothing is evicted, and
                // the add brings the count back to four.
                collections.removeFirst();
            }

            collections.addLast(trace);
            // Puts the list again so a list created above gets registered; for an existing list
            // this stores the same object.
            eventsById.put(appId, collections);
        }
    }

    /**
     * 执行之前需要确保task是经过init的
     *
     * @param appId
     * @param events
     * @return
     */
    public final int checkAndReportEvents(String appId, List<TraceEvent> events) {
        // check
        if (isEventIdValid(events)) {
            // All or nothing: if any event has an empty id, nothing reaches the store and -1 is
            // returned. An empty list passes the check.
            return store.addEvents(appId, events);
        }
        return -1;
    }

    /**
     * 初始化，添加时间、网络类型、账户、TraceID以及穿透参数
     *
     * @param appId
     * @param trace
     */
    private void initEventParams(String appId, TraceEvent trace) {
        // 添加时间戳
        if (trace.getTime() == -1) {
            // -1 is TraceRecord's default for an unset time, so a time set by the caller is kept.
            trace.setTime(System.currentTimeMillis());
        }
        // 添加网络类型
        trace.setNetType(NetworkUtil.getNetType(context));
        // 添加account信息
        trace.setAccountName(accountName);

        //  获取 TraceID
        if (TextUtils.isEmpty(trace.getTraceId())) {
            // A trace id is filled in only when the event has none; network type and account above
            // are overwritten on every call.
            trace.setTraceId(getTraceId(appId));
        }

        // 收集穿透参数
        initPierceParams(appId, trace);
    }

    /**
     * 非空检查
     *
     * @param tasks
     */
    private static boolean isEventIdValid(List<TraceEvent> tasks) {
        // Stops at the first empty id and logs only once.
        for (TraceEvent task : tasks) {
            if (TextUtils.isEmpty(task.getEventId())) {
                ErrorLogger.log("eventId \u4e3a\u7a7a\uff0c\u8bf7\u521d\u59cb\u5316eventId");
                return false;
            }
        }
        return true;
    }

    /**
     * Does the same store refresh as init, without setting up the context.
     */
    public final void flushTraces(String appId) {
        store.refreshTraceData(appId);
    }

    public final void cacheTraceEvent(String traceKey, String eventId) {
        LogUtil.i(TAG, "cacheTraceEvent: " + traceKey + "," + eventId);
        // A second call with the same key overwrites the earlier eventId.
        cachedEventIds.put(traceKey, eventId);
    }

    /**
     * Removes the first cached event whose id matches the id stored under traceKey. Does nothing
     * when the chain is missing or empty, or when the key has no id.
     */
    public final void popTraceEvent(String appId, String traceKey) {
        LogUtil.i(TAG, "popTraceEvent: " + traceKey);
        synchronized (LOCK) {
            LinkedList<TraceEvent> events = eventsById.get(appId);
            if (events == null || events.isEmpty()) {
                return;
            }

            String eventId = cachedEventIds.get(traceKey);
            if (TextUtils.isEmpty(eventId)) {
                return;
            }

            for (TraceEvent event : events) {
                if (eventId.equals(event.getEventId())) {
                    // The break right after the removal ends the loop before the iterator sees the
                    // changed list, so no ConcurrentModificationException is thrown.
                    events.remove(event);
                    eventsById.put(appId, events);
                    break;
                }
            }
        }
    }
}
