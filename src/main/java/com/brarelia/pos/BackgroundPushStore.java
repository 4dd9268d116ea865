/*
 * Keeps pending payloads as one JSON array string under a single key, read and rewritten as a
 * whole. The messaging service calls append and the plugin calls drain, and both take the same
 * static lock, so in this process their read-modify-write steps never interleave.
 */
package com.brarelia.pos;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accumulates FCM payloads that arrived while the app was in background,
 * so they can be drained later. Stored as a SharedPreferences JSON array.
 */
public final class BackgroundPushStore {

    public static final String PREFS_NAME = "butter_pos";
    public static final String KEY_PENDING_PUSHES = "posPendingBackgroundPrints";

    /**
     * Guards each read-modify-write; without it, two appends could read the same array and one
     * payload would overwrite the other.
     */
    private static final Object LOCK = new Object();

    private BackgroundPushStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void append(Context context, JSONObject payload) {
        synchronized (LOCK) {
            JSONArray existing = readArrayLocked(context);
            existing.put(payload);
            // apply updates the in-memory preferences at once and writes to disk later, so the
            // next read under the lock already sees the longer array.
            prefs(context).edit().putString(KEY_PENDING_PUSHES, existing.toString()).apply();
        }
    }

    public static List<JSONObject> drain(Context context) {
        synchronized (LOCK) {
            JSONArray existing = readArrayLocked(context);
            // The array is already in memory, so the key is removed before the list is built from
            // it.
            prefs(context).edit().remove(KEY_PENDING_PUSHES).apply();
            List<JSONObject> out = new ArrayList<>();
            for (int i = 0; i < existing.length(); i++) {
                Object o = existing.opt(i);
                // Elements that are not JSON objects, such as strings or numbers, are left out of
                // the result.
                if (o instanceof JSONObject) {
                    out.add((JSONObject) o);
                }
            }
            return out;
        }
    }

    private static JSONArray readArrayLocked(Context context) {
        String raw = prefs(context).getString(KEY_PENDING_PUSHES, null);
        // A missing, blank or unparsable value all give an empty array, so the next append starts
        // fresh and replaces the unreadable text.
        if (raw == null || raw.trim().isEmpty()) {
            return new JSONArray();
        }
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
