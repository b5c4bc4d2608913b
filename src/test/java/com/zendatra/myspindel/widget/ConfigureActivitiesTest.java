/*
 * Tests both widget configuration screens, started as the home screen starts them for a new
 * widget. The device screen offers a spinner when the login data lists several devices. It binds a
 * lone device at once, shows a message when not logged in or when no devices exist, and finishes
 * cancelled without a widget id or on cancel. The tap-list screen binds TAPLIST_ID when taps
 * exist. Login data is extended by replacing LOGIN's closing brace with extra fields.
 */
package com.zendatra.myspindel.widget;

import static com.zendatra.myspindel.widget.WidgetTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendatra.myspindel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConfigureActivitiesTest {

    /**
     * This replaces LOGIN's closing "}", so it must end with one.
     */
    private static final String DEVICES = ",\"spindels\":[{\"id\":157,\"name\":\"Tilt\"},{\"id\":158,\"name\":\"Spare\"}]}";

    @Before
    public void nothingQueued() throws Exception {
        forgetQueuedWork();
    }

    /** Started as the home screen starts it for a new widget. */
    private static <T extends Activity> T start(Class<T> screen, Integer widgetId) {
        Intent intent = new Intent(context(), screen);
        if (widgetId != null) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void assertBound(Activity screen, int widgetId, int device) {
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(device, WidgetDataModel.getWidgetSpindel(context(), widgetId));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(widgetId, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(screen.isFinishing());
        assertEquals(WidgetUpdateService.class.getName(), queuedWork().get(0).getService().getClassName());
    }

    /**
     * A message screen shows the text in empty_text, hides the selection view, and leaves the
     * result cancelled.
     */
    private static void assertMessage(Activity screen, String message) {
        assertEquals(message, text(screen.findViewById(android.R.id.content), R.id.empty_text));
        assertEquals(View.GONE, screen.findViewById(R.id.select_view).getVisibility());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void choosingADeviceBindsTheWidget() throws Exception {
        login(LOGIN.replace("}", DEVICES));
        BrewspyWidgetConfigureActivity screen = start(BrewspyWidgetConfigureActivity.class, 7);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.select_view).getVisibility());
        Spinner select = screen.findViewById(R.id.select);
        // The spinner rows follow the order of the "spindels" list, so index 1 is "Spare".
        assertEquals("Spare", ((TextView) select.getAdapter().getView(1, null, select)).getText().toString());
        select.setSelection(1);
        screen.findViewById(R.id.ok_button).performClick();

        assertBound(screen, 7, 158);
    }

    @Test
    public void deviceScreenBranches() throws Exception {
        assertMessage(start(BrewspyWidgetConfigureActivity.class, 7), "Not logged in");

        login(LOGIN);
        assertMessage(start(BrewspyWidgetConfigureActivity.class, 7), "Not devices found!\nPlease create a device in BrewSpy first");

        login(LOGIN.replace("}", ",\"spindels\":[{\"id\":157,\"name\":\"Tilt\"}]}"));
        // A lone device is bound as soon as the screen starts, with no choice shown.
        assertBound(start(BrewspyWidgetConfigureActivity.class, 8), 8, 157);

        Activity noId = start(BrewspyWidgetConfigureActivity.class, null);
        assertTrue(noId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());

        login(LOGIN.replace("}", DEVICES));
        Activity cancelled = start(BrewspyWidgetConfigureActivity.class, 9);
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        // Cancelling stores no binding, so the widget reads back -1.
        assertEquals(-1, WidgetDataModel.getWidgetSpindel(context(), 9));
    }

    @Test
    public void tapListScreenBindsTheTapList() throws Exception {
        // Any non-empty "taps" list is enough for the tap-list screen to bind.
        login(LOGIN.replace("}", ",\"taps\":[{\"id\":1}]}"));

        assertBound(start(BrewspyWidgetTaplistConfigureActivity.class, 5), 5, WidgetDataModel.TAPLIST_ID);
    }

    @Test
    public void tapListScreenBranches() throws Exception {
        assertMessage(start(BrewspyWidgetTaplistConfigureActivity.class, 5), "Not logged in");

        login(LOGIN.replace("}", ",\"taps\":[]}"));
        assertMessage(start(BrewspyWidgetTaplistConfigureActivity.class, 5), "Not taps found!\nPlease create a tap in BrewSpy first");
    }
}
