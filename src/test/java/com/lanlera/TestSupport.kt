package com.lanlera

import android.app.AlarmManager
import android.content.Context
import android.content.SharedPreferences
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

val app: Context get() = RuntimeEnvironment.getApplication()

/** The app's settings store, as the Flutter side writes it. */
fun settings(): SharedPreferences = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

/** Sets the clock that the app reads, through the build's libfaketime: "yyyy-MM-dd HH:mm:ss" local. */
fun setClock(time: String) = File(System.getenv("FAKETIME_TIMESTAMP_FILE")).writeText("@$time\n")

val alarmManager: AlarmManager get() = app.getSystemService(AlarmManager::class.java)

/** The alarms now set, by request code. */
fun alarms(): Map<Int, ScheduledAlarm> =
    shadowOf(alarmManager).scheduledAlarms.associateBy { shadowOf(it.operation).requestCode }

fun at(time: String): Long = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(time)!!.time

/** An alarm's time, to the minute. */
val ScheduledAlarm.minute: Long get() = triggerAtTime - triggerAtTime % 60000
