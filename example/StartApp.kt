/*
 * Runs the app once under Robolectric against a JSON settings file and prints what it schedules:
 * each alarm with its request code, time and purpose, then the notifications each alarm posts when
 * fired. The settings are committed before MainActivity starts, because its onCreate reads them to
 * set the alarms. The alarm list is captured once and then fired in that order.
 */
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.lanlera.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Starts the app as a phone would: the settings file named by -Dsettings goes into the app's
 * settings store, a user signs in, the launcher opens MainActivity, then every alarm it set fires
 * once and the notifications that each posted are printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Without -Dsettings, the sample file is read relative to the working directory.
        val file = System.getProperty("settings") ?: "example/sample-settings.json"
        val given = JSONObject(File(file).readText())
        val store = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        for (key in given.keys()) {
            // Booleans stay booleans; every other JSON value, numbers included, is stored as its
            // string under a flutter. key, e.g. 31.778 becomes "31.778".
            when (val value = given.get(key)) {
                is Boolean -> store.putBoolean("flutter.$key", value)
                else -> store.putString("flutter.$key", value.toString())
            }
        }
        store.commit()
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser())

        Robolectric.buildActivity(MainActivity::class.java).setup()

        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
        val alarms = alarmManager.scheduledAlarms.toList()
        println("Alarms set:")
        for (alarm in alarms) {
            val operation = shadowOf(alarm.operation)
            val extras = operation.savedIntent.extras
            // A reminder alarm carries a Type extra; one without it is printed as a Shabbat mode
            // alarm with its boolean extra.
            val what = extras?.getString("Type") ?: "Shabbat Mode ${extras?.getBoolean("Shabbat Mode")}"
            println("  ${operation.requestCode}\t${time.format(Date(alarm.triggerAtTime))}\t$what")
        }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        println("Alarms fired, and the notifications each posted:")
        for (alarm in alarms) {
            // Notifications already showing are noted, so only the ones this alarm posts are
            // printed.
            val before = notifications.activeNotifications.map { it.notification }.toSet()
            alarmManager.fireAlarm(alarm)
            // Runs the work that the firing queued on the main thread, so its notifications exist
            // before they are read.
            shadowOf(Looper.getMainLooper()).idle()
            println("  ${shadowOf(alarm.operation).requestCode}")
            for (posted in notifications.activeNotifications.filter { it.notification !in before }) {
                val extras = posted.notification.extras
                // Newlines are flattened so each notification prints on one line.
                println(("    ${posted.id}\t${extras.getCharSequence(Notification.EXTRA_TITLE)}\t" +
                    "${extras.getCharSequence(Notification.EXTRA_TEXT)}").replace("\n", " "))
            }
        }
    }
}
