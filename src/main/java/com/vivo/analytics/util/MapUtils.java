/*
 * Helpers for property maps: one measures a string map's size in bytes, the other flattens a
 * JSONObject into a map of strings.
 */
package com.vivo.analytics.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MapUtils {
    public static int getByteSize(Map<String, String> propertyMap) {
        int byteSize = 0;

        if (propertyMap != null && !propertyMap.isEmpty()) {
            Set<String> keySet = propertyMap.keySet();
            for (String key : keySet) {
                // Keys and non-empty values are measured with the default charset, e.g. {"ab":"中"}
                // under UTF-8 counts 2 + 3 = 5 bytes.
                byteSize = byteSize + key.getBytes().length;
                String value = propertyMap.get(key);
                if (!TextUtils.isEmpty(value)) {
                    byteSize = byteSize + value.getBytes().length;
                }
            }
        }
        return byteSize;
    }

    public static HashMap<String, String> toMap(JSONObject jsonObject) {
        // A null object gives a null map, while an empty object gives an empty map.
        if (jsonObject == null) {
            return null;
        }
        Iterator<String> keyIter = jsonObject.keys();
        String key;
        HashMap<String, String> valueMap = new HashMap<String, String>();
        while (keyIter.hasNext()) {
            try {
                key = String.valueOf(keyIter.next());
                // Every value is taken as text via getString; a key that fails is skipped with a
                // stack trace and the rest are still copied.
                valueMap.put(key, jsonObject.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return valueMap;
    }
}
