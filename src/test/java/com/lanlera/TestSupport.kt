package com.lanlera

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.kosherjava.zmanim.ComplexZmanimCalendar
import com.kosherjava.zmanim.util.GeoLocation
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

val app: Application get() = RuntimeEnvironment.getApplication()

/** The app's settings store, as the Flutter side writes it. */
fun settings(): SharedPreferences = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

/** The stored location, as the settings screen writes it. */
fun place(city: String, latitude: Double, longitude: Double) {
    settings().edit().putString("flutter.CityName", city).putString("flutter.Latitude", "$latitude")
        .putString("flutter.Longitude", "$longitude").commit()
}

fun jerusalem() = place("ירושלים", 31.778, 35.235)

/**
 * Sets the clock that the app reads, through the build's libfaketime: "yyyy-MM-dd HH:mm:ss" local.
 * libfaketime reads its file once a second, so this waits until the clock shows the new time.
 */
fun setClock(time: String) {
    val file = File(System.getenv("FAKETIME_TIMESTAMP_FILE"))
    if (file.exists() && file.readText() == "@$time\n") return
    file.writeText("@$time\n")
    val target = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(time)!!.time
    while (Math.abs(System.currentTimeMillis() - target) > 5000) Thread.yield()
}

val alarmManager: AlarmManager get() = app.getSystemService(AlarmManager::class.java)

/** The alarms now set, by request code. */
fun alarms(): Map<Int, ScheduledAlarm> =
    shadowOf(alarmManager).scheduledAlarms.associateBy { shadowOf(it.operation).requestCode }

fun at(time: String): Long = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(time)!!.time

/** A time, to the minute. */
fun minuteOf(time: Long): Long = time - time % 60000

/** An alarm's time, to the minute. */
val ScheduledAlarm.minute: Long get() = minuteOf(triggerAtTime)

/** The zmanim of a day ("yyyy-MM-dd"), computed straight from the library. */
fun zmanim(latitude: Double, longitude: Double, day: String) =
    ComplexZmanimCalendar(GeoLocation("test", latitude, longitude, 0.0, TimeZone.getDefault())).apply {
        calendar = Calendar.getInstance().apply { time = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(day)!! }
    }

fun hhmm(date: Date, plusMinutes: Int = 0): String =
    SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Date(date.time + plusMinutes * 60000L))
