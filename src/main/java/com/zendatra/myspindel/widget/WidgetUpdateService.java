/*
 * Refreshes every placed widget in a background job. startActionUpdateAppWidgets queues an intent,
 * onHandleWork passes on only the update action, and the handler builds one result JSON that goes
 * to both widget providers. When no login is stored, the result is an error built from the
 * translated not-logged-in text, and no retrieval is attempted.
 */
package com.zendatra.myspindel.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import org.json.JSONObject;

public class WidgetUpdateService extends JobIntentService {
    /**
     * JobIntentService requires one fixed job id for all work enqueued to this service class.
     */
    static final int JOB_ID = 1001;

    public static final String ACTION_UPDATE_APP_WIDGETS = "com.zendatra.brewspy.update-widget";

    @SuppressLint("DefaultLocale")
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE_APP_WIDGETS.equals(action)) {
                handleActionUpdateAppWidgets();
            }
        }
    }

    private void handleActionUpdateAppWidgets() {
        try {
            if (!WidgetDataModel.isAuthenticated(getBaseContext())) {
                updateWidgets(BrewspyDataRetriever.error(WidgetDataModel.lang(getBaseContext(), WidgetDataModel.LANGUAGE.NOT_LOGGED_IN)));
            } else {
                final BrewspyDataRetriever retriever = new BrewspyDataRetriever(getBaseContext());
                final JSONObject result = retriever.retrieve();
                updateWidgets(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateWidgets(JSONObject result) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // Ids are fetched per provider class, so each provider receives only its own widgets;
        // either array may be empty when no widget of that kind is placed.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BrewspyAppWidgetProvider.class));
        BrewspyAppWidgetProvider.updateAllAppWidgets(this, appWidgetManager, appWidgetIds, result);

        appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, BrewspyTaplistAppWidgetProvider.class));
        BrewspyTaplistAppWidgetProvider.updateAllAppWidgets(this, appWidgetManager, appWidgetIds, result);
    }

    public static void startActionUpdateAppWidgets(Context context) {
        Intent intent = new Intent(context, WidgetUpdateService.class);
        intent.setAction(ACTION_UPDATE_APP_WIDGETS);

        enqueueWork(context, WidgetUpdateService.class, JOB_ID, intent);
    }
}
