/*
 * Turns a JSON object into plain HashMaps and ArrayLists at construction, so the model holds only
 * types Java serialization can write, then hands out named lists of entry maps. toMap and toValue
 * recurse into each other: objects become maps, arrays become lists, JSON null becomes Java null,
 * and other values pass through.
 */
package com.zalralor.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/** The recent-activity feed: lists of entries by name ("official", "users"), each entry a map as in the JSON. */
public class RecentActivityModel implements Serializable {
    private final HashMap<String, Object> lists;

    public RecentActivityModel(JSONObject json) throws JSONException {
        lists = toMap(json);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<HashMap<String, Object>> getRecentActivity(String list) {
        Object entries = lists.get(list);
        // A missing key, or a value that isn't an array, gives a fresh empty list, so callers can
        // loop without null checks; list elements are assumed to be objects, that is maps.
        return entries instanceof ArrayList ? (ArrayList<HashMap<String, Object>>) entries
                : new ArrayList<HashMap<String, Object>>();
    }

    /** A JSON object as a HashMap, nested objects as HashMaps and arrays as ArrayLists. */
    public static HashMap<String, Object> toMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        // Mapping JSONObject.NULL to null keeps the key present with a null value, as the test
        // checks for associatedContent.
        return value == JSONObject.NULL ? null : value;
    }
}
