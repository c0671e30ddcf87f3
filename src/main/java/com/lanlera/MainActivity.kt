package com.lanlera

import android.app.Activity
import android.os.Bundle

import com.lanlera.reminders.ShabbatModeScheduler
import com.lanlera.reminders.UserPreferences

/** The app's start: brings the reminders and Shabbat mode in line with the stored settings. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settings = UserPreferences(this)
        settings.migrateLegacyPreferences()
        settings.scheduleAllPrayers()
        if (settings.getShabbatMode() == "כבוי") ShabbatModeScheduler(this).disableShabbatMode()
        else ShabbatModeScheduler(this).scheduleShabbatMode()
    }
}
