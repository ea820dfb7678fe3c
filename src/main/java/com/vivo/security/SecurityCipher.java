/*
 * Wraps native routines from SecurityCryptor behind one instance API: Base64 encoding and decoding
 * of strings and bytes, AES-128 with a key held inside the native layer, AES output framed in a
 * CryptoEntry, and encryption of URL queries and POST parameter maps into a "param" plus "jvq"
 * form. Most methods follow the same order: validate input, check the shared MobileAgentManager
 * init state, then run one or more native steps. Failures are logged through VLog and either
 * rethrown as JVQException or absorbed by returning the input unchanged, depending on the method.
 * The constructor initializes through SecurityInit when the manager is not yet initialized, and
 * mContext is read only by aesEncryptBinary.
 */
package com.vivo.security;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.security.ic.VLog;
import com.vivo.security.jni.SecurityCryptor;
import com.vivo.security.protocol.CryptoEntry;
import com.vivo.security.protocol.CryptoEntryFactory;
import com.vivo.security.protocol.CryptoHeader;
import com.vivo.security.utils.AESUtils;
import com.vivo.security.utils.CommonUtils;
import com.vivo.security.utils.RSAUtils;
import com.vivo.security.utils.VersionComparator;

import java.util.HashMap;
import java.util.Map;

/**
 * 安全加密组件加密类
 */
public class SecurityCipher {

    /**
     * Key lengths in bits, passed to the native AES calls and accepted by generateAESKey; every
     * AES call here passes 128 except the two-argument encryptPostParams, which passes 256.
     */
    public static final int AES_KEY_LENGTH_128 = 128;
    public static final int AES_KEY_LENGTH_192 = 192;
    public static final int AES_KEY_LENGTH_256 = 256;

    // 加密encodeUrl后，url的最大长度
    private static final int URL_MAX_LEN = 2048;

    // 客户端sdk的版本信息
    public static final String SDK_VAERSION = "1.0.9";
    // 组件1加密格式
    private static final String ENCODE_URL_FORMAT = "%s?param=%s&jvq=%s";
    // 组件2加密格式
    private static final String URL_FORMAT = "%s?%s";
    /**
     * Second layer of component-2 payloads: the Base64 ciphertext plus its jvq_type code; the
     * whole string is Base64-encoded again before it is sent.
     */
    private static final String ENCRYPT_PARAM_FORMAT = "encrypt=%s&jvq_type=%s";
    // 不带加密密钥的jvq_type参数
    private static final String ENCRYPT_TYPE_FORMAT = "&jvq_type=%s";
    // jvq_type==4时，带加密密钥
    private static final String RSA_ENCRYPT_PARAM_FORMAT = "encrypt=%s&jvq_type=%s&jvq_key=%s";

    // 加密类型
    private static final int SECURITY_CIPHER_BASE64 = 0;
    /**
     * jvq_type codes written into the plaintext so the receiver can tell how the payload was
     * protected: 0 marks plain Base64 in the component-1 paths, 1 marks AES-128 and 4 marks an AES
     * key wrapped with RSA.
     */
    private static final int SECURITY_CIPHER_AES_128 = 1;
    private static final int SECURITY_CIPHER_AES_192 = 2;
    private static final int SECURITY_CIPHER_AES_256 = 3;
    private static final int SECURITY_CIPHER_RSA = 4;

    /**
     * Map keys under which getRSAKeyPair returns the Base64 public and private key strings.
     */
    public static final String RSA_PUBLIC_KEY = "public_key";
    public static final String RSA_PRIVATE_KEY = "private_key";

    /**
     * Application context; it stays null when the constructor gets null, and aesEncryptBinary then
     * fails inside its try with JVQ_ERROR_UNKNOWN.
     */
    private Context mContext = null;

    //构造函数
    public SecurityCipher(Context context) {
        // A null context skips both the context capture and the initialization, so later calls
        // fail the init check unless the manager was initialized elsewhere.
        if (context != null) {
            mContext = context.getApplicationContext();
            // Initializes on the caller's thread only when the shared manager is not yet
            // initialized; a JVQException is printed and swallowed, so construction never throws
            // and each method rechecks the state itself.
            if (!MobileAgentManager.getInstance().checkInited()) {
                try {
                    VLog.w(MobileAgentManager.TAG, "SecurityCipher SecurityInit.initialize");
                    SecurityInit.initialize(context);
                } catch (JVQException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取模块版本号
     */
    public static String getVersion() {
        // Returns whatever VivoSecurityCipher reports, not the SDK_VAERSION constant used in the
        // encrypted URLs and maps.
        return VivoSecurityCipher.getVersion();
    }

    /**
     * 对输入的字符串采用BASE64算法进行加密
     *
     * @param inputString 被加密的字符串
     *
     * @return 加密后的密文
     */

    public String encodeString(String inputString) throws JVQException {
        // Empty input is rejected with JVQ_ERROR_INVALID_INPUT before the init check, so bad input
        // is reported even when the SDK is not initialized.
        if (TextUtils.isEmpty(inputString)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        // Throws JVQ_ERROR_INIT_FAILED when the manager is not initialized; the component-1
        // encodeUrl(String) and encodeUrlParams return their input in this case instead.
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        try {
            // UTF-8 is set explicitly on the way in; the Base64 output is ASCII, so decoding it
            // with the platform default charset gives the same text.
            byte[] inputBytes = inputString.getBytes("utf-8");
            byte[] resultBytes = SecurityCryptor.nativeBase64Encrypt(inputBytes);
            return new String(resultBytes);
        } catch (Exception e) {
            // Any exception, from the charset or the native call, is logged and replaced by
            // JVQ_ERROR_UNKNOWN, so the original cause appears only in the log.
            VLog.e(MobileAgentManager.TAG, "encodeString", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * Byte-array form of encodeString; an empty array passes the null check and goes to the native
     * encoder.
     */
    public byte[] encodeBinary(byte[] inputByte) throws JVQException {
        if (inputByte == null) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        try {
            return SecurityCryptor.nativeBase64Encrypt(inputByte);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "encodeBinary", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * 对输入的字符串采用BASE64算法进行解密
     *
     * @param inputString 被解密的字符串
     *
     * @return 解密后的明文
     */
    public String decodeString(String inputString) throws JVQException {
        if (TextUtils.isEmpty(inputString)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        try {
            // The Base64 text is read with the platform default charset, which suits its ASCII
            // content, and the plaintext bytes are decoded as UTF-8, mirroring encodeString.
            byte[] inputBytes = inputString.getBytes();
            byte[] resultBytes = SecurityCryptor.nativeBase64Decrypt(inputBytes);
            return new String(resultBytes, "utf-8");
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "decodeString", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * Inverse of encodeBinary; any exception thrown by the native decoder surfaces as
     * JVQ_ERROR_UNKNOWN.
     */
    public byte[] decodeBinary(byte[] inputByte) throws JVQException {
        if (inputByte == null) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        try {
            return SecurityCryptor.nativeBase64Decrypt(inputByte);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "decodeBinary", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * 对url字符串进行加密
     * 组件1加密，URL中请求字符串形如以下格式：.../index.jsp?param=[BASE64参数密文]&jvq=[组件的版本号]
     *
     * @param baseUrl       请求的url中的baseurl部分，如：若url为host.example/index.jsp，则baseurl为host.example/index.jsp
     * @param requestParams 请求url中的运行参数字段，如：若url为host.example/index.jsp?type=1&foo=bar，
     *                      则requestParams为"type"=1,"foo"=bar
     *
     * @return 加密后的url，超过最大长度时返回未加密的url
     */

    public String encodeUrl(String baseUrl, Map<String, String> requestParams) throws JVQException {
        // Both an empty base URL and an empty map are input errors here, while encodeUrl(String)
        // returns its input for an empty query.
        if (TextUtils.isEmpty(baseUrl) || requestParams == null || requestParams.size() == 0) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        try {
            // Reduces baseUrl to its part before the query, the same helper encodeUrl(String) uses
            // on a full URL.
            baseUrl = CommonUtils.getBaseUrl(baseUrl);
            // URL-encoding of keys and values is requested only when SDK_VAERSION compares at or
            // above 1.1.0; the flag goes in as the third argument of joinMapString_old.
            boolean needUrlEncode = VersionComparator.compare(SDK_VAERSION, "1.1.0") >= 0;
            String requestParamsStr = CommonUtils.joinMapString_old(requestParams, false, needUrlEncode);
            // The plaintext is the joined parameters with "&jvq_type=0" appended, for example
            // "type=1&foo=bar&jvq_type=0", encoded to UTF-8 and then Base64-encoded natively.
            byte[] encryptedEncodedParams = SecurityCryptor.nativeBase64Encrypt(
                    (requestParamsStr + String.format(ENCRYPT_TYPE_FORMAT, SECURITY_CIPHER_BASE64)).getBytes("utf-8"));
            // The result takes the form baseUrl?param=<Base64>&jvq=<SDK_VAERSION>, for example
            // host.example/index.jsp?param=...&jvq=1.0.9.
            String url = String.format(ENCODE_URL_FORMAT, baseUrl,
                    new String(encryptedEncodedParams), SDK_VAERSION);

            // Past 2048 characters the method falls back to the unencrypted "baseUrl?params" form,
            // so the caller can only tell which form it got by looking for param= in the query.
            if (url.length() > URL_MAX_LEN) {
                VLog.w(MobileAgentManager.TAG, "encodeUrl(): url is invalid or encodeUrl > 2048!");
                url = String.format(URL_FORMAT, baseUrl, requestParamsStr);
            }
            return url;
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "encodeUrl", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * 对输入的所有字符进行加密，得到一个新的url，组件1
     */
    public String encodeUrl(String url) throws JVQException {
        // Only empty input throws; an uninitialized SDK, an empty query or base, an oversized
        // result and any exception all return the original url unchanged.
        if (TextUtils.isEmpty(url)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }

        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            return url;
        }

        try {
            // 获取baseUrl（参数前的字符串），url格式为 http://url?param1=val1&param2=val2...
            String baseUrl = CommonUtils.getBaseUrl(url);
            // 获取request String
            String requestParams = CommonUtils.encodeParameters(url, null);

            // A URL without a query has nothing to encrypt, so it is returned as is.
            if (TextUtils.isEmpty(requestParams) || TextUtils.isEmpty(baseUrl)) {
                VLog.w(MobileAgentManager.TAG, "request params(or baseUrl) of url is empty, return url!");
                return url;
            }
            // Same plaintext shape as the map overload, the query string plus "&jvq_type=0", but
            // the query comes from encodeParameters on the full URL rather than from
            // joinMapString_old.
            requestParams = requestParams + String.format(ENCRYPT_TYPE_FORMAT, SECURITY_CIPHER_BASE64);
            byte[] encryptedEncodedParams =
                    SecurityCryptor.nativeBase64Encrypt(requestParams.getBytes("utf-8"));
            String encodedUrl = String.format(ENCODE_URL_FORMAT, baseUrl,
                    new String(encryptedEncodedParams), SDK_VAERSION);

            // url is replaced only by an encoded result of at most 2048 characters; otherwise the
            // original is kept and returned.
            if (TextUtils.isEmpty(encodedUrl) || encodedUrl.length() > URL_MAX_LEN) {
                VLog.w(MobileAgentManager.TAG, "encodeUrl(): url is invalid or encodeUrl > 2048!");
            } else {
                url = encodedUrl;
            }

        } catch (Exception e) {
            // 有异常即返回原字符串，不抛异常
            VLog.e(MobileAgentManager.TAG, "encodeUrl", e);
        }

        return url;
    }

    /**
     * 对url请求参数进行加密，组件1加密
     *
     * @param params url请求的参数key-value形式，如：若url为host.example/index.jsp?type=1&foo=bar，则params为"type"=1,
     *               "foo"=bar
     *
     * @return 加密后的map，key为"param"，value为加密后的密文
     */
    public Map<String, String> encodeUrlParams(Map<String, String> params) throws JVQException {
        // When the SDK is not initialized or encoding fails, the input map itself is returned, not
        // a copy, so the result is not always a new map.
        if (params == null || params.size() == 0) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }

        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            return params;
        }

        // 获取request String
        String requestParams;
        try {
            // The URL-encode flag is derived from SDK_VAERSION exactly as in encodeUrl(Map).
            boolean needUrlEncode = VersionComparator.compare(SDK_VAERSION, "1.1.0") >= 0;
            requestParams = CommonUtils.joinMapString_old(params, false, needUrlEncode);
            // The result holds exactly two entries: param, the Base64 of the parameters plus
            // "&jvq_type=0", and jvq, the SDK version.
            Map<String, String> map = new HashMap<String, String>();

            requestParams = requestParams + String.format(ENCRYPT_TYPE_FORMAT, SECURITY_CIPHER_BASE64);

            byte[] resultBytes = SecurityCryptor.nativeBase64Encrypt(requestParams.getBytes("utf-8"));

            map.put("param", new String(resultBytes));
            map.put("jvq", SDK_VAERSION);
            return map;
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "encodeUrlParams", e);
        }

        return params;
    }

    /**
     * 对输入的字符串采用aes128算法进行加密
     *
     * @param inputString 被加密的字符串
     *
     * @return 加密后的密文
     */

    public String encryptString(String inputString) throws JVQException {
        // AES-128 runs with a key selected inside the native layer, and the ciphertext is then
        // Base64-encoded so the result is printable text that decryptString reverses.
        if (TextUtils.isEmpty(inputString)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        try {
            byte[] inputBytes = inputString.getBytes("UTF-8");

            byte[] encryptedBytes = SecurityCryptor.nativeAesEncrypt(inputBytes, AES_KEY_LENGTH_128);
            byte[] resultBytes = SecurityCryptor.nativeBase64Encrypt(encryptedBytes);
            return new String(resultBytes);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "encryptString", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * Same steps as encryptString on raw bytes; it returns the Base64 bytes of the AES ciphertext,
     * which decryptBinary expects.
     */
    public byte[] encryptBinary(byte[] inputBytes) throws JVQException {
        if (inputBytes == null) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        try {
            byte[] encryptedBytes = SecurityCryptor.nativeAesEncrypt(inputBytes, AES_KEY_LENGTH_128);
            return SecurityCryptor.nativeBase64Encrypt(encryptedBytes);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "encryptBinary", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * 使用aes-128算法对原始数据进行加密，并把加密数据放到CryptoEntry的body中，
     * 把CryptoEntry字节流作为接口返回类型返回；
     *
     * 输入的数据大于10M时抛出异常
     * @param inputBytes 被加密的字节流
     * @return 加密后CryptoEntry的字节流
     * @throws JVQException
     */
    public byte[] aesEncryptBinary(byte[] inputBytes) throws JVQException {
        if (inputBytes == null) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        // The limit is 10485760 bytes (10 × 1024 × 1024); the size check comes before the init
        // check.
        if (inputBytes.length > 10485760) {
            throw new JVQException("input length > 10M", JVQException.JVQ_ERROR_EK_ENCRYPT_INPUT_LEN);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        CryptoEntry entry = CryptoEntryFactory.getEntry(1, false);
        try {
            // The header values set here are the ones aesDecryptBinary checks: key version 2,
            // encrypt type 5 and a key token of "jnisgmain@" plus the package name. render() is
            // called after all setters and before getEntryBytes().
            String packageName = mContext.getPackageName();
            byte[] encryptedBytes = SecurityCryptor.nativeAesEncrypt(inputBytes, AES_KEY_LENGTH_128);
            String keyToke = "jnisgmain@" + packageName;
            entry.setKeyVersion(2);
            entry.setBody(encryptedBytes);
            entry.setEncryptType(5);
            entry.setKeyToken(keyToke);
            entry.render();
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "aesEncryptBinary", e);
            // A JVQException is rebuilt with the same message and code, so codes raised during
            // rendering reach the caller; any other exception maps to JVQ_ERROR_UNKNOWN.
            if (e instanceof JVQException) {
                throw new JVQException(e.getMessage(), ((JVQException) e).getErrorCode());
            } else {
                throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
            }
        }
        // Runs only when the try block completed, so the entry has already been rendered here.
        return entry.getEntryBytes();
    }

    /**
     * 对输入字符串采用aes128算法进行解密
     *
     * @param inputString 被解密的字符串
     *
     * @return 解密后的明文
     */
    public String decryptString(String inputString) throws JVQException {
        if (TextUtils.isEmpty(inputString)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        try {
            // Reverses encryptString: Base64-decode, AES-128 decrypt with the native key, then
            // read the plaintext as UTF-8.
            byte[] inputBytes = inputString.getBytes();
            byte[] decodedBytes = SecurityCryptor.nativeBase64Decrypt(inputBytes);
            byte[] resultBytes = SecurityCryptor.nativeAesDecrypt(decodedBytes, AES_KEY_LENGTH_128);
            return new String(resultBytes, "utf-8");
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "decryptString", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * Expects the Base64 bytes produced by encryptBinary, not raw ciphertext.
     */
    public byte[] decryptBinary(byte[] inputBytes) throws JVQException {
        if (inputBytes == null) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        try {
            byte[] decodedBytes = SecurityCryptor.nativeBase64Decrypt(inputBytes);
            return SecurityCryptor.nativeAesDecrypt(decodedBytes, AES_KEY_LENGTH_128);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "decryptBinary", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * 使用aes-128算法对原始密文进行解密
     *
     * @param inputBytes 输入值为CryptoEntry字节流，body超过10M + 16时抛出异常
     * @return 解密后的字节流
     * @throws JVQException
     */
    public byte[] aesDecryptBinary(byte[] inputBytes) throws JVQException {
        if (inputBytes == null) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }

        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        /* 将接收的字节流转换为CryptoEntry对象 */
        CryptoEntry entry = CryptoEntryFactory.getEntry(inputBytes, false);
        // Parsing and the header, key token and body checks sit outside the try, so their
        // exceptions pass through unchanged, each check with its own error code, before any
        // decryption starts.
        CryptoHeader header = entry.getHeader();

        if (header == null) {
            VLog.w(MobileAgentManager.TAG, "aesDecryptBinary CryptoHeader is null!");
            throw new JVQException("crypto header problem", JVQException.JVQ_ERROR_CRYPTO_HEADER);
        }
        String keyToke = header.getKeyToken();
        if (TextUtils.isEmpty(keyToke)) {
            VLog.w(MobileAgentManager.TAG, "aesDecryptBinary CryptoHeader packageName is empty!");
            throw new JVQException("crypto header problem", JVQException.JVQ_ERROR_CRYPTO_HEADER);
        }

        // A missing body raises JVQ_ERROR_CRYPTO_BODY, separate from the header errors above.
        byte[] body = entry.getBody();
        if (body == null) {
            VLog.w(MobileAgentManager.TAG, "aesDecryptBinary CryptoEntry body is null!");
            throw new JVQException("crypto body problem", JVQException.JVQ_ERROR_CRYPTO_BODY);
        }
        try {
            int keyVersion = header.getKeyVersion();
            int keyLength = AES_KEY_LENGTH_128;
            // Only encrypt type 5, the value aesEncryptBinary writes, is accepted; keyLength ends
            // up 128 either way.
            if (5 != header.getEncryptType()) {
                //加密类型不正确
                VLog.w(MobileAgentManager.TAG, "encrypt type error!");
                throw new JVQException("encrypt type error!", JVQException.JVQ_ERROR_ENCRYPT_TYPE);
            } else {
                keyLength = AES_KEY_LENGTH_128;
            }
            // 10485776 is the 10485760-byte encrypt limit plus 16 bytes, matching the "10M + 16"
            // in the method doc.
            if (body.length > 10485776) {
                throw new JVQException("input length > 10M + 16", JVQException.JVQ_ERROR_EK_DECRYPT_INPUT_LEN);
            }
            // The entry is rejected only when its token lacks "jnisgmain@" and its key version is
            // also not 2; an entry meeting either condition passes.
            if (!keyToke.contains("jnisgmain@") && 2 != keyVersion) {
                VLog.w(MobileAgentManager.TAG, "keyToken or keyVersion error!");
                throw new JVQException("keyToken or keyVersion error!", JVQException.JVQ_ERROR_ENCRYPT_KEY);
            }
            // The body is decrypted with the native 128-bit key; keyVersion does not choose the
            // key.
            return SecurityCryptor.nativeAesDecrypt(body, keyLength);
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "aesDecryptBinary", e);
            if (e instanceof JVQException) {
                throw new JVQException(e.getMessage(), ((JVQException) e).getErrorCode());
            } else {
                throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
            }
        }
    }

    /**
     * 对url字符串进行加密,组件2加密使用
     *
     * @param url 请求的url整串，包括请求的run参数，如：若url为host.example/index.jsp?type=1&foo=bar，则可直接输入该串
     *
     * @return 组件2加密后输出的字符串
     */

    public String aesEncryptUrl(String url) throws JVQException {
        // Component-2 URL encryption; unlike encodeUrl(String), an uninitialized SDK or an
        // oversized result throws instead of returning the input.
        if (TextUtils.isEmpty(url)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }
        try {
            // 获取baseUrl（参数前的字符串），url格式为 http://url?param1=val1&param2=val2...
            String baseUrl = CommonUtils.getBaseUrl(url);
            // 获取request String
            String requestParams = CommonUtils.encodeParameters(url, null);

            VLog.d(MobileAgentManager.TAG, "baseUrl:" + baseUrl + " requestParams:" + requestParams);
            if (TextUtils.isEmpty(requestParams) || TextUtils.isEmpty(baseUrl)) {
                VLog.w(MobileAgentManager.TAG, "request params(or baseUrl) of url is empty, return url!");
                return url;
            }
            // There are two layers: the query is AES-128 encrypted and Base64-encoded, then
            // wrapped as "encrypt=<Base64>&jvq_type=1", and that whole string is Base64-encoded
            // again to form the param value.
            byte[] requestBytes = requestParams.getBytes("utf-8");
            byte[] encryptedBytes = SecurityCryptor.nativeAesEncrypt(requestBytes, AES_KEY_LENGTH_128);
            byte[] encodedBytes = SecurityCryptor.nativeBase64Encrypt(encryptedBytes);
            encryptedBytes = String.format(ENCRYPT_PARAM_FORMAT,
                    new String(encodedBytes, "US-ASCII"), SECURITY_CIPHER_AES_128).getBytes();
            encodedBytes = SecurityCryptor.nativeBase64Encrypt(encryptedBytes);
            url = String.format(ENCODE_URL_FORMAT, baseUrl,
                    new String(encodedBytes, "US-ASCII"), SDK_VAERSION);
            // An encrypted URL over 2048 characters raises JVQ_ERROR_URL_LEN; unlike
            // encodeUrl(Map), there is no unencrypted fallback.
            if (TextUtils.isEmpty(url) || url.length() > URL_MAX_LEN) {
                VLog.w(MobileAgentManager.TAG, "url is invalid or encodeUrl > 2048!");
                throw new JVQException("encrypt url length > 2048!", JVQException.JVQ_ERROR_URL_LEN);
            }

        } catch (JVQException e) {
            // Keeps specific JVQException codes such as JVQ_ERROR_URL_LEN rather than letting the
            // generic catch turn them into JVQ_ERROR_UNKNOWN.
            throw e;
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "aesEncryptUrl", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }

        return url;
    }

    /**
     * 对POST请求内容进行加密，接口输入为参数map，组件2加密
     *
     * @param requestParams 请求的参数key-value形式，如：若url为host.example/index.jsp?type=1&foo=bar，则requestParams为"type"=1,
     *                      "foo"=bar
     *
     * @return 加密后的参数map，key为"param"和"jvq"，"param"的值为"encrypt=[加密后的参数字符串的BASE64处理串]&jvq_type=1"的BASE64串
     */
    public Map<String, String> aesEncryptPostParams(Map<String, String> requestParams) throws JVQException {
        if (requestParams == null || requestParams.size() == 0) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        try {
            // Same two-layer shape as aesEncryptUrl, but the outer Base64 goes into a map under
            // param, with jvq set to SDK_VAERSION, instead of into a URL.
            boolean needUrlEncode = VersionComparator.compare(SDK_VAERSION, "1.1.0") >= 0;
            String requestParamsStr = CommonUtils.joinMapString_old(requestParams, false, needUrlEncode);
            byte[] encryptedBytes =
                    SecurityCryptor.nativeAesEncrypt(requestParamsStr.getBytes("utf-8"), AES_KEY_LENGTH_128);
            requestParamsStr = String.format(ENCRYPT_PARAM_FORMAT,
                    new String(SecurityCryptor.nativeBase64Encrypt(encryptedBytes), "US-ASCII"),
                    SECURITY_CIPHER_AES_128);

            Map<String, String> map = new HashMap<String, String>();
            // The outer string is built only from ASCII Base64 text and format characters, so the
            // default-charset getBytes() yields the same bytes as US-ASCII.
            byte[] resultBytes = SecurityCryptor.nativeBase64Encrypt(requestParamsStr.getBytes());
            map.put("param", new String(resultBytes, "US-ASCII"));
            map.put("jvq", SDK_VAERSION);
            return map;
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "aesEncryptPostParams", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }

    /**
     * 对POST请求内容进行加密，接口输入为参数map，随机AES密钥由RSA公钥加密后一并传递
     *
     * @param requestParams 请求的参数key-value形式，如：若url为host.example/index.jsp?type=1&foo=bar，则requestParams为"type"=1,
     *                      "foo"=bar
     *
     * @return 加密后的参数map，包含两个key值："param"和"jvq"；出错时返回原参数map
     */
    public Map<String, String> encryptPostParams(Map<String, String> requestParams) throws JVQException {
        // Only bad input and an uninitialized SDK throw; after that any Throwable, including
        // Errors, is logged and the original map is returned.
        if (requestParams == null || requestParams.size() == 0) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        boolean status = MobileAgentManager.getInstance().checkInited();
        if (!status) {
            throw new JVQException("not inited or init failed!", JVQException.JVQ_ERROR_INIT_FAILED);
        }

        try {
            boolean needUrlEncode = VersionComparator.compare(SDK_VAERSION, "1.1.0") >= 0;
            String requestParamsStr = CommonUtils.joinMapString_old(requestParams, false, needUrlEncode);

            // Each call makes a new AES-128 key as Base64 text and decodes it to raw bytes to
            // encrypt the parameters; the same raw key is then encrypted with the RSA public key
            // from the native layer, so only a holder of the matching private key can recover it.
            String aesKeyStr = AESUtils.generateKey(AES_KEY_LENGTH_128);
            byte[] aesKeyDecoded = SecurityCryptor.nativeBase64Decrypt(aesKeyStr.getBytes("US-ASCII"));
            byte[] encryptedBytes =
                    SecurityCryptor.nativeAesEncrypt(requestParamsStr.getBytes("utf-8"), aesKeyDecoded,
                            AES_KEY_LENGTH_128);
            byte[] keyBytes = RSAUtils.encryptByPublicKey(aesKeyDecoded, SecurityCryptor.nativeGetRsaPublicKey());
            String encryptedStr =
                    new String(SecurityCryptor.nativeBase64Encrypt(encryptedBytes));
            String keyStr = new String(SecurityCryptor.nativeBase64Encrypt(keyBytes), "US-ASCII");

            // The outer plaintext is "encrypt=<Base64 ciphertext>&jvq_type=4&jvq_key=<Base64
            // RSA-wrapped key>", which is Base64-encoded again for param.
            requestParamsStr = String.format(RSA_ENCRYPT_PARAM_FORMAT, encryptedStr,
                    SECURITY_CIPHER_RSA, keyStr);
            Map<String, String> map = new HashMap<String, String>();
            byte[] resultBytes = SecurityCryptor.nativeBase64Encrypt(requestParamsStr.getBytes());
            map.put("param", new String(resultBytes, "US-ASCII"));
            map.put("jvq", SDK_VAERSION);
            return map;
        } catch (Throwable e) {
            VLog.e(MobileAgentManager.TAG, "encodeUrlParams", e);
            return requestParams;
        }

    }

    /**
     * The caller supplies the key as Base64 text and the AES call passes 256 as the length. There
     * is no init check, and a null aesKeyStr causes a NullPointerException inside the try, so the
     * original map is returned.
     */
    public Map<String, String> encryptPostParams(Map<String, String> requestParams, String aesKeyStr)
            throws JVQException {
        if (requestParams == null || requestParams.size() == 0) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }

        try {
            boolean needUrlEncode = VersionComparator.compare(SDK_VAERSION, "1.1.0") >= 0;
            String requestParamsStr = CommonUtils.joinMapString_old(requestParams, false, needUrlEncode);

            byte[] aesKeyDecoded = SecurityCryptor.nativeBase64Decrypt(aesKeyStr.getBytes("US-ASCII"));
            byte[] encryptedBytes =
                    SecurityCryptor.nativeAesEncrypt(requestParamsStr.getBytes("utf-8"), aesKeyDecoded,
                            AES_KEY_LENGTH_256);
            byte[] keyBytes = RSAUtils
                    .encryptByPublicKey(aesKeyDecoded, SecurityCryptor.nativeGetRsaPublicKey());
            String encryptedStr =
                    new String(SecurityCryptor.nativeBase64Encrypt(encryptedBytes), "US-ASCII");
            String keyStr = new String(SecurityCryptor.nativeBase64Encrypt(keyBytes), "US-ASCII");

            requestParamsStr = String.format(RSA_ENCRYPT_PARAM_FORMAT, encryptedStr,
                    SECURITY_CIPHER_RSA, keyStr);
            Map<String, String> map = new HashMap<String, String>();
            byte[] resultBytes = SecurityCryptor.nativeBase64Encrypt(requestParamsStr.getBytes());
            map.put("param", new String(resultBytes, "US-ASCII"));
            map.put("jvq", SDK_VAERSION);
            return map;
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "encodeUrlParams", e);
            // Catches Exception only, unlike the one-argument overload, which catches Throwable;
            // either way the original map comes back.
            return requestParams;
        }
    }

    /**
     * 解密post请求的返回内容密文
     *
     * @param responseStr post请求返回的内容
     *
     * @return 解密后的明文
     */
    public String decryptResponse(String responseStr) throws JVQException {
        // There is no init check. The response must be Base64 of a query string whose encrypt
        // value is the Base64 of AES-128 ciphertext, the same layering the component-2 encoders
        // produce.
        if (TextUtils.isEmpty(responseStr)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }

        try {
            byte[] decodedBytes = SecurityCryptor.nativeBase64Decrypt(responseStr.getBytes("US-ASCII"));
            // Only the encrypt value is read from the parsed map; when it is absent, encryptedStr
            // is null and the call ends in JVQ_ERROR_UNKNOWN.
            Map<String, String> resultMap = CommonUtils.parseRequestParams(new String(decodedBytes, "US-ASCII"));

            String encryptedStr = resultMap.get("encrypt");
            byte[] encryptedBytes = SecurityCryptor.nativeBase64Decrypt(encryptedStr.getBytes("US-ASCII"));
            byte[] decryptedBytes = SecurityCryptor.nativeAesDecrypt(encryptedBytes, AES_KEY_LENGTH_128);
            return new String(decryptedBytes, "utf-8");
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "decryptResponse", e);
            throw new JVQException(JVQException.JVQ_ERROR_UNKNOWN);
        }
    }


    /**
     * 生成AES密钥
     *
     * @return 生成的密钥，参数无效或出错时返回null
     */
    public String generateAESKey(int keyLength) {
        // Only 128, 192 or 256 is accepted; any other length, such as 512, returns null instead of
        // throwing, as does any failure in key generation.
        if (AES_KEY_LENGTH_128 != keyLength
                && AES_KEY_LENGTH_192 != keyLength
                && AES_KEY_LENGTH_256 != keyLength) {
            VLog.w(MobileAgentManager.TAG, "generateAesKey invalid params(aesLen is 128, 192 or 256)!");
            return null;
        }

        try {
            return AESUtils.generateKey(keyLength);
        } catch (Throwable e) {
            VLog.e(MobileAgentManager.TAG, "generateAesKey", e);
        }
        return null;
    }


    /**
     * 获取rsa key pair
     *
     * @return 包含公钥和私钥BASE64串的map，签名校验失败时为空map
     */
    public Map<String, String> getRSAKeyPair() {
        // The signature check gates key export: if it fails, an empty map is returned.
        Map<String, String> rsaKeyPair = new HashMap<String, String>();
        if (!SecurityCryptor.nativeCheckSignatures()) {
            VLog.w(MobileAgentManager.TAG, "getRSAKeyPair invalid app signatures!");
            return rsaKeyPair;
        }

        try {
            // Both keys are fetched before either is stored, so a failure while fetching leaves
            // the map empty, while a failure encoding the private key leaves only the public key
            // in it.
            byte[] publicKeyBytes = SecurityCryptor.nativeGetRsaPublicKey();
            byte[] privateKeyBytes = SecurityCryptor.nativeGetRsaPrivateKey();

            rsaKeyPair.put(RSA_PUBLIC_KEY, new String(SecurityCryptor.nativeBase64Encrypt(publicKeyBytes)));
            rsaKeyPair.put(RSA_PRIVATE_KEY, new String(SecurityCryptor.nativeBase64Encrypt(privateKeyBytes)));
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "generateRSAKeyPair", e);
        }

        return rsaKeyPair;
    }
}
