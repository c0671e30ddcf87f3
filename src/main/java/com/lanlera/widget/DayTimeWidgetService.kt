package com.lanlera.widget

import android.content.Intent
import android.widget.RemoteViewsService

/** Hands the day times widget's list its factory. */
class DayTimeWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return DayTimeRemoteViewsFactory(applicationContext, intent)
    }
}
