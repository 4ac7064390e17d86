/*
 * On each update, gives every widget instance a new list layout whose rows come from
 * SportsWidgetService. It then tells the host to refresh all of those lists, so their row
 * factories load their data again.
 */
package com.selterex.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.sports.scores.hockey.nhl.schedule.chicago.blackhawks.R

/**
 * The widget: a list of the day's games, filled by SportsWidgetService.
 */
@Suppress("DEPRECATION")
class SportsWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_games)
            views.setRemoteAdapter(R.id.game_list, Intent(context, SportsWidgetService::class.java))
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
        // One call covers every id, and it runs after each updateAppWidget has attached the
        // adapter intent.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.game_list)
    }
}
