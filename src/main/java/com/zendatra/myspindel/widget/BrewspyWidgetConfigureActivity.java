/*
 * Configures a newly placed widget by tying its id to one spindel. The widget id comes from the
 * launch extras, and a missing or invalid id finishes the activity at once. Otherwise the screen
 * shows a login prompt, a no-devices message, an automatic pick when exactly one spindel exists,
 * or a spinner to choose from. Confirming a choice stores it, asks WidgetUpdateService to refresh,
 * and returns RESULT_OK carrying the widget id.
 */
package com.zendatra.myspindel.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendatra.myspindel.R;
import com.zendatra.myspindel.widget.util.ArrayDisplayAdapter;

import java.util.List;

public class BrewspyWidgetConfigureActivity extends Activity {

    /**
     * INVALID_APPWIDGET_ID is 0, so if the intent has no extras this default already counts as
     * invalid.
     */
    private int widgetId_ = 0;
    private Spinner select_;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setActionBarColour();
        // Set before any other step so that every early exit reports a cancel, whether from an
        // invalid id, back press or the cancel button. The host then discards the widget that was
        // being added.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.brewspy_configure);

        findViewById(R.id.cancel_button).setOnClickListener(cancelListener_);
        findViewById(R.id.ok_button).setOnClickListener(clickListener_);

        ((TextView)findViewById(R.id.select_label)).setText(lang(WidgetDataModel.LANGUAGE.SELECT));
        ((TextView)findViewById(R.id.info_label)).setText(lang(WidgetDataModel.LANGUAGE.SELECT_MSG));

        initWidgetId();

        // Finishes without showing any UI when no usable widget id arrived.
        if (widgetId_ == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            initView();
        }
    }

    View.OnClickListener clickListener_ = new View.OnClickListener() {
        public void onClick(View v) {
            // The spinner holds ValueHolder wrappers. A null value leaves the screen open with
            // nothing saved.
            WidgetDataModel.Spindel selection = ((ArrayDisplayAdapter.ValueHolder<WidgetDataModel.Spindel>)select_.getSelectedItem()).getValue();

            if (selection != null) {
                setWidgetSpindel(selection.id);
            }
        }
    };

    View.OnClickListener cancelListener_ = new View.OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    private String lang(WidgetDataModel.LANGUAGE key) {
        return WidgetDataModel.lang(getBaseContext(), key);
    }

    private void setWidgetSpindel(int spindelID) {
        // The choice is stored before the refresh is requested, so the service can find this
        // widget's spindel when it renders.
        WidgetDataModel.setWidgetSpindel(getApplicationContext(), widgetId_, spindelID);
        WidgetUpdateService.startActionUpdateAppWidgets(getApplicationContext());

        // The host keeps the new widget only if it gets RESULT_OK with this same widget id.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId_);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void initView() {
        boolean authenticated = WidgetDataModel.isAuthenticated(getApplicationContext());

        // Without login only a prompt is shown and the picker stays hidden.
        if (!authenticated) {
            setInvalid(lang(WidgetDataModel.LANGUAGE.PLEASE_LOGIN));
        } else {
            List<WidgetDataModel.Spindel> spindels = WidgetDataModel.getSpindels(getApplicationContext());

            if (spindels.isEmpty()) {
                setInvalid(lang(WidgetDataModel.LANGUAGE.NO_DEVICES) + "\n" + lang(WidgetDataModel.LANGUAGE.NO_DEVICES_MSG));
            } else if (spindels.size() == 1) {
                setWidgetSpindel(spindels.get(0).id);
            } else {
                select_ = findViewById(R.id.select);

                initType(spindels);

                // Swaps the message panel for the picker. setInvalid does the reverse.
                findViewById(R.id.empty_view).setVisibility(View.GONE);
                findViewById(R.id.select_view).setVisibility(View.VISIBLE);
            }
        }
    }

    private void initWidgetId() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Falls back to INVALID_APPWIDGET_ID when the extra is absent.
            widgetId_ = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }

    private void setActionBarColour() {
        try {
            // Any failure here, including getActionBar returning null, is swallowed and the
            // default styling stays.
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c62828")));
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(true);
        } catch(Exception e) {

        }
    }

    private void setInvalid(String text) {
        TextView emptyText = findViewById(R.id.empty_text);

        findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        findViewById(R.id.select_view).setVisibility(View.GONE);
        emptyText.setText(text);
    }

    private void initType(List<WidgetDataModel.Spindel> spindels) {
        ArrayDisplayAdapter<WidgetDataModel.Spindel> adapter = new ArrayDisplayAdapter<WidgetDataModel.Spindel>(getApplicationContext(), android.R.layout.simple_spinner_item, spindels, false);
        adapter.setNullDisplay(WidgetDataModel.lang(getBaseContext(), WidgetDataModel.LANGUAGE.SELECT));
        adapter.setDropDownViewResource(R.layout.spinner_item);
        select_.setAdapter(adapter);
        // Starts on the first adapter entry.
        select_.setSelection(0);
    }

}
