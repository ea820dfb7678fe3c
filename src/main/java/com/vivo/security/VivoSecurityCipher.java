/*
 * Encrypts and decrypts request and response data with a native AES-128 routine, wrapping
 * ciphertext in a CryptoEntry whose header records key version, encrypt type and key token.
 * aesEncryptBinary and aesDecryptBinary are the core. The URL and POST helpers serialise
 * parameters, encrypt them and Base64-encode the entry as jvq_param, while aesDecryptResponse
 * Base64-decodes and decrypts. Every operation first requires MobileAgentManager to report the SDK
 * as initialised, which the constructor attempts when it is not.
 */
package com.vivo.security;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.security.ic.VLog;
import com.vivo.security.jni.SecurityCryptor;
import com.vivo.security.protocol.CryptoEntry;
import com.vivo.security.protocol.CryptoEntryFactory;
import com.vivo.security.protocol.CryptoHeader;
import com.vivo.security.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class VivoSecurityCipher {
    /**
     * Key length passed to both native AES calls, so encryption and decryption use the same size.
     */
    public static final int AES_KEY_LENGTH_128 = 128;
    /**
     * Expands to '<baseUrl>?jvq_param=<base64>'.
     */
    private static final String ENCRYPT_URL_FORMAT = "%s" + '?' + "jvq_param" + '=' + "%s";
    /**
     * Upper bound, in characters, for the complete encrypted URL.
     */
    private static final int URL_MAX_LEN = 2048;
    /**
     * Application context, or null when the constructor got null; aesEncryptBinary reads the
     * package name from it for the key token.
     */
    private Context mContext;

    public VivoSecurityCipher(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();

            // 只有在sdk没有初始化的情况下，才会去初始化，避免重复初始化
            if (!MobileAgentManager.getInstance().checkInited()) {
                // An initialisation failure is only printed, so the constructor never throws;
                // later calls check the init state themselves.
                try {
                    VLog.w(MobileAgentManager.TAG, "VivoSecurityCipher SecurityInit.initialize");
                    SecurityInit.initialize(context);
                } catch (JVQException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
    * 将url+参数序列化成字符串， 处理形式： a=xx&b=zz then aesEncrypt , base64encode
    * then return as jvq_param
    * 返回格式 ： ulr + ? + jvq_param = xxxxxxxx
    * */
    public String aesEncryptUrl(String url) throws JVQException {
        if (TextUtils.isEmpty(url)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        if (!MobileAgentManager.getInstance().checkInited()) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }
        try {
            String baseUrl = CommonUtils.getBaseUrl(url);
            /* 获取url参数 */
            String joinUrlEqualSign = CommonUtils.encodeParameters(url, null);
            // If either the joined parameters or the base URL is empty, the original url is
            // returned unchanged rather than encrypted.
            if (!TextUtils.isEmpty(joinUrlEqualSign) && !TextUtils.isEmpty(baseUrl)) {
                byte[] aesbytes = aesEncryptBinary(joinUrlEqualSign.getBytes("utf-8"));
                // 此处用 "US-ASCII" , base64后是ascII码 避免乱码问题
                String finalString = String.format(ENCRYPT_URL_FORMAT, new Object[]{baseUrl, new String(SecurityCryptor.nativeBase64Encrypt(aesbytes), "US-ASCII")});
                // The limit covers the base URL, the 11 characters of '?jvq_param=' and the Base64
                // text; a 2000-character base URL leaves 37 characters for the Base64.
                boolean isUrlWillTooLong = TextUtils.isEmpty(finalString) || finalString.length() > URL_MAX_LEN;
                 /*编码后url长度 >2048 时 抛出异常*/
                if (isUrlWillTooLong) {
                    VLog.w(MobileAgentManager.TAG, "url is invalid or encodeUrl > 2048!");
                    throw new JVQException("encrypt url length > 2048!", JVQException.JVQ_ERROR_URL_LEN);
                }
                return finalString;
            }
            VLog.w(MobileAgentManager.TAG, "request params(or baseUrl) of url is empty, return url!");
            return url;
        } catch (JVQException e) {
            throw e;
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "aesEncryptUrl", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }


    /*
    * 将post所有的参数序列化, 由=和&拼接，则key值的顺序由map的排列决定
    * */

    public Map<String, String> aesEncryptPostParams(Map<String, String> params) throws JVQException {
        if (params == null || params.size() == 0) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        if (!MobileAgentManager.getInstance().checkInited()) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }
        try {
            String joinEqualSign = CommonUtils.joinMapString_new(params, false, true);
            byte[] aesbytes = aesEncryptBinary(joinEqualSign.getBytes("utf-8"));
            // 此处用 "US-ASCII" , base64后是ascII码 避免乱码问题
            byte[] outbytes = SecurityCryptor.nativeBase64Encrypt(aesbytes);
            String outstring = new String(outbytes, "US-ASCII");
            // The result replaces all original parameters with a single jvq_param entry holding
            // the Base64 text.
            Map<String, String> outParams = new HashMap();
            outParams.put("jvq_param", outstring);
            return outParams;
        } catch (Exception e) {
            // Every failure here, including a JVQException from aesEncryptBinary for input over 10
            // MiB, is reported as JVQ_ERROR_UNKNOWN.
            VLog.e(MobileAgentManager.TAG, "aesEncryptPostParams", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /*
    * web返回加密base64后的数据解密
    * */
    public String aesDecryptResponse(String response) throws JVQException, UnsupportedEncodingException {
        if (TextUtils.isEmpty(response)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        if (!MobileAgentManager.getInstance().checkInited()) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }
        try {
            // 必须先base64解码成aese
            byte[] aesbytes = aesDecryptBinary(SecurityCryptor.nativeBase64Decrypt(response.getBytes("US-ASCII")));
            return new String(aesbytes, "utf-8");
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "aesDecryptResponse", e);
            // Rebuilding the JVQException keeps the message and code from aesDecryptBinary, such
            // as a wrong encrypt type.
            if (e instanceof JVQException) {
                throw new JVQException(e.getMessage(), ((JVQException) e).getErrorCode());
            }
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /*
    * 二进制流加密
    * */
    public byte[] aesEncryptBinary(byte[] binary) throws JVQException {
        if (binary == null) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        // 10485760 bytes is 10 MiB (10 x 1024 x 1024); larger input is refused before any native
        // work.
        if (binary.length > 10485760) {
            throw new JVQException("input length > 10M", JVQException.JVQ_ERROR_EK_ENCRYPT_INPUT_LEN);
        }
        if (!MobileAgentManager.getInstance().checkInited()) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }
        // The entry is created outside the try so it can be returned after it. The header values
        // set below are what aesDecryptBinary checks: encrypt type 5 and a token containing
        // 'jnisgmain@' or key version 2.
        CryptoEntry entry = CryptoEntryFactory.getEntry(1, false);
        try {
            String packageName = mContext.getPackageName();
            byte[] encBinary = SecurityCryptor.nativeAesEncrypt(binary, AES_KEY_LENGTH_128);
            entry.setKeyVersion(2);
            entry.setBody(encBinary);
            entry.setEncryptType(5);
            entry.setKeyToken("jnisgmain@" + packageName);
            // render() runs only after the body and all header fields are set, and getEntryBytes
            // is read only once it has succeeded.
            entry.render();
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "aesEncryptBinary", e);
            if (e instanceof JVQException) {
                throw new JVQException(e.getMessage(), ((JVQException) e).getErrorCode());
            }
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }

        return entry.getEntryBytes();
    }

    public byte[] aesDecryptBinary(byte[] binary) throws JVQException {
        if (binary == null) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        if (!MobileAgentManager.getInstance().checkInited()) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }
        // Header, key token and body must all be present, or JVQ_ERROR_CRYPTO_HEADER or
        // JVQ_ERROR_CRYPTO_BODY is thrown directly, before any decryption.
        CryptoEntry entry = CryptoEntryFactory.getEntry(binary, false);
        CryptoHeader header = entry.getHeader();
        if (header == null) {
            VLog.w(MobileAgentManager.TAG, "aesDecryptBinary CryptoHeader is null!");
            throw new JVQException("crypto header problem", JVQException.JVQ_ERROR_CRYPTO_HEADER);
        }
        String keyToken = header.getKeyToken();
        if (TextUtils.isEmpty(keyToken)) {
            VLog.w(MobileAgentManager.TAG, "aesDecryptBinary CryptoHeader packageName is empty!");
            throw new JVQException("crypto header problem", JVQException.JVQ_ERROR_CRYPTO_HEADER);
        }
        byte[] body = entry.getBody();
        if (body == null) {
            VLog.w(MobileAgentManager.TAG, "aesDecryptBinary CryptoEntry body is null!");
            throw new JVQException("crypto body problem", JVQException.JVQ_ERROR_CRYPTO_BODY);
        }

        try {
            int keyVerison = header.getKeyVersion();
            // Only encrypt type 5, the type aesEncryptBinary writes, is accepted.
            if (5 != header.getEncryptType()) {
                VLog.w(MobileAgentManager.TAG, "encrypt type error!");
                throw new JVQException("encrypt type error!", JVQException.JVQ_ERROR_ENCRYPT_TYPE);
            }

            // 10485776 is 10485760 plus 16, so a body may exceed the encryption input cap by 16
            // bytes.
            if (body.length > 10485776) {
                throw new JVQException("input length > 10M + 16", JVQException.JVQ_ERROR_EK_DECRYPT_INPUT_LEN);
            }

            // Either condition suffices: a token containing 'jnisgmain@' with any key version is
            // decrypted, and so is key version 2 with any token.
            if (keyToken.contains("jnisgmain@") || 2 == keyVerison) {
                return SecurityCryptor.nativeAesDecrypt(body, AES_KEY_LENGTH_128);
            }
            /*无法识别的情况*/
            VLog.w(MobileAgentManager.TAG, "keyToken or keyVersion error!");
            throw new JVQException("keyToken or keyVersion error!", JVQException.JVQ_ERROR_ENCRYPT_KEY);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "aesDecryptBinary", e);
            if (e instanceof JVQException) {
                throw new JVQException(e.getMessage(), ((JVQException) e).getErrorCode());
            }
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    public static String getVersion() {
        return "1.3.11";
    }
}
