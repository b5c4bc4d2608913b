/*
 * Static helpers that hold no state. They cover a connectivity check, a blank-string test, JSON
 * reads and writes, a timestamp age test and string joining. The JSON helpers never throw
 * JSONException: a failed lookup or parse gives null, and a failed write only prints the stack
 * trace, so callers must check for null rather than catch.
 */
package com.zendatra.myspindel.widget.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * True only when there is an active network and it is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        // getSystemService may hand back null, so the manager is checked before it is asked for
        // the active network.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isBlank(String value) {
        // Trimming first makes whitespace-only text blank, so "  " gives true, while " a " gives
        // false.
        return value == null || value.trim().isEmpty();
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // The error is swallowed, so the caller carries on with the key left unset or left at
            // its old value.
            e.printStackTrace();
        }
    }

    /**
     * Null when the key is missing.
     */
    public static String get(JSONObject json, String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static JSONObject toJSON(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A missing date counts as old.
     */
    public static boolean isMinutesOld(Date date, int minutes) {
        // The long literal keeps the multiplication in long arithmetic, so large minute counts
        // cannot overflow int. For example, 5 minutes gives 300000 ms, and a date stamped exactly
        // 300000 ms ago already counts as old, because the test is >=.
        return date == null || System.currentTimeMillis() - date.getTime() >= minutes * 60000L;
    }

    public static String join(List<String> values, String separator) {
        // TextUtils.join takes the separator first; an empty list gives an empty string.
        return TextUtils.join(separator, values);
    }
}
