/*
 * Runs a home-screen countdown that starts from a stored number of hours per widget, counts down
 * one minute per alarm broadcast, and can post a notification when it ends. Every click and every
 * alarm arrives as a broadcast to onReceive. onReceive stores the context, builds a fresh
 * RemoteViews, routes by extra to a click handler or onAlarmTick, and pushes the result with a
 * partial update. Running state and the notification flag live in the companion object, so they
 * last only as long as the process. updateWidget does the full update that wires the click
 * intents, while the handlers depend on onReceive having set context and remoteViews first.
 */
package com.lanlera.widget

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.lanlera.R
import com.lanlera.reminders.AlarmScheduler

import java.util.Calendar

/**
 * Implementation of App Widget functionality.
 */
class MeatMilkTimeWidget : AppWidgetProvider() {
    /**
     * Package checked against battery optimization by needsBatteryExemption and
     * showBatteryWarning.
     */
    private val packageName = "com.lanlera"

    /**
     * Kept in the companion because Android creates a new provider object for each broadcast; all
     * three read false again after a process restart.
     */
    companion object {
        private var meatRunning = false
        private var chickenRunning = false
        private var notificationEnabled = false
    }

    /**
     * Set by onReceive before any handler runs; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var remoteViews: RemoteViews
    /**
     * True only on API 26 and up while the package is not exempt from battery optimization; below
     * 26 it reports no need, so clicks go straight to the timer.
     */
    private fun needsBatteryExemption(): Boolean{
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!pm.isIgnoringBatteryOptimizations(packageName))
                return true
        }
        return false
    }

    /**
     * Opens the system battery optimization settings as a new task, since a receiver context has
     * no activity to start it from; if no such screen exists, the exception is logged instead of
     * crashing.
     */
    @SuppressLint("BatteryLife")
    private fun requestBatteryExemption() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val intent = Intent().apply {
                    action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException){
                Log.wtf("MeatMilkTime", e)
            }
        }
    }

    /**
     * Takes the context as a parameter rather than using the field, so updateWidget can call it
     * without onReceive having run; it overwrites the status text only while the package is still
     * optimized.
     */
    private fun showBatteryWarning(context: Context, view: RemoteViews){
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!pm.isIgnoringBatteryOptimizations(packageName))
                view.setTextViewText(R.id.appwidget_text, "יש לבטל אופטימיזצית סוללה")
        }

    }
    /**
     * Reads into the shared flag the checkbox value that the configure activity saved under the
     * same key pattern; a missing key yields false.
     */
    private fun loadNotificationPref(context: Context, appWidgetId: Int) {
        val prefs = context.getSharedPreferences("MeatMilkTimeWidget", Context.MODE_PRIVATE)

        notificationEnabled = prefs.getBoolean("appWidgetNumber_${appWidgetId}_notification", false)
    }
    /**
     * Builds the full layout, attaches one click broadcast to each button and its image, and
     * applies it to every instance of this provider through the component name rather than the
     * given id.
     */
    fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
    ) {
        // Construct the RemoteViews object
        val remoteViews = RemoteViews(context.packageName, R.layout.widget_meat_milk_time)

        val name = ComponentName(context, MeatMilkTimeWidget::class.java)

        val meatIntent = Intent(context, MeatMilkTimeWidget::class.java)
        meatIntent.putExtra("meatButtonClick", true)
        // Request codes 0 and 1 keep the two PendingIntents apart: Android ignores extras when
        // matching PendingIntents, so with one shared code FLAG_UPDATE_CURRENT would make both
        // buttons send the chicken extra.
        val meatPendingIntent = PendingIntent.getBroadcast(context, 0, meatIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.meatButton, meatPendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.meatImage, meatPendingIntent)

        val chickenIntent = Intent(context, MeatMilkTimeWidget::class.java)
        chickenIntent.putExtra("chickenButtonClick", true)
        val chickenPendingIntent = PendingIntent.getBroadcast(context, 1, chickenIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.chickenButton, chickenPendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.chickenImage, chickenPendingIntent)

        if (!chickenRunning || !meatRunning)
            loadNotificationPref(context, appWidgetId)

        showBatteryWarning(context, remoteViews)


        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(name, remoteViews)

    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
    }

    /**
     * Runs when the last instance is removed, and cancels on request code 10, the slot
     * scheduleAlarm uses.
     */
    override fun onDisabled(context: Context) {
        val alarmScheduler = AlarmScheduler(context.applicationContext, true)
        alarmScheduler.cancelIntent(Intent(), 10)
    }

    /**
     * Removes each deleted widget's stored times and notification flag.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            MeatMilkTimeWidgetConfigureActivity.clearPrefs(context, appWidgetId)
        }
    }

    private enum class MeatType {
        MEAT, CHICKEN
    }

    /**
     * Reads the first widget's stored hours and converts them to minutes, so a stored 6.0 gives
     * 360 and 1.5 gives 90; first() throws if no instance exists.
     */
    private fun loadMinutes(type: MeatType): Float {
        val thisAppWidget = ComponentName(context, MeatMilkTimeWidget::class.java)
        val appWidgetId = AppWidgetManager.getInstance(context).getAppWidgetIds(thisAppWidget).first()
        val typePlain = if (type == MeatType.MEAT) "meat" else "chicken"
        return MeatMilkTimeWidgetConfigureActivity.loadTime(context, appWidgetId, typePlain).toFloat()*60
    }
    // A meat click starts the meat countdown, or stops it while it runs.
    private fun handleMeatClick(){
        // The battery check comes first, so while the package is still optimized a click only
        // opens the settings and never starts or stops a timer.
        if (needsBatteryExemption()) {
            requestBatteryExemption()
            remoteViews.setTextViewText(R.id.appwidget_text, "יש לבטל אופטימיזצית סוללה")
        } else if(meatRunning){
            remoteViews.setImageViewResource(R.id.meatButton, android.R.drawable.button_onoff_indicator_off) // Reset button look
            remoteViews.setTextViewText(R.id.appwidget_text, "אינך בשרי")
            val alarmScheduler = AlarmScheduler(context.applicationContext, true)
            val intent = Intent(context, MeatMilkTimeWidget::class.java)
            alarmScheduler.cancelIntent(intent, 10)
            meatRunning = false
        } else{
            // For 90 minutes, hours is 1 and the remainder 30, shown as 1:30; a remainder of 5 is
            // padded to 05.
            val minutes = this.loadMinutes(MeatType.MEAT)
            val hours = (minutes / 60).toInt()
            this.scheduleAlarm(minutes)
            remoteViews.setImageViewResource(R.id.meatButton, android.R.drawable.button_onoff_indicator_on)
            remoteViews.setImageViewResource(R.id.chickenButton, android.R.drawable.button_onoff_indicator_off) // Button indicator resume it default value
            remoteViews.setTextViewText(R.id.appwidget_text, "נותרו עוד: ${hours}:${"${(minutes - hours*60).toInt()}".padStart(2, '0')}\nשעות")
            // Starting one timer clears the other's flag; both timers schedule on the same request
            // code 10.
            meatRunning = true
            chickenRunning = false
        }
    }
    // A chicken click starts the chicken countdown, or stops it while it runs.
    private fun handleChickenClick(){
        if (needsBatteryExemption()) {
            requestBatteryExemption()
            remoteViews.setTextViewText(R.id.appwidget_text, "יש לבטל אופטימיזצית סוללה")
        } else if(chickenRunning){
            remoteViews.setImageViewResource(R.id.chickenButton, android.R.drawable.button_onoff_indicator_off) // Reset button look
            remoteViews.setTextViewText(R.id.appwidget_text, "אינך בשרי")
            val alarmScheduler = AlarmScheduler(context.applicationContext, true)
            alarmScheduler.cancelIntent(Intent(context, MeatMilkTimeWidget::class.java), 10)
            chickenRunning = false
        } else{
            // Same arithmetic as the meat branch, using the chicken duration.
            val minutes = this.loadMinutes(MeatType.CHICKEN)
            val hours = (minutes / 60).toInt()
            this.scheduleAlarm(minutes)
            chickenRunning = true
            meatRunning = false
            remoteViews.setImageViewResource(R.id.chickenButton, android.R.drawable.button_onoff_indicator_on)
            remoteViews.setImageViewResource(R.id.meatButton, android.R.drawable.button_onoff_indicator_off) // Button indicator resume it default value
            remoteViews.setTextViewText(R.id.appwidget_text, "נותרו עוד: ${hours}:${"${(minutes - hours*60).toInt()}".padStart(2, '0')}\nשעות")
        }
    }


    /**
     * Schedules one broadcast about a minute from now, carrying the remaining minutes in the
     * counter extra; onReceive hands that value to onAlarmTick, which calls back here, giving one
     * alarm per minute.
     */
    private fun scheduleAlarm(minutesNum: Float){
        val alarmScheduler = AlarmScheduler(context.applicationContext, true)
        val intent = Intent(context, MeatMilkTimeWidget::class.java)
        // Also deliver to stopped packages
        intent.flags = Intent.FLAG_INCLUDE_STOPPED_PACKAGES
        intent.putExtra("counter", minutesNum)
        val calendar = Calendar.getInstance()
        // Adding to the minute field rolls the hour and day over, so 23:59:30 becomes 00:00:30;
        // only the time of day is passed on.
        calendar.add(Calendar.MINUTE, 1)
        alarmScheduler.setTime(
            hour = calendar[Calendar.HOUR_OF_DAY],
            minute = calendar.get(Calendar.MINUTE),
            second = calendar.get(Calendar.SECOND)
        )
        // Request code 10 is the slot that cancelIntent targets in the click handlers, onDisabled
        // and onAlarmTick.
        alarmScheduler.scheduleExact(intent, 10)
        Log.wtf("MeatMilkTime", "Alarm set to: ${calendar[Calendar.HOUR_OF_DAY]}:${calendar.get(Calendar.MINUTE)}:${calendar.get(Calendar.SECOND)}")
    }
    /**
     * Builds a max-priority notification with sound, vibration and lights and posts it under id
     * 10; on API 26 and up it first registers a channel whose id matches the one the builder
     * names, which notifications need on those versions.
     */
    private fun showNotification(context: Context)
    {
        val bitmapResource = BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher)

        val builder = NotificationCompat.Builder(context, "שעות בין בשר לחלב")
            .setLargeIcon(bitmapResource)
            .setSmallIcon(R.drawable.ic_launcher)
            .setAutoCancel(true)
            .setContentTitle("שעות בין בשר לחלב")
            .setContentText("אתה יכול לאכול חלב")
            .setSubText("כעת אתה יכול לאכול חלב")
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            .setWhen(System.currentTimeMillis())
            .setPriority(NotificationCompat.PRIORITY_MAX)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "שעות בין בשר לחלב"
            val channel = NotificationChannel(channelId,
                "My Notifications", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "שעות בין בשר לחלב"
                enableLights(true)
                lightColor = 4
                vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                enableVibration(true)

            }
        // Register the channel with the system
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(10, builder.build())


    }

    /**
     * Handles one elapsed minute: it decrements the carried count, then either reschedules with
     * the new value or, at zero or below, resets both buttons and flags and may notify. A counter
     * of 2 becomes 1, which reschedules and shows the last-minute text; the next tick makes 0 and
     * ends the countdown.
     */
    private fun onAlarmTick(minutesNum: Float){
        // Set the next alarm
        val alarmScheduler = AlarmScheduler(context.applicationContext, true)
        val intent = Intent(context, MeatMilkTimeWidget::class.java)
        // Clears the alarm that just fired before scheduleAlarm sets the next one on the same
        // slot.
        alarmScheduler.cancelIntent(intent, 10)
        val minutes = minutesNum-1
        val hours = (minutes / 60).toInt()
        Log.wtf("MeatMilkTime", "Remaining minutes $minutes")

        if (minutes > 0) {
            this.scheduleAlarm(minutes)
            remoteViews.setTextViewText(R.id.appwidget_text, "נותרו עוד: ${hours}:${"${(minutes - hours*60).toInt()}".padStart(2, '0')}\nשעות")
            // Replaces the hours text set just above during the final minute.
            if (minutes <= 1){
                remoteViews.setTextViewText(R.id.appwidget_text, "נותרה פחות מדקה")
            }
        } else{
            remoteViews.setImageViewResource(R.id.meatButton, android.R.drawable.button_onoff_indicator_off) // Button indicator resume it default value
            remoteViews.setImageViewResource(R.id.chickenButton, android.R.drawable.button_onoff_indicator_off) // Button indicator resume it default value
            remoteViews.setTextViewText(R.id.appwidget_text, "אינך בשרי")
            meatRunning = false
            chickenRunning = false
            // This flag is filled by loadNotificationPref during updateWidget, and again here: a
            // process restarted for this tick starts with it false.
            AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, MeatMilkTimeWidget::class.java))
                .forEach { loadNotificationPref(context, it) }
            if (notificationEnabled)
                showNotification(context)
        }
    }
    override fun onReceive(context: Context, intent: Intent) {
        // Dispatches the standard widget actions (update, delete, disable) to the overrides above
        // before this method's own routing.
        super.onReceive(context, intent)
        this.context = context

        // A fresh RemoteViews for each broadcast carries only the changes made while handling it.
        remoteViews = RemoteViews(context.packageName, R.layout.widget_meat_milk_time)

        val extras = intent.extras

        // A broadcast with no extras triggers a full update of every instance.
        if (extras == null){
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, MeatMilkTimeWidget::class.java))
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
        else {
            // The click extras are checked before the counter; a broadcast matching none of them
            // changes nothing but is still pushed.
            if (extras.getBoolean("meatButtonClick", false))
                handleMeatClick()
            else if (extras.getBoolean("chickenButtonClick", false))
                handleChickenClick()
            else if (extras.keySet().contains("counter"))
                onAlarmTick(extras.getFloat("counter"))
        }
		val thisAppWidget = ComponentName(context, MeatMilkTimeWidget::class.java)
		// A partial update: the click intents and button images that earlier updates set stay.
		val appWidgetManager = AppWidgetManager.getInstance(context)
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisAppWidget), remoteViews)
    }
}
