/*
 * Tests the day-time widget, whose rows live in a list filled by DayTimeWidgetService rather than
 * in the widget's own views. The configure screen stores one boolean per row under the widget id
 * in the DayTimeWidget preferences. opinion() writes the chosen opinion and the RemoteConfig JSON
 * into the flutter-prefixed settings. rows() rebuilds the list the way a host would and reads back
 * each row. Location, clock and opinion are set before the widget or its list is built, so what
 * the rows show follows from them.
 */
package com.lanlera.widget

import android.app.Activity
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.TextView
import com.lanlera.R
import com.lanlera.app
import com.lanlera.hhmm
import com.lanlera.jerusalem
import com.lanlera.setClock
import com.lanlera.settings
import com.lanlera.zmanim
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DayTimeWidgetTest {
    /**
     * Per-row minute offsets keyed by row label; the opinion JSON nests this map under the
     * opinion's name. The expected texts pass the same numbers to hhmm: for example, 1 goes with
     * the alosHashachar line and 4 with the misheyakir10Point2Degrees line.
     */
    private val offsets = """{"עלות השחר": 1, "נץ החמה": 2, "צאת הכוכבים": 3, "זמן טלית ותפילין": 4}"""

    /**
     * commit() writes at once, so the next rows() call sees the change. A null config removes the
     * key, since putString with null acts as remove.
     */
    private fun opinion(name: String, config: String?) {
        settings().edit().putString("flutter.DayTimeOpinion", name).putString("flutter.RemoteConfig", config).commit()
    }

    /**
     * The rows that the widget's list shows: its last RemoteViews applied in a widget host view
     * (Robolectric's own host binds no list), then the factory that the service hands that list.
     */
    private fun rows(appWidgetId: Int): List<String> {
        // The shadow's map of widget records is read by reflection to get the views last sent for
        // this id.
        val widget = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos")[appWidgetId]
        val list = ReflectionHelpers.getField<RemoteViews>(widget, "lastRemoteViews").apply(app, AppWidgetHostView(app))
        // The adapter that applying those views attached to the list gives the service intent.
        // That intent is used both to start DayTimeWidgetService and to ask it for its factory.
        val intent: Intent = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(list, "mRemoteAdapter"), "getRemoteViewsServiceIntent")
        val factory = Robolectric.buildService(DayTimeWidgetService::class.java, intent).create().get().onGetViewFactory(intent)
        // Called before count and getViewAt, as a list host does, so the factory has loaded its
        // rows first.
        factory.onDataSetChanged()
        return (0 until factory.count).map {
            // The row's two texts are joined with nothing between them, so each expected string is
            // both texts run together.
            val row = factory.getViewAt(it).apply(app, null)
            row.findViewById<TextView>(R.id.text1).text.toString() + row.findViewById<TextView>(R.id.text2).text
        }
    }

    @Test
    fun theChosenRowsShowTheirTimesByOpinion() {
        jerusalem()
        setClock("2027-03-10 10:00:00")
        opinion("אור החיים", """{"אור החיים": $offsets}""")
        val appWidgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DayTimeWidget::class.java, R.layout.widget_day_time)

        val screen = Robolectric.buildActivity(DayTimeWidgetConfigureActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get()
        val boxes = screen.findViewById<LinearLayout>(R.id.rows)
        // The screen shows 21 boxes, and child n-1 stands for row n. Choosing rows 2, 7, 8, 9 and
        // 19 therefore checks children 1, 6, 7, 8 and 18.
        assertEquals(21, boxes.childCount)
        for (row in listOf(2, 7, 8, 9, 19)) (boxes.getChildAt(row - 1) as CheckBox).isChecked = true
        screen.findViewById<Button>(R.id.add_button).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(appWidgetId, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        // Each box is saved as appWidgetNumber_<id>_Time<n>, true when checked and false
        // otherwise. Time9 was checked as row 9 and Time10 was not.
        val chosen = app.getSharedPreferences("DayTimeWidget", Context.MODE_PRIVATE).all
        assertEquals(true, chosen["appWidgetNumber_${appWidgetId}_Time9"])
        assertEquals(false, chosen["appWidgetNumber_${appWidgetId}_Time10"])

        // Five boxes give six lines, in an order set by the widget rather than by row number. The
        // first two lines use the sunset and tzais of the Friday and Saturday after today; the
        // rest use today's zmanim plus the offsets.
        val day = zmanim(31.778, 35.235, "2027-03-10")
        assertEquals(listOf("כניסת שבת: " + hhmm(zmanim(31.778, 35.235, "2027-03-12").sunset, -37),
            "יציאת שבת: " + hhmm(zmanim(31.778, 35.235, "2027-03-13").tzais, 22),
            "עלות השחר: " + hhmm(day.alosHashachar, 1), "זמן טלית ותפילין: " + hhmm(day.misheyakir10Point2Degrees, 4),
            "נץ החמה: " + hhmm(day.sunrise, 2), "צאת הכוכבים: " + hhmm(day.tzais, 3)), rows(appWidgetId))

        opinion("הרב זלמן מלמד", """{"הרב זלמן מלמד": $offsets}""")
        // The new opinion changes which zman feeds the same row: the third line moves from
        // alosHashachar to alos72 and keeps offset 1.
        assertEquals("עלות השחר: " + hhmm(day.alos72, 1), rows(appWidgetId)[2])

        opinion("אור החיים", null)
        // With no RemoteConfig stored, the list is expected to be empty even though rows are still
        // chosen.
        assertTrue(rows(appWidgetId).isEmpty())
    }

    @Test
    fun theWeeksFestivalOrFastShowsItsOwnDaysTimes() {
        jerusalem()
        opinion("אור החיים", """{"אור החיים": $offsets}""")
        val appWidgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(DayTimeWidget::class.java, R.layout.widget_day_time)
        // Rows 4 and 5 are chosen straight in the preferences, without the configure screen.
        app.getSharedPreferences("DayTimeWidget", Context.MODE_PRIVATE).edit()
            .putBoolean("appWidgetNumber_${appWidgetId}_Time4", true).putBoolean("appWidgetNumber_${appWidgetId}_Time5", true).commit()

        // Sunday 11 Nisan: Pesach is on Thursday, its eve on Wednesday.
        setClock("2027-04-18 10:00:00")
        // A festival week shows the festival's name first. Entry comes from the eve's sunset and
        // exit from the day's tzais, with the same -37 and 22 passed to hhmm as for the Shabbat
        // lines.
        assertEquals(listOf("השבוע חל יום טוב: פסח", "כניסת החג: " + hhmm(zmanim(31.778, 35.235, "2027-04-21").sunset, -37),
            "יציאת החג: " + hhmm(zmanim(31.778, 35.235, "2027-04-22").tzais, 22)), rows(appWidgetId))

        // Thursday 9 Adar II: Ta'anit Esther is on Monday.
        setClock("2027-03-18 10:00:00")
        val fast = zmanim(31.778, 35.235, "2027-03-22")
        // A fast takes both its entry (alosHashachar, 5) and its exit (tzais, 22) from the fast
        // day itself, not from its eve.
        assertEquals(listOf("השבוע מתקיים צום: תענית אסתר", "כניסת הצום: " + hhmm(fast.alosHashachar, 5),
            "צאת הצום: " + hhmm(fast.tzais, 22)), rows(appWidgetId))
    }
}
