/*
 * Maps a stored record type code to an empty record object: the session code yields a
 * TraceSession, the event code a TraceEvent, and any other code yields null, so callers must check
 * the result.
 */
package com.vivo.analytics.trace;

public final class TraceFactory {
    // constructor
    private TraceFactory() {
    }

    /**
     * @param type traceType
     */
    public static TraceRecord createTrace(final int type) {
        TraceRecord t = null;
        switch (type) {
            case TraceRecord.DB_TYPE_TRACE_SESSION:
                t = new TraceSession();
                break;
            case TraceRecord.DB_TYPE_TRACE_EVENT:
                t = new TraceEvent();
                break;
            default:

        }

        return t;
    }
}
