/*
 * Reads typed values out of an org.json JSONObject, returning the caller's default whenever the
 * key is missing, holds JSON null, or cannot be converted. Each static getter reuses its default
 * parameter as the result, overwriting it only after a successful read, and shares no state with
 * the others.
 */
package net.renroria.Okey.utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static final String EMPTY_STRING = "";

    public static int getInt(JSONObject json, String key, int defaultValue) {
        if (json.has(key) && !json.isNull(key)) {
            try {
                defaultValue = json.getInt(key);
            } catch (JSONException e) {
            }
        }
        return defaultValue;
    }

    public static long getLong(JSONObject json, String key, long defaultValue) {
        if (json.has(key) && !json.isNull(key)) {
            try {
                defaultValue = json.getLong(key);
            } catch (JSONException e) {
            }
        }
        return defaultValue;
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        if (json.has(key) && !json.isNull(key)) {
            try {
                String strValue = json.getString(key);
                // The value counts as true for the strings "1" or "true"; otherwise
                // json.getBoolean decides, and if it throws, the default is kept.
                defaultValue = "1".equals(strValue) || "true".equals(strValue) || json.getBoolean(key);
            } catch (JSONException e) {
            }
        }
        return defaultValue;
    }

    public static ArrayList<Integer> getIntegerList(JSONObject json, String key, ArrayList<Integer> defaultValue) {
        if (json.has(key) && !json.isNull(key)) {
            JSONArray arrayOfKey;
            try {
                arrayOfKey = json.getJSONArray(key);
            } catch (JSONException e) {
                return defaultValue;
            }
            ArrayList<Integer> listOfKey = new ArrayList<Integer>();
            for (int i = 0; i < arrayOfKey.length(); i++) {
                try {
                    // A single element that cannot be read as an int, e.g. "x" in [1, "x"],
                    // discards the partial list and yields the default.
                    listOfKey.add(arrayOfKey.getInt(i));
                } catch (JSONException e) {
                    return defaultValue;
                }
            }
            defaultValue = listOfKey;
        }
        return defaultValue;
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        if (json.has(key) && !json.isNull(key)) {
            try {
                defaultValue = json.getString(key);
            } catch (JSONException e) {
            }
        }
        return defaultValue;
    }

    public static float getFloat(JSONObject json, String key, float defaultValue) {
        if (json.has(key) && !json.isNull(key)) {
            try {
                // Catching Exception rather than JSONException also covers the
                // NumberFormatException from non-numeric text such as "abc", which keeps the
                // default.
                defaultValue = Float.parseFloat(json.getString(key));
            } catch (Exception e) {
            }
        }
        return defaultValue;
    }
}
