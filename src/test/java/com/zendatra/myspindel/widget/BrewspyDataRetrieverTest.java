/*
 * Runs BrewspyDataRetriever against a local HTTP server from StubServer that serves
 * stubs/data.json. The retriever's data and keg URLs are set through system properties before each
 * test and cleared after, so other tests see the defaults. The tests cover a full refresh into
 * both widget kinds, reuse of fresh cached data until a login expires it, the offline error, and
 * falling back to the cache when the server fails.
 */
package com.zendatra.myspindel.widget;

import static com.zendatra.myspindel.widget.WidgetTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;
import com.zendatra.myspindel.R;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrewspyDataRetrieverTest {

    private HttpServer server;

    @Before
    public void pointAtTheStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URLs.
        server = StubServer.start(0, Paths.get("stubs/data.json"));
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(BrewspyDataRetriever.URL_SETTING, base + StubServer.DATA_PATH);
        System.setProperty(BrewspyDataRetriever.PLAATO_KEG_URL_SETTING, base + StubServer.KEG_PATH);
        login(LOGIN);
    }

    @After
    public void stop() {
        server.stop(0);
        System.clearProperty(BrewspyDataRetriever.URL_SETTING);
        System.clearProperty(BrewspyDataRetriever.PLAATO_KEG_URL_SETTING);
    }

    private static JSONObject retrieve() {
        return new BrewspyDataRetriever(context()).retrieve();
    }

    @Test
    public void widgetsShowTheServersDataWithKegLevels() throws Exception {
        int device = place(BrewspyAppWidgetProvider.class, R.layout.brewspy_layout_single, 110, 110);
        int taplist = place(BrewspyTaplistAppWidgetProvider.class, R.layout.brewspy_layout_taplist, 250, 180);
        WidgetDataModel.setWidgetSpindel(context(), device, 157);

        refresh();
        assertEquals("Summer Ale", text(view(device), R.id.title));

        // Logging in again expires the data that the first refresh cached, so the second refresh
        // fetches anew for the tap list.
        login(LOGIN);
        refresh();
        ViewGroup rows = view(taplist).findViewById(R.id.taplist_layout);
        // The tap list rows show the keg level and volume, or hide the bar when a tap has none.
        assertEquals(3, rows.getChildCount());
        assertEquals(62, ((ProgressBar) rows.getChildAt(0).findViewById(R.id.progress)).getProgress());
        assertEquals("Pale Ale - 4.8% - 11.9 L", text(rows.getChildAt(0), R.id.style));
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void freshDataIsReusedUntilLoginExpiresIt() throws Exception {
        // Data cached just now is fresh, so retrieve is expected to return it unchanged, as the
        // marker key shows.
        cache("{\"data\":[],\"cached\":true}");
        assertEquals(true, retrieve().has("cached"));

        // After a login expires the cache, retrieve fetches, and the fetched object is also what
        // loadData returns, so it was saved.
        login(LOGIN);
        JSONObject fetched = retrieve();
        assertFalse(fetched.has("cached"));
        assertEquals(fetched.toString(), WidgetDataModel.loadData(context()).toString());
    }

    @Test
    public void offlineWithNothingCached() {
        // With no active network and nothing cached, the error is reported in the returned object
        // and read with getError.
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        assertEquals("No internet connection", BrewspyDataRetriever.getError(retrieve()));
    }

    @Test
    public void aFailingServerKeepsTheCache() throws Exception {
        // With a token other than LOGIN's, the fetch is expected to fail with a connection error.
        login(LOGIN.replace("secret-token", "wrong"));
        assertEquals("Could not connect to server", BrewspyDataRetriever.getError(retrieve()));

        // Once saved data exists, even with an old save-ts, a failing fetch returns that saved
        // data instead of an error.
        WidgetDataModel.saveData(context(), new JSONObject("{\"data\":[],\"save-ts\":\"2020-01-01 00:00:00\"}"));
        assertEquals("2020-01-01 00:00:00", retrieve().getString("save-ts"));
    }
}
