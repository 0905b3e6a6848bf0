/*
 * Turns org.json trees into plain Java collections. jsonToMap and convertObj call each other to
 * recurse through the tree: objects become ArrayMap, arrays become ArrayList, JSONObject.NULL
 * becomes null, and other values pass through as they are. getLongAttributeFromJson reads one
 * field as a string and parses it to a long.
 */
package com.xiaomi.micloudsdk.utils;

import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * A null input gives null, not an empty map.
     */
    public static Map<String, Object> jsonToMap(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Map<String, Object> map = new ArrayMap<String, Object>();

        Iterator<String> keysItr = jsonObject.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            map.put(key, convertObj(jsonObject.opt(key)));
        }
        return map;
    }

    private static Object convertObj(Object obj) {
        if (obj instanceof JSONObject) {
            return jsonToMap((JSONObject) obj);
        } else if (obj instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) obj;
            int N = jsonArray.length();
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < N; i++) {
                list.add(convertObj(jsonArray.opt(i)));
            }
            return list;
        } else if (obj == JSONObject.NULL) {
            return null;
        }
        return obj;
    }

    public static long getLongAttributeFromJson(JSONObject jsonObject, String attrName) throws JSONException {
        long result;
        // getString throws JSONException when the key is absent. Parsing a value such as "4.5"
        // throws NumberFormatException.
        String str = jsonObject.getString(attrName);
        result = Long.parseLong(str);
        return result;
    }
}
