/*
 * Drives BrewspyWidgetPlugin through Cordova's PluginManager, as the web layer would, in a fully
 * set-up MainActivity. The tests cover login and logout, language texts, event delivery and file
 * sharing. Before each test the JobIntentService enqueuer map is cleared, so queuedWork shows only
 * jobs from this test. Events are observed as the last javascript: URL loaded into the web view.
 */
package com.zendatra.myspindel.widget;

import static com.zendatra.myspindel.widget.WidgetTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.zendatra.myspindel.MainActivity;
import com.zendatra.myspindel.MainActivityTest;
import com.zendatra.myspindel.R;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrewspyWidgetPluginTest {

    private ActivityController<MainActivity> app;

    @Before
    public void startApp() throws Exception {
        forgetQueuedWork();
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A call from the web layer, as Cordova's bridge makes it. */
    private void exec(String action, String... args) {
        MainActivityTest.webView(app.get()).getPluginManager()
                .exec("BrewspyWidget", action, "callback", new JSONArray(Arrays.asList(args)).toString());
        // Idling the main looper runs work that the plugin posted, so its effects are visible when
        // exec returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastScript() {
        return shadowOf((WebView) MainActivityTest.webView(app.get()).getView()).getLastLoadedUrl();
    }

    @Test
    public void loginStoresItAndRefreshesTheWidgets() throws Exception {
        // Login stores the credentials and marks the data expired. It also queues the update
        // service as the first job.
        exec("login", LOGIN);

        assertTrue(WidgetDataModel.isAuthenticated(context()));
        assertTrue(WidgetDataModel.isExpired(context()));
        assertEquals(WidgetUpdateService.class.getName(), queuedWork().get(0).getService().getClassName());
    }

    @Test
    public void afterLogoutTheWidgetsSayNotLoggedIn() throws Exception {
        int id = place(BrewspyAppWidgetProvider.class, R.layout.brewspy_layout_single, 110, 110);
        exec("login", LOGIN);

        // The refresh after logout must render "Not logged in" even though a login had been
        // stored.
        exec("logout");
        refresh();

        assertEquals("Not logged in", text(view(id), R.id.error_label));
    }

    @Test
    public void languageSetsTheTextsWithEnglishForMissingKeys() throws Exception {
        int id = place(BrewspyAppWidgetProvider.class, R.layout.brewspy_layout_single, 110, 110);

        // Only two keys are given. Keys that are left out keep their English text, as the info
        // label check shows.
        exec("language", "{\"not-logged-in\":\"Niet ingelogd\",\"select\":\"Kies een apparaat\"}");
        refresh();
        // The configure screen is built after the language call, so it reads the texts that are
        // now stored.
        BrewspyWidgetConfigureActivity screen = Robolectric.buildActivity(BrewspyWidgetConfigureActivity.class).setup().get();

        assertEquals("Niet ingelogd", text(view(id), R.id.error_label));
        assertEquals("Kies een apparaat", text(screen.findViewById(android.R.id.content), R.id.select_label));
        assertEquals(WidgetDataModel.LANGUAGE.SELECT_MSG.english, text(screen.findViewById(android.R.id.content), R.id.info_label));
    }

    @Test
    public void eventsWaitForReadyThenGoInOrder() throws Exception {
        String before = lastScript();
        BrewspyWidgetPlugin.fireEvent("first", new JSONObject());
        BrewspyWidgetPlugin.fireEvent("second", new JSONObject());
        // Before "ready", fired events load nothing into the web view.
        assertEquals(before, lastScript());

        exec("ready");
        // On ready the queued events are flushed. The last one loaded is "second", flagged queued
        // true and foreground false.
        assertEquals("javascript:BrewspyWidget.fireEvent(\"second\",{\"event\":\"second\",\"foreground\":false,\"queued\":true})", lastScript());

        BrewspyWidgetPlugin.fireEvent("third", new JSONObject());
        // Once ready, events go straight through, flagged queued false.
        assertTrue(lastScript().startsWith("javascript:BrewspyWidget.fireEvent(\"third\",{\"event\":\"third\","));
        assertTrue(lastScript().endsWith("\"queued\":false})"));

        app.pause().stop().destroy();
        BrewspyWidgetPlugin.fireEvent("fourth", new JSONObject());
        // After the activity is destroyed, firing loads nothing.
        assertFalse(lastScript().contains("fourth"));
    }

    @Test
    public void shareFileOffersSendersAndViewers() throws Exception {
        File file = new File(context().getFilesDir(), "log.txt");
        file.createNewFile();
        Uri uri = FileProvider.getUriForFile(context(), "com.zendatra.myspindel.fileprovider", file);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/plain");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // "viewer" resolves only VIEW, while "mailer" resolves both VIEW and SEND.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(view, app("viewer"));
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(view, app("mailer"));
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(send, app("mailer"));

        exec("shareFile", "file://" + file.getAbsolutePath());

        Intent chooser = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving app open the content uri.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Only "viewer" is added as an extra choice. "mailer" is left out because it already
        // answers the SEND intent that the chooser lists.
        assertEquals(1, initial.length);
        assertEquals("viewer", ((Intent) initial[0]).getPackage());
    }

    /**
     * Gives the package manager just enough to list an app: its package and an activity name.
     */
    private static ResolveInfo app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        return info;
    }
}
