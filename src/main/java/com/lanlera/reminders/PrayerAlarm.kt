/*
 * Schedules a daily notification for the one prayer named at construction. schedule reads the
 * stored coordinates, asks ZmanimCalendar for that prayer's time and keeps its hour and minute. It
 * passes these to AlarmScheduler.scheduleDaily with the prayer name as the "Type" extra and a
 * fixed request code per prayer, the same codes UserPreferences uses to cancel. A name other than
 * the four handled ones schedules nothing. The clock time is fixed when schedule runs, and the
 * daily alarm keeps it until schedule runs again.
 */
package com.lanlera.reminders

import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log

import com.lanlera.NotificationsReceiver
import com.lanlera.zmanim.ZmanimCalendar
import com.kosherjava.zmanim.util.GeoLocation

import java.util.Calendar
import java.util.TimeZone

class PrayerAlarm(context: Context, private val prayer: String){
    private val scheduler = AlarmScheduler(context,true)
    private val intent = Intent(context, NotificationsReceiver::class.java)
    private val timeZone: TimeZone = TimeZone.getDefault()
    /**
     * Only holds the stored latitude and longitude before they are passed into GeoLocation.
     */
    private val location: Location = Location("My location")
    private val settings = UserPreferences(context)

    fun schedule(){

            var code: Int? = null

            // The zmanim are computed for the location stored in UserPreferences.
            location.latitude = settings.getLatitude()
            location.longitude = settings.getLongitude()
            val geoLocation = GeoLocation("Jerusalem",location.latitude, location.longitude, 0.0, timeZone)
            val zmanim = ZmanimCalendar(geoLocation)

            var hour: Int? = null
            var minute: Int? = null
            when (prayer) {
                "MinchaGedolaPrayer" -> {
                    code = 15
                    // Create Alarm date calendar
                    val calendar: Calendar = Calendar.getInstance() // creates calendar
                    // The !! throws NullPointerException if ZmanimCalendar returns no time for
                    // this prayer.
                    calendar.time = zmanim.getMinchaGedola()!! // sets calendar time/date
                    // Sets Notification Time
                    hour = calendar[Calendar.HOUR_OF_DAY]
                    minute = calendar[Calendar.MINUTE]
                }
                "ArvitPrayer" -> {
                    code = 17
                    // Create Alarm date calendar
                    val calendar: Calendar = Calendar.getInstance() // creates calendar
                    calendar.time = zmanim.getTzais()!! // sets calendar time/date
                    // Sets Notification Time
                    hour = calendar[Calendar.HOUR_OF_DAY]
                    minute = calendar[Calendar.MINUTE]
                }
                "ShacharitPrayer" -> {
                    code = 14
                    // Create Alarm date calendar
                    val calendar: Calendar = Calendar.getInstance() // creates calendar
                    calendar.time = zmanim.getShacharit()!! // sets calendar time/date
                    // Sets Notification Time
                    hour = calendar[Calendar.HOUR_OF_DAY]
                    minute = calendar[Calendar.MINUTE]
                }
                "MinchaPrayer" -> {
                    code = 16
                    // Create Alarm date calendar
                    val calendar: Calendar = Calendar.getInstance() // creates calendar
                    calendar.time = zmanim.getMincha()!!
                    // Sets Notification Time
                    hour = calendar[Calendar.HOUR_OF_DAY]
                    minute = calendar[Calendar.MINUTE]
                }
            }
            // All three stay null only when the prayer name matched no branch of the when.
            if (hour != null && minute != null && code != null) {
                //Set up repeating prayer time alarm
                scheduler.setTime(hour,minute,0)
                intent.putExtra("Type", prayer)
                scheduler.scheduleDaily(intent,code)
                // padStart turns hour 7 and minute 5 into "07:05".
                Log.d("PrayerNotification", "Notification set to ${hour.toString().padStart(2,'0')}:${minute.toString().padStart(2,'0')}")
            }
        }

}
