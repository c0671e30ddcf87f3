package com.lanlera.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

import com.lanlera.R

/**
 * The home screen widget that lists the day's times, filled by [DayTimeRemoteViewsFactory] with
 * the rows chosen for each widget in [DayTimeWidgetConfigureActivity].
 */
class DayTimeWidget : AppWidgetProvider() {
    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        val remoteViews = RemoteViews(context.packageName, R.layout.widget_day_time)

        // The widget id goes into the data too, so each widget gets its own factory; the host
        // would otherwise share one between intents that differ only in extras.
        val intent = Intent(context, DayTimeWidgetService::class.java)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
        remoteViews.setRemoteAdapter(R.id.dayTimeList, intent)

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        // Reloads the rows, whose times and choices may have changed.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.dayTimeList)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }
}
