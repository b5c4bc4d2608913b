/*
 * Covers the tap-list widget. BrewspyTaplistAppWidgetProvider renders one row per tap of the data
 * entry with id -1000, or a message in place of the rows. BrewspyTaplistRemoteViewsService's
 * factory builds collection rows from a "data" extra and rebuilds them from the saved cache on
 * onDataSetChanged. The TAPS fixture holds one full tap, one with a recipe but no style, abv or
 * volume, and one with only a keg level. fillIn uses reflection to reach the per-row click intent
 * that RemoteViews keeps private.
 */
package com.zendatra.myspindel.widget;

import static com.zendatra.myspindel.widget.WidgetTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.zendatra.myspindel.MainActivity;
import com.zendatra.myspindel.R;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrewspyTaplistTest {

    private static final String TAPS = "{\"id\":-1000,\"taps\":["
            + "{\"id\":1,\"tap\":\"1\",\"recipe\":\"Summer Ale\",\"style\":\"Pale Ale\",\"abv\":\"4.8\",\"plaato\":{\"pcnt\":62,\"vol\":\"11.9 L\"}},"
            + "{\"id\":2,\"tap\":\"2\",\"recipe\":\"Stout\",\"plaato\":{\"pcnt\":15}},"
            + "{\"id\":3,\"tap\":\"3\",\"plaato\":{\"pcnt\":90}}]}";

    /**
     * The container holds either the tap rows or a single message view with id text.
     */
    private static ViewGroup rows(int widgetId) {
        return (ViewGroup) view(widgetId).findViewById(R.id.taplist_layout);
    }

    /**
     * The tint list's default colour is the one the bar shows for its level.
     */
    private static int tint(View row) {
        return ((ProgressBar) row.findViewById(R.id.progress)).getProgressTintList().getDefaultColor();
    }

    @Test
    public void listsEachTapAfterARefresh() throws Exception {
        int id = place(BrewspyTaplistAppWidgetProvider.class, R.layout.brewspy_layout_taplist, 250, 180);
        login(LOGIN);
        cache("{\"data\":[" + TAPS + "]}");

        // A second refresh must replace the rows rather than append to them, so three rows remain,
        // not six.
        refresh();
        refresh();

        ViewGroup rows = rows(id);
        assertEquals(3, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("1", text(first, R.id.tapno));
        assertEquals("Summer Ale", text(first, R.id.name));
        // Style, abv with "%" added, and volume are joined with " - ".
        assertEquals("Pale Ale - 4.8% - 11.9 L", text(first, R.id.style));
        assertEquals(62, ((ProgressBar) first.findViewById(R.id.progress)).getProgress());
        // The tint is chosen by the keg level; the 15% tap below expects a different colour.
        assertEquals(Color.parseColor("#A4FF1E"), tint(first));

        // A click anywhere on the list opens MainActivity at the tap-list id -1000.
        rows.performClick();
        Intent started = shadowOf(context()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(-1000, started.getIntExtra("spindel", 0));
    }

    @Test
    public void rowPartsShowWhatTheTapHas() throws Exception {
        int id = place(BrewspyTaplistAppWidgetProvider.class, R.layout.brewspy_layout_taplist, 250, 180);
        // Calling updateAllAppWidgets directly renders the given data with no login, cache or
        // fetch involved.
        BrewspyTaplistAppWidgetProvider.updateAllAppWidgets(context(), widgets(), new int[]{id}, new JSONObject("{\"data\":[" + TAPS + "]}"));

        View stout = rows(id).getChildAt(1);
        // With no style, abv or volume, the style line is empty rather than hidden.
        assertEquals("", text(stout, R.id.style));
        assertEquals(Color.parseColor("#F4251E"), tint(stout));
        assertEquals(true, shown(stout, R.id.name) && !shown(stout, R.id.nothing));

        // A tap without a recipe shows the "nothing" view in place of the name. Its bar is
        // invisible even though it has a level of 90.
        View empty = rows(id).getChildAt(2);
        assertEquals(true, shown(empty, R.id.nothing) && !shown(empty, R.id.name));
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void messagesInsteadOfTaps() throws Exception {
        int id = place(BrewspyTaplistAppWidgetProvider.class, R.layout.brewspy_layout_taplist, 250, 180);
        int[] ids = {id};

        BrewspyTaplistAppWidgetProvider.updateAllAppWidgets(context(), widgets(), ids, null);
        assertEquals("No Data", text(rows(id), R.id.text));
        BrewspyTaplistAppWidgetProvider.updateAllAppWidgets(context(), widgets(), ids, new JSONObject("{\"ERROR\":\"Server down\"}"));
        assertEquals("Server down", text(rows(id), R.id.text));
        // An empty taps array gives "No taps set up" as the only child.
        BrewspyTaplistAppWidgetProvider.updateAllAppWidgets(context(), widgets(), ids, new JSONObject("{\"data\":[{\"id\":-1000,\"taps\":[]}]}"));
        assertEquals("No taps set up", text(rows(id), R.id.text));
        assertEquals(1, rows(id).getChildCount());
    }

    @Test
    public void collectionRowsComeFromTheServiceFactory() throws Exception {
        // The taps entry itself, not the wrapping data object, is passed as the "data" extra.
        Intent bind = new Intent(context(), BrewspyTaplistRemoteViewsService.class).putExtra("data", TAPS);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(BrewspyTaplistRemoteViewsService.class, bind)
                .create().get().onGetViewFactory(bind);

        assertEquals(3, factory.getCount());
        RemoteViews row = factory.getViewAt(0);
        View applied = row.apply(context(), new FrameLayout(context()));
        assertEquals("Pale Ale - 4.8% - 11.9 L", text(applied, R.id.style));
        // The fill-in intent carries the tap number as a string under "tap".
        assertEquals("1", fillIn(row).getStringExtra("tap"));
        // An index past the last row gives null.
        assertNull(factory.getViewAt(3));

        // onDataSetChanged reloads from the saved cache, not the bind extra, so the count drops to
        // the single cached tap.
        cache("{\"data\":[{\"id\":-1000,\"taps\":[{\"id\":4,\"tap\":\"4\"}]}]}");
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        assertEquals(true, shown(factory.getViewAt(0).apply(context(), new FrameLayout(context())), R.id.nothing));
    }

    /** The fill-in intent that a collection merges into its click template for this row. */
    private static Intent fillIn(RemoteViews row) throws Exception {
        // These are the platform's private field names; if one is renamed, NoSuchFieldException
        // fails the test.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (Iterable<?>) actions.get(row)) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                Field response = action.getClass().getDeclaredField("mResponse");
                response.setAccessible(true);
                Field intent = response.getType().getDeclaredField("mFillIntent");
                intent.setAccessible(true);
                return (Intent) intent.get(response.get(action));
            }
        }
        // Reached when no click response was set on the row.
        return null;
    }
}
