/*
 * Holds a response body and its data cost. HttpRequest reads both and may rewrite the body before
 * parsing it.
 */
package com.vivo.analytics.request;

final class ResponseData {
    /**
     * Stays 0 when the one-argument constructor is used.
     */
    private long dataCost = 0L;
    private String body;

    public ResponseData(String body) { this.body = body; }
    public ResponseData(String body, long dataCost) {
        this.body = body;
        this.dataCost = dataCost;
    }

    public final String getBody() {
        return this.body;
    }
    public final long getDataCost() {
        return this.dataCost;
    }

    public final void setBody(String body) {
        this.body = body;
    }
}
