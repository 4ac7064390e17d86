/*
 * Hands each bound list a new SportsRemoteViewFactory, built with the application context and the
 * binding intent.
 */
package com.selterex.app.widget

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * The service that the widget's list binds for its rows.
 */
class SportsWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return SportsRemoteViewFactory(applicationContext, intent)
    }
}
