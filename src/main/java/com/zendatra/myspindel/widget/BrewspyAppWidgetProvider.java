/*
 * Renders home-screen widgets, each showing one device's readings from a shared status JSON. The
 * platform callbacks draw nothing themselves; they ask WidgetUpdateService to refresh, and drawing
 * happens through updateAllAppWidgets or updateAppWidget once data is available. For each widget,
 * its current size is turned into a grid of 50 dp cells. That grid picks the layout and drives
 * createLayoutDetails, which collects visibility, text, size, colour and border settings into a
 * LayoutDetails. updateViewText then copies those settings onto the RemoteViews. The device shown
 * is the one WidgetDataModel stored for that widget id, matched against the id fields in the JSON
 * data array.
 */
package com.zendatra.myspindel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.zendatra.myspindel.MainActivity;
import com.zendatra.myspindel.R;
import com.zendatra.myspindel.widget.util.DeviceDetails;
import com.zendatra.myspindel.widget.util.LayoutDetails;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class BrewspyAppWidgetProvider extends AppWidgetProvider {

    /**
     * Key of the JSON array that holds one object per device, each with an integer "id".
     */
    public static final String DATA = "data";
    /**
     * Widget width and height in dp are divided by this to get columns and rows, using integer
     * division, so a 110 dp width gives 2 columns and a 40 dp height gives 0 rows.
     */
    private static final int CELL_SIZE = 50;
    private static String[] COLOURS = {"FF0EF0", "FF0DF0", "FF0CF0", "FF0BF0", "FF0AF0", "FF09F0", "FF08F0", "FF07F0", "FF06F0",
            "FF05F0", "FF04F0", "FF03F0", "FF02F0", "FF01F0", "FF00F0", "FF00E0", "FF00D0", "FF00C0",
            "FF00B0", "FF00A0", "FF0090", "FF0080", "FF0070", "FF0060", "FF0050", "FF0040", "FF0030",
            "FF0020", "FF0010", "FF0000", "FF0a00", "FF1400", "FF1e00", "FF2800", "FF3200", "FF3c00",
            "FF4600", "FF5000", "FF5a00", "FF6400", "FF6e00", "FF7800", "FF8200", "FF8c00", "FF9600",
            "FFa000", "FFaa00", "FFb400", "FFbe00", "FFc800", "FFd200", "FFdc00", "FFe600", "FFf000",
            "FFfa00", "Fdff00", "d7ff00", "b0ff00", "8aff00", "65ff00", "3eff00", "17ff00", "00ff10",
            "00ff36", "00ff5c", "00ff83", "00ffa8", "00ffd0", "00fff4", "00e4f0", "00d4f0", "00c4f0",
            "00b4f0", "00a4f0", "0094f0", "0084f0", "0074f0", "0064f0", "0054f0", "0044f0", "0032f0",
            "0022f0", "0012f0", "0002f0", "0000f0", "0100f0", "0200f0", "0300f0", "0400f0", "0500f0"};

    /**
     * Reads the widget's current minimum size from its options bundle on every call, so a resized
     * widget is redrawn with a layout that fits; json may be null, which renders the no-data
     * message.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId, JSONObject json) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // Construct the RemoteViews object
        RemoteViews views = getWidgetView(context, appWidgetId, json, minWidth, minHeight);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    private static RemoteViews getWidgetView(Context context, int appWidgetId, JSONObject json, int minWidth, int minHeight) {
        int spindelId = WidgetDataModel.getWidgetSpindel(context, appWidgetId);
        // One column or less uses the single layout, including 0 when minWidth is under 50; for
        // example, a minWidth of 110 gives 2 columns and the multi layout.
        int layout = cols(minWidth) <= 1 ? R.layout.brewspy_layout_single : R.layout.brewspy_layout_multi;
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        updateViewText(context, views, json, spindelId, minWidth, minHeight);
        setClickListener(views, context, appWidgetId, spindelId);
        return views;
    }

    private static void setTestColours(Context context, RemoteViews views) {
        try {
            for (int i=0; i<COLOURS.length;i++) {
                int res = context.getResources().getIdentifier("temp_" + i, "id", context.getPackageName());
                views.setTextColor(res, Color.parseColor("#" + COLOURS[i]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setClickListener(RemoteViews views, Context context, int appWidgetId, int spindelId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("spindel", spindelId);
        // The data URI differs for each device and widget pair; Intent equality ignores extras, so
        // without it, widgets sharing request code 0 would get one PendingIntent with the same
        // "spindel" extra.
        intent.setData(Uri.withAppendedPath(Uri.parse("myapp://widget/id/#"+spindelId), String.valueOf(appWidgetId)));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.parentView, pendingIntent);
    }

    private static int cols(int minWidth) {
        return minWidth / CELL_SIZE;
    }

    private static void updateViewText(Context context, RemoteViews views, JSONObject json, int spindelId, int minWidth, int minHeight) {
        // The maps hold only the view ids createLayoutDetails touched; every other view keeps what
        // the layout file defines.
        LayoutDetails details = createLayoutDetails(context, json, spindelId, minWidth, minHeight);

        for (Integer id : details.visibility.keySet()) {
            views.setViewVisibility(id, details.visibility.get(id));
        }

        for (Integer id : details.text.keySet()) {
            views.setTextViewText(id, details.text.get(id));
        }

        for (Integer id : details.size.keySet()) {
            views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, details.size.get(id));
        }

        for (Integer id : details.tempColor.keySet()) {
            views.setTextColor(id, details.tempColor.get(id));
        }

        // border stays null on error paths and when the device has no colour, leaving the layout's
        // background as it is.
        if (details.border !=null ) {
            setBorderColor(views, details.border);
        }
    }

    private static void setBorderColor(RemoteViews views, String border) {
        Integer resource = getBorderLayout(border);
        if (resource != null) {
            views.setInt(R.id.parentView, "setBackgroundResource", resource);
        }
    }

    /**
     * Matches eight colour names, ignoring case, to background drawables; any other name, or null,
     * gives null, which setBorderColor treats as "leave unchanged".
     */
    private static Integer getBorderLayout(String border) {
        Integer resource = null;
        if (border != null) {
            if (border.equalsIgnoreCase("black")) {
                resource = R.drawable.background_black;
            } else if (border.equalsIgnoreCase("blue")) {
                resource = R.drawable.background_blue;
            } else if (border.equalsIgnoreCase("green")) {
                resource = R.drawable.background_green;
            } else if (border.equalsIgnoreCase("orange")) {
                resource = R.drawable.background_orange;
            } else if (border.equalsIgnoreCase("red")) {
                resource = R.drawable.background_red;
            } else if (border.equalsIgnoreCase("yellow")) {
                resource = R.drawable.background_yellow;
            } else if (border.equalsIgnoreCase("pink")) {
                resource = R.drawable.background_pink;
            } else if (border.equalsIgnoreCase("purple")) {
                resource = R.drawable.background_purple;
            }
        }
        return resource;
    }

    /**
     * Chooses one of three error messages before any layout work: no data at all, an ERROR entry
     * in the JSON (shown verbatim), or no entry for this widget's device id. Otherwise it sizes
     * and fills every view from the device's fields.
     */
    private static LayoutDetails createLayoutDetails(Context context, JSONObject json, int spindelId, int minWidth, int minHeight) {
        LayoutDetails details = new LayoutDetails();
        if (json == null) {
            details = details.error(WidgetDataModel.lang(context, WidgetDataModel.LANGUAGE.NO_DATA));
        } else {
            String error = BrewspyDataRetriever.getError(json);
            if (error != null) {
                details = details.error(error);
            } else {
                DeviceDetails spindel = getSpindel(json, spindelId);
                if (spindel == null) {
                    details = details.error(WidgetDataModel.lang(context, WidgetDataModel.LANGUAGE.INVALID_DEVICE));
                } else {
                    // Example: 180 x 60 dp gives cols 3 and rows 1, which means the multi layout,
                    // the single-line title, text size 30, title size 22, and a subtitle hidden
                    // unless forceWidget is set.
                    int cols = minWidth / CELL_SIZE;
                    int rows = minHeight / CELL_SIZE;
                    boolean singleLayout = cols <=1;
                    boolean forceWidget = WidgetDataModel.isForceWidget(context);

                    // PRE-PROCESSING
                    details.notError();
                    // An inactive device hides the readings block and shows only the not-active
                    // notice.
                    details.visible(R.id.layout_temp_gravity, spindel.active);
                    details.visible(R.id.temp, spindel.active);
                    details.visible(R.id.gravity, spindel.active);
                    details.visible(R.id.inactive, !spindel.active);
                    // The subtitle needs an active device and either a second row of height or the
                    // force-widget setting.
                    details.visible(R.id.subtitle, (spindel.active) && (rows>1 || forceWidget));
                    details.size(R.id.subtitle, getSubtitleSize(rows, cols));
                    details.size(R.id.title, getTitleSize(rows, cols));
                    details.size(R.id.title_single_line, getTitleSize(rows, cols));
                    // The single layout never uses the single-line title; its normal title needs
                    // two rows or forceWidget.
                    if (singleLayout) {
                        details.visible(R.id.title, rows>1 || forceWidget);
                        details.visible(R.id.title_single_line, false);
                    } else {
                        // In the multi layout exactly one title view is visible, chosen by
                        // isSingleLineTitle.
                        details.visible(R.id.title, !isSingleLineTitle(rows, cols));
                        details.visible(R.id.title_single_line, isSingleLineTitle(rows, cols));
                    }

                    int sz = getTextSize(rows, cols);
                    details.size(R.id.temp, sz);
                    details.size(R.id.gravity, sz);

                    // DATA FILL
                    details.text(R.id.title, spindel.name());
                    details.text(R.id.title_single_line, spindel.name());
                    details.text(R.id.inactive, WidgetDataModel.lang(context, WidgetDataModel.LANGUAGE.NOT_ACTIVE));
                    // The narrow layout shows the bare number; for example, temp 20.1 with tunit
                    // "C" shows "20.1°C" in the multi layout and "20.1" in the single one.
                    if (spindel.temp != null) {
                        if (!singleLayout) {
                            details.text(R.id.temp, spindel.temp + "°" + spindel.tunit);
                        } else {
                            details.text(R.id.temp, spindel.temp);
                        }
                    }
                    if (spindel.gravity != null) {
                        // A unit is appended only for "P" in the multi layout, so 12.5 with "P"
                        // shows "12.5°P", while other units, and every value in the single layout,
                        // show the bare number.
                        if (!singleLayout && spindel.gunit.equals("P")) {
                            details.text(R.id.gravity, spindel.gravity + "°" + spindel.gunit);
                        } else {
                            details.text(R.id.gravity, spindel.gravity);
                        }
                    }
                    // The subtitle text needs both values; otherwise it keeps the layout's text.
                    if (spindel.attenuation != null && spindel.alcohol != null) {
                        details.text(R.id.subtitle, getSubtitle(context, spindel, rows, cols));
                    }

                    if (spindel.tempColor != null) {
                        // tempColor is expected as hex digits without the leading "#", which is
                        // added here for Color.parseColor.
                        details.tempColor(R.id.temp, Color.parseColor("#" + spindel.tempColor));
                    }

                    if (spindel.colour != null) {
                        details.border = spindel.colour;
                    }
                }
            }
        }
        return details;
    }

    private static boolean isSingleLineTitle(int rows, int cols) {
        // A title fits on one line only when the widget is at least three cells wide and exactly
        // one cell high.
        return cols>2 && rows==1;
    }

    /**
     * Uses a denser format for narrower widgets; with attenuation 80 and alcohol 5.24, one column
     * gives "80% 5.24 <abv>", two columns give "80% | 5.24% <abv>", and any other count, including
     * 0, gives "<attn>: 80%   |   5.24% <abv>".
     */
    private static String getSubtitle(Context context, DeviceDetails spindel, int rows, int cols) {
        String abv = WidgetDataModel.lang(context, WidgetDataModel.LANGUAGE.ABV);
        String attn = WidgetDataModel.lang(context, WidgetDataModel.LANGUAGE.ATTN);
        return cols == 1 ? spindel.attenuation + "%" + " " + spindel.alcohol + " " + abv :
                cols == 2 ? spindel.attenuation + "%" + " | " + spindel.alcohol + "%" + " " + abv :
                        attn + ": " + spindel.attenuation + "%" + "   |   " + spindel.alcohol + "%" + " " + abv;
    }

    private static int getTextSize(int rows, int cols) {
        // Returns sizes in sp: up to two columns gives 18 with at least two rows and 16 otherwise,
        // and three or more columns always gives 30.
        return cols<=2 ? rows>=2 ? 18 : 16 : 30;
    }

    private static int getTitleSize(int rows, int cols) {
        // Returns 16 sp for one column; for two columns, 20 with at least two rows and 16
        // otherwise; for any other column count, including 0, 22.
        return cols==1 ? 16 : cols==2 ? (rows>=2 ? 20 : 16) : 22;
    }

    private static int getSubtitleSize(int rows, int cols) {
        // Only exactly one column gets the smaller 12 sp subtitle.
        return cols==1 ? 12 : 16;
    }

    private static DeviceDetails getSpindel(JSONObject json, int spindelId) {
        JSONObject spindel = getSpindelJSON(json, spindelId);
        return spindel == null ? null : new DeviceDetails(spindel);
    }

    /**
     * Scans the data array in order and returns the first object whose "id" equals spindelId. A
     * null json, a missing or non-integer id, or any other parse failure is caught and gives null,
     * which lets BrewspyDataRetriever pass a cache that may be absent.
     */
    public static JSONObject getSpindelJSON(JSONObject json, int spindelId) {
        JSONObject spindel = null;
        try {
            if (json.has(DATA)) {
                JSONArray array = json.getJSONArray(DATA);
                for (int i = 0; i < array.length(); i++) {
                    spindel = array.getJSONObject(i);
                    int id = spindel.getInt("id");
                    if (id == spindelId) {
                        return spindel;
                    }
                }
                // Without this reset, a scan with no match would return the last entry examined.
                spindel = null;
            }
        } catch (Exception e) {
            spindel = null;
        }
        return spindel;
    }

    /**
     * Every widget gets the same data but renders its own stored device at its own size.
     */
    public static void updateAllAppWidgets(Context context, AppWidgetManager appWidgetManager,
                                           int[] appWidgetIds, JSONObject data) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, data);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Drawing is left to the update service, which fetches data for all widgets; the ids
        // passed in are not used.
        WidgetUpdateService.startActionUpdateAppWidgets(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        WidgetUpdateService.startActionUpdateAppWidgets(context);
        // Besides requesting a refresh, the base class still runs its handling of the option
        // change.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Drops the device choice stored for each removed widget, so stale ids are not kept in
            // the model.
            WidgetDataModel.deleteWidgetSpindel(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast, of any action, requests a refresh before the base class dispatches it
        // to the callbacks above, which may request another.
        WidgetUpdateService.startActionUpdateAppWidgets(context);
        super.onReceive(context, intent);
    }
}
