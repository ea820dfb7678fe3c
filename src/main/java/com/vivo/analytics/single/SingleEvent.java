/*
 * Holds one analytics event: its id, start time, duration, optional string parameters and a report
 * type. SingleManager turns it into JSON for sending or storing, and SingleTask rebuilds it from
 * stored JSON.
 */
package com.vivo.analytics.single;

import com.vivo.analytics.NoPorGuard;

import java.util.HashMap;
import java.util.Map;

@NoPorGuard
public class SingleEvent {

    private final String mEventId;
    private final String mStartTime;
    private final String mDuration;
    private final Map<String, String> mParams;
    /**
     * Stays -1 unless set; eventToJson writes it only in the test environment.
     */
    private int mReportType = -1;

    public SingleEvent(String eventId, String startTime, String duration, Map<String, String> props) {
        mEventId = eventId;
        mStartTime = startTime;
        mDuration = duration;

        // A null or empty map is kept as null, so getParams may return null and eventToJson then
        // omits "params". A non-empty map is copied, so later changes to the caller's map do not
        // reach the event.
        if(props != null && !props.isEmpty()){
            mParams = new HashMap<String, String>(props);
        } else {
            mParams = null;
        }
    }

    public int getReportType() {
        return mReportType;
    }

    public void setReportType(int reportType) {
        mReportType = reportType;
    }

    public String getDuration() {
        return mDuration;
    }

    public String getEventId() {
        return mEventId;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public String getStartTime() {
        return mStartTime;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append(" mEventId:").append(mEventId)
                .append(" mStartTime:").append(mStartTime)
                .append(" mDuration:").append(mDuration)
                .append(" mParams:").append(mParams != null ? mParams.size() : null).toString();
    }
}
