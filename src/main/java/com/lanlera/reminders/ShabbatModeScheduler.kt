package com.lanlera.reminders

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log

import com.lanlera.ShabbatModeReceiver
import com.lanlera.zmanim.ZmanimCalendar
import com.lanlera.zmanim.calendar.DateCursor
import com.kosherjava.zmanim.util.GeoLocation

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Sets start and stop broadcasts to ShabbatModeReceiver under request codes 12 and 13.
 * disableShabbatMode cancels the same codes.
 */
class ShabbatModeScheduler(private val context: Context) {
    /** This function cancels the ongoing shabbat mode notification */
    private fun cancelNotification(context: Context) {
        //Cancel Shabbat mode notification, posted by ShabbatModeReceiver under id 11
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
        notificationManager.cancel(11)
    }

    /**This function identifies the time Shabbat ends */
    private fun computeShabbatEnd(context: Context, currentDate: DateCursor = DateCursor()): Calendar{
        val userData = UserPreferences(context)
        val timeZone: TimeZone = TimeZone.getDefault()
        val location = Location("My Location")
        location.longitude = userData.getLongitude()
        location.latitude = userData.getLatitude()

        val geoLocation = GeoLocation("Jerusalem",location.latitude, location.longitude, 0.0, timeZone)
        val zmanim = ZmanimCalendar(geoLocation)

        // Moves forward one day at a time until Saturday, or stops earlier on the first Yom
        // Tov. If the cursor's day already qualifies, no step is taken.
        while (currentDate.getDayOfWeek() != Calendar.SATURDAY) {
            if (currentDate.isYomTov()) {
                break
            }
            currentDate.forward()
        }
        // Compute the times for the found date
        val time = zmanim.getCalendar()
        time!!.time = currentDate.getTime()
        val target = Calendar.getInstance()
        target.time = zmanim.getTzais()
        // End is tzais plus 22 minutes. scheduleShabbatMode adds 15 more.
        target.add(Calendar.MINUTE, 22)
        // The end alarm schedules the next window on the found day itself: once that day's end
        // has passed, the search goes on from the next day.
        if (target.timeInMillis + 15 * 60000 <= System.currentTimeMillis())
            return computeShabbatEnd(context, currentDate.apply { forward() })
        return target
    }

    /**This function identifies the initial Shabbat time */
    private fun computeShabbatStart(context: Context): Calendar{
        val currentDate = DateCursor()
        val userData = UserPreferences(context)
        val timeZone: TimeZone = TimeZone.getDefault()
        val location = Location("My Location")
        location.longitude = userData.getLongitude()
        location.latitude = userData.getLatitude()

        val geoLocation = GeoLocation("Jerusalem",location.latitude, location.longitude, 0.0, timeZone)
        val zmanim = ZmanimCalendar(geoLocation)

        while (currentDate.getDayOfWeek() != Calendar.FRIDAY) {
            if (currentDate.isErevYomTov()) {
                break
            }
            currentDate.forward()
        }
        // Compute the times for the found date
        val time = zmanim.getCalendar()
        time!!.time = currentDate.getTime()
        val target = Calendar.getInstance()
        target.time = zmanim.getSunset()
        // Start is sunset minus the city's candle-lighting minutes.
        target.add(Calendar.MINUTE, -candleLightingMinutes(location,userData))
        return target
    }

    /** Schedule shabbat mode alarm to occur every day */
    private fun setShabbatAlarm(context: Context, target: Calendar, code: Int, enabled: Boolean) {
        val intent = Intent (context, ShabbatModeReceiver::class.java)
        intent.putExtra("Shabbat Mode", enabled)
        val pendingIntent = PendingIntent.getBroadcast(context, code, intent, PendingIntent.FLAG_IMMUTABLE or
                PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as
                AlarmManager
        // Repeats daily from target's clock time. A trigger time already in the past makes
        // AlarmManager fire at once.
        alarmManager.setRepeating (AlarmManager.RTC_WAKEUP, target.timeInMillis, AlarmManager.INTERVAL_DAY, pendingIntent)
    }

    /** Candle lighting minutes */
    private fun candleLightingMinutes(location: Location, userPrefs: UserPreferences): Int{
        // Matches the stored city name exactly. Any other name falls to the coordinate rule.
        return when (userPrefs.getCityName()) {
            "ירושלים" -> 37 // Jerusalem
            "פתח תקווה" -> 37 // Petah Tikva
            "צפת" -> 25 // Tzfat
            "באר שבע" -> 17 // Beer Sheva
            "טבריה" -> 25 // Tiberias
            "אשדוד" -> 17 // Ashdod
            "חיפה" -> 25 // Haifa
            "רעננה" -> 15 // Raanana
            else -> if((location.longitude > 34.461262940608364 && location.longitude < 35.2408) &&
                (location.latitude > 31.83538 && location.latitude < 32.263563983577995)){
                21
            }else{
                25
            }
        }
    }

    /** This function schedules shabbat mode */
    fun scheduleShabbatMode(){
        val sdf = SimpleDateFormat("dd.MM.yyy HH:mm:ss", Locale.ENGLISH)

        val start = computeShabbatStart(context)
        val end = computeShabbatEnd(context)
        // Adds a 15-minute margin on each side. For Jerusalem, start is 37+15 = 52 minutes before
        // sunset and stop is 22+15 = 37 minutes after tzais.
        start.add(Calendar.MINUTE, -15)
        end.add(Calendar.MINUTE, 15)
        // Codes 12 and 13 must stay in step with disableShabbatMode.
        setShabbatAlarm(context, start, 12, true)
        Log.d("ShabbatMode", "Shabbat Mode Start: " + sdf.format(start.time))
        setShabbatAlarm(context, end, 13, false)
        Log.d("ShabbatMode", "Shabbat Mode Stop: " + sdf.format(end.time))
    }

    /** This function disables shabbat mode */
    fun disableShabbatMode(){
        // cancelReceiver builds an Intent without the "Shabbat Mode" extra. Extras are not
        // compared when matching, so it still finds both alarms.
        val alarmScheduler = AlarmScheduler(context,true)
        alarmScheduler.cancelReceiver(ShabbatModeReceiver::class.java, 12)
        alarmScheduler.cancelReceiver(ShabbatModeReceiver::class.java, 13)
        cancelNotification(context)
        Log.d("ShabbatMode","Disable Shabbat Mode")
    }
}
