/*
 * Renders a home screen widget that shows today's Hebrew date, today's events and the number of
 * days until the next yom tov, fast day or chol hamoed. Each received broadcast looks up every
 * placed instance and calls onUpdate. onUpdate builds a fresh RemoteViews for each id, fills it
 * through setDateViews, setNextEventViews and setEventViews, and pushes it to AppWidgetManager.
 * The context and views fields are shared state: the fill methods and the time getters read them,
 * so they must run only after updateWidget has assigned both. The time getters read stored
 * coordinates from UserPreferences, compute sunset with ZmanimCalendar and format the result as
 * HH:mm. onEnabled starts a repeating alarm through AlarmScheduler and onDisabled cancels it.
 */
package com.lanlera.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.RemoteViews
import com.lanlera.R
import com.lanlera.reminders.AlarmScheduler
import com.lanlera.reminders.UserPreferences
import com.lanlera.zmanim.ZmanimCalendar
import com.lanlera.zmanim.calendar.DateCursor
import com.lanlera.zmanim.calendar.JewishDateFormatter
import com.kosherjava.zmanim.util.GeoLocation
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** The home screen widget that shows todays events */
class DayEventWidget : AppWidgetProvider() {
    /**
     * Assigned in onReceive, onUpdate and updateWidget. The time getters and
     * getCandleLightingOffset read it through UserPreferences, so calling them before any
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    /**
     * Replaced by a new RemoteViews for each widget id. The fill methods write into whatever
     * object it holds at that moment, so the ids must be processed one after another.
     */
    private lateinit var views: RemoteViews

    /**
     * Update all instances of this widget
     * whenever a broadcast is received.
     */
    override fun onReceive(context: Context, intent: Intent) {
        this.context = context

        // AppWidgetProvider.onReceive already dispatches standard widget broadcasts to onUpdate,
        // onEnabled or onDisabled. An update broadcast can therefore render here and then render
        // again below.
        super.onReceive(context, intent)

        val appWidgetManager = AppWidgetManager.getInstance(context.applicationContext)
        val thisAppWidget =
            ComponentName(context.applicationContext, DayEventWidget::class.java)
        // Every broadcast, including the alarm's, refreshes all placed instances of this provider
        // and not only the ids carried by the intent.
        val appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget)

        // With no placed widgets there is nothing to render, so onUpdate is skipped.
        if (appWidgetIds != null && appWidgetIds.isNotEmpty()) {
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
    }

    /**
     * Schedule the alarm for this widget
     */
    override fun onEnabled(context: Context) {
        val applicationContext = context.applicationContext
        val alarmScheduler = AlarmScheduler(applicationContext, false)
        // onDisabled passes the same class and the value 8, so change both calls together.
        alarmScheduler.scheduleRepeating(DayEventWidget::class.java, 8)
    }

    /**
     * Cancel the alarm for this widget
     */
    override fun onDisabled(context: Context) {
        val applicationContext = context.applicationContext

        val alarmScheduler = AlarmScheduler(applicationContext, false)
        alarmScheduler.cancelReceiver(DayEventWidget::class.java, 8)
    }

    /**
     * Called in response to the
     * ACTION_APPWIDGET_UPDATE broadcast
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        this.context = context

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        this.context = context

        views =
            RemoteViews(context.packageName, R.layout.widget_day_event)

        // Each fill method builds its own DateCursor and writes to its own view ids, so their
        // order does not change the output.
        setDateViews()
        setNextEventViews()
        setEventViews()

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /* Update the date views */

    private fun setDateViews() {
        // Get the Jewish date for today
        val date = DateCursor()
        date.setFromToday(true)

        val formatter = JewishDateFormatter()

        formatter.setHebrewLetters(true)
        formatter.setHebrewNumerals(true)

        views.setTextViewText(R.id.DayOfWeek, "יום " + formatter.formatDayOfWeek(date))
        views.setTextViewText(R.id.DayOfMonth, formatter.formatDayNumber(date.dayOfMonth))

        // The year goes through formatDayNumber, the same routine used for the day of the month.
        views.setTextViewText(
            R.id.Month,
            formatter.formatMonth(date) + " " + formatter.formatDayNumber(date.jewishYear)
        )
    }

    /* Update the four event views */

    private fun setEventViews() {

        // Get the events for today
        val date = DateCursor()
        date.setFromToday(true)

        val formatter = JewishDateFormatter()

        formatter.setHebrewLetters(true)
        formatter.setHebrewNumerals(true)

        date.setIncludeSpecials(true)

        // Starts from a default state: EventTwo to EventFour are hidden and EventOne holds the "no
        // events" text. Each branch below reveals only the views it fills.
        views.setViewVisibility(R.id.EventTwo, View.INVISIBLE)
        views.setViewVisibility(R.id.EventThree, View.INVISIBLE)
        views.setViewVisibility(R.id.EventFour, View.INVISIBLE)

        views.setTextViewText(R.id.EventOne, "אין אירעים להיום")

        // Friday and Saturday are tested before the holiday flags, so a yom tov that falls on
        // Friday still gets the Shabbat layout.
        if (date.dayOfWeek == Calendar.FRIDAY) {
            // A specialEventIndex of -1 means the day has no special event.
            if (date.specialEventIndex != -1) {
                views.setViewVisibility(R.id.EventFour, View.VISIBLE)
                views.setTextViewText(R.id.EventFour, formatter.formatEvent(date))
            }

            if (date.isParashaDay) {
                views.setTextViewText(R.id.EventOne, formatter.formatTitle(date))
            } else {
                // Moves the cursor so that formatParasha names the parasha it reaches. The cursor
                // is not read again in this branch.
                date.advanceParasha()

                views.setTextViewText(R.id.EventOne, "פרשה: " + formatter.formatParasha(date))
            }

            views.setViewVisibility(R.id.EventTwo, View.VISIBLE)
            // The candle lighting and Shabbat end times come from the system clock and the stored
            // location, not from the cursor.
            views.setTextViewText(R.id.EventTwo, "כניסת שבת: " + this.candleLightingTime)

            views.setViewVisibility(R.id.EventThree, View.VISIBLE)
            views.setTextViewText(R.id.EventThree, "יציאת שבת: " + this.shabbatEndTime)
        } else if (date.dayOfWeek == Calendar.SATURDAY) {
            if (date.specialEventIndex != -1) {
                views.setTextViewText(R.id.EventOne, formatter.formatEvent(date))
            }
            // On the 15th of the month the notice goes in EventTwo, so any event text in EventOne
            // is kept.
            if (date.dayOfMonth == 15) {
                views.setViewVisibility(R.id.EventTwo, View.VISIBLE)
                views.setTextViewText(R.id.EventTwo, "סוף זמן ברכת הלבנה")
            }
        } else if (!date.isParashaDay &&
            !date.isYomTov &&
            !date.isRoshChodesh &&
            !date.isCholHamoed &&
            !date.isFastDay
        ){

            if (date.specialEventIndex != -1) {
                views.setTextViewText(R.id.EventOne, formatter.formatEvent(date))
                if (date.dayOfMonth == 15) {
                    views.setViewVisibility(R.id.EventTwo, View.VISIBLE)
                    views.setTextViewText(R.id.EventTwo, "סוף זמן קידוש הלבנה")
                }
            } else if (date.dayOfMonth == 15) {
                views.setTextViewText(R.id.EventOne, "סוף זמן קידוש הלבנה")
            }
        } else {
            // Reached from Sunday to Thursday when at least one of the parasha, yom tov, rosh
            // chodesh, chol hamoed or fast flags is set.
            views.setTextViewText(R.id.EventOne, formatter.formatTitle(date))

            if (date.specialEventIndex != -1) {
                views.setViewVisibility(R.id.EventTwo, View.VISIBLE)
                views.setTextViewText(R.id.EventTwo, formatter.formatEvent(date))
            } else {
                if (date.isParashaDay) {
                    views.setViewVisibility(R.id.EventTwo, View.VISIBLE)
                    // The !! operators throw NullPointerException when a getter returns null, that
                    // is, when no day in the seven-day scan has a day event.
                    views.setTextViewText(R.id.EventTwo, "כניסת החג: " + this.festivalCandleLightingTime!!)

                    views.setViewVisibility(R.id.EventThree, View.VISIBLE)
                    views.setTextViewText(R.id.EventThree, "יציאת החג: " + this.nightfallTime!!)
                }
            }
        }
    }

    /* Update the next events */

    private fun setNextEventViews() {

        // Get the next yomtov day or fast day
        val date = DateCursor()

        date.setFromToday(true)

        val formatter = JewishDateFormatter()

        formatter.setHebrewLetters(true)
        formatter.setHebrewNumerals(true)

        date.setIncludeSpecials(true)

        var daysOff = 0

        // Stops at the first cursor position that is a yom tov, fast day or chol hamoed. If today
        // already qualifies, daysOff stays 0. daysOff counts days.
        while (
            !date.isYomTov &&
            !date.isFastDay &&
            !date.isCholHamoed) {
            // The loop has no day limit. It ends only when the cursor reaches a qualifying day.
            date.forward()
            daysOff++
        }

        // For example, if the next fast is three days away the loop runs three times and the text
        // shows 3 followed by that day's title.
        views.setTextViewText(
            R.id.Next,
            "עוד $daysOff ימים מתקיים " + formatter.formatTitle(date)
        )
    }

    /**
     * Gives the time Shabbat ends: the elevation-adjusted sunset of the coming Saturday plus 22
     * minutes. A sunset of 19:05 yields "19:27".
     */
    private val shabbatEndTime: String
        get() {
            val cal = Calendar.getInstance()

            val nextCal = Calendar.getInstance()

            val timezone = TimeZone.getDefault()

            val userPrefs =
                UserPreferences(context)
            // The Location only carries the stored coordinates into GeoLocation. Elevation is 0.0,
            // the time zone is the device default, and the label "Jerusalem" is used whatever the
            // coordinates are.
            val loc = Location("My Location")
            loc.longitude = userPrefs.getLongitude()
            loc.latitude = userPrefs.getLatitude()

            val geoLocation = GeoLocation("Jerusalem", loc.latitude, loc.longitude, 0.0, timezone)

            val zmanim = ZmanimCalendar(geoLocation)

            val dayFormat = SimpleDateFormat("EEEE", Locale.ENGLISH)

            // Day names are produced in Locale.ENGLISH so the comparison with "Saturday" holds
            // whatever the device language is. Shabbat ends on Saturday, so on Friday the loop
            // moves to tomorrow.
            while (dayFormat.format(cal.time) != "Saturday") {
                // Calendar.add moves the date forward one day. It takes at most six steps, and
                // none when today is Saturday.
                cal.add(Calendar.DAY_OF_WEEK, 1)
            }

            zmanim.calendar = cal

            nextCal.time = zmanim.elevationSunset
            nextCal.add(Calendar.MINUTE, 22)

            val sdf: DateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)

            return sdf.format(nextCal.time)
        }

    /**
     * Gives the candle lighting time: the coming Friday's sunset, or today's if today is Friday,
     * minus the offset from getCandleLightingOffset. A sunset of 18:40 with offset 37 yields
     * "18:03".
     */
    private val candleLightingTime: String
        get() {
            val cal = Calendar.getInstance()

            val nextCal = Calendar.getInstance()

            val timezone = TimeZone.getDefault()

            val userPrefs =
                UserPreferences(context)
            val loc = Location("My Location")
            loc.longitude = userPrefs.getLongitude()
            loc.latitude = userPrefs.getLatitude()

            val geoLocation = GeoLocation("Jerusalem", loc.latitude, loc.longitude, 0.0, timezone)

            val zmanim = ZmanimCalendar(geoLocation)

            val dayFormat = SimpleDateFormat("EEEE", Locale.ENGLISH)

            while (dayFormat.format(cal.time) != "Friday") {
                cal.add(Calendar.DAY_OF_WEEK, 1)
            }


            zmanim.calendar = cal

            // Uses plain sunset, while the end-time getters use elevationSunset.
            nextCal.time = zmanim.sunset
            nextCal.add(Calendar.MINUTE, -this.getCandleLightingOffset())

            val sdf: DateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)

            return sdf.format(nextCal.time)
        }

    /**
     * Gives the festival end time. It scans today and the next six days for the first day whose
     * dayEventIndex is not -1 and returns that day's elevation sunset plus 22 minutes.
     */
    private val nightfallTime: String?
        get() {
            val userPrefs =
                UserPreferences(context)
            val loc = Location("My Location")
            loc.longitude = userPrefs.getLongitude()
            loc.latitude = userPrefs.getLatitude()

            val cal = Calendar.getInstance()
            val timezone = TimeZone.getDefault()
            val geoLocation = GeoLocation("Jerusalem", loc.latitude, loc.longitude, 0.0, timezone)
            val zmanim = ZmanimCalendar(geoLocation)
            val sdf: DateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)

            // Find the next sunset that has an event on that night
            val date =
                DateCursor()
            date.setFromToday(true)
            var daysAway = 0

            val nightFallCal = Calendar.getInstance()

            while (daysAway < 7) {
                // cal and the cursor advance together, because cal.add is followed by
                // date.setDate(cal), so the sunset is taken for the same day the cursor matched.
                // If only tomorrow has an event, the loop advances once and returns tomorrow's
                // time.
                if (date.dayEventIndex != -1) {
                    zmanim.calendar = cal
                    nightFallCal.time = zmanim.elevationSunset
                    nightFallCal.add(Calendar.MINUTE, 22)
                    return sdf.format(nightFallCal.time)
                } else {
                    cal.add(Calendar.DATE, 1)
                    date.setDate(cal)
                    daysAway++
                }
            }
            // Seven days without a day event gives null.
            return null
        }

    /**
     * Gives the festival candle lighting time. It uses the same seven-day scan as nightfallTime
     * but returns plain sunset minus the candle lighting offset.
     */
    private val festivalCandleLightingTime: String?
        get() {
            val sdf: DateFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)

            // Find the next sunset that has an event on that night
            val date =
                DateCursor()
            date.setFromToday(true)
            var daysAway = 0

            val cal = Calendar.getInstance()

            val userPrefs =
                UserPreferences(context)
            val loc = Location("My Location")
            loc.longitude = userPrefs.getLongitude()
            loc.latitude = userPrefs.getLatitude()

            val timezone = TimeZone.getDefault()

            val geoLocation = GeoLocation("Jerusalem", loc.latitude, loc.longitude, 0.0, timezone)

            val zmanim = ZmanimCalendar(geoLocation)

            // A separate Calendar receives the result, so cal keeps the day that matched.
            val time = Calendar.getInstance()

            while (daysAway < 7) {
                if (date.dayEventIndex != -1) {
                    zmanim.calendar = cal
                    time.time = zmanim.sunset
                    time.add(Calendar.MINUTE, -this.getCandleLightingOffset())

                    return sdf.format(time.time)
                } else {
                    cal.add(Calendar.DATE, 1)
                    date.setDate(cal)
                    daysAway++
                }
            }

            return null
        }

    /**
     * Returns the number of minutes before sunset to light candles. Exact city names are tested
     * first, then a coordinate box; everything else keeps the default of 25.
     */
    private fun getCandleLightingOffset(): Int {
        var offset = 25

        val userPrefs =
            UserPreferences(context)

        val city = userPrefs.getCityName()
        // The Location is used only to hold the coordinates for the box test below.
        val loc = Location("My Location")
        loc.longitude = userPrefs.getLongitude()
        loc.latitude = userPrefs.getLatitude()

        // The comparison is an exact string match against the stored city name. Any other spelling
        // falls through to the coordinate test.
        if (city == "ירושלים" || city == "פתח תקווה") {
            offset = 37
        } else if (city == "צפת" || city == "טבריה" || city == "חיפה") {
            // These cities get the same value as the default.
            offset = 25
        } else if (city == "באר שבע" || city == "אשדוד") {
            offset = 17
        } else if (city == "רעננה") {
            offset = 15
        } else {
            // The bounds are strict, so a point exactly on an edge keeps 25. An unlisted city at
            // latitude 32.0 and longitude 34.8 lies inside the box and gets 21.
            if ((loc.longitude > 34.461262940608364 && loc.longitude < 35.2408)
                && (loc.latitude > 31.83538 && loc.latitude < 32.263563983577995)
            ) {
                offset = 21
            }
        }

        return offset
    }

}
