/*
 * Sends one analytics upload over HttpURLConnection and reports the outcome through the abstract
 * onSuccess or onError callbacks that subclasses implement. request first checks connectivity and
 * the per-app Wi-Fi limit, then takes the "data" entry out of the parameter map. A non-empty
 * payload is gzipped and/or encrypted according to the flag bits and posted as a raw body, with
 * the other entries in the query string. Otherwise doHttpRequest sends the remaining entries by
 * GET or POST, depending on query length. Both paths yield a response string, and an empty or null
 * one becomes a network error.
 */
package com.vivo.analytics.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;

import com.vivo.analytics.util.DataTransformer;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.NetworkUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;
import com.vivo.security.VivoSecurityCipher;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Subclasses supply only the two callbacks; request is final, so the send pipeline itself cannot
 * be overridden.
 */
public abstract class BaseRequest implements RequestSender {
    private static final String TAG = "HttpService";
    /**
     * The 20 000 ms connect timeout and 10 000 ms read timeout apply to both send paths.
     */
    private static final int CONNECT_TIMEOUT_MS = 20*1000;// 20s
    private static final int READ_TIMEOUT_MS = 10*1000;// 10s
    private static final int BUFFER_SIZE = 8 * 1024;
    private final Context context;
    /**
     * Created once per instance from the context and used only when ENCRYPT_FLAG is set in the
     * flags.
     */
    private VivoSecurityCipher cipher;

    /**
     * Bit flags tested with & in request; they carry the same values as RequestSender.GZIP_MODE
     * and AES_MODE, so flags 0x03 compresses and then encrypts.
     */
    public final static int COMPRESS_FLAG = 0x01;
    public final static int ENCRYPT_FLAG = 0x02;

    BaseRequest(Context context) {
        this.context = context;
        cipher = new VivoSecurityCipher(this.context);
    }

    /**
     * Collects every byte before decoding, so a multi-byte UTF-8 character split across two 8 KB
     * reads still decodes correctly; it returns only at end of stream, so a stalled server is
     * bounded by the read timeout.
     */
    private static String readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.flush();
        return new String(bos.toByteArray(), "utf-8");
    }

    private static HttpURLConnection openConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    protected abstract void onSuccess(ResponseData response);

    protected abstract void onError(RequestError error);

    @Override
    public final void request(String appId, String path, HashMap<String, String> values, int flags) {
        ReportConfig config;
        // When offline it fails with NETWORK_ERROR before reading the config or touching the
        // payload.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            onError(new RequestError(RequestError.NETWORK_ERROR));
            LogUtil.e(TAG, "request url : " + path + " error reason by net is unavailable");
            return;
        } else{
            // The config is looked up per appId; under the Wi-Fi-only limit, any other network
            // type fails the same way as having no network.
            config = ReportConfigManager.getInstance().getConfig(appId);
            // net limit type 1: upload only over wifi
            if((config.getNetLimitType()==ReportConfig.LIMIT_WIFI
                    &&NetworkUtil.getNetworkType(context)!=ConnectivityManager.TYPE_WIFI))
            {
                onError(new RequestError(RequestError.NETWORK_ERROR));
                LogUtil.e(TAG,"wifi limit and current nettype is not wifi !!!!!!!!");
                return;
            }
        }
        long srcLen = 0;
        long resLen = 0;
        // A null map is replaced so the removals and query loop can run; a non-null map is changed
        // in place, because "data" and "idList" are removed from the caller's own map.
        if(values == null){
            values = new HashMap<String, String>();
        }
        String data = values.remove("data");

        byte[] valueBytes = null;
        String response = "";
        // Only a non-empty payload takes the binary POST path; null or "" falls through to
        // doHttpRequest with the remaining parameters.
        if(!TextUtils.isEmpty(data)){
            try {
                valueBytes = data.getBytes("UTF-8");
                srcLen = valueBytes == null ? 0 : valueBytes.length;
                LogUtil.i(TAG, "origin size: " + (data == null ? "0" :data.length()) + " ;byte size = " +srcLen + "; data ; " + data);

                long startTime = System.currentTimeMillis();
                // Compression runs before encryption, so with both flags the body is encrypted
                // gzip data rather than gzipped ciphertext.
                if((flags & COMPRESS_FLAG) != 0) {
                    if(valueBytes != null && valueBytes.length != 0) {
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        GZIPOutputStream gzipos = new GZIPOutputStream(byteStream);
                        gzipos.write(valueBytes);
                        // Closing the GZIP stream writes its trailer, so toByteArray must come
                        // after close or the output would be truncated.
                        gzipos.close();
                        valueBytes = byteStream.toByteArray();
                    }
                    else{
                        valueBytes = null;
                    }
                }

                // resLen is the size after compression but before encryption, while srcLen is the
                // UTF-8 size of the original text; both are sent only in the test environment.
                resLen = valueBytes == null ? 0 : valueBytes.length;
                LogUtil.i(TAG,"compress size = " + resLen + " ;cost = " + (System.currentTimeMillis() - startTime));

                startTime = System.currentTimeMillis();
                if ((flags & ENCRYPT_FLAG) != 0) {
                    valueBytes = cipher.aesEncryptBinary(valueBytes);
                }
                LogUtil.i(TAG, "encrypt byte size = " + (valueBytes == null ? "0" : valueBytes.length) + " ;cost = " + (System.currentTimeMillis() - startTime));
            }catch (Exception e){
                e.printStackTrace();
                LogUtil.e(TAG,"handle data error");
                onError(new RequestError(RequestError.UNKNOWN));
                return;
            }
            // A null body cannot be measured for len or written, so the request stops here.
            if(valueBytes == null){
                LogUtil.e(TAG,"valueBytes is null");
                onError(new RequestError(RequestError.UNKNOWN));
                return;
            }
            int configLen = config.getPostSize();
            LogUtil.i(TAG, "configLen: " + configLen + "  srcLength: " + (TextUtils.isEmpty(data) ? 0 : data.length()) + " ; resLength:" + (valueBytes == null ? 0 : valueBytes.length));
            Uri.Builder uriBuilder = new Uri.Builder();

            // idList is appended first so it leads the query; the key is then removed so the loop
            // below does not add it a second time.
            if (values.containsKey("idList")) {
                String idList = values.get("idList");
                if(!TextUtils.isEmpty(idList)){
                    uriBuilder.appendQueryParameter("idList", idList);
                }
                values.remove("idList");
            }
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with an empty key or value are skipped rather than sent as blank
                // parameters.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    uriBuilder.appendQueryParameter(key, value);
                }
            }
            if (ReportConfig.IS_TEST_ENV) {
                uriBuilder.appendQueryParameter("testVersion",ReportConfig.SDK_CODE);
                uriBuilder.appendQueryParameter("srclen",String.valueOf(srcLen));
                uriBuilder.appendQueryParameter("comlen",String.valueOf(resLen));
            }
            // len is the final body size after compression and encryption; for example, a 320-byte
            // encrypted body gives len=320.
            uriBuilder.appendQueryParameter("len", String.valueOf(valueBytes.length));

            String queryString = uriBuilder.build().getEncodedQuery();
            // Appends with & when the path already has a query, so "/upload?v=1" becomes
            // "/upload?v=1&len=320"; otherwise the query starts with ?.
            if(path.contains("?")) {
                path += "&" + queryString;
            } else{
                path += "?" + queryString;
            }

            LogUtil.i(TAG, "url: " + path);
            LogUtil.i(TAG, "queryString: " + queryString);

            HttpURLConnection conn = null;
            OutputStream os = null;
            BufferedOutputStream bos = null;
            InputStream inputStream = null;
            try {
                conn = openConnection(new URL(path));
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Cache-Control", "no-cache");
                // The body is raw bytes, not form-encoded, and its size also travels in the len
                // parameter.
                conn.setRequestProperty("Content-Type", "application/octet-stream");

                os = conn.getOutputStream();
                bos = new BufferedOutputStream(os);
                bos.write(valueBytes);
                bos.flush();
                // getInputStream completes the exchange and throws on an error status; that lands
                // in the catch and leaves response as "", which is later reported as
                // NETWORK_ERROR.
                inputStream = conn.getInputStream();
                response = readStream(inputStream);
                LogUtil.i(TAG, "result : "+response);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                // Each close is guarded separately, so one failing close does not skip the others
                // or the disconnect.
                try {
                    if (bos != null) bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (os != null) os.close();
                } catch (IOException e) {
                }
                try {
                    if (inputStream != null) inputStream.close();
                } catch (IOException e) {
                }
                if (conn != null) conn.disconnect();
            }
        } else {
            response = doHttpRequest(appId,path,values);
        }

        if (TextUtils.isEmpty(response)) {
            onError(new RequestError(RequestError.NETWORK_ERROR));
        } else {
            ResponseData responseData = null;
            // On a non-Wi-Fi network the result also carries the sent body size; on Wi-Fi, or on
            // the doHttpRequest path where valueBytes stays null, it carries only the response.
            if (valueBytes != null && NetworkUtil.getNetworkType(context)!=ConnectivityManager.TYPE_WIFI) {
                responseData = new ResponseData(response, valueBytes.length);
            } else {
                responseData = new ResponseData(response);
            }
            onSuccess(responseData);
        }
    }

    /**
     * Builds an encoded query from every entry in values and returns the response body, or null
     * when the connection or read fails.
     */
    private static String doHttpRequest(final String appId,final String path,
                                        final HashMap<String, String> values) {
        HttpURLConnection conn = null;
        String response = null;
        OutputStream os = null;
        BufferedOutputStream bos = null;
        InputStream inputStream = null;
        Uri.Builder uriBuilder = new Uri.Builder();

        String url = path;
        LogUtil.i(TAG, "getResponseByHttp: " + values);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if ("data".equals(key)) {
                LogUtil.i(TAG, "orignal data: " + " lenght: " + value.length() + " value： " + value);
                value = DataTransformer.transform(value);
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                    LogUtil.i(TAG, "utf encode data: " + " lenght: " + value.length());
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                uriBuilder.appendQueryParameter(key, value);
            } else {
                uriBuilder.appendQueryParameter(key, value);
            }
        }
        // postSize is the query length threshold that decides between GET and POST.
        int configLen = ReportConfigManager.getInstance().getConfig(appId).getPostSize();
        String queryString = uriBuilder.build().getEncodedQuery();
        // getEncodedQuery gives null when no parameters were added; "" keeps the length check and
        // the POST write working.
        if (queryString == null) {
            queryString = "";
        }
        LogUtil.i(TAG, "configLen: " + configLen + "  queryLength: " + (TextUtils.isEmpty(queryString) ? 0 : queryString.length()) + " query: " + queryString);
        // 1: GET with the query in the url, 2: POST with the query as body
        int requestType = queryString.length() <= configLen ? 1
                : 2;

        // For example, with postSize 1024, an 800-character query goes into the URL by GET, a
        // 1500-character one is posted as the body, and a query exactly 1024 long still uses GET.
        if (requestType == 1) {
            if(path.contains("?")) {
                url += "&" + queryString;
            } else{
                url += "?" + queryString;
            }
        }

        LogUtil.i(TAG, "url: " + url);
        LogUtil.i(TAG, "queryString: " + queryString);
        LogUtil.i(TAG, "requestType: " + requestType);

        try {
            conn = openConnection(new URL(url));
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            if (requestType == 2) {
                conn.setDoOutput(true);
                // The encoded query is ASCII, so its default-charset length equals the ISO-8859-1
                // byte count written below, matching the fixed Content-Length.
                conn.setFixedLengthStreamingMode(queryString.getBytes().length);
                conn.setRequestMethod("POST");
                os = conn.getOutputStream();
                bos = new BufferedOutputStream(os);
                bos.write(queryString.getBytes("ISO-8859-1"));
                bos.flush();
            } else {
                conn.setRequestMethod("GET");
            }

            // For GET, the request is sent here; an error status throws, so response stays null.
            inputStream = conn.getInputStream();
            response = readStream(inputStream);
            LogUtil.i(TAG, "response: " + response);
            inputStream.close();

        } catch (EOFException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) conn.disconnect();
        }
        return response;
    }
}
