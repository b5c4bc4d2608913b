/*
 * Checks how BrewspyAppWidgetProvider renders the single-device widget. The show helper places a
 * widget at a size, binds it to device 157, caches data and runs the refresh job, then reads back
 * the rendered view. The tests cover value formatting and colours, layout by widget size, the
 * inactive state, the message precedence, a logged-out refresh reaching both widget kinds, the
 * click intent and cleanup on deletion. The login before each test matters: the data is cached
 * after it, so the refresh renders this data rather than fetching.
 */
package com.zendatra.myspindel.widget;

import static com.zendatra.myspindel.widget.WidgetTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendatra.myspindel.MainActivity;
import com.zendatra.myspindel.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrewspyAppWidgetProviderTest {

    /**
     * The size test builds variants with String.replace, so the substrings "12.5,\"gunit\":\"P\""
     * and "\"recipe\":\"Summer Ale\"," must stay exactly as written here.
     */
    private static final String DEVICE = "{\"id\":157,\"name\":\"Tilt\",\"recipe\":\"Summer Ale\",\"gravity\":12.5,\"gunit\":\"P\","
            + "\"temp\":18.5,\"tunit\":\"C\",\"temp-color\":\"FFe600\",\"alcohol\":4.8,\"attenuation\":76,\"colour\":\"Purple\"}";

    @Before
    public void loggedIn() throws Exception {
        login(LOGIN);
    }

    /**
     * The order matters. The binding must exist before the refresh, and cache stamps save-ts with
     * the current time so the data counts as fresh.
     */
    private View show(String data, int minWidth, int minHeight) throws Exception {
        int id = place(BrewspyAppWidgetProvider.class, R.layout.brewspy_layout_single, minWidth, minHeight);
        WidgetDataModel.setWidgetSpindel(context(), id, 157);
        cache("{\"data\":[" + data + "]}");
        refresh();
        return view(id);
    }

    @Test
    public void showsTheBoundDeviceAfterARefresh() throws Exception {
        View root = show(DEVICE, 110, 110);

        assertEquals("Summer Ale", text(root, R.id.title));
        // The value and unit are joined with a degree sign; the gravity line below follows the
        // same rule with unit P.
        assertEquals("18.5°C", text(root, R.id.temp));
        assertEquals("12.5°P", text(root, R.id.gravity));
        // Attenuation 76 and alcohol 4.8 become "76% | 4.8% ABV" at this roomy size.
        assertEquals("76% | 4.8% ABV", text(root, R.id.subtitle));
        // The temperature text colour comes from "temp-color", read as a hex colour with '#'
        // prefixed.
        assertEquals(Color.parseColor("#FFe600"), ((TextView) root.findViewById(R.id.temp)).getCurrentTextColor());
        // The colour "Purple" picks the background_purple drawable.
        assertEquals(R.drawable.background_purple, shadowOf(root.getBackground()).getCreatedFromResId());
        assertTrue(shown(root, R.id.layout) && !shown(root, R.id.error_label) && !shown(root, R.id.inactive));
    }

    @Test
    public void layoutAndSizesFollowTheWidgetSize() throws Exception {
        // At 40 by 40 dp, gravity 1.05 in unit S shows as "1.050" with three decimals. Units are
        // dropped, title and subtitle are hidden, and temperature and gravity stack vertically.
        View single = show(DEVICE.replace("12.5,\"gunit\":\"P\"", "1.05,\"gunit\":\"S\""), 40, 40);
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) single.findViewById(R.id.layout_temp_gravity)).getOrientation());
        assertEquals("18.5", text(single, R.id.temp));
        assertEquals("1.050", text(single, R.id.gravity));
        assertTrue(!shown(single, R.id.title) && !shown(single, R.id.subtitle));
        // The hidden title still gets its size set to 22.
        assertEquals(22f, ((TextView) single.findViewById(R.id.title)).getTextSize(), 0.01);

        // Wide and short with no recipe: the single-line title takes over and falls back to the
        // device name.
        View wide = show(DEVICE.replace("\"recipe\":\"Summer Ale\",", ""), 160, 60);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) wide.findViewById(R.id.layout_temp_gravity)).getOrientation());
        assertTrue(shown(wide, R.id.title_single_line) && !shown(wide, R.id.title));
        assertEquals("Tilt", text(wide, R.id.title_single_line));
        assertEquals(30f, ((TextView) wide.findViewById(R.id.temp)).getTextSize(), 0.01);

        // A narrow but tall widget gets the compact subtitle "76% 4.8 ABV" at 12 sp.
        View narrow = show(DEVICE, 60, 110);
        assertEquals("76% 4.8 ABV", text(narrow, R.id.subtitle));
        assertEquals(12f, ((TextView) narrow.findViewById(R.id.subtitle)).getTextSize(), 0.01);
    }

    @Test
    public void deviceWithoutReadingsIsNotActive() throws Exception {
        // A device with only id, name and colour counts as not active. Even with "teal" given, the
        // background is expected to be background_black.
        View root = show("{\"id\":157,\"name\":\"Tilt\",\"colour\":\"teal\"}", 110, 110);

        assertTrue(shown(root, R.id.inactive) && !shown(root, R.id.temp) && !shown(root, R.id.subtitle));
        assertEquals("Not Active", text(root, R.id.inactive));
        assertEquals(R.drawable.background_black, shadowOf(root.getBackground()).getCreatedFromResId());
    }

    @Test
    public void messagesInTheirOrder() throws Exception {
        int id = place(BrewspyAppWidgetProvider.class, R.layout.brewspy_layout_single, 110, 110);
        WidgetDataModel.setWidgetSpindel(context(), id, 157);
        int[] ids = {id};

        // Null data gives "No Data".
        BrewspyAppWidgetProvider.updateAllAppWidgets(context(), widgets(), ids, null);
        assertEquals("No Data", text(view(id), R.id.error_label));

        // An ERROR key wins even though the data holds the bound device.
        BrewspyAppWidgetProvider.updateAllAppWidgets(context(), widgets(), ids,
                new JSONObject("{\"ERROR\":\"Server down\",\"data\":[" + DEVICE + "]}"));
        assertEquals("Server down", text(view(id), R.id.error_label));

        // Rebinding to 999, which is absent from data, gives "Invalid Device", and the error label
        // replaces the main layout.
        WidgetDataModel.setWidgetSpindel(context(), id, 999);
        BrewspyAppWidgetProvider.updateAllAppWidgets(context(), widgets(), ids,
                new JSONObject("{\"data\":[" + DEVICE + "]}"));
        assertEquals("Invalid Device", text(view(id), R.id.error_label));
        assertTrue(shown(view(id), R.id.error_label) && !shown(view(id), R.id.layout));
    }

    @Test
    public void aRefreshWhenLoggedOutTellsEveryWidget() throws Exception {
        int device = place(BrewspyAppWidgetProvider.class, R.layout.brewspy_layout_single, 110, 110);
        int taplist = place(BrewspyTaplistAppWidgetProvider.class, R.layout.brewspy_layout_taplist, 250, 110);
        // Logging out after placing both kinds of widget means one refresh must report to both.
        // The single widget uses error_label and the taplist uses text.
        WidgetDataModel.logout(context());

        refresh();

        assertEquals("Not logged in", text(view(device), R.id.error_label));
        assertEquals("Not logged in", text(view(taplist), R.id.text));
    }

    @Test
    public void clickOpensTheAppAtTheDevice() throws Exception {
        View root = show(DEVICE, 110, 110);

        // Robolectric runs the click's pending intent, which is expected to open MainActivity with
        // the bound id as the "spindel" extra.
        root.performClick();

        Intent started = shadowOf(context()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(157, started.getIntExtra("spindel", 0));
    }

    @Test
    public void removingTheWidgetForgetsItsDevice() {
        int id = place(BrewspyAppWidgetProvider.class, R.layout.brewspy_layout_single, 110, 110);
        WidgetDataModel.setWidgetSpindel(context(), id, 157);

        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The deletion broadcast goes through onReceive, as the system sends it, and the binding
        // reads back as -1 afterwards.
        new BrewspyAppWidgetProvider().onReceive(context(), deleted);

        assertEquals(-1, WidgetDataModel.getWidgetSpindel(context(), id));
    }
}
