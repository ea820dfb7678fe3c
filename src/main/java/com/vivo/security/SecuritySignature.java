/*
 * Builds a request signature from the values of a query string, POST body or cookies, discarding
 * the keys. Each public method checks its input, collects values with parseUrl or getParamValues
 * and passes them to getSortedSign. That method sorts the values, joins them with ':' prefixes,
 * drops 4-byte UTF-8 characters and signs the text with SecurityCryptor.nativeWaveStringNet,
 * returning 'VERSION|result' URL-encoded. Bad input throws JVQException with
 * JVQ_ERROR_INVALID_INPUT, while a failure during signing yields an empty string.
 */
package com.vivo.security;

import android.text.TextUtils;
import android.util.Log;

import com.vivo.security.ic.VLog;
import com.vivo.security.jni.SecurityCryptor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecuritySignature {
    private static final int VERSION = 2;

    /**
     * POST values are signed as given, without URL-decoding, together with the decoded query
     * values of url. Because the merged list is sorted, neither HashMap order nor query order
     * changes the result.
     */
    public static String getValueForPostRequest(String url, HashMap<String, String> postParams) throws JVQException {
        if (TextUtils.isEmpty(url) || postParams == null) {
           throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        ArrayList<String> urlList = parseUrl(url);
        ArrayList<String> postList = getParamValues(postParams, false);
        if (urlList != null && !urlList.isEmpty()) {
            postList.addAll(urlList);
        }
        return getSortedSign(postList);
    }

    /**
     * A URL with no collectable query values produces an empty list, so it returns an empty
     * signature rather than throwing.
     */
    public static String getValueForGetRequest(String url) throws JVQException {
        if (TextUtils.isEmpty(url)) {
            throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        ArrayList<String> urlList = parseUrl(url);
        return getSortedSign(urlList);
    }

    /**
     * Cookie values are URL-decoded before signing, unlike POST values; an empty map gives an
     * empty string.
     */
    public static String getValueForCookies(HashMap<String, String> cookiesParams) throws JVQException {
        if (cookiesParams == null) {
         throw new JVQException("invalid input params!", JVQException.JVQ_ERROR_INVALID_INPUT);
        }
        ArrayList<String> cookieValues = getParamValues(cookiesParams, true);
        return getSortedSign(cookieValues);
    }

    /**
     * Returns the decoded query values in encounter order, without keys; with no '?' the whole
     * string is parsed as the query. Repeated keys cancel: for 'a=1&b=2&a=3' the first 'a' adds
     * '1', the second removes it and adds nothing, leaving ['2'].
     */
    private static ArrayList<String> parseUrl(String keyUrl) {
        ArrayList<String> urlList = new ArrayList();
        if (keyUrl.contains("?")) {
            try {
                // For 'p?' the split drops the trailing empty part, so index 1 is out of range and
                // the catch makes the query empty; for 'p?a=1?b=2' only 'a=1' is kept.
                keyUrl = keyUrl.split("\\?")[1];
            } catch (Exception e) {
                e.printStackTrace();
                keyUrl = "";
            }
        }
        if (TextUtils.isEmpty(keyUrl) || !keyUrl.contains("=")) {
            VLog.e(MobileAgentManager.TAG, "keyUrl is empty or not contains= ? keyUrl=" + keyUrl);
        } else {
            String[] keys = keyUrl.split("&");
            HashMap<String, String> keyMap = new HashMap();
            for (int i = 0; i < keys.length; i++) {
                // 'k=v=w' contributes only 'v'. 'k=' splits to ['k'] because trailing empty
                // strings are dropped, and an empty segment from '&&' splits to ['']; both take
                // the length-1 branch and contribute ''.
                String[] values = keys[i].split("=");
                if (values.length > 1) {
                    if (TextUtils.isEmpty(values[1])) {
                        values[1] = "";
                    }
                    String value = values[1];
                    if (keyMap.containsKey(values[0])) {
                        urlList.remove(keyMap.get(values[0]));
                    } else {
                        try {
                            // The decoded value is both listed and stored in keyMap, so a later
                            // duplicate removes this exact entry; List.remove deletes the first
                            // equal value, which may belong to another key.
                            urlList.add(value = URLDecoder.decode(value,  "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    keyMap.put(values[0], value);
                } else if (values.length == 1) {
                    String value = "";
                    if (keyMap.containsKey(values[0])) {
                        urlList.remove(keyMap.get(values[0]));
                    } else {
                        try {
                            urlList.add(URLDecoder.decode(value, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    keyMap.put(values[0], value);
                }
            }
            keyMap.clear();
        }
        return urlList;
    }

    /**
     * Collects only the values, in HashMap iteration order; a null value becomes '' and is
     * URL-decoded with UTF-8 when decodeSecond is true.
     */
    private static ArrayList<String> getParamValues(HashMap<String, String> map, boolean decodeSecond) {
        ArrayList<String> mapList = new ArrayList();
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String value = entry.getValue();
                if (value == null) {
                    value = "";
                }
                if (decodeSecond) {
                    try {
                        value = URLDecoder.decode(value,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                mapList.add(value);
            }
        }
        return mapList;
    }

    /**
     * Sorts the list in place in natural String order, so ['b','a'] reaches getSign as 'a','b' and
     * is joined as ':a:b'. A null or empty list returns '' without calling native code.
     */
    private static String getSortedSign(ArrayList<String> mList) {
        String mValue = "";
        if (mList == null || mList.size() <= 0) {
            return mValue;
        }
        Collections.sort(mList);
        Object[] paramArray = new Object[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            paramArray[i] = mList.get(i);
        }
        mValue = getSign(paramArray);
        return mValue;
    }

    /**
     * Each parameter is preceded by ':', with null treated as '', so ('a', null) gives ':a:'.
     */
    private static String getSign(Object... parms) {
        String returnCode = "";
        if (parms == null) {
            Log.e(MobileAgentManager.TAG, "getSign  params contains null!");
            return returnCode;
        }
        try {
            StringBuffer buff = new StringBuffer();
            if (parms != null) {
                for (Object objt : parms) {
                    if (objt == null) {
                        objt = "";
                    }
                    buff.append(":");
                    buff.append(objt.toString());
                }
            }
            // Any Throwable from encoding or from the native method is printed and turned into ''.
            return URLEncoder.encode(VERSION + "|" + SecurityCryptor.nativeWaveStringNet(getUtf8StringOnly(buff.toString())),"utf-8");
        } catch (Throwable exc) {
            exc.printStackTrace();
            return "";
        }
    }


    /**
     * Removes every character encoded with four UTF-8 bytes (code points above U+FFFF). A byte
     * whose top five bits are 11110, that is b & 0xF8 equals 0xF0, starts such a sequence; a lead
     * byte with fewer than four bytes left is kept. Any exception, including a null argument,
     * returns ''.
     */
    public static String getUtf8StringOnly(String utf8String) {
        String retString = "";
        try {
            List<Byte> kept = new ArrayList();
            byte[] bytes = utf8String.getBytes("utf-8");
            int length = bytes.length;
            for (int i = 0; i < length; i++) {
                int b = bytes[i];
                int leadBits = b & 248;
                if (leadBits != 240 || length - i < 4) {
                    kept.add(Byte.valueOf((byte) b));
                } else {
                    // With the loop's i++ this skips the lead byte and its three continuation
                    // bytes.
                    i += 3;
                }
            }
            byte[] keptBytes = new byte[kept.size()];
            for (int i = 0; i < keptBytes.length; i++) {
                keptBytes[i] = kept.get(i).byteValue();
            }
            retString = new String(keptBytes,  "utf-8");
        } catch (Exception e) {
            Log.e(MobileAgentManager.TAG, e.getMessage(), new Throwable());
        }
        return retString;
    }
}
