/*
 * Fills a tap's fields from a JSON object, leaving absent keys null. All reads happen inside one
 * try block, so a value of the wrong type ends parsing at that point and leaves every later field
 * null.
 */
package com.zendatra.myspindel.widget.util;

import org.json.JSONObject;

public class TapDetails {

    public Integer id;
    public String name;
    public String style;
    public String abv;
    public String tap;

    public Integer pcnt;
    public String auth;
    public String vol;

    public TapDetails(JSONObject json) {
        try {
            if (json.has("id")) {
                id = json.getInt("id");
            }
            if (json.has("tap")) {
                tap = json.getString("tap");
            }
            if (json.has("recipe")) {
                name = json.getString("recipe");
            }
            if (json.has("style")) {
                style = json.getString("style");
            }
            if (json.has("abv")) {
                abv = json.getString("abv");
            }
            // The nested plaato values are read only once a non-blank recipe name has been found,
            // which is why name must be read before this line.
            if (json.has("plaato") && !isEmpty()) {
                JSONObject plaato = json.getJSONObject("plaato");
                if (plaato.has("pcnt")) {
                    pcnt = plaato.getInt("pcnt");
                }
                if (plaato.has("auth")) {
                    auth = plaato.getString("auth");
                }
                if (plaato.has("vol")) {
                    vol = plaato.getString("vol");
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * A tap whose recipe name is missing or blank counts as empty.
     */
    public boolean isEmpty() {
        return Utils.isBlank(name);
    }
}
