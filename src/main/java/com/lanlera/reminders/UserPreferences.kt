/*
 * Reads the app's settings from the shared preferences file "FlutterSharedPreferences", whose keys
 * carry a "flutter." prefix, and turns them into alarms. scheduleAllPrayers checks the enabled
 * flag of each notification type. Enabled fixed-time types get a daily alarm at their stored
 * "HH:mm" under codes 1 to 7, and enabled prayers go to PrayerAlarm, which uses codes 14 to 17.
 * Disabled types have the alarm with their code cancelled. The location getters feed PrayerAlarm
 * and ShabbatModeScheduler, and migrateLegacyPreferences moves values and favorites from older
 * preference files into the prefixed keys before clearing those files.
 */
package com.lanlera.reminders

import android.content.Context
import android.content.Intent

import com.lanlera.NotificationsReceiver

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserPreferences(private val context: Context) {
    private val userPrefs = context.getSharedPreferences("FlutterSharedPreferences",
        Context.MODE_PRIVATE
    )

    /**
     * Returns the stored time split at the colon, so "20:30" gives ["20", "30"]. Callers parse
     * both parts with toInt, which throws NumberFormatException on a non-numeric part. Each known
     * identifier has its own default, and any other identifier yields null, which makes the !!
     * below throw NullPointerException.
     */
    private fun getTimeParts(identifier: String?): List<String> {
        val time = when (identifier) {
            "Sabbath" -> userPrefs.getString("flutter.${identifier}Time", "12:00")
            "RoshChodesh" -> userPrefs.getString("flutter.${identifier}Time", "15:00")
            "DailyTimes" -> userPrefs.getString("flutter.${identifier}Time", "21:00")
            "DailyLearning" -> userPrefs.getString("flutter.${identifier}Time", "14:00")
            "SofZmanKidushLevana" -> userPrefs.getString("flutter.${identifier}Time", "17:00")
            "Omer" -> userPrefs.getString("flutter.${identifier}Time", "20:30")
            "YomTov" -> userPrefs.getString("flutter.${identifier}Time", "12:00")
            else -> null
        }
        return time!!.split(":")
    }

    /**
     * A flag that was never written reads as false, so scheduleAllPrayers cancels that type's
     * alarm.
     */
    private fun isEnabled(identifier: String): Boolean {
        return userPrefs.getBoolean("flutter.$identifier", false)
    }

    fun scheduleAllPrayers() {
        // One scheduler and one intent serve every branch. Each branch calls setTime and putExtra
        // before scheduling, overwriting what the previous branch left, and scheduleDaily or
        // cancelIntent rewrites the action to that branch's code.
        val scheduler: AlarmScheduler = AlarmScheduler(context,true)
        val intent = Intent(context, NotificationsReceiver::class.java)

        // Notify for Daily Times
        if(isEnabled("DailyTimes")) {
            // Reads and splits the same key twice, once for the hour and once for the minute.
            scheduler.setTime(getTimeParts("DailyTimes")[0].toInt(),getTimeParts("DailyTimes")[1].toInt(),0)
            intent.putExtra("Type", "DailyTimes")
            scheduler.scheduleDaily(intent, 1)
        }
        else{
            // cancelIntent sets the action to "1" just as scheduleDaily did, so it finds the alarm
            // even though the "Type" extra left on the shared intent may differ.
            scheduler.cancelIntent(intent,1)
        }
        // Notify for Sabbath
        if(isEnabled("Sabbath")) {
            scheduler.setTime(getTimeParts("Sabbath")[0].toInt(),getTimeParts("Sabbath")[1].toInt(),0)
            intent.putExtra("Type", "Sabbath")
            scheduler.scheduleDaily(intent, 2)
        }else{
            scheduler.cancelIntent(intent,2)
        }
        //Notify for Rosh Chodesh
        if(isEnabled("RoshChodesh")) {
            scheduler.setTime(getTimeParts("RoshChodesh")[0].toInt(),getTimeParts("RoshChodesh")[1].toInt(),0)
            intent.putExtra("Type", "RoshChodesh")
            scheduler.scheduleDaily(intent, 3)
        }else{
            scheduler.cancelIntent(intent,3)
        }
        // Notify for Sofi Zman Kidush Levana
        if(isEnabled("SofZmanKidushLevana")) {
            scheduler.setTime(getTimeParts("SofZmanKidushLevana")[0].toInt(),getTimeParts("SofZmanKidushLevana")[1].toInt(),0)
            intent.putExtra("Type", "SofZmanKidushLevana")
            scheduler.scheduleDaily(intent, 4)
        }else{
            scheduler.cancelIntent(intent,4)
        }
        // Notify for Yom Tov
        if(isEnabled("YomTov")) {
            scheduler.setTime(getTimeParts("YomTov")[0].toInt(),getTimeParts("YomTov")[1].toInt(),0)
            intent.putExtra("Type", "YomTov")
            scheduler.scheduleDaily(intent, 5)
        }else{
            scheduler.cancelIntent(intent,5)
        }
        // Notify for the Omer
        if(isEnabled("Omer")) {
            scheduler.setTime(getTimeParts("Omer")[0].toInt(),getTimeParts("Omer")[1].toInt(),0)
            intent.putExtra("Type", "Omer")
            scheduler.scheduleDaily(intent, 6)
        }else{
            scheduler.cancelIntent(intent,6)
        }
        // Notify for Daily Learning
        if(isEnabled("DailyLearning")) {
            scheduler.setTime(getTimeParts("DailyLearning")[0].toInt(),getTimeParts("DailyLearning")[1].toInt(),0)
            intent.putExtra("Type", "DailyLearning")
            scheduler.scheduleDaily(intent, 7)
        }else {
            scheduler.cancelIntent(intent,7)
        }
        // Notify for Shacharit Prayer
        if(isEnabled("ShacharitPrayer")) {
            // PrayerAlarm builds its own scheduler and intent, so the shared ones in this method
            // are left untouched.
            val prayer = PrayerAlarm(context,"ShacharitPrayer")
            prayer.schedule()
        }else{
            // Uses the same NotificationsReceiver class and code 14 that PrayerAlarm schedules
            // with. Matching ignores extras, so a differing "Type" extra does not stop the cancel.
            scheduler.cancelIntent(intent,14)
        }
        // Notify for Mincha Gedola Prayer
        if(isEnabled("MinchaGedolaPrayer")) {
            val prayer = PrayerAlarm(context,"MinchaGedolaPrayer")
            prayer.schedule()
        }else{
            scheduler.cancelIntent(intent,15)
        }
        // Notify for Mincha Prayer
        if(isEnabled("MinchaPrayer")) {
            val prayer = PrayerAlarm(context,"MinchaPrayer")
            prayer.schedule()
        }else{
            scheduler.cancelIntent(intent,16)
        }
        // Notify for Arvit Prayer
        if(isEnabled("ArvitPrayer")) {
            val prayer = PrayerAlarm(context,"ArvitPrayer")
            prayer.schedule()
        }else{
            scheduler.cancelIntent(intent,17)
        }
    }

    // Get user longitude
    fun getLongitude(): Double {
        return (userPrefs.getString("flutter.Longitude", "34.796220") ?: "34.796220").toDouble()
    }

    // Get user latitude
    fun getLatitude(): Double {
        return (userPrefs.getString("flutter.Latitude", "31.950547") ?: "31.950547").toDouble()
    }

    // Get user City
    fun getCityName(): String? {
        return userPrefs.getString("flutter.CityName", "ראשון לציון")
    }

    /**
     * Moves the data only while the legacy "UserData" file holds "WelcomeScreen". That file is
     * cleared below, so later calls find no key and change nothing.
     */
    fun migrateLegacyPreferences() {
        // Define new preferences
        val newPrefs = userPrefs.edit()
        // Check if first iterated version preferences
        val prefs = context.getSharedPreferences("UserData",
            Context.MODE_PRIVATE)
        // Check if the user data exists
        val exists: Boolean = prefs.contains("WelcomeScreen")

        if (exists) {
            // Migrate user data to new Flutter version
            newPrefs.putString("flutter.Display",
                prefs.getString("Display", "DayViewMode"))
            newPrefs.putString("flutter.FontSize",
                prefs.getString("FontSize", "Medium"))
            newPrefs.putString("flutter.community",
                prefs.getString("community", "עדות המזרח"))
            newPrefs.putString("flutter.Font",
                prefs.getString("Font", "fonts/Guttman.ttf"))
            newPrefs.putString("flutter.DataLocation",
                prefs.getString("DataLocation", "Server"))
            newPrefs.putString("flutter.UserRank",
                prefs.getString("UserRank", "Regular"))
            // Legacy coordinates were stored as floats, and they are written back as strings
            // because getLongitude and getLatitude read strings.
            newPrefs.putString("flutter.Longitude",
                prefs.getFloat("Longitude", 34.79622F).toString())
            newPrefs.putString("flutter.Latitude",
                prefs.getFloat("Latitude", 31.950546F).toString())
            newPrefs.putString("flutter.CityName",
                prefs.getString("LocationName", "ראשון לציון"))
            newPrefs.putString("flutter.FullAddress",
                prefs.getString("FullAddress", "ראשון לציון"))
            newPrefs.putBoolean("flutter.WelcomeScreen",
                prefs.getBoolean("WelcomeScreen", true))
            newPrefs.putBoolean("flutter.FirstLearning",
                prefs.getBoolean("FirstLearning", true))
            newPrefs.putBoolean("flutter.FirstDayTimes",
                prefs.getBoolean("FirstDayTimes", true))
            newPrefs.putBoolean("flutter.FirstSearch",
                prefs.getBoolean("FirstSearch", true))

            //Delete old preferences
            prefs.edit().clear().apply()

            // Migrate user favorites
            val learningFavPrefs = context.getSharedPreferences("userFavorites",
                Context.MODE_PRIVATE)
            // Each favorite goes into one JSON array, which is stored as a single string key.
            val learningFavArray = JSONArray()
            val learningFavCount = learningFavPrefs.getInt("FavoriteNumber", 0)
            // Legacy favorites sit under keys "1" to "FavoriteNumber". A count of 0 gives an empty
            // range and stores "[]". A missing key yields "", which JSONObject rejects with
            // JSONException: that favorite, like a malformed one, is skipped, so the rest of the
            // migration still applies.
            for (i in 1..learningFavCount) {
                try {
                    learningFavArray.put(JSONObject(learningFavPrefs.getString("$i", "")))
                } catch (e: JSONException) { }
            }
            newPrefs.putString("flutter.LearningFavorites", learningFavArray.toString())
            // Delete old learning favorite topics
            learningFavPrefs.edit().clear().apply()

            // Migrate user places favorites
            val placeFavPrefs = context.getSharedPreferences("userPlaceFavorites",
                Context.MODE_PRIVATE)
            val placeFavArray = JSONArray()
            val placeFavCount = placeFavPrefs.getInt("FavoriteNumber", 0)
            // Follows the same rules as the learning favorites loop: keys run from "1" up to the
            // count, and unreadable entries are skipped.
            for (i in 1..placeFavCount) {
                try {
                    placeFavArray.put(JSONObject(placeFavPrefs.getString("$i", "")))
                } catch (e: JSONException) { }
            }
            newPrefs.putString("flutter.PlaceFavorites", placeFavArray.toString())
            // Delete old place favorite topics
            placeFavPrefs.edit().clear().apply()
            // Nothing put into newPrefs is stored before this single apply, which writes the
            // migrated settings and both favorite arrays together.
            newPrefs.apply()
        }
    }

    fun getDayTimeOpinion(): String {
        return userPrefs.getString("flutter.DayTimeOpinion", "אור החיים")!!
    }

    @Throws(JSONException::class)
    fun getRemoteConfig(): JSONObject {
        val day = userPrefs.getString("flutter.DayTimeOpinion", "אור החיים")
        val config = userPrefs.getString("flutter.RemoteConfig", "")
        return JSONObject(config).getJSONObject(day)
    }

    fun getShabbatMode(): String? {
        return userPrefs.getString("flutter.ShabbatMode", "כבוי")
    }

}
