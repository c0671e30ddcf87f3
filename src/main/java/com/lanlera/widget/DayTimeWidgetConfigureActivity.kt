package com.lanlera.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout

import com.lanlera.R

/**
 * The configuration screen for the [DayTimeWidget] AppWidget: one checkbox for each row that
 * [DayTimeRemoteViewsFactory] can show.
 */
class DayTimeWidgetConfigureActivity : Activity() {
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        // Set first so that backing out cancels placing the widget.
        setResult(RESULT_CANCELED)

        setContentView(R.layout.widget_configure_day_time)

        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Checkbox n (from 1) is row n, saved under the key that isItemEnabled reads.
        val rows: LinearLayout = findViewById(R.id.rows)
        val checkBoxes = resources.getStringArray(R.array.day_time_rows).map { label ->
            CheckBox(this).apply {
                text = label
                rows.addView(this)
            }
        }

        findViewById<Button>(R.id.add_button).setOnClickListener {
            val prefs = getSharedPreferences("DayTimeWidget", Context.MODE_PRIVATE).edit()
            checkBoxes.forEachIndexed { index, checkBox ->
                prefs.putBoolean("appWidgetNumber_${appWidgetId}_Time${index + 1}", checkBox.isChecked)
            }
            prefs.apply()

            DayTimeWidget().updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId)

            val resultValue = Intent()
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            setResult(RESULT_OK, resultValue)
            finish()
        }
    }
}
