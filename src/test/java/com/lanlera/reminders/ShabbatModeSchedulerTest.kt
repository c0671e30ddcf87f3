package com.lanlera.reminders

import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import com.kosherjava.zmanim.ComplexZmanimCalendar
import com.kosherjava.zmanim.util.GeoLocation
import com.lanlera.ShabbatModeReceiver
import com.lanlera.alarmManager
import com.lanlera.alarms
import com.lanlera.app
import com.lanlera.minute
import com.lanlera.setClock
import com.lanlera.settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class ShabbatModeSchedulerTest {
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun jerusalemOnAWednesday() {
        settings().edit().putString("flutter.CityName", "ירושלים").putString("flutter.Latitude", "31.778")
            .putString("flutter.Longitude", "35.235").commit()
        setClock("2027-03-10 10:00:00")
    }

    /** Sunset − 52 minutes on that Friday and tzais + 37 minutes on the Saturday, from the library. */
    private fun window(friday: String): Pair<Long, Long> {
        val zmanim = ComplexZmanimCalendar(GeoLocation("test", 31.778, 35.235, 0.0, TimeZone.getDefault()))
        zmanim.calendar = Calendar.getInstance().apply { time = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(friday)!! }
        val start = zmanim.sunset.time - 52 * 60000
        zmanim.calendar.add(Calendar.DATE, 1)
        return minute(start) to minute(zmanim.tzais.time + 37 * 60000)
    }

    private fun minute(time: Long) = time - time % 60000

    /** Fires the alarm as the phone would, once its time has come. */
    private fun fireAt(code: Int) {
        val alarm = alarms()[code]!!
        setClock(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date(alarm.triggerAtTime + 999)))
        shadowOf(alarmManager).fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun schedulesTheComingWindowAndDisablesIt() {
        ShabbatModeScheduler(app).scheduleShabbatMode()

        val (start, end) = window("2027-03-12")
        assertEquals(start, alarms()[12]!!.minute)
        assertEquals(end, alarms()[13]!!.minute)

        ShabbatModeScheduler(app).disableShabbatMode()
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun theAlarmsSilenceAndRestoreThePhoneAndSetTheNextWindow() {
        settings().edit().putString("flutter.ShabbatMode", "שקט").commit()
        ShabbatModeScheduler(app).scheduleShabbatMode()

        fireAt(12)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertNotNull(notifications.getNotification(11))
        assertNull(alarms()[12])

        fireAt(13)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertNull(notifications.getNotification(11))
        val (start, end) = window("2027-03-19")
        assertEquals(start, alarms()[12]!!.minute)
        assertEquals(end, alarms()[13]!!.minute)
    }

    @Test
    fun theStartChangesNothingWhenShabbatModeIsOff() {
        settings().edit().putString("flutter.ShabbatMode", "כבוי").commit()
        ShabbatModeScheduler(app).scheduleShabbatMode()

        fireAt(12)

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertTrue(notifications.allNotifications.isEmpty())
        assertNotNull(alarms()[12])
    }
}
