package com.vivo.security.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonUtils {

    /** the url before its '?' */
    public static String getBaseUrl(String url) {
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    /** the request parameters of url as k=v&..., each value encoded in charset (UTF-8 when null); "" when none */
    public static String encodeParameters(String url, String charset) throws UnsupportedEncodingException {
        int index = url.indexOf('?');
        if (index < 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String pair : url.substring(index + 1).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length > 1 ? keyValue[1] : "";
            String enc = charset == null ? "UTF-8" : charset;
            sb.append(sb.length() > 0 ? "&" : "").append(keyValue[0]).append('=')
                    .append(URLEncoder.encode(URLDecoder.decode(value, enc), enc));
        }
        return sb.toString();
    }

    /** joins map as k=v&k=v, keys sorted or in the map's order, values URL-encoded (UTF-8) or as they are */
    public static String joinMapString_old(Map<String, String> map, boolean sort, boolean urlEncode)
            throws UnsupportedEncodingException {
        List<String> keys = new ArrayList<String>(map.keySet());
        if (sort) {
            Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String value = map.get(key) == null ? "" : map.get(key);
            sb.append(sb.length() > 0 ? "&" : "").append(key).append('=')
                    .append(urlEncode ? URLEncoder.encode(value, "UTF-8") : value);
        }
        return sb.toString();
    }

    public static String joinMapString_new(Map<String, String> map, boolean sort, boolean urlEncode)
            throws UnsupportedEncodingException {
        return joinMapString_old(map, sort, urlEncode);
    }

    /** splits k=v&k=v at each '&' and the first '=', values left as they are */
    public static HashMap<String, String> parseRequestParams(String params) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String pair : params.split("&")) {
            String[] keyValue = pair.split("=", 2);
            map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        return map;
    }
}
