/*
 * Returns a ScrollWidgetFactory built from the application context and the incoming intent, which
 * supplies the widget collection's item views.
 */
package com.jv.falcon.pro.widgets.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import unnamed.ScrollWidgetFactory;

public class NewScrollWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ScrollWidgetFactory(getApplicationContext(), intent);
    }

}
