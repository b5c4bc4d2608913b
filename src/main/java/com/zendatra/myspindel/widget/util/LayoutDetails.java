/*
 * Records view changes as maps from view id to value for visibility, size, temperature colour and
 * text, and each setter returns this for chaining. error and notError switch between the error
 * label and the main layout; because each map keeps one value per id, the later call replaces the
 * earlier visibility entries.
 */
package com.zendatra.myspindel.widget.util;

import android.view.View;

import com.zendatra.myspindel.R;

import java.util.HashMap;
import java.util.Map;

public class LayoutDetails {

    public String border;
    public Map<Integer, Integer> visibility = new HashMap<>();
    public Map<Integer, Integer> size = new HashMap<>();
    public Map<Integer, Integer> tempColor = new HashMap<>();
    public Map<Integer, String> text = new HashMap<>();

    /**
     * Sets the error text as well, while notError leaves the old error text in the map.
     */
    public LayoutDetails error(String txt) {
        text.put(R.id.error_label, txt);
        visibility.put(R.id.error_label, View.VISIBLE);
        visibility.put(R.id.layout, View.GONE);
        return this;
    }

    public LayoutDetails notError() {
        visibility.put(R.id.error_label, View.GONE);
        visibility.put(R.id.layout, View.VISIBLE);
        return this;
    }

    public LayoutDetails size(int id, Integer size) {
        this.size.put(id, size);
        return this;
    }

    public LayoutDetails tempColor(int id, Integer color) {
        this.tempColor.put(id, color);
        return this;
    }

    public LayoutDetails text(int id, String txt) {
        text.put(id, txt);
        return this;
    }

    public LayoutDetails visible(int id, boolean isVisible) {
        // Hidden views use GONE, so they take up no space in the layout.
        visibility.put(id, isVisible ? View.VISIBLE : View.GONE);
        return this;
    }

}
