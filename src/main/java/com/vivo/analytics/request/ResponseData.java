package com.vivo.analytics.request;

final class ResponseData {
    private long time = 0L;
    private String body;

    public ResponseData(String body) { this.body = body; }
    public ResponseData(String body, long time) {
        this.body = body;
        this.time = time;
    }

    public final String getBody() {
        return this.body;
    }
    public final long getTime() {
        return this.time;
    }

    public final void setBody(String body) {
        this.body = body;
    }
}
