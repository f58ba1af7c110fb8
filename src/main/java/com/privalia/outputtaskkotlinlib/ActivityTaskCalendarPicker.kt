package com.privalia.outputtaskkotlinlib

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.time.LocalDate

import com.privalia.outputtaskkotlinlib.ui.calendar.CalendarPicker
import com.privalia.srimaxutility.BaseActivity

/**
 * Date range picker of the leave editor. It gets the current range (start required, end
 * optional) and the server whose holidays and non-working days apply, and returns the picked
 * range with RESULT_OK (a single day comes back with start and end equal).
 */
class ActivityTaskCalendarPicker : BaseActivity() {

    companion object {
        const val KEY_START_DATE = "com.privalia.outputtaskkotlinlib.calendar_picker_start_date"
        const val KEY_END_DATE = "com.privalia.outputtaskkotlinlib.calendar_picker_end_date"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val startDate = intent.getSerializableExtra(KEY_START_DATE) as LocalDate?
        val endDate = intent.getSerializableExtra(KEY_END_DATE) as LocalDate?
        val remoteServerId = intent.getStringExtra("com.privalia.outputtaskkotlinlib.remoteServerId") ?: ""

        val calendarPicker = CalendarPicker(this, { start, end ->
            // Nothing picked leaves the caller's range as it was.
            if (start == null || end == null) {
                setResult(Activity.RESULT_CANCELED)
            } else {
                val data = Intent()
                data.putExtra(KEY_START_DATE, start)
                data.putExtra(KEY_END_DATE, end)
                setResult(Activity.RESULT_OK, data)
            }
            finish()
        }, {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }, remoteServerId, startDate, endDate)
        setContentView(calendarPicker.getLayout())
    }
}
