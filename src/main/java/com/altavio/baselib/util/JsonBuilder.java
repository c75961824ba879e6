/*
 * Wraps a JSONObject behind a chainable put and turns its checked JSONException into an unchecked
 * IllegalArgumentException.
 */
package com.altavio.baselib.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds one JSON object, keys in the order put.
 */
public class JsonBuilder {

    private final JSONObject json = new JSONObject();

    public JsonBuilder put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // The message leads with the offending key, e.g. a NaN or infinite double that
            // JSONObject rejects.
            throw new IllegalArgumentException(key + ": " + e.getMessage(), e);
        }
        return this;
    }

    public String toJsonString() {
        return json.toString();
    }
}
