/*
 * Holds one stored row of single-event data read back from the database: the event JSON built by
 * SingleManager.eventToJson, the row id, a time string, a byte size and a type. SingleManager uses
 * the size to pack upload batches, the id and time to delete rows, and the type with getEventId to
 * pick the ids sent with a request. toSingleEvent parses the stored JSON back into a SingleEvent
 * so dropped oversized rows can be reported. getEventId reparses the JSON on each call, and both
 * parsers print the error and fall back to defaults instead of throwing, so callers must handle
 * empty or null results.
 */
package com.vivo.analytics.single;

import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.MapUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SingleTask 单个任务
 *
 */
public final class SingleTask {

    /**
     * Parsed as a long by SingleManager.removeReported for range deletes, so it has to hold digits
     * only.
     */
    private String time;
    private String tasks;
    private int id;
    /**
     * Defaults to 11. Only tasks of type 10 add their event id to the ids sent with a batch
     * upload.
     */
    private int type = 11;
    /**
     * Zero marks rows stored without a size; SingleManager then uses the byte length of the JSON
     * text instead.
     */
    private int size;

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final int getSize() {
        return size;
    }

    public final void setSize(int size) {
        this.size = size;
    }

    public final String getTime() {
        return time;
    }

    public final void setTime(String time) {
        this.time = time;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final String getTasks() {
        return tasks;
    }

    public final void setTasks(String tasks) {
        this.tasks = tasks;
    }

    /**
     * Fields are read in order, and the first failure keeps only what was read before it, with the
     * rest left as "". Stored events without params have no "params" key, so getJSONObject throws
     * after duration is read and params stays an empty map, which SingleEvent then keeps as null.
     */
    public final SingleEvent toSingleEvent() {
        if (tasks != null) {
            String eventId = "";
            String startTime = "";
            String duration = "";
            Map<String, String> params = new HashMap<String, String>();
            try {
                JSONObject jsonObject = new JSONObject(tasks);
                eventId = jsonObject.getString("event_id");
                startTime = jsonObject.getString("start_time");
                duration = jsonObject.getString("duration");
                params = MapUtils.toMap(jsonObject.getJSONObject("params"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.e("SingleTask", eventId + "-" + startTime + "-" + duration + "-" + params);
            return new SingleEvent(eventId, startTime, duration, params);
        }
        return null;
    }

    /**
     * Returns null when there is no JSON, or when the JSON is unparsable or lacks event_id.
     */
    public final String getEventId() {
        if (tasks != null) {
            try {
                JSONObject jsonObject = new JSONObject(tasks);
                return jsonObject.getString("event_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public final String toString() {
        return "SingleTask{" +
                "id=" + id +
                ", time='" + time + '\'' +
                ", tasks='" + tasks + '\'' +
                ", size=" + size +
                '}';
    }
}
