/*
 * Calls NotificationsReceiver.onReceive directly, as a fired reminder alarm would, with the clock
 * set and a signed-in user placed in Jerusalem. It then reads the posted notifications from the
 * shadow NotificationManager. Most tests fire one Type on a day when it should post and check the
 * title and text. They then clear the notifications and fire again on a day when it should post
 * nothing. Expected times come straight from the zmanim library with the same coordinates, so the
 * assertions follow the library rather than fixed clock values.
 */
package com.lanlera

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsReceiverTest {
    /**
     * These are getters, so each use reads the running application's service.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)

    @Before
    fun signIn() {
        FirebaseAuth.getInstance().updateCurrentUser(FirebaseUser())
        // Each test starts signed in, with Jerusalem stored as the place.
        jerusalem()
    }

    /** The reminder alarm of this type fires at the given local time. */
    private fun fire(type: String, time: String) {
        setClock(time)
        // The intent carries only the Type extra, the one the scheduled alarms hold.
        NotificationsReceiver().onReceive(app, Intent(app, NotificationsReceiver::class.java).putExtra("Type", type))
    }

    private fun title(id: Int) = notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun text(id: Int) = notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    private fun lines(id: Int) =
        notifications.getNotification(id).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }

    @Test
    fun dailyTimesGiveTomorrowsHeaderAndTimesExceptOnFriday() {
        fire("DailyTimes", "2027-03-10 21:00:00")

        // The header names the next day, so the times are taken for Thursday 11 March.
        val z = zmanim(31.778, 35.235, "2027-03-11")
        assertEquals("זמנים ליום חמישי ב׳ אדר ב׳ תשפ״ז\n11/03/2027", title(1))
        // The collapsed text gives dawn and sunset, then an ellipsis. Dawn in both text and lines
        // is the library's alos96.
        assertEquals("עלות השחר: ${hhmm(z.alos96)} שקיעה: ${hhmm(z.sunset)} ....", text(1))
        assertEquals(listOf("עלות השחר: ${hhmm(z.alos96)}", "נץ החמה:${hhmm(z.sunrise)}",
            "חצות היום: ${hhmm(z.chatzos)}", "שקיעה: ${hhmm(z.sunset)}", "צאת הכוכבים: ${hhmm(z.tzais)}"), lines(1))

        manager.cancelAll()
        // 12 March 2027 is a Friday, when no daily times are posted.
        fire("DailyTimes", "2027-03-12 21:00:00")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun sabbathTimesOnFridayUseTheCityOrTheRegionOffset() {
        fire("Sabbath", "2027-03-12 12:00:00")
        val jerusalem = zmanim(31.778, 35.235, "2027-03-12")
        // In Jerusalem, Shabbat starts 37 minutes before Friday's sunset and ends 22 minutes after
        // Saturday's tzais.
        val times = "כניסת שבת: ${hhmm(jerusalem.sunset, -37)} צאת שבת: ${hhmm(zmanim(31.778, 35.235, "2027-03-13").tzais, 22)}"
        assertEquals("זמני כניסת השבת", title(2))
        assertEquals(times, text(2))
        // The channel the notification names must exist, or from Android 8 on it would not be
        // shown.
        assertNotNull(manager.getNotificationChannel(notifications.getNotification(2).channelId))

        place("אילת", 29.557, 34.952)
        fire("Sabbath", "2027-03-12 12:00:00")
        val eilat = zmanim(29.557, 34.952, "2027-03-12")
        // Eilat starts 25 minutes before sunset; the end keeps the same 22 minutes after tzais.
        assertEquals("כניסת שבת: ${hhmm(eilat.sunset, -25)} צאת שבת: ${hhmm(zmanim(29.557, 34.952, "2027-03-13").tzais, 22)}", text(2))

        place("מודיעין", 31.898, 35.010)
        fire("Sabbath", "2027-03-12 12:00:00")
        // Modiin starts 21 minutes before sunset, and only the start of the text is checked.
        assertTrue(text(2).startsWith("כניסת שבת: ${hhmm(zmanim(31.898, 35.010, "2027-03-12").sunset, -21)} "))
    }

    @Test
    fun festivalEveNamesTomorrowsFestival() {
        // 10 June 2027 is the eve of Shavuot; 11 March is an ordinary weekday.
        fire("YomTov", "2027-06-10 12:00:00")
        assertEquals("תזכורת יום טוב", title(5))
        assertEquals("מחר חל יום טוב שבועות", text(5))

        manager.cancelAll()
        fire("YomTov", "2027-03-11 12:00:00")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun roshChodeshEveNamesTheComingMonth() {
        // 29 Adar I: tomorrow is the 30th, the first day of Rosh Chodesh Adar II.
        fire("RoshChodesh", "2027-03-08 15:00:00")
        assertEquals("ראש חודש", title(3))
        assertEquals("היום ערב ראש חודש אדר ב׳", text(3))

        manager.cancelAll()
        // 9 March is the 30th, Rosh Chodesh itself rather than its eve, so nothing is posted.
        fire("RoshChodesh", "2027-03-09 15:00:00")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun kiddushLevanaLastDayOnTheFifteenth() {
        // 24 March 2027 is 15 Adar II; the next day, the 16th, posts nothing.
        fire("SofZmanKidushLevana", "2027-03-24 17:00:00")
        assertEquals("סוף זמן קידוש לבנה", title(4))

        manager.cancelAll()
        fire("SofZmanKidushLevana", "2027-03-25 17:00:00")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun omerGivesTonightsCountOnlyDuringTheOmer() {
        // 5 Iyar is the 20th day; tonight begins the 21st.
        fire("Omer", "2027-05-12 20:30:00")
        assertEquals("ספירת העומר", title(6))
        assertEquals("כ״א בעומר", text(6))

        manager.cancelAll()
        // 10 March is 1 Adar II, outside the Omer, so nothing is posted.
        fire("Omer", "2027-03-10 20:30:00")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun dailyLearningSendsExceptOnShabbat() {
        // 10 March is a Wednesday; 13 March is Shabbat.
        fire("DailyLearning", "2027-03-10 14:00:00")
        assertEquals("לימוד יומי", title(7))
        assertEquals(R.drawable.ic_launcher, notifications.getNotification(7).smallIcon.resId)

        manager.cancelAll()
        fire("DailyLearning", "2027-03-13 14:00:00")
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun eachPrayerPostsItsReminderAndSetsItsNextAlarm() {
        // Every prayer posts under notification id 14, but each sets its own next alarm, under
        // request codes 14 to 17.
        val prayers = mapOf("ShacharitPrayer" to 14, "MinchaGedolaPrayer" to 15, "MinchaPrayer" to 16, "ArvitPrayer" to 17)
        for ((prayer, code) in prayers) {
            manager.cancelAll()
            fire(prayer, "2027-03-10 12:00:00")
            // The prayer name is the assertion message, so a failure names the prayer.
            assertTrue(prayer, title(14).startsWith("זמן תפילת "))
            assertEquals(prayer, shadowOf(alarms()[code]!!.operation).savedIntent.getStringExtra("Type"))
        }

        // Arvit is not sent as Shabbat comes in; the next alarm is still set, at the stored place's time.
        manager.cancelAll()
        place("אילת", 29.557, 34.952)
        fire("ArvitPrayer", "2027-03-12 12:00:00")
        assertTrue(notifications.allNotifications.isEmpty())
        // at parses only to the minute, so it is compared with the alarm's time cut to the minute.
        assertEquals(at("2027-03-12 " + hhmm(zmanim(29.557, 34.952, "2027-03-12").tzais)), alarms()[17]!!.minute)
    }

    @Test
    fun nothingIsSentWhileSignedOut() {
        FirebaseAuth.getInstance().signOut()
        fire("DailyLearning", "2027-03-10 14:00:00")
        assertTrue(notifications.allNotifications.isEmpty())
        // Signed out, the receiver also leaves no prayer alarm set under code 14.
        assertNull(alarms()[14])
    }
}
