/*
 * Gives the widget host a new BrewspyTaplistRemoteViewsFactory for each request, built from the
 * application context and the binding intent, whose "data" extra seeds the rows.
 */
package com.zendatra.myspindel.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class BrewspyTaplistRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new BrewspyTaplistRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
