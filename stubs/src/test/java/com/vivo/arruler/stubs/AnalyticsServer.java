package com.vivo.arruler.stubs;

import android.content.ContentResolver;
import android.provider.Settings;

import com.vivo.security.jni.SecurityCryptor;
import com.vivo.security.protocol.CryptoEntryFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for vivo's analytics servers: the config server (stsdk: GET /conf/query, or a POST of the same query when
 * it is longer than postSize) and the upload servers (onrt, ort, pnrt, prt-stsdk and the monitor host: POST
 * /client/upload/report{SingleDelay,SingleImd,TraceDelay,TraceImd,Monitor}). One server on 127.0.0.1 takes them all;
 * the SDK reaches it through its host settings (com.vivo.analytics_*_key = host(), see pointHostsHere). It answers the config it holds;
 * it reads each upload (single and trace: the CryptoEntry envelope opened with the key of res/raw/security_data by the
 * security SDK's own classes, then gunzipped; monitor: gunzipped only), keeps its JSON and answers {"stat":"200"}.
 * Told to fail, it answers every request with an empty HTTP 500 and keeps nothing.
 */
public final class AnalyticsServer extends LocalHttpsServer {
    public static final String CONFIG = "/conf/query";
    public static final String UPLOAD = "/client/upload/report";
    private static AnalyticsServer instance;

    private volatile JSONObject config;
    private volatile boolean failing;

    private AnalyticsServer() throws JSONException {
        hold(new JSONObject());
        handle(CONFIG, (exchange, body) -> {
            if (failing) {
                return null;
            }
            keep(exchange, params(body == null ? exchange.getRequestURI().getRawQuery()
                    : new String(body, StandardCharsets.ISO_8859_1)), null);
            return config.toString().getBytes(StandardCharsets.UTF_8);
        });
        handle(UPLOAD, (exchange, body) -> {
            if (failing) {
                return null;
            }
            byte[] gzip = exchange.getRequestURI().getPath().endsWith("Monitor") ? body
                    : SecurityCryptor.nativeAesDecrypt(CryptoEntryFactory.getEntry(body).getBody(), 128);
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
                keep(exchange, params(exchange.getRequestURI().getRawQuery()),
                        new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            return "{\"stat\":\"200\"}".getBytes(StandardCharsets.UTF_8);
        });
    }

    /** The server of this JVM, started at the first call. */
    public static synchronized AnalyticsServer start() {
        if (instance == null) {
            try {
                instance = new AnalyticsServer();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** The config answered from now on: these values (strings, as ReportConfig reads them) with "stat":"200". */
    public void hold(JSONObject values) throws JSONException {
        config = new JSONObject(values.toString()).put("stat", "200");
    }

    public void fail(boolean failing) {
        this.failing = failing;
    }

    /** Points the SDK's hosts (the device settings com.vivo.analytics_*_key) at this server. */
    public void pointHostsHere(ContentResolver settings) {
        for (String key : new String[] {"onrt", "ort", "pnrt", "prt", "cfg", "monitor"}) {
            Settings.System.putString(settings, "com.vivo.analytics_" + key + "_key", host());
        }
    }

    /** The event as an upload to UPLOAD + kind (e.g. "SingleDelay") brought it (in its tasks, or its session), or null. */
    public JSONObject arrived(String kind, String eventId) throws JSONException {
        for (Received upload : received(UPLOAD + kind)) {
            JSONArray events = upload.json.has("tasks") ? upload.json.getJSONArray("tasks")
                    : upload.json.getJSONArray("session");
            for (int i = 0; i < events.length(); i++) {
                if (eventId.equals(events.getJSONObject(i).getString("event_id"))) {
                    return events.getJSONObject(i);
                }
            }
        }
        return null;
    }
}
