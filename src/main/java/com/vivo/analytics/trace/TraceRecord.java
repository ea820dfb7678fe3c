/*
 * Base record for stored trace rows: it holds a data payload, a timestamp, its own and its
 * parent's row ids (-1 until set), an origin type defaulting to 11, and optional child records.
 * Subclasses report their table type through getType, and TraceFactory uses codes 1 and 2 to pick
 * the subclass.
 */
package com.vivo.analytics.trace;

import android.text.TextUtils;

import java.util.List;

public class TraceRecord {
    /** db type traceevent */
    public static final int DB_TYPE_TRACE_EVENT = 2;
    /** db type tracesession */
    public static final int DB_TYPE_TRACE_SESSION = 1;

    /**
     * Returned by the base getType when a subclass does not override it.
     */
    private static final int DB_TYPE_TRACE_UNKNOW = 0;

    /** trace数据 */
    private String mData;
    /** 时间戳 */
    long mTime = -1;
    /** 父ID */
    private int mParentId = -1;
    /** 记录ID */
    private int mId = -1;
    /** 数据来源 */
    private int originType = 11;

    /** 子trace */
    private List<? extends TraceRecord> mChildTrace;

    /**
     * constructor
     */
    TraceRecord() {
    }

    /**
     * Sets only data and time; ids stay at -1 and the origin type stays at 11.
     */
    TraceRecord(String data, long time) {
        mData = data;
        mTime = time;
    }

    public int getOriginType() {
        return originType;
    }

    public void setOriginType(int originType) {
        this.originType = originType;
    }

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public int getParentId() {
        return mParentId;
    }

    public void setParentId(int parentId) {
        mParentId = parentId;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    /**
     * Returns the stored list reference, which is null until setChildTrace is called.
     */
    public List<? extends TraceRecord> getChildTrace() {
        return mChildTrace;
    }

    void setChildTrace(List<? extends TraceRecord> childTrace) {
        mChildTrace = childTrace;
    }

    @Override
    public String toString() {
        // The "Exist" field prints the result of TextUtils.isEmpty, so true there means there is
        // no data.
        return "TraceTable{" + "mData is Exist :'" + TextUtils.isEmpty(mData) + '\'' + ", mTime=" + mTime
                + ", mParentId=" + mParentId + ", mType=" + getType() + ", _id=" + mId + ", mChildTrace=" + mChildTrace
                + '}';
    }

    /**
     * child method, implement by others
     */
    public int getType() {
        // TraceSession and TraceEvent are built by TraceFactory from codes 1 and 2; this base
        // value is 0.
        return DB_TYPE_TRACE_UNKNOW;
    }
}
