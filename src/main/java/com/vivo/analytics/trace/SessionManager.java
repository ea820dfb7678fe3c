/*
 * Keeps, for each app ID, an in-memory view of trace sessions and a row count that mirror what
 * TraceDbAdapter stores. refreshTraceData must run for an app ID before anything else: it loads
 * the stored sessions and count, then opens a current session. Added events are attached to the
 * current session and written to storage. getTopSession and deleteSession then read and remove
 * events one session at a time, starting from the head of the session list. Every write and delete
 * feeds its row delta into the cached count.
 */
package com.vivo.analytics.trace;

import android.content.Context;

import com.vivo.analytics.db.TraceDbAdapter;
import com.vivo.analytics.selfdata.SelfDataReporter;
import com.vivo.analytics.util.ErrorLogger;
import com.vivo.analytics.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * session manager
 */
final class SessionManager {
    private static final String TAG = "SessionManager";
    private static final Object LOCK = new Object();

    private static SessionManager instance;

    private final Context appContext;
    private final TraceDbAdapter traceStorage;

    /**
     * A key mapped to null means the app was refreshed but has no open session, and that is the
     * only state in which initSession opens one.
     */
    private Map<String, TraceSession> currentSessions; // 当前session的缓存
    private Map<String, List<TraceSession>> sessionLists;  // session缓存
    /**
     * Cached row count per app; a value of -1 makes updateEventCount and getEventCount fall back
     * to counting in storage.
     */
    private Map<String, Integer> eventCounts;

    private SessionManager(Context context) {
        appContext = context;
        traceStorage = new TraceDbAdapter(appContext);
        eventCounts = new HashMap<>();
        sessionLists = new HashMap<>();
        currentSessions = new HashMap<>();
    }

    public static SessionManager getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new SessionManager(context);
            }
            return instance;
        }
    }

    final void refreshTraceData(String appId) {
        LogUtil.i(TAG, "refreshTraceData:" + appId);
        traceStorage.initTraceData(appId);
        //session
        List<TraceSession> sessions = (List) traceStorage.getTraceTableByType(appId, TraceRecord.DB_TYPE_TRACE_SESSION, -1);
        sessionLists.put(appId, sessions);
        int traceCount = traceStorage.getTraceCount(appId);
        eventCounts.put(appId, traceCount);
        // Storing null here is what lets the initSession call below open a new session.
        currentSessions.put(appId, null);

        initSession(appId);
    }

    /**
     * 初始化当前session
     **/
    final void initSession(String appId) {
        LogUtil.i(TAG, "init initSession outSide: " + appId);
        for (String key : currentSessions.keySet()) {
            LogUtil.i(TAG, "init initSession outSide currentSessionMap: " + key + "-" + currentSessions.get(key));
        }
        // Nothing happens for an app ID that was never refreshed or that already has an open
        // session. This relies on the session list created by refreshTraceData.
        if (currentSessions.containsKey(appId) && currentSessions.get(appId) == null) {
            TraceSession session = new TraceSession((byte) 0);
            session.setTime(System.currentTimeMillis());
            currentSessions.put(appId, session);
            sessionLists.get(appId).add(session);
            List<TraceRecord> newRecords = new ArrayList<TraceRecord>(1);
            newRecords.add(session);
            int tableCount = traceStorage.addTraceData(appId, newRecords);
            updateEventCount(appId, tableCount);
            LogUtil.i(TAG, "init initSession inSide: " + appId);
        }
    }

    final TraceSession createSession(String appId, List<TraceEvent> events) {
        TraceSession session = currentSessions.get(appId);

        if (session == null) {
            ErrorLogger.log("请先初始化session startDelay");
            return null;
        }

        // Builds a detached session that carries the current session's time and sets every event's
        // parent to the current session's ID. Nothing is written to storage here.
        TraceSession traceSession = new TraceSession((byte) 0);
        traceSession.setTime(session.getTime());
        for (TraceEvent event : events) {
            event.setParentId(session.getId());
        }
        traceSession.setEvents(events);
        return traceSession;
    }

    final int addEvents(String appId, List<TraceEvent> events) {
        LogUtil.i(TAG, "addEvent");
        if (events == null) {
            ErrorLogger.log("请先初始化session startDelay");
            return -1;
        }
        TraceSession session = currentSessions.get(appId);
        for (TraceEvent event : events) {
            // Only events without a parent (-1) are attached to the current session. Events that
            // already name a parent keep it, so a batch made only of those is stored even when no
            // session is open.
            if (event.getParentId() == -1) {
                if (session == null) {
                    ErrorLogger.log("请先初始化session startDelay");
                    return -1;
                }
                event.setParentId(session.getId());
            }
        }
        // 新增tableCount
        int tableCount = traceStorage.addTraceData(appId, events);
        updateEventCount(appId, tableCount);
        return eventCounts.get(appId);
    }

    /*
     *更新数据库数据量
     */
    private void updateEventCount(String appId, int tableCount) {
        // An entry for this app ID must exist, which refreshTraceData creates. Example: a cached
        // 10 with a delta of -3 gives 7, while a cached -1 ignores the delta and re-reads the
        // count from storage.
        int traceCount = eventCounts.get(appId);
        if (traceCount != -1) {
            traceCount += tableCount;
        } else {
            traceCount = traceStorage.getTraceCount(appId);
        }
        eventCounts.put(appId, traceCount);
    }

    final int getEventCount(String appId) {
        int count = eventCounts.get(appId);
        if (count != -1) {
            return count;
        } else {
            return traceStorage.getTraceCount(appId);
        }
    }

    final void clearCurrentSession(String appId) {
        if (currentSessions.containsKey(appId)) {
            currentSessions.put(appId, null);
        }
    }

    /**
     * Returns the head session filled with its events, looping to drop empty sessions. Returns
     * null when the app has no sessions.
     */
    final TraceSession getTopSession(String appId, int limit) {
        while (true) {
            LogUtil.i(TAG, "getTopSession:" + appId);
            TraceSession headSession = null;
            List<TraceSession> sessions = sessionLists.get(appId);
            if (sessions != null && sessions.size() > 0) {
                headSession = sessions.get(0);
                long headTime = headSession.getTime();
                List<TraceEvent> events = null;
                boolean isTail = false;
                // When a later session exists, the head's events are those stored between the
                // head's time and the next session's time. The last session instead takes any
                // stored events, up to limit.
                if (sessions.size() > 1) {
                    final long endTime = sessions.get(1).getTime();
                    events = (List) traceStorage.getTraceTableByRange(appId, headTime, endTime, limit);
                } else {
                    isTail = true;
                    events = (List) traceStorage.getTraceTableByType(appId, TraceRecord.DB_TYPE_TRACE_EVENT, limit);
                }
                // A tail session is returned even with no events. Example: with sessions at times
                // 100 and 200 and no events between them, session 100 is deleted from storage and
                // the list, and the loop returns 200 as the tail.
                if (events.size() > 0 || isTail) {
                    headSession.setEvents(events);
                    return headSession;
                } else {
                    // 删除空session
                    int tableCount = traceStorage.deleteTraceById(appId, headSession.getId());
                    updateEventCount(appId, -tableCount);
                    sessions.remove(0);
                }
            } else {
                LogUtil.i(TAG, "getTopSession:mSessions == null");
                return null;
            }
        }
    }

    final int deleteSession(String appId, TraceSession session) {
        int tableCount = -1;
        // 删除
        if (session != null && session.getEvents() != null && session.getEvents().size() > 0) {
            List<TraceEvent> events = session.getEvents();
            // One event is deleted by ID. Several events are deleted as the time range from the
            // first to the last event, which expects the list to be in time order.
            if (events.size() == 1) {
                tableCount = traceStorage.deleteTraceById(appId, events.get(0).getId());
            } else {
                tableCount = traceStorage.deleteTraceByRange(appId, events.get(0).getTime(),
                        events.get(events.size() - 1).getTime());
            }
            updateEventCount(appId, -tableCount);
            SelfDataReporter.getInstance().reportDeleted(appId, 201, events.size());
            LogUtil.i(TAG, "delSessionData: success ");
        }
        // Returns -1 and leaves the count unchanged when the session carries no events.
        return tableCount;
    }

    public final void shutdown() {
        traceStorage.closeDatabase();
    }
}
