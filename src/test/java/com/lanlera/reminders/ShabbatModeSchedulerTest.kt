/*
 * Checks ShabbatModeScheduler against the library's own Jerusalem times, with each test starting
 * on Wednesday 10 March 2027. Request code 12 is the start alarm, 13 is the end alarm, and
 * notification 11 is shown while the mode is on. fireAt moves the clock to an alarm's time, fires
 * the alarm and then drains the main looper, so the work it queues has run before the asserts. The
 * tests cover setting and cancelling the window, and a silent window that rolls on to the next
 * week. They also cover a ringer change refused without Do Not Disturb access, and a stored off
 * setting.
 */
package com.lanlera.reminders

import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import com.lanlera.R
import com.lanlera.alarmManager
import com.lanlera.alarms
import com.lanlera.app
import com.lanlera.jerusalem
import com.lanlera.minute
import com.lanlera.minuteOf
import com.lanlera.setClock
import com.lanlera.settings
import com.lanlera.zmanim
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ShabbatModeSchedulerTest {
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun jerusalemOnAWednesday() {
        jerusalem()
        setClock("2027-03-10 10:00:00")
    }

    /** Sunset − 52 minutes on that Friday and tzais + 37 minutes on the Saturday, from the library. */
    private fun window(friday: String, saturday: String) =
        minuteOf(zmanim(31.778, 35.235, friday).sunset.time - 52 * 60000) to
            minuteOf(zmanim(31.778, 35.235, saturday).tzais.time + 37 * 60000)

    /** Fires the alarm as the phone would, once its time has come. */
    private fun fireAt(code: Int) {
        val alarm = alarms()[code]!!
        // Adding 999 ms before the milliseconds are dropped rounds up to the second, so the clock
        // is never set before the trigger, e.g. 17:08:00.500 becomes 17:08:01.
        setClock(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date(alarm.triggerAtTime + 999)))
        shadowOf(alarmManager).fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun schedulesTheComingWindowAndDisablesIt() {
        ShabbatModeScheduler(app).scheduleShabbatMode()

        val (start, end) = window("2027-03-12", "2027-03-13")
        // Both ends are compared to the minute: the start with Friday 12 March and the end with
        // Saturday 13 March.
        assertEquals(start, alarms()[12]!!.minute)
        assertEquals(end, alarms()[13]!!.minute)

        ShabbatModeScheduler(app).disableShabbatMode()
        // Disabling removes both alarms, leaving none set.
        assertTrue(alarms().isEmpty())
    }

    @Test
    fun theAlarmsSilenceAndRestoreThePhoneAndSetTheNextWindow() {
        settings().edit().putString("flutter.ShabbatMode", "שקט").commit()
        ShabbatModeScheduler(app).scheduleShabbatMode()

        fireAt(12)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertNotNull(notifications.getNotification(11))
        // The start alarm is not set again at once; the next window is set only when the end alarm
        // fires.
        assertNull(alarms()[12])

        fireAt(13)
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertNull(notifications.getNotification(11))
        // After the end fires, both alarms move on to the next Friday and Saturday, 19 and 20
        // March.
        val (start, end) = window("2027-03-19", "2027-03-20")
        assertEquals(start, alarms()[12]!!.minute)
        assertEquals(end, alarms()[13]!!.minute)
    }

    @Test
    @Config(shadows = [PolicyAudioManagerShadow::class])
    fun silentWithoutDoNotDisturbAccessStillStartsTheMode() {
        // The shadow throws when the ringer is silenced without policy access. The mode must still
        // start: the ringer stays normal, notification 11 is still shown with the launcher icon,
        // and alarm 12 is consumed.
        settings().edit().putString("flutter.ShabbatMode", "שקט").commit()
        ShabbatModeScheduler(app).scheduleShabbatMode()

        fireAt(12)

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(R.drawable.ic_launcher, notifications.getNotification(11).smallIcon.resId)
        assertNull(alarms()[12])
    }

    @Test
    fun theStartChangesNothingWhenShabbatModeIsOff() {
        settings().edit().putString("flutter.ShabbatMode", "כבוי").commit()
        ShabbatModeScheduler(app).scheduleShabbatMode()

        fireAt(12)

        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertTrue(notifications.allNotifications.isEmpty())
        // With the mode off, firing the start posts nothing and leaves alarm 12 set.
        assertNotNull(alarms()[12])
    }
}
