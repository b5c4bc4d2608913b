/*
 * Keeps all widget state in one private SharedPreferences file: the login JSON, a translation
 * JSON, a cached data JSON with an expired flag, and one integer per widget id naming the device
 * it shows. JSON is stored as text and read back through loadJSON, which the auth, language and
 * data getters share. login marks the cache expired, and saveData or setNotExpired clears the
 * flag, so one of them must run after a login for isExpired to turn false again. Lookups on
 * missing or malformed JSON fall back to defaults such as false, an empty list or English text.
 */
package com.zendatra.myspindel.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.zendatra.myspindel.widget.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetDataModel {
    private static final String PREFS = "brewspy-widget-preferences";
    public static final String TS = "ts";
    private static final String PREF_KEY_AUTH = "auth";
    private static final String PREF_KEY_LANG = "lang";
    private static final String PREF_KEY_DATA = "data";
    private static final String PREF_KEY_EXPIRED = "expired";
    private static final String PREF_WIDGET_SPINDEL = "widget-spindel-";

    private static final String USERNAME = "username";
    private static final String TOKEN = "token";
    private static final String FORCE_WIDGET = "forceWidget";

    /**
     * Stored as a widget's binding in place of a real device id, and kept apart from -1, which
     * getWidgetSpindel returns for a widget with no binding.
     */
    public static final int TAPLIST_ID = -1000;

    public enum LANGUAGE {
        ABV("abv", "ABV"),
        ATTN("attn", "Attn"),
        NOT_LOGGED_IN("not-logged-in", "Not logged in"),
        NO_DEVICES("no-devices", "Not devices found!"),
        NO_DEVICES_MSG("no-devices-msg", "Please create a device in BrewSpy first"),
        NOT_ACTIVE("not-active", "Not Active"),
        NO_DATA("no-data", "No Data"),
        INVALID_DEVICE("invalid-device", "Invalid Device"),
        PLEASE_LOGIN("please-login", "Not logged in"),
        NO_TAPS("no-taps", "Not taps found!"),
        NO_TAPS_MSG("no-taps-msg", "Please create a tap in BrewSpy first"),
        SELECT("select", "Select a device"),
        SELECT_MSG("select-msg", "After you add the widget you can resize it to reveal more info. To do that, touch and hold on the widget and a coloured border will appear allowing you to resize");


        /**
         * Name of the entry in the stored translation JSON; english is the text used when that
         * entry is missing.
         */
        public String key;

        public String english;

        LANGUAGE(String key, String english) {
            this.key = key;
            this.english = english;
        }
    }

    public String value = "";

    public WidgetDataModel(String value) {
        this.value = value;
    }

    public static void logout(Context context) {
        // Writes an empty string rather than removing the key, so loadJSON's "{}" default does not
        // apply and its blank check decides what getAuth returns.
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        sharedPref
                .edit()
                .putString(PREF_KEY_AUTH, "")
                .apply();
    }

    public static void login(Context context, JSONObject json) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        // Marking the cache expired makes any data saved under the previous login count as stale
        // until saveData or setNotExpired runs.
        sharedPref
                .edit()
                .putString(PREF_KEY_AUTH, json.toString())
                .putBoolean(PREF_KEY_EXPIRED, true)
                .apply();
    }

    public static void language(Context context, JSONObject json) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        sharedPref
                .edit()
                .putString(PREF_KEY_LANG, json.toString())
                .apply();
    }

    public static boolean isForceWidget(Context context) {
        boolean isForceWidget = false;
        // A missing auth object, a missing key, or a value that JSONObject cannot read as a
        // boolean all leave the result false.
        try {
            final JSONObject data = getAuth(context);
            if (data != null && data.has(FORCE_WIDGET)) {
                isForceWidget = data.getBoolean(FORCE_WIDGET);
            }
        } catch (JSONException ex) {
        }
        return isForceWidget;
    }

    public static JSONObject getAuth(Context context) {
        return loadJSON(context, PREF_KEY_AUTH);
    }

    public static JSONObject getLanguage(Context context) {
        return loadJSON(context, PREF_KEY_LANG);
    }

    public static String lang(Context context, LANGUAGE key) {
        return WidgetDataModel.lang(getLanguage(context), key);
    }

    public static String lang(JSONObject json, LANGUAGE key) {
        String result;
        // The broad catch covers both a missing key and a null json, so either way the key's
        // English text is returned; for example, SELECT gives "Select a device".
        try {
            result = json.getString(key.key);
        } catch (Exception e) {
            // Fall back to the built-in English text when no translation is stored
            result = key.english;
        }
        return result;
    }

    public static List<Spindel> getSpindels(Context context) {
        List<Spindel> spindels = new ArrayList<>();
        final JSONObject json = getAuth(context);
        if (json != null && json.has("spindels")) {
            // One malformed entry stops the loop, but the entries already added are kept: if
            // entries 0 and 1 are valid and entry 2 has no "id", two Spindels are returned.
            try {
                JSONArray json_spindels = json.getJSONArray("spindels");
                if (json_spindels != null) {
                    for (int x = 0; x < json_spindels.length(); x++) {
                        final JSONObject spindel = json_spindels.getJSONObject(x);
                        spindels.add(new Spindel(spindel.getInt("id"), spindel.getString("name")));
                    }
                }
            } catch (Exception ex) {
            }
        }
        return spindels;
    }

    public static boolean hasTaps(Context context) {
        boolean hasTaps = false;
        final JSONObject json = getAuth(context);
        if (json != null && json.has("taps")) {
            try {
                JSONArray json_taps = json.getJSONArray("taps");
                // True only for a non-empty array; a "taps" value that is not an array throws and
                // leaves the result false.
                if (json_taps != null && json_taps.length() > 0) {
                    hasTaps = true;
                }
            } catch (Exception ex) {
            }
        }
        return hasTaps;
    }

    public static boolean isAuthenticated(Context context) {
        JSONObject json = getAuth(context);
        // Only the presence of both keys is checked; their values, even empty ones, are not
        // inspected.
        return json != null && json.has(TOKEN) && json.has(USERNAME);
    }

    public static void saveData(Context context, JSONObject data) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);

        sharedPref
                .edit()
                .putString(PREF_KEY_DATA, data.toString())
                .putBoolean(PREF_KEY_EXPIRED, false)
                .apply();
    }

    public static void setNotExpired(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);

        sharedPref
                .edit()
                .putBoolean(PREF_KEY_EXPIRED, false)
                .apply();
    }

    /**
     * Null while nothing has been cached, so the retriever can tell a missing cache apart.
     */
    public static JSONObject loadData(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);

        // Without the contains check, a key that was never written would reach loadJSON and be
        // parsed from its "{}" default instead of yielding null.
        return sharedPref.contains(PREF_KEY_DATA) ? loadJSON(context, PREF_KEY_DATA) : null;
    }

    public static boolean isExpired(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);

        // Defaults to false, so before any login or save the cache is not reported as expired.
        return sharedPref.getBoolean(PREF_KEY_EXPIRED, false);
    }

    @Nullable
    private static JSONObject loadJSON(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);

        // An absent key yields "{}" rather than a blank string, so it goes to Utils.toJSON instead
        // of the null branch; only a blank stored value returns null here.
        final String raw = sharedPref.getString(key, "{}");
        return Utils.isBlank(raw) ? null : Utils.toJSON(raw);
    }

    public static void setWidgetSpindel(Context context, int widgetId, int spindelId) {
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each widget gets its own key, so widget id 42 is stored under "widget-spindel-42", and a
        // later call for the same id overwrites it.
        sharedPref.edit().putInt(PREF_WIDGET_SPINDEL + widgetId, spindelId).apply();
    }

    public static void deleteWidgetSpindel(Context context, int widgetId) {
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        sharedPref.edit().remove(PREF_WIDGET_SPINDEL + widgetId).apply();
    }

    public static int getWidgetSpindel(Context context, int widgetId) {
        final SharedPreferences sharedPref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return sharedPref.getInt(PREF_WIDGET_SPINDEL + widgetId, -1);
    }

    public static class Spindel {
        public int id;
        public String name;

        public Spindel(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
