/*
 * Switches the ringer into the user's chosen Shabbat mode on a start broadcast and back to normal
 * on an end broadcast, telling the two apart by the boolean extra "Shabbat Mode". On start it
 * posts an ongoing notification with id 11, sets vibrate or silent from the stored preference and
 * cancels the AlarmScheduler entry with code 12. On end it restores the normal ringer, cancels
 * code 13, removes the notification and calls ShabbatModeScheduler to schedule again. When the
 * preference is "כבוי", neither path runs.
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
import android.media.AudioManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.lanlera.reminders.AlarmScheduler
import com.lanlera.reminders.UserPreferences
import com.lanlera.reminders.ShabbatModeScheduler
import com.lanlera.zmanim.calendar.JewishDateFormatter
import com.lanlera.zmanim.calendar.DateCursor

class ShabbatModeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Missing extras throw here. A missing key counts as false and takes the end path.
        val start = intent.extras!!.getBoolean("Shabbat Mode", false)
        val settings = UserPreferences(context)

        if (start && settings.getShabbatMode() != "כבוי") {

            showShabbatModeNotification(context)

            val audioManager = context
                .getSystemService(Context.AUDIO_SERVICE) as AudioManager

            try {
                // A preference value other than these two leaves the ringer unchanged, but the
                // notification and the cancel still happen.
                if (settings.getShabbatMode() == "רטט") {
                    audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
                } else if (settings.getShabbatMode() == "שקט") {
                    audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
                }
            } catch (e: SecurityException) {
                // On API 24+, a ringer change that toggles Do Not Disturb throws unless notification
                // policy access is granted. The ringer then stays as it was, and the start goes on.
                Log.w("ShabbatMode", e)
            }

            val alarmScheduler = AlarmScheduler(context, true)

            // Cancels this receiver's entry with request code 12, while the end path cancels 13.
            alarmScheduler.cancelReceiver(ShabbatModeReceiver::class.java, 12)
        }
        else if (!start && settings.getShabbatMode() != "כבוי") {
            val audioManager = context
                .getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // The ringer returns to normal whichever mode was set at the start.
            audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL

            val alarmScheduler = AlarmScheduler(context, true)

            alarmScheduler.cancelReceiver(ShabbatModeReceiver::class.java, 13)

            cancelNotification(context, intent)

            // Scheduling runs only after the ringer, alarm and notification have been cleared.
            ShabbatModeScheduler(context).scheduleShabbatMode()
        }
    }

    private fun cancelNotification(context: Context, intent: Intent) {
        // The extra's key is a Hebrew string. When it is absent, the id defaults to 11, the id
        // under which showShabbatModeNotification posts.
        val notificationId: Int = intent.getIntExtra("הפעלת מצב שבת", 11)

        val mNotificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        mNotificationManager.cancel(notificationId)
    }

    /**
     * The notification is ongoing, so it stays until cancelNotification removes it on the end
     * broadcast.
     */
    private fun showShabbatModeNotification(context: Context) {
        val icon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.image_logo)

        val mBuilder = NotificationCompat.Builder(
                context,
                "הפעלת מצב שבת"
            )
            .setLargeIcon(icon)
            .setSmallIcon(R.drawable.ic_launcher) // small icon resource id
            .setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE or Notification.DEFAULT_LIGHTS)
            .setContentTitle("מצב שבת")
            .setTicker("מצב שבת")
            .setContentText("מצב שבת מופעל")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setWhen(System.currentTimeMillis())
            .setOngoing(true)

        val formatter = JewishDateFormatter().apply {
            setUseHebrewNumerals(true)
            setIncludeDayOfWeek(false)
            setIncludeGregorian(false)
        }

        val cursor = DateCursor().apply {
            setInIsrael(true)
        }

        val resultIntent = Intent(context, MainActivity::class.java)

        val resultPendingIntent =
            PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        mBuilder.setContentIntent(resultPendingIntent)

        val mNotificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel =
                NotificationChannel("הפעלת מצב שבת", "My Notifications", importance)

            mChannel.apply {
                description = "Channel description"
                enableLights(true)
                lightColor = 4
                vibrationPattern = longArrayOf(0, 1000, 500, 1000)
                enableVibration(true)
            }

            mNotificationManager.createNotificationChannel(mChannel)
        }

        // Id 11 matches the default that cancelNotification uses.
        mNotificationManager.notify(11, mBuilder.build())
    }
}
