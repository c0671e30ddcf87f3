/*
 * Drives the meat-and-milk countdown widget end to end under Robolectric.
 * ComponentWidgetManagerShadow makes updates sent by provider, and partial updates, reach the
 * views the host keeps. Each test creates a widget and saves its hours through the configure
 * screen. It then clicks views in the host's widget view and fires the alarm under 10 to step the
 * countdown, checking the text, the alarm and the notification after each step. The main looper is
 * idled after every click and tick so that posted work is done before anything is read.
 */
package com.lanlera.widget

import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.lanlera.R
import com.lanlera.alarmManager
import com.lanlera.alarms
import com.lanlera.app
import com.lanlera.at
import com.lanlera.minute
import com.lanlera.setClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ComponentWidgetManagerShadow::class])
class MeatMilkTimeWidgetTest {
    /**
     * Getters rather than stored values, so each use reads the shadow and preferences of the
     * current test's application.
     */
    private val host get() = shadowOf(AppWidgetManager.getInstance(app))
    private val store get() = app.getSharedPreferences("MeatMilkTimeWidget", Context.MODE_PRIVATE)

    /**
     * Sets what PowerManager reports for this package. The widget's answer to a click depends on
     * this exemption.
     */
    private fun exempt(ignoring: Boolean) =
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, ignoring)

    /** The host opens the configure screen for a widget id. */
    private fun configure(appWidgetId: Int) = Robolectric.buildActivity(MeatMilkTimeWidgetConfigureActivity::class.java,
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get()

    /**
     * Fills both hour fields and the notify box, then presses add. An invalid entry keeps the
     * screen open and shows a toast instead, as the third test checks.
     */
    private fun Activity.save(meat: String, chicken: String, notify: Boolean = false) {
        findViewById<EditText>(R.id.meatTime).setText(meat)
        findViewById<EditText>(R.id.chickenTime).setText(chicken)
        findViewById<CheckBox>(R.id.Notification).isChecked = notify
        findViewById<Button>(R.id.add_button).performClick()
    }

    /**
     * Clicks a view inside the host's view of the widget, then lets anything the click posted to
     * the main thread run.
     */
    private fun click(appWidgetId: Int, button: Int) {
        host.getViewFor(appWidgetId).findViewById<View>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fires the alarm under 10 as the system would at its time. The !! throws NullPointerException
     * if no such alarm is set.
     */
    private fun tick() {
        shadowOf(alarmManager).fireAlarm(alarms()[10]!!)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(appWidgetId: Int) = host.getViewFor(appWidgetId).findViewById<TextView>(R.id.appwidget_text).text.toString()

    @Test
    fun clicksCountDownByTheMinuteAndTheEndResetsAndNotifies() {
        // Thirty seconds before midnight, so the first minute boundary falls on the next day.
        setClock("2027-03-10 23:59:30")
        exempt(true)
        val appWidgetId = host.createWidget(MeatMilkTimeWidget::class.java, R.layout.widget_meat_milk_time)
        configure(appWidgetId).save("6", "0.05", notify = true)

        click(appWidgetId, R.id.meatButton)
        assertEquals("נותרו עוד: 6:00\nשעות", text(appWidgetId))
        // A minute on is past midnight; the alarm fires then, even while the phone dozes.
        assertEquals(at("2027-03-11 00:00"), alarms()[10]!!.minute)
        assertTrue(alarms()[10]!!.allowWhileIdle)
        // The home screen rebuilds the widget from the views it keeps: the clicks still work.
        host.reconstructWidgetViewAsIfPhoneWasRotated(appWidgetId)
        assertEquals("נותרו עוד: 6:00\nשעות", text(appWidgetId))
        tick()
        // One tick takes a minute off: 6:00 becomes 5:59.
        assertEquals("נותרו עוד: 5:59\nשעות", text(appWidgetId))
        click(appWidgetId, R.id.meatImage)
        // Clicking the meat image stops the countdown: the text resets and the alarm is removed.
        assertEquals("אינך בשרי", text(appWidgetId))
        assertNull(alarms()[10])

        // Chicken is set to 0.05 hours: three minutes.
        click(appWidgetId, R.id.chickenButton)
        assertEquals("נותרו עוד: 0:03\nשעות", text(appWidgetId))
        tick()
        tick()
        // Two ticks from 0:03 leave less than a minute, and no notification is posted yet.
        assertEquals("נותרה פחות מדקה", text(appWidgetId))
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10))
        // The process was restarted for the last tick: what it held in memory is gone.
        ReflectionHelpers.setStaticField(MeatMilkTimeWidget::class.java, "notificationEnabled", false)
        // The countdown must still notify after the restart, so the notify choice has to come back
        // from what was saved, not from that field.
        tick()
        assertEquals("אינך בשרי", text(appWidgetId))
        // The end resets the text, posts a notification under id 10 and leaves no alarm behind.
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10))
        assertNull(alarms()[10])
    }

    @Test
    fun aClickWithoutTheBatteryExemptionAsksForIt() {
        exempt(false)
        val appWidgetId = host.createWidget(MeatMilkTimeWidget::class.java, R.layout.widget_meat_milk_time)

        click(appWidgetId, R.id.meatButton)

        // Without the exemption, a click opens the battery optimization settings and shows a
        // prompt on the widget instead of counting, so no alarm is set.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        assertEquals("יש לבטל אופטימיזצית סוללה", text(appWidgetId))
        assertNull(alarms()[10])
    }

    @Test
    fun configureScreenSavesValidHoursOnlyAndDeletingClearsThem() {
        exempt(false)
        val appWidgetId = host.createWidget(MeatMilkTimeWidget::class.java, R.layout.widget_meat_milk_time)
        val screen = configure(appWidgetId)
        // A new widget's screen starts with 6 meat hours, and the warning shows while the
        // exemption is off.
        assertEquals("6", screen.findViewById<EditText>(R.id.meatTime).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.warning).visibility)

        // Zero and a non-number are each refused with a toast; nothing is stored and the screen
        // stays open.
        screen.save("0", "3")
        assertEquals("לא ניתן לקבוע זמן 0", ShadowToast.getTextOfLatestToast())
        screen.save("abc", "3")
        assertEquals("מספר לא חוקי", ShadowToast.getTextOfLatestToast())
        assertTrue(store.all.isEmpty())
        assertFalse(screen.isFinishing)

        screen.save("4.5", "3", notify = true)
        // Hours are stored as floats under the widget id, so 4.5 stays 4.5.
        assertEquals(4.5f, store.getFloat("appWidgetNumber_${appWidgetId}_meat", 0f))
        assertEquals(3f, store.getFloat("appWidgetNumber_${appWidgetId}_chicken", 0f))
        assertTrue(store.getBoolean("appWidgetNumber_${appWidgetId}_notification", false))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(appWidgetId, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))

        // The DELETED broadcast carries the id, and the keys stored for that id are removed.
        MeatMilkTimeWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        assertFalse(store.contains("appWidgetNumber_${appWidgetId}_meat"))
        assertFalse(store.contains("appWidgetNumber_${appWidgetId}_chicken"))
    }
}
