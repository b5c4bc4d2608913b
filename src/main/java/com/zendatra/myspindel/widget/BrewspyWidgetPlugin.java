/*
 * Bridges a Cordova web app and the native widgets. execute dispatches on action strings: login
 * and logout update stored state and broadcast a widget update, language stores language data,
 * ready releases queued events, and shareFile opens a share chooser for a local file. Static state
 * (a weak web-view reference, the deviceready flag and a queue of JavaScript strings) lets the
 * static fireEvent be called from outside a plugin instance. Scripts sent before "ready" wait in
 * the queue and are run in order once it arrives.
 */
package com.zendatra.myspindel.widget;

import android.app.Activity;
import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.view.View;

import com.zendatra.myspindel.widget.util.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrewspyWidgetPlugin extends CordovaPlugin {

    /**
     * Static so the static methods can reach the view. Weak so this field does not keep the view
     * alive.
     */
    private static WeakReference<CordovaWebView> webView = null;
    /**
     * Becomes true on the "ready" action and false in onDestroy, after which scripts are queued
     * again.
     */
    private static Boolean deviceready = false;
    private static List<String> eventQueue = new ArrayList<String>();
    private static Pair<Integer, String> launchDetails;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        BrewspyWidgetPlugin.webView = new WeakReference<CordovaWebView>(webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Kept outside the else-if chain, but no later branch matches "logout". Any action string,
        // known or not, returns true.
        if (action.equals("logout")) {
            WidgetDataModel.logout(cordova.getActivity());

            updateWidget();
        }

        if (action.equals("login")) {
            String data = args.getString(0);
            // The first argument is a JSON string, converted by Utils.toJSON before it is stored.
            WidgetDataModel.login(cordova.getActivity(), Utils.toJSON(data));

            updateWidget();
        } else if (action.equals("language")) {
            String data = args.getString(0);
            WidgetDataModel.language(cordova.getActivity(), Utils.toJSON(data));
        } else if (action.equals("ready")) {
            deviceready();
        } else if (action.equals("shareFile")) {
            String filepath = args.getString(0);
            openFile(filepath);
        }

        return true;
    }

    private Activity getActivity() {
        return cordova.getActivity();
    }

    private void updateWidget() {
        updateDeviceWidget();
    }

    private void updateDeviceWidget() {
        // An explicit-component broadcast that reaches only BrewspyAppWidgetProvider.
        Intent i = new Intent(cordova.getActivity(), BrewspyAppWidgetProvider.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        cordova.getActivity().sendBroadcast(i);
    }

    private void updateTaplistWidget() {
        Intent i = new Intent(cordova.getActivity(), BrewspyTaplistAppWidgetProvider.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        cordova.getActivity().sendBroadcast(i);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }

    @Override
    public void onDestroy() {
        deviceready = false;
    }

    /**
     * Shares the class lock with sendJavascript, so no other thread can add to the queue between
     * the flush and clear(). With deviceready already true, each sendJavascript call runs its
     * script instead of adding to the list, so the list is not changed while it is being iterated.
     */
    private static synchronized void deviceready() {
        deviceready = true;

        for (String js: eventQueue) {
            sendJavascript(js);
        }

        eventQueue.clear();
    }


    private void fireEvent(String event) {
        fireEvent(event, new JSONObject());
    }

    /**
     * Writes event, foreground and queued into the caller's jsonData object. For example,
     * fireEvent("x", new JSONObject()) before "ready" sends a payload with event "x", foreground
     * false and queued true.
     */
    public static void fireEvent(String event, JSONObject jsonData) {
        try {
            jsonData.put("event", event);
            jsonData.put("foreground", isInForeground());
            jsonData.put("queued", !deviceready);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String params = jsonData.toString();

        // quote() turns the event name into an escaped JavaScript string literal, and the params
        // object is embedded as JSON literal syntax.
        String js = "BrewspyWidget.fireEvent(" + JSONObject.quote(event) + "," + params + ")";

        sendJavascript(js);
    }

    private static synchronized void sendJavascript(String js) {
        // Runs only when the web app has signalled ready and a view was registered; otherwise the
        // script waits in eventQueue.
        if(deviceready && webView != null) {
            final CordovaWebView view = webView.get();
            ((Activity)view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Evaluated on the UI thread through a javascript: URL, as loadUrl requires.
                    view.loadUrl("javascript:" + js);
                }
            });
        } else {
            eventQueue.add(js);
        }
    }

    private static boolean isInForeground() {
        // Counts as foreground only when the app is ready, the keyguard is absent or unlocked, and
        // the web view's window is visible.
        if (deviceready && webView != null) {
            CordovaWebView view = webView.get();

            KeyguardManager km = (KeyguardManager) view.getContext().getSystemService(Context.KEYGUARD_SERVICE);
            return ((km == null || !km.isKeyguardLocked()) && view.getView().getWindowVisibility() == View.VISIBLE);
        }

        return false;
    }

    /**
     * The field is set in initialize and never cleared here, so this stays true for the rest of
     * the process.
     */
    static boolean isAppRunning() {
        return webView != null;
    }

    private List<Integer> toList(JSONArray ary) {
        List<Integer> list = new ArrayList<Integer>();

        for (int i = 0; i < ary.length(); i++) {
            list.add(ary.optInt(i));
        }

        return list;
    }

    private void openFile(String filename) {
        Activity activity = getActivity();
        File file = getFile(filename);

        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException for files outside the provider's configured paths.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);

        // The content resolver supplies the MIME type, which for a FileProvider URI comes from the
        // file extension.
        String mime = activity.getContentResolver().getType(uri);

        Intent sendIntent = createFileIntent("android.intent.action.SEND", uri, mime);

        // setType clears the data set by createFileIntent, so the SEND intent carries the file
        // only through EXTRA_STREAM.
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.setType(mime);

        // Packages that already handle SEND are collected so they are not listed a second time as
        // VIEW targets.
        Set<String> exclude = getAppsForIntent(sendIntent);

        List<Intent> initial = getInitialComponents(uri, mime, exclude);

        Intent chooser = Intent.createChooser(sendIntent, null);
        // The extra VIEW intents appear in the chooser alongside the SEND targets.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toArray(new Parcelable[]{}));

        activity.startActivity(chooser);
    }

    private Intent createFileIntent(String action, Uri uri, String mime) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    private File getFile(String filepath) {
        String path = filepath;

        String fileScheme = "file://";

        if (path.startsWith(fileScheme)) {
            path = path.substring(fileScheme.length());
        }

        return new File(path);
    }

    /**
     * A set of package names, so a package with several matching activities counts once.
     */
    private Set<String> getAppsForIntent(Intent intent) {
        Set<String> set = new HashSet<>();
        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resInfo : resInfos) {
            set.add(resInfo.activityInfo.packageName);
        }

        return set;
    }

    /**
     * Builds a VIEW intent pinned with setPackage for each resolved activity whose package was not
     * excluded, each carrying the read-permission grant from createFileIntent.
     */
    private List<Intent> getInitialComponents(Uri uri, String mime, Set<String> exclude) {
        List<Intent> initial = new ArrayList<>();
        Intent i = createFileIntent(Intent.ACTION_VIEW, uri, mime);
        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(i, 0);
        for (ResolveInfo resInfo : resInfos) {
            if (!exclude.contains(resInfo.activityInfo.packageName)) {
                Intent intent = createFileIntent(Intent.ACTION_VIEW, uri,mime);
                intent.setPackage(resInfo.activityInfo.packageName);
                initial.add(intent);
            }
        }

        return initial;
    }

}
