/*
 * Tests UserPreferences on the FlutterSharedPreferences store. The first test checks that
 * reminders are scheduled from stored switches and times. The second checks that settings move
 * over from the older stores, which are then emptied. The first test schedules twice and switches
 * the festival reminder off in between. This shows that a second call also cancels reminders that
 * are now off.
 */
package com.lanlera.reminders

import android.content.Context
import com.lanlera.alarms
import com.lanlera.app
import com.lanlera.at
import com.lanlera.minute
import com.lanlera.setClock
import com.lanlera.settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPreferencesTest {
    @Test
    fun scheduleAllPrayersSetsEnabledRemindersAndCancelsDisabledOnes() {
        setClock("2027-03-10 10:00:00")
        settings().edit().putBoolean("flutter.DailyTimes", true).putString("flutter.DailyTimesTime", "09:30")
            .putBoolean("flutter.Omer", true).putString("flutter.OmerTime", "20:15")
            .putBoolean("flutter.YomTov", true).commit()
        UserPreferences(app).scheduleAllPrayers()
        // The YomTov alarm set by the first call must be gone after the second call.
        settings().edit().putBoolean("flutter.YomTov", false).commit()

        UserPreferences(app).scheduleAllPrayers()

        val alarms = alarms()
        assertEquals(setOf(1, 6), alarms.keys)
        // 09:30 has passed, so the daily times start tomorrow; 20:15 is still to come today.
        assertEquals(at("2027-03-11 09:30"), alarms[1]!!.minute)
        assertEquals(at("2027-03-10 20:15"), alarms[6]!!.minute)
    }

    @Test
    fun migrateLegacyPreferencesCopiesTheOldStoresAndClearsThem() {
        val legacy = app.getSharedPreferences("UserData", Context.MODE_PRIVATE)
        // The latitude is stored here as a float and is expected back as the string "32.96".
        legacy.edit().putBoolean("WelcomeScreen", false).putString("LocationName", "צפת")
            .putFloat("Latitude", 32.96f).commit()
        // The third favourite is missing: it is skipped, and the rest is still migrated.
        app.getSharedPreferences("userPlaceFavorites", Context.MODE_PRIVATE).edit().putInt("FavoriteNumber", 3)
            .putString("1", """{"name":"צפת"}""").putString("2", """{"name":"חיפה"}""").commit()

        UserPreferences(app).migrateLegacyPreferences()

        assertEquals("צפת", settings().getString("flutter.CityName", null))
        assertEquals("32.96", settings().getString("flutter.Latitude", null))
        assertFalse(settings().getBoolean("flutter.WelcomeScreen", true))
        // Favourites 1 and 2 become one JSON array string, in number order.
        assertEquals("""[{"name":"צפת"},{"name":"חיפה"}]""", settings().getString("flutter.PlaceFavorites", null))
        // No old learning favourites are stored here, yet an empty array is still written.
        assertEquals("[]", settings().getString("flutter.LearningFavorites", null))
        // Both old stores must be left empty after the move.
        assertTrue(legacy.all.isEmpty())
        assertTrue(app.getSharedPreferences("userPlaceFavorites", Context.MODE_PRIVATE).all.isEmpty())
    }
}
