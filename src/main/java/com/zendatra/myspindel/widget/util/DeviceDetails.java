/*
 * Copies a device's readings from a JSON object into string fields, leaving any key that is
 * missing or unreadable null. A device counts as active only when both gravity and temp were
 * present, and for the "S" gravity unit the gravity text is padded to a fixed width.
 */
package com.zendatra.myspindel.widget.util;

import org.json.JSONObject;

public class DeviceDetails {

    public String name;
    public String recipe;
    public String gunit;
    public String gravity;
    public String temp;
    public String alcohol;
    public String attenuation;
    public String tunit;
    public String colour;
    public String tempColor;
    public boolean active;

    public DeviceDetails(JSONObject json) {
        name = getString(json,"name");
        recipe = getString(json, "recipe");
        gunit = getString(json, "gunit");
        gravity = getString(json, "gravity");
        temp = getString(json, "temp");
        alcohol = getString(json, "alcohol");
        attenuation = getString(json, "attenuation");
        tunit = getString(json, "tunit");
        tempColor = getString(json, "temp-color");
        colour = getString(json, "colour");

        // Computed before formatGravity, although padding never turns a null gravity into a value.
        active = gravity != null && temp != null;
        formatGravity();
    }

    private void formatGravity() {
        if (gravity == null || gunit == null || !gunit.equals("S")) {
            return;
        }
        // Appends zeros until the text has five characters, for example "1.05" becomes "1.050";
        // longer values are left unchanged.
        while(gravity.length() < 5) {
            gravity += "0";
        }
    }

    /**
     * Returns null both when the key is absent and when reading it throws.
     */
    private String getString(JSONObject json, String key) {
        String res = null;
        try {
            if (json.has(key)) {
                res = json.getString(key);
            }
        } catch (Exception ignored) {}
        return res;
    }

    /**
     * Prefers the recipe unless Utils.isBlank reports it blank, and otherwise falls back to the
     * device name.
     */
    public String name() {
        return !Utils.isBlank(recipe)
                ? recipe
                : name;
    }
}
