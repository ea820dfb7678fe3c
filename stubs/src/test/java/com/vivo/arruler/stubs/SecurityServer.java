package com.vivo.arruler.stubs;

import com.vivo.security.SecuritySignature;
import com.vivo.security.jni.SecurityCryptor;
import com.vivo.security.utils.CommonUtils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Stands in for the security SDK's servers, on 127.0.0.1; the SDK reaches them through its URL fields
 * (Reporter.REPORT_URL = url(REPORT), UploadInfoTask.UPLOAD_URL = url(IDENTITY)):
 * - the error report server (Reporter's GET REPORT?errcode=..&packagename=..): keeps the report, answers 200;
 * - the identity server (UploadInfoTask's form POST IDENTITY of param and jvq): opens param (Base64 of
 *   data=<URL-encoded device JSON>&ver=..&sign=..&jvq_type=0), checks the signature with the key of
 *   res/raw/security_data (through the security SDK's own classes), keeps the device JSON and answers, in the same
 *   Base64, {"status":200,"tk":<the token it gives that device id>,"ar":1}, or {"status":403} for a bad signature.
 */
public final class SecurityServer extends LocalHttpsServer {
    public static final String REPORT = "/contradiction";
    public static final String IDENTITY = "/api/rpv1";
    private static SecurityServer instance;

    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    private SecurityServer() {
        handle(REPORT, (exchange, body) -> {
            keep(exchange, params(exchange.getRequestURI().getRawQuery()), null);
            return new byte[0];
        });
        handle(IDENTITY, (exchange, body) -> {
            Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
            HashMap<String, String> signed = CommonUtils.parseRequestParams(new String(SecurityCryptor
                    .nativeBase64Decrypt(form.get("param").getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8));
            String sign = signed.remove("sign");
            signed.remove("jvq_type");
            JSONObject answer = new JSONObject().put("status", 403);
            if (sign.equals(SecuritySignature.getValueForPostRequest(IDENTITY, signed))) {
                JSONObject device = new JSONObject(URLDecoder.decode(signed.get("data"), StandardCharsets.UTF_8));
                keep(exchange, form, device);
                String token = tokens.computeIfAbsent(device.getString("di"), deviceId -> UUID.randomUUID().toString());
                answer.put("status", 200).put("tk", token).put("ar", 1);
            }
            return SecurityCryptor.nativeBase64Encrypt(answer.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The server of this JVM, started at the first call. */
    public static synchronized SecurityServer start() {
        if (instance == null) {
            instance = new SecurityServer();
        }
        return instance;
    }

    /** The token given to the device id, null before its first upload. */
    public String token(String deviceId) {
        return tokens.get(deviceId);
    }
}
