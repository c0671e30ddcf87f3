/*
 * Tests the day-event widget under Robolectric in two ways. The first test sets the location and a
 * clock on a Friday morning, then creates a widget through the shadow widget manager. It checks
 * each text view of the layout against expected strings, some built with the zmanim and hhmm
 * helpers for that Friday and the next day. The second test sends the enable and disable
 * broadcasts straight to a new DayEventWidget and reads the entry under 8 in alarms().
 */
package com.lanlera.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import com.lanlera.R
import com.lanlera.alarms
import com.lanlera.app
import com.lanlera.at
import com.lanlera.hhmm
import com.lanlera.jerusalem
import com.lanlera.minute
import com.lanlera.setClock
import com.lanlera.zmanim
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DayEventWidgetTest {
    @Test
    fun showsTheHebrewDateTheFridayEventsAndTheDaysToTheNextFast() {
        jerusalem()
        setClock("2027-03-12 10:00:00")
        val host = shadowOf(AppWidgetManager.getInstance(app))

        val view = host.getViewFor(host.createWidget(DayEventWidget::class.java, R.layout.widget_day_event))

        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        assertEquals("יום ששי", text(R.id.DayOfWeek))
        assertEquals("ג׳", text(R.id.DayOfMonth))
        assertEquals("אדר ב׳ תשפ״ז", text(R.id.Month))
        assertEquals("פרשה: פקודי", text(R.id.EventOne))
        assertEquals("כניסת שבת: " + hhmm(zmanim(31.778, 35.235, "2027-03-12").sunset, -37), text(R.id.EventTwo))
        assertEquals("יציאת שבת: " + hhmm(zmanim(31.778, 35.235, "2027-03-13").sunset, 22), text(R.id.EventThree))
        // Ta'anit Esther, 13 Adar II, is ten days on.
        assertEquals("עוד 10 ימים מתקיים תענית אסתר", text(R.id.Next))
    }

    @Test
    fun enablingSetsTheRefreshAlarmAndDisablingRemovesIt() {
        setClock("2027-03-12 10:00:00")
        DayEventWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        // Enabling at 10:00 must leave an entry under 8 whose minute is the following 00:00, the
        // next change of day.
        assertEquals(at("2027-03-13 00:00"), alarms()[8]!!.minute)

        DayEventWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        // Android sends DISABLED when the last widget of this provider goes, and after it no entry
        // under 8 may remain.
        assertNull(alarms()[8])
    }
}
