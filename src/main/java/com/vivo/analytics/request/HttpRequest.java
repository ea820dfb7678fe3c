/*
 * Turns a raw response body into a JSON result for a RequestListener. onSuccess first turns a bare
 * JSON value into an object with a stat field. It reports success only when stat is "200", and
 * sends every other outcome, including parse failures, through onError.
 */
package com.vivo.analytics.request;

import android.content.Context;

import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.JsonUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class HttpRequest extends BaseRequest {
    private static final String TAG = "HttpRequest";
    private static final String STAT_KEY = "stat";
    private static final String STAT_OK = "200";
    private static final String STAT_SUCCESS = "1";
    private final RequestListener listener;

    public HttpRequest(Context ctx, RequestListener requestListener) {
        super(ctx);
        this.listener = requestListener;
    }

    @Override
    protected final void onError(RequestError requestError) {
        LogUtil.i(TAG, " request error : " + requestError.getErrorCode());
        if (this.listener != null) {
            this.listener.onError(requestError);
        }
    }

    @Override
    public final void onSuccess(ResponseData responseData) {
        // With no listener the body is never parsed, since nobody would receive the result.
        if (this.listener == null) {
            LogUtil.e(TAG, "mListener or response is null ...");
        } else {
            try {
                Object jsonValue = new JSONTokener(responseData.getBody()).nextValue();
                JSONObject jsonResponse;
                // A bare (non-object) value is wrapped into a {'stat':...} object
                if (jsonValue != null && !(jsonValue instanceof JSONObject)) {
                    // Example: a bare 1 becomes {'stat':'200'} and passes the check below, while a
                    // bare 0 becomes {'stat':'0'} and ends in onError.
                    if (STAT_SUCCESS.equals(jsonValue.toString())) {
                        responseData.setBody("{'stat':'200'}");
                    } else {
                        responseData.setBody("{'stat':'" + jsonValue.toString() + "'}");
                    }
                }

                jsonResponse = new JSONObject(responseData.getBody());
                // stat must be present and equal the string "200" exactly, so a numeric 200 only
                // passes if JsonUtil.getString yields the text "200".
                if (jsonResponse.has(STAT_KEY) && STAT_OK.equals(JsonUtil.getString(STAT_KEY, jsonResponse))) {
                    this.listener.onSuccess(jsonResponse, responseData.getDataCost());
                } else {
                    // Code 1 equals RequestError.PARSE_ERROR, so a non-200 stat reaches the
                    // listener with the same code as a parse failure.
                    this.onError(new RequestError(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.onError(new RequestError(RequestError.PARSE_ERROR));
            }

        }
    }
}
