/*
 * Sets AlarmManager alarms that broadcast a caller's Intent at a stored time of day. A caller
 * stores the hour, minute and second with setTime, and each schedule method then builds today's
 * date at that time and moves it one day ahead if that time has passed. It then wraps the intent
 * in a broadcast PendingIntent keyed by the request code and registers it. The stored time
 * persists, so one instance can schedule several alarms if setTime runs before each, and
 * cancelling rebuilds a matching PendingIntent from the same intent or receiver and code.
 */
package com.lanlera.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import java.util.Calendar

class AlarmScheduler(private val mContext: Context, private val wakeUp: Boolean) {
    private var hour = 0
    private var minute = 0
    private var second = 0
    /**
     * Nothing in the class changes this, so every repeating alarm set here repeats once a day.
     */
    private var interval = AlarmManager.INTERVAL_DAY

    /**
     * RTC_WAKEUP wakes a sleeping device at the trigger time, while RTC waits until the device is
     * next awake.
     */
    private fun alarmType() = if(wakeUp) AlarmManager.RTC_WAKEUP else AlarmManager.RTC

    /**
     * The values are not checked, and the lenient default Calendar rolls overflow forward, so
     * minute 75 lands at 15 minutes past the next hour. Until this is called, the time is
     * 00:00:00.
     */
    fun setTime(hour: Int, minute: Int, second: Int){
        this.hour = hour
        this.minute = minute
        this.second = second
    }


    /** Schedule a one-time exact alarm */
    fun scheduleExact(alarmIntent: Intent, code: Int) {
        // The milliseconds keep their current value. For example, at 14:30 a stored 09:00:00 is
        // already past today, so the alarm goes to 09:00:00 tomorrow.
        val alarmTime = Calendar.getInstance()
        alarmTime[Calendar.HOUR_OF_DAY] = hour
        alarmTime[Calendar.MINUTE] = minute
        alarmTime[Calendar.SECOND] = second
        // A time that has already passed today is tomorrow's.
        if (alarmTime.timeInMillis < System.currentTimeMillis()) alarmTime.add(Calendar.DAY_OF_MONTH, 1)

        val alarmMillis = alarmTime.timeInMillis
        // Intent matching ignores extras, so writing the code into the action keeps intents with
        // different codes apart and lets cancelIntent find this one again.
        alarmIntent.action = code.toString()
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // rescheduling with a new "Type" extra updates it.
        val pendingIntent =
            PendingIntent.getBroadcast(mContext, code, alarmIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val alarmManager =
            mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wakes up the device in Idle Mode
            alarmManager.setExactAndAllowWhileIdle(alarmType(), alarmMillis, pendingIntent)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(alarmType(), alarmMillis, pendingIntent)
        } else {
            // Old APIs
            alarmManager.set(alarmType(), alarmMillis, pendingIntent)
        }
    }

    /** Schedule daily */
    fun scheduleDaily(alarmIntent: Intent, code: Int) {
        alarmIntent.action = code.toString()
        val pendingIntent =
            PendingIntent.getBroadcast(mContext, code, alarmIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager =
            mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmTime = Calendar.getInstance()
        alarmTime[Calendar.HOUR_OF_DAY] = hour
        alarmTime[Calendar.MINUTE] = minute
        alarmTime[Calendar.SECOND] = second
        // A time that has already passed today is tomorrow's.
        if (alarmTime.timeInMillis < System.currentTimeMillis()) alarmTime.add(Calendar.DAY_OF_MONTH, 1)
        // The first alarm fires at the computed time and then every interval after it, until it is
        // cancelled with the same code.
        alarmManager.setRepeating(alarmType(), alarmTime.timeInMillis, interval, pendingIntent)
    }

    /** Schedule repeating */
    fun scheduleRepeating(receiverClass: Class<*>, code: Int) {
        val alarmTime = Calendar.getInstance()
        alarmTime[Calendar.HOUR_OF_DAY] = hour
        alarmTime[Calendar.MINUTE] = minute
        alarmTime[Calendar.SECOND] = second
        // The first alarm comes at the next occurrence: a time that has passed today is tomorrow's.
        if (alarmTime.timeInMillis < System.currentTimeMillis()) alarmTime.add(Calendar.DAY_OF_MONTH, 1)
        // This intent has no action, so it matches only by receiver class and code. Alarms set
        // here are cancelled with cancelReceiver, not cancelIntent.
        val alarmIntent = Intent(mContext, receiverClass)
        val pendingIntent = PendingIntent.getBroadcast(mContext, code,
            alarmIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val alarmManager =
            mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.setRepeating(alarmType(), alarmTime.timeInMillis, interval, pendingIntent)
    }

    /** Cancels the alarm of the given intent and request code */
    fun cancelIntent(alarmIntent: Intent, code: Int) {
        // Sets the same action that the schedule methods used, so the rebuilt PendingIntent
        // matches the scheduled one.
        alarmIntent.action = code.toString()
        val pendingIntent =
            PendingIntent.getBroadcast(mContext, code, alarmIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager =
            mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Removes the pending alarm, then cancels the PendingIntent itself so it can no longer be
        // sent.
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    /** Cancels the alarm of the given receiver and request code */
    fun cancelReceiver(receiverClass: Class<*>, code: Int) {
        val alarmIntent = Intent(mContext, receiverClass)
        val pendingIntent = PendingIntent.getBroadcast(mContext, code,
            alarmIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager =
            mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

}
