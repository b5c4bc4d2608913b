package com.zendatra.myspindel;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's Cordova screen. The web view loads the launch page named by res/xml/config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
