/*
 * Turns a broadcast whose extras carry a "Type" string into at most one Hebrew-titled reminder,
 * after checking for a signed-in Firebase user and testing the day with a DateCursor and today's
 * English weekday name. Simple reminders go through showNotification, which uses the title as the
 * channel id and posts under a fixed id per type. The daily-times and Sabbath reminders build
 * their own InboxStyle notifications from ZmanimCalendar times at the coordinates stored in
 * UserPreferences. Each prayer branch calls PrayerAlarm.schedule whether or not it posted, and
 * every notification opens MainActivity when tapped.
 */
package com.lanlera

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.auth.FirebaseAuth
import com.lanlera.reminders.PrayerAlarm
import com.lanlera.reminders.UserPreferences
import com.lanlera.zmanim.ZmanimCalendar
import com.lanlera.zmanim.calendar.JewishDateFormatter
import com.lanlera.zmanim.calendar.DateCursor
import com.kosherjava.zmanim.util.GeoLocation

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Receives and handles all types of broadcasts that trigger various notifications
 */
class NotificationsReceiver : BroadcastReceiver() {

    /**
     * With no signed-in Firebase user the method only logs: no notification is posted and no
     * PrayerAlarm is scheduled.
     */
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        Log.d("Receives", "NotificationsReceiver called")
        val currentUser = FirebaseAuth.getInstance().currentUser
        // The YomTov, RoshChodesh and Omer branches share this formatter, so their text uses
        // Hebrew numerals with the weekday and year and no Gregorian date.
        val formatter = JewishDateFormatter().apply {
            setUseHebrewNumerals(true)
            setIncludeDayOfWeek(true)
            setIncludeGregorian(false)
            setIncludeYear(true)
        }
        // Most branches test this cursor without setting a date, so they rely on its default date.
        // Only YomTov and RoshChodesh move it.
        val cursor = DateCursor().apply {
            setInIsrael(true)
        }
        // Extras are required, so a broadcast without them throws at the dispatch below. A missing
        // "Type" becomes an empty string, which matches no branch and does nothing.
        val bundle = intent.extras

        if (currentUser != null) {
            // "EEEE" with Locale.ENGLISH yields full English weekday names such as "Friday", which
            // the string comparisons below depend on whatever the device language is.
            val simpleDateFormat = SimpleDateFormat("EEEE", Locale.ENGLISH)
            // One instant is taken, so every weekday test in the dispatch reads the same day.
            val date = Date()

            // Dispatch notifications based on type
            when (bundle!!.getString("Type", "")) {
                "YomTov" -> {
                    // The cursor moves to tomorrow, so both the festival test and the name that
                    // sendYomTovNotification formats refer to the coming day.
                    cursor.setDate(Calendar.getInstance().apply { add(Calendar.DATE, 1) })
                    if (cursor.isYomTov) sendYomTovNotification(context, formatter, cursor)
                }

                "DailyTimes" -> {
                    // This test reads the cursor's default day, while the notification shows
                    // tomorrow's times. It is skipped on Friday and on a festival day.
                    if (simpleDateFormat.format(date) != "Friday" && !cursor.isYomTov) {
                        sendDailyTimesNotification(context)
                    }
                }

                "Sabbath" -> if (simpleDateFormat.format(date) == "Friday") sendSabbathNotification(context)

                "DailyLearning" -> {
                    // The reminder passes only on a weekday that is neither erev Yom Tov nor Chol
                    // Hamoed, with a Saturday that the cursor marks as Shabbat also excluded. For
                    // example, a Tuesday of Chol Hamoed fails on the last test.
                    if (! (simpleDateFormat.format(date) == "Saturday" &&
                        cursor.isShabbat) &&
                        cursor.isWeekday &&
                        !cursor.isErevYomTov &&
                        !cursor.isCholHamoed) {
                        sendDailyLearningNotification(context)
                    }
                }

                "SofZmanKidushLevana" -> {
                    // It fires only when the cursor's day of the month is 15 and the English
                    // weekday is not Saturday, so a 15th that falls on Saturday gets no reminder.
                    if (simpleDateFormat.format(date) != "Saturday" && cursor.dayOfMonth == 15)
                        sendKidushLevanaNotification(context)
                }

                "RoshChodesh" -> if (cursor.isErevRoshChodesh) sendRoshChodeshNotification(context, formatter, cursor)

                "Omer" -> {
                    // The count said tonight is the next Hebrew day's, so its own cursor is one
                    // day on. An omerDay of -1 suppresses the notification, as does a Friday or
                    // Saturday.
                    val omerCursor = DateCursor().apply { forward() }
                    // Only omerDay reads the cursor moved one day on. The Shabbat, festival and
                    // weekday tests use the shared, unmoved cursor.
                    if (omerCursor.omerDay != -1 &&
                        !cursor.isShabbat &&
                        !cursor.isYomTov &&
                        cursor.dayOfWeek != Calendar.SATURDAY &&
                        cursor.dayOfWeek != Calendar.FRIDAY) {
                        sendOmerNotification(context, formatter, omerCursor)
                    }
                }

                "MinchaGedolaPrayer" -> {
                    // Because of the `||`, the reminder is dropped only when the weekday is
                    // Saturday and the cursor also reports Shabbat.
                    if (simpleDateFormat.format(date) != "Saturday" || !cursor.isShabbat) {
                        // All four prayer types post under id 14, so a newer prayer reminder
                        // replaces one still showing.
                        showNotification(
                            context,
                            "",
                            "זמן תפילת מנחה גדולה",
                            14
                        )
                    }
                    // schedule() runs after the check, even when nothing was shown.
                    PrayerAlarm(context, "MinchaGedolaPrayer").schedule()
                }
                "ArvitPrayer" -> {
                    // Unlike the other prayer types, every test here must pass, so Arvit is silent
                    // on any Friday or Saturday and on Shabbat or festival days.
                    if (simpleDateFormat.format(date) != "Saturday" &&
                        simpleDateFormat.format(date) != "Friday" &&
                        !cursor.isShabbat && !cursor.isYomTov
                    ) {
                        showNotification(context,"", "זמן תפילת ערבית", 14)
                    }
                    PrayerAlarm(context, "ArvitPrayer").schedule()
                }
                "ShacharitPrayer" -> {
                    if (simpleDateFormat.format(date) != "Saturday" || !cursor.isShabbat) {
                        showNotification(context, "", "זמן תפילת שחרית", 14)
                    }
                    PrayerAlarm(context, "ShacharitPrayer").schedule()
                }
                "MinchaPrayer" -> {
                    if (simpleDateFormat.format(date) != "Saturday" || !cursor.isShabbat) {
                        showNotification(context,"", "זמן תפילת מנחה", 14)
                    }
                    PrayerAlarm(context, "MinchaPrayer").schedule()
                }
            }
        }
    }

    // Shows a simple notification on a channel named after its title
    private fun showNotification(context: Context, myText: String, myTitle: String, myCode: Int) {
        // The logo bitmap is decoded again on every call and used as the large icon.
        val icon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.image_logo)

        // The title doubles as the channel id, so every distinct title gets its own channel, all
        // displayed under the name "My Notifications".
        val mNotifyBuilder = NotificationCompat.Builder(context, myTitle)
            .setAutoCancel(true)
            .setTicker(myTitle)
            .setContentTitle(myTitle)
            .setContentText(myText)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setLargeIcon(icon)
            .setSmallIcon(R.drawable.ic_launcher) // small icon resource id
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            .setWhen(System.currentTimeMillis())

        val intent = Intent(context, MainActivity::class.java)

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification here shares one
        // PendingIntent for MainActivity. Android 12 and later require a mutability flag such as
        // FLAG_IMMUTABLE.
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        mNotifyBuilder.setContentIntent(contentIntent)

        val mNotificationManager = context
            .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26. Creating an existing channel id again leaves its
        // importance and vibration as the system or user last set them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel =
                NotificationChannel(myTitle, "My Notifications", importance)

            mChannel.apply {
                description = "Channel description"
                enableLights(true)
                lightColor = 4
                vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                enableVibration(true)
            }

            mNotificationManager.createNotificationChannel(mChannel)
        }

        // myCode is the notification id, so posting the same code again replaces the earlier
        // notification of that type.
        mNotificationManager.notify(myCode,
            mNotifyBuilder.build()
        )
    }



    private fun sendDailyLearningNotification(context: Context) {
        // Id 7. The title "לימוד יומי" becomes its channel id.
        showNotification(context, "הגיע העת ללימוד היומי שלך", "לימוד יומי", 7)
    }
    
    /**
     * Lists tomorrow's times at the stored coordinates, using elevation 0 and the device's default
     * time zone. It posts as id 1 on the channel "זמני היום", which must match the builder's
     * channel id below.
     */
    private fun sendDailyTimesNotification(context: Context) {
        val icon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.image_logo)

        val settings = UserPreferences(context)
        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)

        val location = Location("My location").apply {
            latitude = settings.getLatitude()
            longitude = settings.getLongitude()
        }

        val geoLocation: GeoLocation = GeoLocation(
            "My location",
            location.latitude,
            location.longitude,
            0.0,
            TimeZone.getDefault()
        )

        // The calendar is moved to tomorrow so that all five times match the date that
        // buildTomorrowSummary names.
        val zmanim = ZmanimCalendar(geoLocation).apply {
            calendar = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
        }

        // The inbox lines form the expanded view, while the collapsed text shows only dawn and
        // sunset followed by " ....".
        val inboxStyle = NotificationCompat.InboxStyle().apply {
            setBigContentTitle(buildTomorrowSummary())
            // alos96 is non-null asserted, so a null value throws here and ends onReceive before
            // anything is posted.
            addLine(
                toSpanned(
                    "<b>עלות השחר: </b>" +
                        simpleDateFormat.format(zmanim.alos96!!.time)
                )
            )
            addLine(toSpanned("<b>נץ החמה:</b>" + simpleDateFormat.format(zmanim.sunrise)))
            addLine(toSpanned("<b>חצות היום: </b>" + simpleDateFormat.format(zmanim.chatzos)))
            addLine(toSpanned("<b>שקיעה: </b>" + simpleDateFormat.format(zmanim.sunset)))
            addLine(toSpanned("<b>צאת הכוכבים: </b>" + simpleDateFormat.format(zmanim.tzais)))
        }

        val mBuilder = NotificationCompat.Builder(context, "זמני היום")
            .setAutoCancel(true)
            .setTicker("זמני היום")
            .setLargeIcon(icon)
            .setSmallIcon(R.drawable.ic_launcher)
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            .setContentTitle(buildTomorrowSummary())
            .setWhen(System.currentTimeMillis())
            .setContentText(
                "עלות השחר: " +
                    simpleDateFormat.format(zmanim.alos96!!.time) +
                    " שקיעה: " +
                    simpleDateFormat.format(zmanim.sunset) + " ....",
            )
            .setStyle(inboxStyle)
            .setPriority(NotificationCompat.PRIORITY_MAX)


        val resultIntent = Intent(context, MainActivity::class.java)

        val resultPendingIntent = PendingIntent.getActivity(
            context,
            0,
            resultIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        mBuilder.setContentIntent(resultPendingIntent)

        val mNotificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel =
                NotificationChannel("זמני היום", "My Notifications", importance)

            mChannel.apply {
                description = "Channel description"
                enableLights(true)
                lightColor = 4
                vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                enableVibration(true)
            }

            mNotificationManager.createNotificationChannel(mChannel)
        }

        // Fixed id 1, so each daily-times post replaces the previous day's.
        mNotificationManager.notify(1, mBuilder.build())
    }

    /**
     * Returns tomorrow's tzais (Shabbat's, as the reminder goes out on Friday) plus 22 minutes as
     * "HH:mm". For example, a tzais of 19:10 gives "19:32". The GeoLocation name is fixed, but the
     * coordinates come from the user's preferences.
     */
    private fun getShabbatEndTime(context: Context): String {

        // This calendar serves only as scratch space for adding minutes to tzais.
        val calendar = Calendar.getInstance()
        val settings = UserPreferences(context)
        val timeZone = TimeZone.getDefault()
        val location = Location("My Location").apply {
            longitude = settings.getLongitude()
            latitude = settings.getLatitude()
        }

        // Elevation is 0 and the time zone is the device default. Only the coordinates come from
        // the preferences.
        val geoLocation =
            GeoLocation("Jerusalem", location.latitude, location.longitude, 0.0, timeZone)

        val zmanimCalendar = ZmanimCalendar(geoLocation)
        zmanimCalendar.calendar = Calendar.getInstance().apply { add(Calendar.DATE, 1) }

        calendar.time = zmanimCalendar.tzais
        calendar.add(Calendar.MINUTE, 22)

        return SimpleDateFormat("HH:mm", Locale.ENGLISH).format(calendar.time)

    }

    /**
     * Returns sunset minus the city's candle-lighting offset as "HH:mm". The ZmanimCalendar's date
     * is not moved, unlike in getShabbatEndTime. For example, a sunset of 18:40 with the Jerusalem
     * offset of 37 gives "18:03".
     */
    private fun getShabbatStartTime(context: Context): String {
        val calendar = Calendar.getInstance()
        val settings = UserPreferences(context)
        val timeZone = TimeZone.getDefault()
        val location = Location("My Location").apply {
            longitude = settings.getLongitude()
            latitude = settings.getLatitude()
        }

        val geoLocation =
            GeoLocation("Jerusalem", location.latitude, location.longitude, 0.0, timeZone)

        val zmanimCalendar = ZmanimCalendar(geoLocation)

        calendar.time = zmanimCalendar.sunset
        // The offset is negated so it is subtracted from sunset.
        calendar.add(Calendar.MINUTE, -getCandleOffsetMinutes(location, settings))

        return SimpleDateFormat("HH:mm", Locale.ENGLISH).format(calendar.time)
    }

    /**
     * Returns two lines for tomorrow: the Hebrew date (weekday, month, Hebrew numerals) after a
     * fixed prefix, then the Gregorian date.
     */
    private fun buildTomorrowSummary(): String {
        val formatter = JewishDateFormatter().apply {
            setUseHebrewNumerals(true)
            setIncludeDayOfWeek(true)
            setIncludeGregorian(false)
            setIncludeMonth(true)
        }

        val cursor = DateCursor().apply {
            setInIsrael(true)
        }

        val calendar = Calendar.getInstance().apply { add(Calendar.DATE, 1) }

        cursor.setDate(calendar)

        return "זמנים ליום ${formatter.formatHebrewDate(cursor)}\n${formatter.formatGregorianDate(cursor)}"
    }

    private fun sendOmerNotification(context: Context, formatter: JewishDateFormatter, cursor: DateCursor) {
        // Id 6. The text counts from the cursor that onReceive moved one day ahead.
        showNotification(context, formatter.formatOmerCount(cursor), "ספירת העומר", 6)
    }

    /**
     * This mutates the caller's cursor to two days on, which always lies in the coming month:
     * tomorrow may still be the 30th, the first day of a two-day Rosh Chodesh.
     */
    private fun sendRoshChodeshNotification(context: Context, formatter: JewishDateFormatter, cursor: DateCursor) {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, 2)
        cursor.setDate(calendar)
        showNotification(context, "היום ערב ראש חודש ${formatter.formatMonthName(cursor)}", "ראש חודש", 3)
    }


    /**
     * Posts as id 2 on the channel "זמני השבת". Both times are computed twice, once for the inbox
     * lines and once for the content text, each time from a fresh ZmanimCalendar.
     */
    private fun sendSabbathNotification(context: Context) {
        val icon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.image_logo)

        val mBuilder =
            NotificationCompat.Builder(context, "זמני השבת")

        val inboxStyle = NotificationCompat.InboxStyle().apply {
            setBigContentTitle("זמני כניסת השבת")
            addLine(toSpanned("<b>כניסת שבת: </b>" + getShabbatStartTime(context)))
            addLine(toSpanned("<b>צאת השבת:</b>" + getShabbatEndTime(context)))
        }

        mBuilder.apply {
            setAutoCancel(true)
            setTicker("זמני כניסת השבת")
            setLargeIcon(icon)
            setSmallIcon(R.drawable.ic_launcher)
            setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            setContentTitle("זמני כניסת השבת")
            setWhen(System.currentTimeMillis())
            setContentText("כניסת שבת: ${getShabbatStartTime(context)} צאת שבת: ${getShabbatEndTime(context)}")
            setStyle(inboxStyle)
            setPriority(NotificationCompat.PRIORITY_MAX)
        }

        val resultIntent = Intent(context, MainActivity::class.java)

        val resultPendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        mBuilder.setContentIntent(resultPendingIntent)

        val mNotificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel =
                NotificationChannel("זמני השבת", "My Notifications", importance)

            mChannel.apply {
                description = "Channel description"
                enableLights(true)
                lightColor = 4
                vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                enableVibration(true)
            }
            mNotificationManager.createNotificationChannel(mChannel)
        }

        mNotificationManager.notify(2, mBuilder.build())
    }

    /**
     * Renders the <b> labels, using FROM_HTML_MODE_LEGACY on API 24 and later and the
     * single-argument form before that.
     */
    private fun toSpanned(data: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(data, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(data)
        }
    }

    // Minutes between candle lighting and sunset for the chosen city
    private fun getCandleOffsetMinutes(
        location: Location,
        settings: UserPreferences,
    ): Int {
        // City names must match exactly. Any other name falls to a coordinate box: longitude 34.8
        // with latitude 32.0 lies inside it and gives 21, while latitude 32.5 lies outside and
        // gives 25.
        return when (settings.getCityName()) {
            "ירושלים", "פתח תקווה" -> 37
            "צפת", "טבריה", "חיפה" -> 25
            "באר שבע", "אשדוד" -> 17
            "רעננה" -> 15
            else -> {
                if ((location.longitude > 34.461262940608364 && location.longitude < 35.2408)
                    && (location.latitude > 31.83538 && location.latitude < 32.263563983577995)) {
                    21
                }
                else 25
            }
        }
    }

    private fun sendKidushLevanaNotification(context: Context) {
        // Id 4.
        showNotification(context, "תזכורת, היום הוא היום האחרון לקידוש הלבנה", "סוף זמן קידוש לבנה", 4)
    }

    /** The caller's cursor is already on tomorrow, the festival that is named. */
    private fun sendYomTovNotification(context: Context, formatter: JewishDateFormatter, cursor: DateCursor) {
        // Id 5.
        showNotification(context, "מחר חל יום טוב ${formatter.formatYomTovName(cursor)}", "תזכורת יום טוב", 5)
    }

}
