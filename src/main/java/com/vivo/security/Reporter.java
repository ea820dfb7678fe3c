/*
 * Sends error reports as HTTP GET query parameters on a dedicated background thread. reportError
 * posts a task. That task builds the parameters (code, description, encryption type, package name,
 * IMEI, SDK and system versions) and appends them URL-encoded through addParams. It then opens a
 * connection with short timeouts, and reading the response code sends the request. Failures are
 * printed and dropped.
 */
package com.vivo.security;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.vivo.security.ic.SystemUtils;
import com.vivo.security.ic.VLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Reporter 异步上报错误信息
 *
 */
public class Reporter {
    /**
     * Public and not final, so it can be reassigned; each report reads the current value when its
     * task runs.
     */
    public static String REPORT_URL = "http://report.example/contradiction";

    public static final String ERR_CODE = "errcode";
    public static final String ERR_DESCRIBE = "errdescribe";
    public static final String ENCRYP_TYPE = "encryptype";
    public static final String PACKAGE_NAME = "packagename";
    public static final String SDK_VERSION = "sdkversion";
    public static final String SYS_VERSION = "sysversion";
    public static final String IMEI = "imei";

    private HandlerThread mThread;
    private Handler mHandler;

    private static Reporter sReporter;

    private Reporter() {
        // The thread is started once, with the singleton, and its looper runs all posted reports
        // one after another in post order.
        mThread = new HandlerThread("Reporter-Thread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    /**
     * Synchronized, so concurrent first calls create only one Reporter and its thread.
     */
    public static synchronized Reporter getInstance() {
        if (sReporter == null) {
            sReporter = new Reporter();
        }
        return sReporter;
    }

    public void reportError(final Context context, final String desc, final int encryptype, final int code) {
        if (mHandler == null) {
            return;
        }
        // Returns immediately to the caller; the network work happens on the Reporter thread, not
        // the caller's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                realReportError(context, desc, encryptype, code);
            }
        });
    }

    private void realReportError(Context context, String desc, final int encryptype, final int code) {
        Map<String,String> params = new HashMap<String, String>();
        params.put(ERR_CODE, String.valueOf(code));
        params.put(ERR_DESCRIBE, desc);
        params.put(ENCRYP_TYPE, String.valueOf(encryptype)) ;
        // With a null context, package name and IMEI are left out of the report, but the remaining
        // fields are still sent.
        if (context != null) {
            params.put(PACKAGE_NAME, context.getPackageName());
            String imei = SystemUtils.getImei(context);
            params.put(IMEI, imei);
        }
        params.put(SDK_VERSION, SecurityCipher.SDK_VAERSION);
        params.put(SYS_VERSION, SystemUtils.getSysVersion());

        String url = addParams(REPORT_URL, params);
        try {
            URL targetUrl = new URL(url);
            HttpURLConnection conn = openConnection(targetUrl);
            // getResponseCode performs the connect and sends the request. Only a 200 response is
            // logged; other status codes are ignored.
            if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                VLog.i(MobileAgentManager.TAG, "reportError success");
            }
        }catch (Exception e) {
            // Covers a malformed URL, timeouts and IO errors; the report is not retried.
            e.printStackTrace();
        }

    }

    /**
     * 为url链接添加后缀参数
     *
     * @param url
     * @param params
     * @return http://example.com?key1=value1&key2=value2
     */
    private static String addParams(String url, final Map<String, String> params) {
        // A null url returns null, and null params return the url unchanged.
        if ((url == null) || (params == null))
            return url;

        StringBuffer sb = new StringBuffer(url);

        final Iterator<Entry<String, String>> it = params.entrySet()
                .iterator();
        while (it.hasNext()) {
            final Entry<String, String> entry = it.next();

            final String key = entry.getKey(), value = entry.getValue();
            // Entries with a null key or value are skipped, so no "name=null" pair is sent.
            if ((key == null) || (value == null)) {
                continue;
            }

            // The whole buffer is searched for '?', so a URL that already has a query string gets
            // '&' before its first new parameter. For example, a base with no query plus {a=1,
            // b=2} becomes base + "?a=1&b=2", with pair order depending on HashMap iteration.
            if (sb.toString().contains("?")) {
                sb.append("&");
            } else {
                sb.append("?");
            }

            try {
                // Uses form encoding, so a space becomes '+'; for example, "init err" is sent as
                // "init+err".
                sb.append(URLEncoder.encode(key, "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // On an encoding failure the pair is appended raw, without encoding.
                sb.append(key)
                        .append("=")
                        .append(value);
            }

        }

        return sb.toString();
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        final HttpURLConnection conn = createConnection(url);
        // Connect and read each get 2.5 seconds. A timeout surfaces as an IOException that
        // realReportError catches.
        conn.setConnectTimeout(2500);
        conn.setReadTimeout(2500);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        return conn;
    }

    private HttpURLConnection createConnection(URL url) throws IOException {
        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // Copies the process-wide redirect default onto this single connection.
        conn.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return conn;
    }

}
