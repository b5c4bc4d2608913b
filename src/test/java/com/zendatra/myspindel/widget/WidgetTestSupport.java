/*
 * Tests chain these helpers in a set order. They place a widget with min width and height options,
 * store login and cache data through WidgetDataModel, run refresh, then read the rendered view
 * with view, text and shown. The size options drive the layout choices that
 * BrewspyAppWidgetProviderTest checks.
 */
package com.zendatra.myspindel.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Does the home screen's and the job scheduler's part for the widget tests. */
final class WidgetTestSupport {

    static final String LOGIN = "{\"username\":\"brewer\",\"token\":\"secret-token\"}";

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(context());
    }

    /** Places a widget of the given size (dp), as a launcher does. */
    static int place(Class<? extends AppWidgetProvider> provider, int layout, int minWidth, int minHeight) {
        // The shadow manager creates the widget with the given provider and layout; the options
        // below give its size.
        int id = shadowOf(widgets()).createWidget(provider, layout);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        widgets().updateAppWidgetOptions(id, options);
        return id;
    }

    static void login(String json) throws Exception {
        WidgetDataModel.login(context(), new JSONObject(json));
    }

    /** Stores the data as a fetch made just now would. */
    static void cache(String json) throws Exception {
        JSONObject data = new JSONObject(json);
        // save-ts uses this pattern with the current time, so the cache counts as freshly fetched.
        data.put("save-ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        WidgetDataModel.saveData(context(), data);
    }

    /** Runs the queued refresh as the job scheduler would. */
    static void refresh() {
        // onHandleWork runs on the calling thread, so the widgets have been redrawn by the time
        // refresh returns.
        Robolectric.buildService(WidgetUpdateService.class).create().get()
                .onHandleWork(new Intent(WidgetUpdateService.ACTION_UPDATE_APP_WIDGETS));
    }

    static View view(int widgetId) {
        return shadowOf(widgets()).getViewFor(widgetId);
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        // INVISIBLE and GONE both count as not shown.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** JobIntentService keeps the first test's scheduler in a static map: forget it. */
    static void forgetQueuedWork() throws Exception {
        // Clearing this support-library private field makes the next enqueue create a new
        // enqueuer, tied to the current test's JobScheduler.
        Field field = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }

    static List<JobInfo> queuedWork() {
        // Pending jobs are read from this test's scheduler, in the order queuedWork returns them.
        return context().getSystemService(JobScheduler.class).getAllPendingJobs();
    }
}
