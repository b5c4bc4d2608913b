/*
 * Renders the tap-list home-screen widget as RemoteViews from one JSON payload. Each render
 * empties taplist_layout and refills it with either a single error row or one item row per tap,
 * then makes the whole list open MainActivity when tapped. The tap array is taken from the
 * payload's taplist entry through BrewspyAppWidgetProvider.getSpindelJSON and parsed by
 * BrewspyTaplistRemoteViewsFactory.loadTapsFromJSON. The system callbacks draw nothing themselves;
 * they call WidgetUpdateService.startActionUpdateAppWidgets, and updateAllAppWidgets is the public
 * entry that applies one payload to every widget id it is given.
 */
package com.zendatra.myspindel.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.zendatra.myspindel.MainActivity;
import com.zendatra.myspindel.R;
import com.zendatra.myspindel.widget.util.TapDetails;
import com.zendatra.myspindel.widget.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BrewspyTaplistAppWidgetProvider extends AppWidgetProvider {

    /**
     * Builds a complete new view and hands it to the manager, so whatever the widget showed before
     * is replaced rather than merged.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,  int appWidgetId, JSONObject json) {
        RemoteViews remoteView = getWidgetView(context, appWidgetId, json);

        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
    }

    private static RemoteViews getWidgetView(Context context, int appWidgetId, JSONObject json) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.brewspy_layout_taplist);

        updateViewItems(context, rv, json);
        setClickListener(context, rv, appWidgetId);

        return rv;
    }

    private static void updateViewItems(Context context, RemoteViews rv, JSONObject json) {
        // The container is emptied before anything is added, so the rows built below are the only
        // children and a rebuild never stacks old rows under new ones.
        rv.removeAllViews(R.id.taplist_layout);

        if (json == null) {
            String msg = WidgetDataModel.lang(context, WidgetDataModel.LANGUAGE.NO_DATA);
            showError(context, rv, msg);
        } else {
            // A non-null error string in the payload takes the place of the tap list.
            String error = BrewspyDataRetriever.getError(json);
            if (error != null) {
                showError(context, rv, error);
            } else {
                // loadTapsFromJSON returns an empty list on any parse failure, so malformed or
                // missing taplist data shows "No taps set up" rather than failing.
                List<TapDetails> taps = BrewspyTaplistRemoteViewsFactory.loadTapsFromJSON(BrewspyAppWidgetProvider.getSpindelJSON(json, WidgetDataModel.TAPLIST_ID));
                if (taps == null || taps.isEmpty()) {
                    showError(context, rv, "No taps set up");
                } else {
                    // Each tap gets its own inflated item row, added in list order.
                    for (int i = 0; i < taps.size(); i++) {
                        RemoteViews view= new RemoteViews(context.getPackageName(), R.layout.brewspy_layout_taplist_item);
                        populateView(taps.get(i), view);
                        rv.addView(R.id.taplist_layout, view);
                    }
                }
            }
        }
    }

    private static void showError(Context context, RemoteViews rv, String message) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.brewspy_layout_taplist_empty);
        view.setTextViewText(R.id.text, message);
        rv.addView(R.id.taplist_layout, view);
    }

    private static void populateView(TapDetails tap, RemoteViews rv) {
        rv.setTextViewText(R.id.tapno, tap.tap);
        rv.setTextViewText(R.id.name, tap.name);

        // INVISIBLE rather than GONE keeps the hidden view's space, so the row layout stays the
        // same whether or not the tap is empty.
        if (tap.isEmpty()) {
            rv.setViewVisibility(R.id.nothing, View.VISIBLE);
            rv.setViewVisibility(R.id.name, View.INVISIBLE);
        } else {
            rv.setViewVisibility(R.id.nothing, View.INVISIBLE);
            rv.setViewVisibility(R.id.name, View.VISIBLE);
        }

        // A null pcnt hides the bar. Otherwise pcnt is drawn against a maximum of 100, so pcnt 45
        // fills 45% of the bar and gets the colour for 40–59.
        if (tap.pcnt == null) {
            rv.setViewVisibility(R.id.progress, View.INVISIBLE);
        } else {
            rv.setViewVisibility(R.id.progress, View.VISIBLE);
            rv.setProgressBar(R.id.progress, 100, tap.pcnt, false);
            setProgressBarColour(rv, getColourForProgress(tap.pcnt));
        }

        // Only the non-blank parts are joined. For example, style "IPA", abv "6.2" and a blank vol
        // give "IPA - 6.2%".
        List<String> sub = new ArrayList<>();
        if (!Utils.isBlank(tap.style)) {
            sub.add(tap.style);
        }
        if (!Utils.isBlank(tap.abv)) {
            sub.add(tap.abv + "%");
        }
        if (!Utils.isBlank(tap.vol)) {
            sub.add(tap.vol);
        }

        rv.setTextViewText(R.id.style, Utils.join(sub, " - "));
    }

    private static void setClickListener(Context context, RemoteViews rv, int appWidgetId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("spindel", WidgetDataModel.TAPLIST_ID);
        // The widget id in the data URI makes each widget's intent distinct. PendingIntent
        // matching compares the data URI but not the extras, so with request code 0 and no flags,
        // widgets would otherwise share one PendingIntent.
        intent.setData(Uri.withAppendedPath(Uri.parse("myapp://widget/id/#" + WidgetDataModel.TAPLIST_ID), String.valueOf(appWidgetId)));
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        rv.setOnClickPendingIntent(R.id.taplist_layout, pendingIntent);
    }

    public static void updateAllAppWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, JSONObject json) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, json);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Delegates to the service instead of drawing here.
        WidgetUpdateService.startActionUpdateAppWidgets(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        WidgetUpdateService.startActionUpdateAppWidgets(context);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            // Removes the stored spindel choice for each widget id that was removed.
            WidgetDataModel.deleteWidgetSpindel(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs for every broadcast this provider receives. super then dispatches to onUpdate,
        // onDeleted and the other callbacks, so an update broadcast requests a refresh both here
        // and again in onUpdate.
        WidgetUpdateService.startActionUpdateAppWidgets(context);
        super.onReceive(context, intent);
    }

    private static void setProgressBarColour(RemoteViews rv, String colour) {
        try {
            // The method is found by reflection at run time. If it is missing or the call fails,
            // the catch leaves the bar with its default tint.
            Method setTintMethod = RemoteViews.class.getMethod("setProgressTintList", int.class, ColorStateList.class);
            if(null != setTintMethod){
                setTintMethod.invoke(rv, R.id.progress, ColorStateList.valueOf(Color.parseColor(colour)));
            }
        } catch(Exception ex) {

        }
    }

    /**
     * Bands are 20 points wide. For example, 19 gives the first colour, 20 the second and 79 the
     * fourth. 80 and anything higher, including values over 100, give the last colour, and
     * negative values give the first.
     */
    private static String getColourForProgress(Integer percentage) {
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
}
