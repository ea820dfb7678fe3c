/*
 * Computes the same kind of request signature as SecuritySignature from query, POST or cookie
 * values, but takes a Context and reports bad input by logging and returning an empty string
 * instead of throwing. Values are gathered by parseUrl or getParamValues, sorted, joined with ':'
 * prefixes and stripped of 4-byte UTF-8 characters. They are then signed by
 * SecurityCryptor.nativeWaveStringNet and returned URL-encoded behind the '2|' prefix. The context
 * is only checked for null.
 */
package com.vivo.security;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.security.ic.VLog;
import com.vivo.security.jni.SecurityCryptor;
import com.vivo.security.utils.Contants;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Wave {
    private static final int VERSION = 2;
    private static final String TAG = (Contants.PRE_AG + "Account.Wave");

    /**
     * POST values are signed undecoded together with the decoded query values; a null context, an
     * empty url or a null map returns ''.
     */
    public static String getValueForPostRequest(Context context, String url, HashMap<String, String> postParams) {
        if (!TextUtils.isEmpty(url) && context != null) {
            if (postParams == null) {
                VLog.e(TAG, "postParams is null", new Throwable());
                return "";
            }
            ArrayList<String> urlList = parseUrl(url);
            ArrayList<String> postList = getParamValues(postParams, false);
            if (urlList != null && !urlList.isEmpty()) {
                postList.addAll(urlList);
            }
            return getSortedSign(context, postList);
        }
        VLog.e(TAG, "url or context is empty ", new Throwable());
        return "";
    }

    public static String getValueForGetRequest(Context context, String url) {
        if (!TextUtils.isEmpty(url) && context != null) {
            return getSortedSign(context, parseUrl(url));
        }
        VLog.e(TAG, "url is empty ", new Throwable());
        return "";
    }

    /**
     * The context is not checked here; a null context reaches getSign, which returns ''.
     */
    public static String getValueForCookies(Context context, HashMap<String, String> cookiesParams) {
        if (cookiesParams == null) {
            VLog.e(TAG, "cookiesParams is null", new Throwable());
            return "";
        }
        return getSortedSign(context, getParamValues(cookiesParams, true));
    }

    /**
     * Unlike SecuritySignature.parseUrl, each value is decoded before the duplicate check, so
     * keyMap always holds decoded text. Repeated keys still cancel: 'a=1&b=2&a=3' yields ['2'],
     * and a fourth pair 'a=5' removes the absent '3' and adds nothing.
     */
    private static ArrayList<String> parseUrl(String keyUrl) {
        ArrayList<String> urlList = new ArrayList();
        if (keyUrl.contains("?")) {
            try {
                // A trailing '?' leaves no index 1, and the catch turns the query into an empty
                // string.
                keyUrl = keyUrl.split("\\?")[1];
            } catch (Exception e) {
                e.printStackTrace();
                keyUrl = "";
            }
        }
        if (TextUtils.isEmpty(keyUrl) || !keyUrl.contains("=")) {
            VLog.e(TAG, "keyUrl is empty");
        } else {
            String[] keys = keyUrl.split("&");
            HashMap<String, String> keyMap = new HashMap();
            for (int i = 0; i < keys.length; i++) {
                // 'k=' splits to ['k'] and contributes ''; 'k=v=w' contributes only 'v'.
                String[] values = keys[i].split("=");
                if (values.length > 1) {
                    if (TextUtils.isEmpty(values[1])) {
                        values[1] = "";
                    }
                    String value = values[1];
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (keyMap.containsKey(values[0])) {
                        urlList.remove(keyMap.get(values[0]));
                    } else {
                        urlList.add(value);
                    }
                    keyMap.put(values[0], value);
                } else if (values.length == 1) {
                    String value = "";
                    if (keyMap.containsKey(values[0])) {
                        urlList.remove(keyMap.get(values[0]));
                    } else {
                        urlList.add(value);
                    }
                    keyMap.put(values[0], value);
                }
            }
            keyMap.clear();
        }
        return urlList;
    }

    /**
     * When decondSeparate is true each value is URL-decoded, as cookies need; POST values pass
     * through unchanged, and null becomes ''.
     */
    private static ArrayList<String> getParamValues(HashMap<String, String> map, boolean decondSeparate) {
        ArrayList<String> mapList = new ArrayList();
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String value = entry.getValue();
                if (value == null) {
                    value = "";
                }
                if (decondSeparate) {
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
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
     * Sorting in place makes the result independent of map and query order; ['b','a'] is signed as
     * ':a:b', and an empty list gives ''.
     */
    private static String getSortedSign(Context context, ArrayList<String> mList) {
        String mValue = "";
        if (mList == null || mList.size() <= 0) {
            return mValue;
        }
        Collections.sort(mList);
        Object[] paramArray = new Object[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            paramArray[i] = mList.get(i);
        }
        mValue = getSign(context, paramArray);
        return mValue;
    }

    /**
     * Copies the list, mapping null or empty entries to '' and URL-decoding the others when
     * decondSeparate is true. An entry whose decode throws UnsupportedEncodingException is left
     * out, so the result can be shorter.
     */
    private static ArrayList<String> checkList(ArrayList<String> result, boolean decondSeparate) {
        ArrayList<String> resultTemp = new ArrayList();
        for (int i = 0; i < result.size(); i++) {
            try {
                String tempVaule = result.get(i);
                if (TextUtils.isEmpty(tempVaule)) {
                    resultTemp.add("");
                } else if (decondSeparate) {
                    resultTemp.add(URLDecoder.decode(tempVaule, "UTF-8"));
                } else {
                    resultTemp.add(tempVaule);
                }
            } catch (UnsupportedEncodingException e) {
                VLog.e(TAG, "UnsupportedEncodingException while getM2");
            }
        }
        return resultTemp;
    }

    /**
     * Returns '' for a null context or array; otherwise any Throwable from joining, encoding or
     * the native call is printed and turned into ''.
     */
    private static String getSign(Context context, Object... parms) {
        String returnCode = "";
        if (context == null || parms == null) {
            VLog.e(TAG, "getSign  params contains null!");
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
            return URLEncoder.encode(VERSION + "|" + SecurityCryptor.nativeWaveStringNet(getUtf8StringOnly(buff.toString())), "utf-8");
        } catch (Throwable exc) {
            exc.printStackTrace();
            return "";
        }
    }

    /**
     * Same filter as SecuritySignature.getUtf8StringOnly: a byte where b & 0xF8 equals 0xF0 starts
     * a four-byte UTF-8 sequence, which is skipped with its three following bytes unless fewer
     * than four bytes remain. Any exception returns ''.
     */
    private static String getUtf8StringOnly(String utf8String) {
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
                    i += 3;
                }
            }
            byte[] keptBytes = new byte[kept.size()];
            for (int i = 0; i < keptBytes.length; i++) {
                keptBytes[i] = kept.get(i).byteValue();
            }
            retString = new String(keptBytes, "utf-8");
        } catch (Exception e) {
            VLog.e(TAG, e.getMessage(), new Throwable());
        }
        return retString;
    }
}
