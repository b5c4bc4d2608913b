/*
 * Provides rows to a collection-based widget from a list of taps held in taps_. The constructor
 * seeds that list from the launching intent's "data" extra. Each onDataSetChanged reloads it from
 * the stored data's taplist entry, and getCount and getViewAt both read it. Rows are drawn the
 * same way as BrewspyTaplistAppWidgetProvider.populateView, and each row also gets a fill-in
 * intent that carries its tap number.
 */
package com.zendatra.myspindel.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zendatra.myspindel.R;
import com.zendatra.myspindel.widget.util.TapDetails;
import com.zendatra.myspindel.widget.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrewspyTaplistRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * The application context, used to get the package name for row layouts and to load stored
     * data.
     */
    private Context context_;
    /**
     * Never null once constructed, because readData and loadTapsFromJSON fall back to an empty
     * list on failure.
     */
    private List<TapDetails> taps_;

    public BrewspyTaplistRemoteViewsFactory(Context applicationContext, Intent intent) {
        this.context_ = applicationContext;

        readData(intent);
    }

    private void readData(Intent intent) {
        try {
            // Any exception while reading or parsing the extra is caught below and leaves an empty
            // list.
            JSONObject json = new JSONObject(intent.getStringExtra("data"));
            taps_ = loadTapsFromJSON(json);
        } catch(Exception e){
            taps_ = new ArrayList<>();
        }
    }

    /**
     * Static so the provider can reuse it. A null json, a missing "taps" key or any bad element
     * throws inside the try and yields an empty list. A single malformed tap therefore drops the
     * whole list, not just that entry.
     */
    public static List<TapDetails> loadTapsFromJSON(JSONObject json) {
        try {
            List<TapDetails> list = new ArrayList<>();

            JSONArray taps = json.getJSONArray("taps");

            if (taps != null) {
                for (int i = 0; i < taps.length(); i++) {
                    list.add(new TapDetails(taps.getJSONObject(i)));
                }
            }

            return list;
        } catch(Exception e) {
            return new ArrayList<>();
        }
    }

    @Override
    public void onCreate() {}

    @Override
    public void onDataSetChanged() {
        // Re-reads stored data each time the host reports a data change.
        JSONObject json = BrewspyAppWidgetProvider.getSpindelJSON(WidgetDataModel.loadData(context_), WidgetDataModel.TAPLIST_ID);
        // Replaces the list wholesale, so getCount and getViewAt reflect only the latest stored
        // data.
        taps_ = loadTapsFromJSON(json);
    }

    @Override
    public void onDestroy() {}

    @Override
    public int getCount() {
        return taps_.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Positions that are invalid or past the end return null instead of throwing, which can
        // happen if the list shrank after the host asked for a row.
        if (position == AdapterView.INVALID_POSITION ||
                position >= taps_.size()) {
            return null;
        }

        TapDetails tapDetails = taps_.get(position);
        RemoteViews rv = new RemoteViews(context_.getPackageName(),R.layout.brewspy_layout_taplist_item);

        rv.setTextViewText(R.id.tapno, tapDetails.tap);
        rv.setTextViewText(R.id.name, tapDetails.name);

        if (tapDetails.isEmpty()) {
            rv.setViewVisibility(R.id.nothing, View.VISIBLE);
            rv.setViewVisibility(R.id.name, View.INVISIBLE);
        } else {
            rv.setViewVisibility(R.id.nothing, View.INVISIBLE);
            rv.setViewVisibility(R.id.name, View.VISIBLE);
        }

        if (tapDetails.pcnt == null) {
            rv.setViewVisibility(R.id.progress, View.INVISIBLE);
        } else {
            rv.setViewVisibility(R.id.progress, View.VISIBLE);
            rv.setProgressBar(R.id.progress, 100, tapDetails.pcnt, false);
            // Same reflective tint as the provider, with the same 20-point colour bands.
            setProgressBarColour(rv, getColourForProgress(tapDetails.pcnt));
        }

        List<String> sub = new ArrayList<>();
        if (!Utils.isBlank(tapDetails.style)) {
            sub.add(tapDetails.style);
        }
        if (!Utils.isBlank(tapDetails.abv)) {
            sub.add(tapDetails.abv + "%");
        }
        if (!Utils.isBlank(tapDetails.vol)) {
            sub.add(tapDetails.vol);
        }

        rv.setTextViewText(R.id.style, Utils.join(sub, " - "));

        // Only adds a "tap" extra. The host merges it into the click template set on the
        // collection view when this row is clicked.
        setClickListener(rv, tapDetails.tap);

        return rv;
    }

    /**
     * Matches the provider's banding. For example, 55 gives the colour for 40–59 and 80 or above
     * gives the last colour.
     */
    private String getColourForProgress(Integer percentage) {
        if (percentage < 20) {
            return "#F4251E";
        } else if (percentage < 40) {
            return "#F6671F";
        } else if (percentage < 60) {
            return "#F9E31E";
        } else if (percentage < 80) {
            return "#A4FF1E";
        } else {
            return "#47CD1D";
        }
    }

    private void setClickListener(RemoteViews rv, String tap) {
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("tap", tap);
        rv.setOnClickFillInIntent(R.id.taplist_item_container, fillInIntent);
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null tells the host to use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Declares two view types, although every row built here uses brewspy_layout_taplist_item.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position. It is declared stable, so it only identifies the same tap
        // while reloads keep the list order.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * A missing method or a failed call is swallowed, leaving the bar untinted.
     */
    private void setProgressBarColour(RemoteViews rv, String colour) {
        try {
            Method setTintMethod = RemoteViews.class.getMethod("setProgressTintList", int.class, ColorStateList.class);
            if(null != setTintMethod){
                setTintMethod.invoke(rv, R.id.progress, ColorStateList.valueOf(Color.parseColor(colour)));
            }
        } catch(Exception ex) {

        }
    }
}
