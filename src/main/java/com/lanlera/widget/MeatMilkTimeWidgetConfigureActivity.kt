/*
 * Shows the configuration screen when a widget is placed. It reads the widget id from the
 * launching intent, lets the user set meat and chicken hours and a notification checkbox, and
 * saves them in the preferences file the widget reads. Only after a valid save does it run the
 * widget's full update and return RESULT_OK, which completes placement. The companion functions
 * let the provider read the stored hours and delete them when an instance is removed.
 */
package com.lanlera.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.lanlera.R

/**
 * The configuration screen for the [MeatMilkTimeWidget] AppWidget.
 */
class MeatMilkTimeWidgetConfigureActivity : Activity() {
    /**
     * Stays invalid unless the launching intent carries a widget id, in which case onCreate closes
     * the screen.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * On API 26 and up while still optimized, the button opens the battery settings; otherwise the
     * button and both warning texts are hidden.
     */
    private fun updateBatteryWarning(){
        val batteryOptimizationButton: Button = findViewById(R.id.battery_optimization)
        val warningTitle = findViewById<TextView>(R.id.warning_title)
        val warningText = findViewById<TextView>(R.id.warning)
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
            batteryOptimizationButton.setOnClickListener {
                // open the battery optimization settings
                try {
                    val intent = Intent()
                    intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Log.wtf("MeatMilkTimeWidgetConfigureActivity", e)
                }
            }
        } else {
            //no exemption is needed, so the buttons should have no function and hide
            batteryOptimizationButton.visibility = View.GONE
            warningTitle.visibility = View.GONE
            warningText.visibility = View.GONE
        }
    }

    /**
     * Stores one duration as a float under this widget's key for the type, and rewrites the
     * notification flag from the checkbox on each call; toFloat() throws NumberFormatException on
     * bad text, which the add button's catch turns into a toast.
     */
    private fun savePref(context: Context, appWidgetId: Int, type: String, value: String) {
        val notificationCheckBox = findViewById<CheckBox>(R.id.Notification)
        val prefs = context.getSharedPreferences("MeatMilkTimeWidget", Context.MODE_PRIVATE).edit()
        prefs.putFloat("appWidgetNumber_${appWidgetId}_${type}", value.toFloat())
        prefs.putBoolean("appWidgetNumber_${appWidgetId}_notification", notificationCheckBox.isChecked)
        prefs.apply()
    }

    companion object {
        /**
         * Returns the stored hours as text, defaulting to 6. A value stored as an Int makes
         * getFloat throw ClassCastException, so it is read again with getInt; a float 1.5 gives
         * "1.5" and an int 6 gives "6".
         */
        fun loadTime(context: Context, appWidgetId: Int, type: String): String {
            val prefs = context.getSharedPreferences("MeatMilkTimeWidget", Context.MODE_PRIVATE)
            return try {
                prefs.getFloat("appWidgetNumber_${appWidgetId}_$type", 6.0f).toString()
            } catch (e: ClassCastException){
                prefs.getInt("appWidgetNumber_${appWidgetId}_$type", 6).toString()
            }
        }

        /**
         * Removes all three keys that savePref writes for this id.
         */
        fun clearPrefs(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences("MeatMilkTimeWidget", Context.MODE_PRIVATE).edit()
            prefs.remove("appWidgetNumber_${appWidgetId}_meat")
            prefs.remove("appWidgetNumber_${appWidgetId}_chicken")
            prefs.remove("appWidgetNumber_${appWidgetId}_notification")
            prefs.apply()
        }
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set before anything else, so leaving by back or by the early finish below cancels widget
        // placement.
        setResult(RESULT_CANCELED)

        setContentView(R.layout.widget_configure_meat_milk_time)

        val extras = intent.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        val etMeat = findViewById<EditText>(R.id.meatTime)
        val etChicken = findViewById<EditText>(R.id.chickenTime)

        val addButton: Button = findViewById(R.id.add_button)

        etMeat.setText("6")
        etChicken.setText("6")
        addButton.setOnClickListener {
            try {
                // Text such as "0" or "0.00" parses to exactly 0.0 and is rejected; non-numeric
                // text throws and reaches the catch below.
                if (etMeat.text.toString().toDouble() == 0.0
                    || etChicken.text.toString().toDouble() == 0.0
                )
                    Toast.makeText(
                        this, "לא ניתן לקבוע זמן 0", Toast.LENGTH_LONG
                    ).show()
                else {
                    savePref(this, appWidgetId, "meat", etMeat.text.toString())
                    savePref(this, appWidgetId, "chicken", etChicken.text.toString())

                    val appWidgetManager = AppWidgetManager.getInstance(this)
                    // A new provider instance works here because updateWidget uses only its
                    // arguments, not the fields that onReceive sets.
                    MeatMilkTimeWidget().updateWidget(this, appWidgetManager, appWidgetId)

                    val resultValue = Intent()
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    setResult(RESULT_OK, resultValue)
                    finish()
                }
            } catch (e: NumberFormatException) {
                Toast.makeText(this, "מספר לא חוקי", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Runs on every return to the screen, so coming back from the battery settings hides the
     * warning once the exemption is granted.
     */
    override fun onResume() {
        updateBatteryWarning()
        super.onResume()

    }
}
