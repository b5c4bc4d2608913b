/*
 * Fetches the status JSON the widgets display, keeping the last good response cached through
 * WidgetDataModel with a save-ts stamp. retrieve reuses the cache while it is fresh. When the
 * cache is stale and the network is up, it first reads keg values for each tap with an auth code
 * in the cached tap list, then POSTs those values with the stored auth data and caches the
 * server's reply. Failures fall back to the cached data, or to an object holding only an ERROR
 * message, which getError lets callers detect.
 */
package com.zendatra.myspindel.widget;

import android.content.Context;

import com.zendatra.myspindel.widget.util.TapDetails;
import com.zendatra.myspindel.widget.util.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrewspyDataRetriever {

    private static final String PROD = "https://brew-spy.com/api/widgetstatus";
    private static final String DEV = "http://dev-host.example:8080/bier/api/ispindel/widgetstatus";
    private static final String URL = PROD;
    /**
     * Format pattern filled with a tap's auth code and then a pin number; PLAATO_KEG_URL_SETTING
     * can replace it, and it must keep the two %s slots in that order.
     */
    private static final String PLAATO_KEG_URL = "https://plaato.blynk.cc/%s/get/v%s";
    /**
     * Settings (system properties) that point the retriever at other servers; read on each request.
     */
    public static final String URL_SETTING = "myspindel.data.url";
    public static final String PLAATO_KEG_URL_SETTING = "myspindel.plaato.url";
    /**
     * Key under which each saved response records when it was fetched, in df_'s format.
     */
    private static final String SAVE_TS = "save-ts";
    private static final int EXPIRY_MINUTES = 1;
    /**
     * Each pin costs one GET request per tap, and its reply is stored under the pin number as a
     * string key, for example "48".
     */
    private static final int[] PLAATO_KEG_PINS = {
        47, // LAST POUR VOLUME + UNIT
        48, // BEER PERCENTAGE
        51, // BEER VOLUME LEFT
        74  // UNIT
    };

    public static final int LAST_POUR_WITH_UNIT = 47;
    public static final int BEER_LEFT_PCNT = 48;
    public static final int BEER_LEFT_VOL = 51;
    private static final int MASS_UNIT = 73;
    public static final int BEER_UNIT = 74;
    private static final int UNIT_TYPE = 71;
    private static final int LAST_POUR = 59;
    public static final String ERROR = "ERROR";
    /**
     * One pattern serves both to stamp save-ts and to parse it back in isExpired, so the two
     * always agree.
     */
    private SimpleDateFormat df_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Context context_;

    public BrewspyDataRetriever(Context context) {
        this.context_ = context;
    }

    /**
     * Returns fresh cache as is. A stale or missing cache is refetched when the network is up;
     * without network, stale data is still returned, and only a missing cache becomes a "No
     * internet connection" error.
     */
    public JSONObject retrieve() {
        JSONObject data = WidgetDataModel.loadData(context_);
        if (data == null || isExpired(data)) {
            boolean network = Utils.isNetworkAvailable(context_);
            if (network) {
                data = retrieveFromInternet(data);
            } else {
                if (data == null) {
                    data = error("No internet connection");
                }
            }
        }
        return data;
    }

    private JSONObject retrieveFromInternet(JSONObject data) {
        // Resets the model's expiry state before any request is made, whether or not the fetch
        // then succeeds.
        WidgetDataModel.setNotExpired(context_);

        JSONArray plaatoData = retrievePlaatoKegData(data);
        return retrieveBrewspyData(data, plaatoData);
    }

    /**
     * Taps come from the previously cached response, so keg values follow the tap list the server
     * last sent; taps with a blank auth code and taps whose reads failed are left out.
     */
    private JSONArray retrievePlaatoKegData(JSONObject data) {
        JSONArray plaatoData = new JSONArray();
        // The tap list sits in the entry with id TAPLIST_ID. If there is no cache or no such entry,
        // the result is an empty array.
        JSONObject spindel = BrewspyAppWidgetProvider.getSpindelJSON(data, WidgetDataModel.TAPLIST_ID);
        if (spindel != null) {
            List<TapDetails> taps = BrewspyTaplistRemoteViewsFactory.loadTapsFromJSON(spindel);
            for(TapDetails tap : taps) {
                if (!Utils.isBlank(tap.auth)) {
                    JSONObject tapData = retrievePlaatoKegData(tap);
                    if(tapData != null) {
                        plaatoData.put(tapData);
                    }
                }
            }
        }
        return plaatoData;
    }

    /**
     * Builds one object holding the tap id, the auth code and the pin values; a failure on any pin
     * discards the whole tap by returning null.
     */
    private JSONObject retrievePlaatoKegData(TapDetails tap) {
        JSONObject data = null;
        try {
            data = new JSONObject();
            data.put("tap", tap.id);
            data.put("auth", tap.auth);
            for(int pin : PLAATO_KEG_PINS) {
                String val = getPlaatoKegPin(tap, pin);
                if (val != null) {
                    data.put(""+pin, val);
                }
            }
        } catch (Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * A blank reply gives null, and that pin is skipped; a reply that is a JSON array yields its
     * first element, so ["5.2"] gives "5.2", and any other reply is used trimmed as it stands.
     */
    private String getPlaatoKegPin(TapDetails tap, int pin) throws Exception {
        String address = String.format(System.getProperty(PLAATO_KEG_URL_SETTING, PLAATO_KEG_URL), tap.auth, pin);
        String json = read(new URL(address));
        if (Utils.isBlank(json)) {
            json = null;
        } else {
            json = json.trim();
            if(json.startsWith("[")) {
                json = new JSONArray(json).getString(0);
            }
        }
        return json;
    }

    /**
     * On success the reply is stamped and saved as the new cache. On any failure the cache is
     * untouched, and the old data is returned, or an error object when there was none; that error
     * is never saved.
     */
    private JSONObject retrieveBrewspyData(JSONObject data, JSONArray plaatoData) {
        JSONObject result = null;
        try {
            result = retrieveData(plaatoData);
            Utils.put(result, SAVE_TS, formatDate(new Date()));
            WidgetDataModel.saveData(context_, result);
        } catch (Exception e) {
            if (data == null) {
                data = error("Could not connect to server");
            }
            result = data;
        }
        return result;
    }

    private JSONObject getDemoData() {
        JSONObject data = null;
        String json = "{\"status\":200,\"ts\":\"2019-02-27 11:24:18\",\"data\":[{\"id\":1,\"name\":\"spindel1\"},{\"id\":327,\"name\":\"spindel2\",\"gravity\":1.061,\"gunit\":\"S\",\"temp\":20.1,\"tunit\":\"C\",\"temp-color\":\"FFe600\",\"recipe\":\"Smokin' Stout\",\"alcohol\":0.31,\"attenuation\":4},{\"id\":157,\"name\":\"Tilt\",\"gravity\":1.01,\"gunit\":\"S\",\"temp\":8.7,\"tunit\":\"C\",\"temp-color\":\"0084f0\",\"recipe\":\"Hazed and Confused IPA\",\"alcohol\":5.24,\"attenuation\":80}],\"save-ts\":\"2019-02-27 18:24:23\"}\n";
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Counts as expired unless the model reports not expired and save-ts parses to a time younger
     * than EXPIRY_MINUTES; a missing save-ts makes getString throw, which also leaves it expired.
     */
    private boolean isExpired(JSONObject data) {
        boolean isExpired = true;
        if (!WidgetDataModel.isExpired(context_)) {
            try {
                isExpired = Utils.isMinutesOld(parseDate(data.getString(SAVE_TS)), EXPIRY_MINUTES);
            } catch (Exception e) {
            }
        }
        return isExpired;
    }

    /**
     * The reply must be a JSON object, or JSONObject throws and retrieveBrewspyData falls back to
     * the cache.
     */
    private JSONObject retrieveData(JSONArray plaatoData) throws Exception {
        URL url = new URL(System.getProperty(URL_SETTING, URL));
        String result = retrieveURL(url, plaatoData);
        return new JSONObject(result);
    }


    /**
     * Joins lines with "\n" and trims the result, so surrounding whitespace and blank trailing
     * lines vanish.
     */
    private String read(URL url)  throws Exception {
        String inputLine;
        StringBuffer buf = new StringBuffer();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
            while ((inputLine = in.readLine()) != null) {
                if (buf.length() > 0) { buf.append("\n"); }
                buf.append(inputLine);
            }
        }
        return buf.toString().trim();
    }
    /**
     * The body is the stored auth object plus "ts" and the "plaato" array, sent as UTF-8 JSON.
     * Connecting and reading each time out after 5 seconds. An error status makes getInputStream
     * throw, which the caller treats as a failed fetch.
     */
    private String retrieveURL(URL url, JSONArray plaatoData) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();

            JSONObject data = WidgetDataModel.getAuth(context_);
            data.put("ts", formatDate(new Date()));
            data.put("plaato", plaatoData);

            byte[] outputInBytes = data.toString().getBytes("UTF-8");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(outputInBytes);
            }

            String result = "";
            String line = "";

            try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                while ((line = rd.readLine()) != null) {
                    result += line + "\n";
                }
            }
            return result;
        } finally {
            conn.disconnect();
        }
    }

    private String formatDate(Date date) {
        return df_.format(date);
    }

    private Date parseDate(String date) {
        Date d = null;
        try {
            d = df_.parse(date);
        }  catch (ParseException e) {}
        return d;
    }

    /**
     * Error objects carry only the ERROR key, which getError detects and createLayoutDetails shows
     * verbatim.
     */
    public static JSONObject error(String message) {
        JSONObject error = new JSONObject();
        Utils.put(error, ERROR, message);
        return error;
    }

    public static String getError(JSONObject data) {
        return data.has(ERROR) ? Utils.get(data, ERROR) : null;
    }
}
