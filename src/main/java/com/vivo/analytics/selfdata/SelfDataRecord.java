/*
 * Value object for one app's summarized outcome: event type, app id, app version, event count and
 * data cost. toMap renders these as strings under the same keys the adapter puts in summary event
 * parameters.
 */
package com.vivo.analytics.selfdata;

import java.util.HashMap;
import java.util.Map;

public final class SelfDataRecord {

    private static final String KEY_EVENT_TYPE = "event_type";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_DATA_COST = "data_cost";
    private static final String KEY_EVENT_COUNT = "event_count";

    private String appId;
    private int eventType;
    private String appVersion;
    private int eventCount;
    private long dataCost;

    public SelfDataRecord(String appId, int eventType, String appVersion, int eventCount, long dataCost) {
        this.appId = appId;
        this.eventType = eventType;
        this.appVersion = appVersion;
        this.eventCount = eventCount;
        this.dataCost = dataCost;
    }

	/**
	 * Its setters and build are private, so only code inside SelfDataRecord can use the builder;
	 * unset fields stay null or 0.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final class Builder {

        private String appId;
        private int eventType;
        private String appVersion;
        private long dataCost;
		private int eventCount;

		@SuppressWarnings("UnusedReturnValue")
        private Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

		@SuppressWarnings("UnusedReturnValue")
        private Builder setEventType(int eventType) {
            this.eventType = eventType;
            return this;
        }

		@SuppressWarnings("UnusedReturnValue")
        private Builder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

		@SuppressWarnings("UnusedReturnValue")
        private Builder setEventCount(int count) {
            this.eventCount = count;
            return this;
        }

		@SuppressWarnings("UnusedReturnValue")
        private Builder setDataCost(long dataCost) {
            this.dataCost = dataCost;
            return this;
        }

        /**
         * Passes the five fields in the constructor's order, with unset ones at their defaults.
         */
        private SelfDataRecord build() {
            return new SelfDataRecord(appId, eventType, appVersion, eventCount, dataCost);
        }
	}

    /**
     * Numbers are converted with String.valueOf, so a record with count 3 and cost 400 maps
     * event_count to "3" and data_cost to "400"; appId and appVersion go in as they are, null
     * included.
     */
    private Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_EVENT_TYPE, String.valueOf(eventType));
        map.put(KEY_APP_ID, appId);
        map.put(KEY_APP_VERSION, appVersion);
        map.put(KEY_DATA_COST, String.valueOf(dataCost));
        map.put(KEY_EVENT_COUNT, String.valueOf(eventCount));
        return map;
    }
}
