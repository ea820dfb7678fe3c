/*
 * Immutable carrier for one outcome report that SelfDataReporter puts in Message.obj and
 * SelfDataWorker reads back; instances come only from the nested Builder.
 */
package com.vivo.analytics.selfdata;

/**
 * Message
 */
public final class SelfDataMessage {

    private String appId;
    private int eventType;
    private long dataCost;

    private SelfDataMessage() {
    }

    public String getAppId() {
        return appId;
    }

    public int getEventType() {
        return eventType;
    }

    public long getDataCost() {
        return dataCost;
    }

    static final class Builder {
        private String appId;
        private int eventType;
        private long dataCost;

        public Builder setEventType(int eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDataCost(long dataCost) {
            this.dataCost = dataCost;
            return this;
        }

        /**
         * Copies the builder's current values, so one builder could produce several messages;
         * dataCost stays 0 unless set, which holds for every report type except data cost.
         */
        public SelfDataMessage build() {
            SelfDataMessage message = new SelfDataMessage();
            message.appId = appId;
            message.dataCost = dataCost;
            message.eventType = eventType;
            return message;
        }
    }
}
