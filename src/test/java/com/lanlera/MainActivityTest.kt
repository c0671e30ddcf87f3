/*
 * Starts MainActivity under Robolectric on a Wednesday with two reminders switched on and a
 * Shabbat mode value stored, then checks the alarms it leaves set.
 */
package com.lanlera

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startSchedulesTheEnabledRemindersAndShabbatMode() {
        setClock("2027-03-10 10:00:00")
        settings().edit().putBoolean("flutter.DailyTimes", true).putBoolean("flutter.Omer", true)
            .putString("flutter.ShabbatMode", "רטט").commit()

        Robolectric.buildActivity(MainActivity::class.java).setup()

        val alarms = alarms()
        // Request codes 1 and 6 carry their reminder's Type, and 12 carries the Shabbat Mode extra
        // as true. For 13, only its presence is checked.
        assertEquals(setOf(1, 6, 12, 13), alarms.keys)
        assertEquals("DailyTimes", shadowOf(alarms[1]!!.operation).savedIntent.getStringExtra("Type"))
        assertEquals("Omer", shadowOf(alarms[6]!!.operation).savedIntent.getStringExtra("Type"))
        assertEquals(true, shadowOf(alarms[12]!!.operation).savedIntent.getBooleanExtra("Shabbat Mode", false))
    }
}
