/*
 * Static helpers that read typed values out of org.json objects, and turn maps into JSON, without
 * throwing: each JSON lookup catches JSONException and returns a neutral value instead. Numeric
 * getters go through getString and then a parse step. So a missing key, a JSON null, the literal
 * text "null" or unparsable text all come out as zero. toJsonObject works the other way, building
 * a JSONObject recursively from nested maps and lists.
 */
package com.vivo.analytics.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {
    private static final String NULL_STRING = "null";
    private JsonUtil(){

    }

    /**
     * 获取指定key对应的value
     */
    public static String getString(String key, JSONObject jsonObject) {
        String value = null;
        try {
            // A missing key and an explicit JSON null both give null; for present values
            // org.json's getString also turns numbers and booleans into their text, which getInt
            // and getLong rely on.
            if (jsonObject != null && !jsonObject.isNull(key)) {
                value = jsonObject.getString(key);
            }
        } catch (JSONException e) {
        }

        return value;
    }

    /**
     * 获取指定key对应的jsonArray
     */
    private static JSONArray getJsonArray(String key, JSONObject jsonObject) {
        JSONArray jsonArray = null;
        try {
            if (key != null && jsonObject != null && !jsonObject.isNull(key)) {
                jsonArray = jsonObject.getJSONArray(key);
            }
        } catch (JSONException e) {
        }
        return jsonArray;
    }

    /**
     * 获取指定key对应的布尔值
     */
    public static Boolean getBoolean(String key, JSONObject jsonObject) {
        // False stands for absent, null and unreadable values alike, so callers cannot tell these
        // apart from a stored false.
        boolean value = false;
        try {
            if (jsonObject != null && !jsonObject.isNull(key)) {
                value = jsonObject.getBoolean(key);
            }
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * 获取指定key对应的JSONObject
     */
    public static JSONObject getJSONObject(String key, JSONObject jsonObject) {
        JSONObject value = null;
        try {
            if (!jsonObject.isNull(key)) {
                value = jsonObject.getJSONObject(key);
            }
        } catch (JSONException e) {
        }

        return value;
    }

    /**
     * 获取指定key对应的Int值
     */
    public static int getInt(String key, JSONObject jsonObject) {
        // Example: {"n":42} gives "42" and then 42, while {"n":"4.5"} fails Integer.parseInt and
        // gives 0.
        return parseInt(getString(key, jsonObject));
    }

    /**
     * 将字符串转换为int, 失败则返回0
     */
    private static int parseInt(String value) {
        // Guards the literal text "null" as well as empty input, so a value stored as the string
        // "null" also reads as 0.
        if (TextUtils.isEmpty(value) || NULL_STRING.equals(value)) {
            return 0;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 获取指定key对应的StringList
     */
    private static List<String> getStringList(String key, JSONObject jsonObject) {
        List<String> list = new ArrayList<String>();
        try {
            // Unlike the other getters, a missing or non-array key ends in the catch and yields an
            // empty list rather than null.
            JSONArray jsonArray = jsonObject.getJSONArray(key);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }


    public static long getLong(String key, JSONObject jsonObject) {
        return parseLong(getString(key, jsonObject));
    }

    private static long parseLong(String value) {
        if (TextUtils.isEmpty(value) || NULL_STRING.equals(value)) {
            return 0L;
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static float getFloat(String key, JSONObject jsonObject) {
        return parseFloat(getString(key, jsonObject));
    }

    private static float parseFloat(String value) {
        if (TextUtils.isEmpty(value) || NULL_STRING.equals(value)) {
            return 0F;
        }

        try {
            return Float.valueOf(value);
        } catch (NumberFormatException e) {
            return 0F;
        }
    }

    /**
     * 获取指定key对应的stringArray
     */
    private static ArrayList<String> getStringArray(String key, JSONObject jsonObject) {
        ArrayList<String> result = null;
        if (TextUtils.isEmpty(key) || NULL_STRING.equals(key)) {
            return null;
        }
        String values = getString(key, jsonObject);
        if (TextUtils.isEmpty(values)) {
            return null;
        }
        // Values are packed into one string separated by "###"; split drops trailing empty pieces,
        // so "a###b###" gives [a, b].
        String[] value = values.split("###");
        if (value.length > 0) {
            result = new ArrayList<String>();
            Collections.addAll(result, value);
        }
        return result;
    }

    private static JSONObject toJsonObject(Map<String, Object> params) {
        if (params == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            // Entries with a null or empty key are skipped instead of failing the whole
            // conversion.
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            Object value = entry.getValue();
            // Nested maps become nested JSONObjects through recursion; the cast assumes string
            // keys.
            if (value instanceof Map) {
                JSONObject jsonEntry = toJsonObject((Map<String, Object>) value);
                try {
                    json.put(key, jsonEntry);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A failed put discards everything built so far, and the whole conversion
                    // returns null.
                    return null;
                }
            } else if (value instanceof List) {
                // Each list element is cast to a map and converted the same way, and the results
                // are collected into one JSONArray under this key.
                List<?> list = (List<?>) value;
                JSONArray jsonArray = new JSONArray();
                for (Map<String, Object> jsonObj : (List<Map<String, Object>>) list) {
                    JSONObject jsonEntry = toJsonObject(jsonObj);
                    jsonArray.put(jsonEntry);
                    try {
                        json.put(key, jsonArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            } else {
                try {
                    // Any other value is stored as its toString text, with null written as an
                    // empty string rather than JSON null.
                    json.put(key, value == null ? "" : value.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return json;
    }
}
