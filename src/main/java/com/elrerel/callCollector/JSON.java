/*
 * Wraps org.json lookups so that missing or mistyped values come back as defaults, and turns write
 * failures into unchecked IllegalArgumentExceptions whose message is the key or index.
 */
package com.elrerel.callCollector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes org.json values without checked exceptions. A missing value reads as 0, "", or
 * an empty array or object.
 */
public class JSON {

    public static int getIntFromJSONObject(JSONObject object, String key) {
        // optInt also converts a numeric string, so "42" reads as 42; any other non-number gives
        // 0.
        return object.optInt(key, 0);
    }

    public static String getStringFromJSONObject(JSONObject object, String key) {
        return object.optString(key, "");
    }

    public static JSONArray getJSONArrayFromData(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        // The empty fallback array is not stored in object, so adding to it leaves object
        // unchanged.
        return null == array ? new JSONArray() : array;
    }

    public static JSONObject getJSONObjectFromJSONArray(JSONArray array, int index) {
        JSONObject object = array.optJSONObject(index);
        return null == object ? new JSONObject() : object;
    }

    public static boolean hasKey(JSONObject object, String key) {
        return object.has(key);
    }

    public static void addKeyValueToJSONObject(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            // The key becomes the message, so a failing put, such as one with a NaN value, names
            // the field.
            throw new IllegalArgumentException(key, e);
        }
    }

    public static void addObjectToJSONArray(JSONArray array, int index, Object value) {
        try {
            array.put(index, value);
        } catch (JSONException e) {
            // The index becomes the exception's message.
            throw new IllegalArgumentException(String.valueOf(index), e);
        }
    }
}
