// Stand-in for Gson's JsonParser: parsing is done by Android's org.json and turned into this package's tree.
package com.google.gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

public final class JsonParser {

    /** Parses one JSON value; JSON null gives null; bad or trailing text throws IllegalArgumentException. */
    public static JsonElement parseString(String json) {
        try {
            JSONTokener tokener = new JSONTokener(json);
            Object value = tokener.nextValue();
            if (tokener.nextClean() != '\0') {
                throw new IllegalArgumentException("Trailing text after JSON value: " + json);
            }
            return convert(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    private static JsonElement convert(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JsonObject object = new JsonObject();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                object.add(key, convert(source.opt(key)));
            }
            return object;
        } else if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JsonArray array = new JsonArray();
            for (int i = 0; i < source.length(); i++) {
                array.add(convert(source.opt(i)));
            }
            return array;
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else {
            return new JsonPrimitive(value.toString());
        }
    }
}
