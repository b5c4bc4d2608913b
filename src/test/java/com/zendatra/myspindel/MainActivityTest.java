/*
 * Starts MainActivity through create, start and resume with Robolectric. It then checks that the
 * Cordova web view opened the bundled index.html and that the plugin manager maps the
 * "BrewspyWidget" service to BrewspyWidgetPlugin. BrewspyWidgetPluginTest reuses webView.
 */
package com.zendatra.myspindel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendatra.myspindel.widget.BrewspyWidgetPlugin;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The running activity's Cordova web view, as its content view hands it out. */
    public static CordovaWebView webView(MainActivity activity) {
        // Casts the view under this id to the engine view; if another view sits there, this throws
        // ClassCastException.
        return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    }

    @Test
    public void opensTheLaunchPageWithThePluginRegistered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaWebView view = webView(activity);

        assertEquals("file:///android_asset/www/index.html", view.getUrl());
        assertTrue(view.getPluginManager().getPlugin("BrewspyWidget") instanceof BrewspyWidgetPlugin);
    }
}
