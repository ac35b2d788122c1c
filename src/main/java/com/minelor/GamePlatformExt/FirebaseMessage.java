/*
 * Recognises Firebase push deliveries and reshapes them for the game. An Intent counts as one when
 * its extras carry "google.message_id". convertFirebaseMessage flattens such an extras Bundle into
 * a JSONObject holding only a fixed set of top-level fields, and loadFirebaseMessages parses a
 * stored JSON array of messages from a file. The three static methods share no state, and errors
 * are logged under the "Firebase" tag rather than thrown.
 */
package com.minelor.GamePlatformExt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessage {
    private static final String TAG = "Firebase";

    /**
     * Returns false for a null intent or one without extras, so callers may pass any intent they
     * receive.
     */
    public static boolean isFirebaseMessage(Intent intent) {
        if (intent == null) {
            return false;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return false;
        }

        return bundle.containsKey("google.message_id");
    }

    public static JSONObject convertFirebaseMessage(Bundle bundle) {
        // These are the keys kept after the prefix is stripped. Every other Bundle entry is
        // dropped, such as google.message_id, which becomes "message_id".
        final Set<String> TOP_KEYS = new HashSet<>(Arrays.asList(
                "sent_time",
                "ttl",
                "push_type",
                "message"
        ));

        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                Object jsonValue = JSONObject.wrap(bundle.get(key));
                if (jsonValue == null) {
                    continue;
                }

                if (jsonValue instanceof String) {
                    String strValue = (String) jsonValue;
                    // Empty strings and the text "null" in any letter case are skipped, so they
                    // never show up as field values.
                    if (strValue.length() == 0 || strValue.equalsIgnoreCase("null")) {
                        continue;
                    }
                }

                // remove prefix "google." in key name
                // "google.ttl" => "ttl"
                String jsonKey = key;
                if (jsonKey.startsWith("google.")) {
                    // replace removes every occurrence of the prefix in the key, not just the
                    // leading one.
                    jsonKey = jsonKey.replace("google.", "");
                }
                if (!TOP_KEYS.contains(jsonKey)) {
                    continue;
                }

                json.put(jsonKey, jsonValue);
            } catch (JSONException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
        return json;
    }

    public static JSONArray loadFirebaseMessages(File file) {
        JSONArray json = null;
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                jsonBuilder.append(line);
            }
            bufferedReader.close();
            // Lines are joined with no separator before parsing. On any read or parse error, json
            // is still null and the method returns null rather than an empty array.
            json = new JSONArray(jsonBuilder.toString());
        } catch (JSONException | IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return json;
    }
}
