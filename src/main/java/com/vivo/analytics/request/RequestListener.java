/*
 * Callback pair through which HttpRequest hands back a parsed response or a failure.
 */
package com.vivo.analytics.request;

import org.json.JSONObject;

public interface RequestListener {
    void onSuccess(JSONObject result, long dataCost);
    void onError(RequestError requestError);
}
