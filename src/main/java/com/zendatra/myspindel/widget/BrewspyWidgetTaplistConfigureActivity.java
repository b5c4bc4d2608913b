/*
 * Configures a newly placed taplist widget without asking the user to choose anything. It reads
 * the widget id from the launching intent, checks the stored login and tap list, and then either
 * binds the widget to the taplist id or shows a message. The result stays cancelled until
 * setWidgetSpindel replaces it with RESULT_OK and the widget id, so leaving by back or by the
 * cancel button makes the host drop the widget. A successful bind also queues a refresh of all
 * widgets through WidgetUpdateService.
 */
package com.zendatra.myspindel.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zendatra.myspindel.R;

public class BrewspyWidgetTaplistConfigureActivity extends Activity {

    /**
     * Starts at 0, which equals AppWidgetManager.INVALID_APPWIDGET_ID, so a launch without extras
     * is also treated as invalid and finishes at once.
     */
    private int widgetId_ = 0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setActionBarColour();

        // Set before anything else so every early exit, including finish() on an invalid id,
        // reports cancellation to the widget host.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.brewspy_configure);
        findViewById(R.id.cancel_button).setOnClickListener(cancelListener_);
        ((TextView) findViewById(R.id.select_label)).setText(lang(WidgetDataModel.LANGUAGE.SELECT));
        ((TextView) findViewById(R.id.info_label)).setText(lang(WidgetDataModel.LANGUAGE.SELECT_MSG));

        initWidgetId();
        if (widgetId_ == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();

        } else {
            initView();
        }
    }

    private String lang(WidgetDataModel.LANGUAGE key) {
        return WidgetDataModel.lang(getBaseContext(), key);
    }


    /**
     * The binding is stored before the update is queued so that the update sees it; the OK result
     * must carry the widget id for the host to keep the widget.
     */
    private void setWidgetSpindel(int spindelId) {
        WidgetDataModel.setWidgetSpindel(getApplicationContext(), widgetId_, spindelId);

        WidgetUpdateService.startActionUpdateAppWidgets(getApplicationContext());

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId_);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void initWidgetId() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            widgetId_ = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    private void initView() {
        final boolean authenticated = WidgetDataModel.isAuthenticated(getApplicationContext());
        // Both failure branches keep the cancelled result and leave the activity open, so the
        // cancel button or back is the only way out.
        if (!authenticated) {
            setInvalid(lang(WidgetDataModel.LANGUAGE.PLEASE_LOGIN));
        } else {
            final boolean taps = WidgetDataModel.hasTaps(getApplicationContext());
            if (!taps) {
                setInvalid(lang(WidgetDataModel.LANGUAGE.NO_TAPS) + "\n" + lang(WidgetDataModel.LANGUAGE.NO_TAPS_MSG));
            } else {
                // The taplist widget is bound to the special taplist id instead of a device
                setWidgetSpindel(WidgetDataModel.TAPLIST_ID);
            }
        }
    }

    View.OnClickListener cancelListener_ = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };


    private void setActionBarColour() {
        // getActionBar() can return null for themes without an action bar; any failure here is
        // ignored and the default bar is kept.
        try {
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c62828")));
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(true);
        } catch (Exception ex) {
        }
    }

    private void setInvalid(String text) {
        TextView emptyText = findViewById(R.id.empty_text);
        findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        findViewById(R.id.select_view).setVisibility(View.GONE);
        emptyText.setText(text);
    }
}
