package com.privalia.outputtaskkotlinlib

import android.app.TimePickerDialog
import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.PopupMenu
import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.general.DayOff
import com.privalia.outputtaskkotlinlib.util.dateToGMTString
import com.privalia.outputtaskkotlinlib.util.gmtToLocalDateTime
import com.privalia.srimaxutility.EventCallback
import com.privalia.srimaxutility.PrivaliaDateUtils
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

class FragmentLeave : ParentFragment(), EventCallback,
    FragmentCallback {

    private lateinit var viewOneDay: RelativeLayout
    private lateinit var viewPermission: RelativeLayout
    private lateinit var viewRange: RelativeLayout

    private lateinit var txtViewTimeFrom: TextView
    private lateinit var txtViewTimeTo: TextView
    private lateinit var txtViewAllDay: TextView
    private lateinit var txtViewFirstHalf: TextView
    private lateinit var txtViewSecondHalf: TextView
    private lateinit var txtViewRangeFrom: TextView
    private lateinit var txtViewRangeTo: TextView
    private lateinit var txtViewRangeFromHalfDay: TextView
    private lateinit var txtViewRangeToHalfDay: TextView


    private lateinit var task: TaskEditProperties
    /**
     * This is a 12-hour clock with an AM/PM marker, used for the permission start and finish
     * labels.
     */
    private var timeFormat = "hh:mm a"

    // Registered at construction.
    private val calendarPicker: ActivityResultLauncher<Intent>


    private fun formatLeaveDate(date: LocalDate, pattern: String): String {
        // A relative label wins over the pattern for yesterday, today and tomorrow.
        return if (PrivaliaDateUtils.isToday(date)) "Today" else if (PrivaliaDateUtils.isTomorrow(date)) "Tomorrow" else if (PrivaliaDateUtils.isYesterday(date)) "Yesterday" else date.format(
            DateTimeFormatter.ofPattern(pattern)
        )
    }

    private fun formatLeaveWeek(date: LocalDate): String {
        // The locale is fixed to English, so weekday names ignore the device language.
        return date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
    }


    private fun convertToGMTStringFrom(
        localDate: LocalDate, strDateTimeAsGMT: String, format: String
    ): String {
        // An empty GMT string counts as midnight. Otherwise the time of day from that string is
        // kept and moved onto localDate, so only the date changes.
        val localTime: LocalTime =
            if (strDateTimeAsGMT.isEmpty()) LocalTime.of(0, 0) else (gmtToLocalDateTime(
                strDateTimeAsGMT, format
            ).toLocalTime()!!)
        val localDateTime = LocalDateTime.of(localDate, localTime)
        return dateToGMTString(localDateTime, format)
    }

    /**
     * Only one of the permission, one-day and range views is visible at a time.
     */
    private fun showPermissionView() {
        viewPermission.visibility = View.VISIBLE
        viewOneDay.visibility = View.GONE
        viewRange.visibility = View.GONE
    }


    private fun showOneDayView() {
        viewPermission.visibility = View.GONE
        viewOneDay.visibility = View.VISIBLE
        viewRange.visibility = View.GONE
    }

    private fun showRangeView() {
        viewPermission.visibility = View.GONE
        viewOneDay.visibility = View.GONE
        viewRange.visibility = View.VISIBLE
    }


    private fun openCalendarPicker() {
        val startDate = task.startDateAsLocalDateTime()?.toLocalDate()
        val finishDate = task.finishDateAsLocalDateTime()?.toLocalDate()
        val intent = Intent(getMyActivity(), ActivityTaskCalendarPicker::class.java)
        // A start date is required here. The end-date extra is sent only when the task has a
        // finish date.
        intent.putExtra("com.privalia.outputtaskkotlinlib.calendar_picker_start_date", startDate!!)
        intent.putExtra("com.privalia.outputtaskkotlinlib.remoteServerId", task.remoteServerId)
        if (finishDate != null) {
            intent.putExtra("com.privalia.outputtaskkotlinlib.calendar_picker_end_date", finishDate)
        }
        calendarPicker.launch(intent)
    }


    /**
     * The selection is drawn first, then the task is updated, then the new state is backed up. The
     * first-half and second-half handlers follow the same order.
     */
    private fun allDaySelected() {
        selectedAllDayView()
        task.dayOffAllDay()
        backupLeaveDate()
    }

    /**
     * Exactly one of the three segments gets a selected drawable. The outer segments keep their
     * rounded left and right shapes.
     */
    private fun selectedAllDayView() {
        txtViewAllDay.setBackgroundResource(R.drawable.task_round_left_selected)
        txtViewFirstHalf.setBackgroundResource(R.drawable.task_round_zero)
        txtViewSecondHalf.setBackgroundResource(R.drawable.task_round_right)
    }


    private fun firstHalfSelected() {
        selectedFirstHalfView()
        task.dayFirstHalfDay()
        backupLeaveDate()
    }

    private fun selectedFirstHalfView() {
        txtViewAllDay.setBackgroundResource(R.drawable.task_round_left)
        txtViewFirstHalf.setBackgroundResource(R.drawable.task_round_zero_selected)
        txtViewSecondHalf.setBackgroundResource(R.drawable.task_round_right)
    }


    private fun secondHalfSelected() {
        selectedSecondHalfView()
        task.daySecondHalfDay()
        backupLeaveDate()
    }

    private fun selectedSecondHalfView() {
        txtViewAllDay.setBackgroundResource(R.drawable.task_round_left)
        txtViewFirstHalf.setBackgroundResource(R.drawable.task_round_zero)
        txtViewSecondHalf.setBackgroundResource(R.drawable.task_round_right_selected)
    }

    // Proposes a 15 minute permission starting at the next full hour.
    private fun setupPermissionDate() {
        // Seconds and nanos are dropped so the proposed start lands exactly on the hour. For
        // example, 10:20:37 becomes 10:20, then 11:00 to 11:15; 10:00 becomes 11:00 to 11:15.
        var timeStart = LocalTime.now().withSecond(0).withNano(0)

        var timeFinish: LocalTime
        if (timeStart.minute == 0) {
            timeFinish = timeStart.plusHours(1).plusMinutes(15)
            timeStart = timeStart.plusHours(1)
        } else {
            val minuteDiff = 60 - timeStart.minute
            timeStart = timeStart.plusMinutes(minuteDiff.toLong())
            timeFinish = timeStart.plusMinutes(15)
        }

        // LocalTime arithmetic wraps at midnight without moving the day. If the start ends up
        // after the finish, the slot falls back to 23:00–23:59. In both branches the times are put
        // on the task's existing start date.
        if (timeStart.isAfter(timeFinish)) {
            timeStart = LocalTime.of(23, 0)
            timeFinish = LocalTime.of(23, 59)
            val localDateTime = task.startDateAsLocalDateTime()!!
            val startLocalDateTime = LocalDateTime.of(localDateTime.toLocalDate(), timeStart)
            task.start_date = dateToGMTString(startLocalDateTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            val finishLocalDateTime = LocalDateTime.of(localDateTime.toLocalDate(), timeFinish)
            task.finish_date = dateToGMTString(finishLocalDateTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            updateDateDisplay(localDateTime.toLocalDate(), localDateTime.toLocalDate())
            updatePermissionTxtView()
            backupPermissionDates()
        } else {
            val localDateTime = task.startDateAsLocalDateTime()!!
            val startLocalDateTime = LocalDateTime.of(localDateTime.toLocalDate(), timeStart)
            task.start_date = dateToGMTString(startLocalDateTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            val finishLocalDateTime = LocalDateTime.of(localDateTime.toLocalDate(), timeFinish)
            task.finish_date = dateToGMTString(finishLocalDateTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            updateDateDisplay(localDateTime.toLocalDate(), localDateTime.toLocalDate())
            updatePermissionTxtView()
            backupPermissionDates()
        }
    }

    private fun setupLeaveDate() {
        task.clearStartDateTime()
        // The start time is cleared before it is copied, so a leave always begins as a single day
        // whose finish equals its start.
        task.finish_date = task.start_date
        // The half-day state is shown before the dates are read back for the date display.
        updateLeaveTxtView()
        val startDate = task.startDateAsLocalDateTime()?.toLocalDate()
        val finishDate = task.finishDateAsLocalDateTime()?.toLocalDate()
        updateDateDisplay(startDate, finishDate)
        backupLeaveDate()
    }

    private fun updatePermissionTxtView() {
        updatePermissionFromTxtView()
        updatePermissionToTxtView()
    }

    private fun updatePermissionFromTxtView() {
        // The task must have a start date by the time the permission times are shown.
        val localDateTime = task.startDateAsLocalDateTime()!!
        val txt =
            " ${localDateTime.format(DateTimeFormatter.ofPattern(timeFormat))} "
        txtViewTimeFrom.text = txt
    }

    private fun updatePermissionToTxtView() {
        val localDateTime = task.finishDateAsLocalDateTime()!!
        val txt =
            " ${localDateTime.format(DateTimeFormatter.ofPattern(timeFormat))} "
        txtViewTimeTo.text = txt
    }

    private fun updateLeaveTxtView() {
        if (task.isDay) {
            updateOneDayTxtView()
        } else {
            updateRangeTxtView()
        }
    }

    private fun updateOneDayTxtView() {
        // Any other DayOff value leaves the segment backgrounds as they were.
        when (task.dayOff()) {
            DayOff.AllDay -> {
                selectedAllDayView()
            }
            DayOff.FirstHalf -> {
                selectedFirstHalfView()
            }
            DayOff.SecondHalf -> {
                selectedSecondHalfView()
            }
            else -> {

            }
        }
    }

    private fun updateRangeTxtView() {
        val startLocalDateTime = task.startDateAsLocalDateTime()!!
        val finishLocalDateTime = task.finishDateAsLocalDateTime()!!
        // The year is shown only when the range crosses years. For example, "28 Dec 2024" to "03
        // Jan 2025", but "03 Jan" to "10 Jan".
        if (startLocalDateTime.year != finishLocalDateTime.year) {
            val startDateTxt = startLocalDateTime.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))
            val finishDateTxt =
                finishLocalDateTime.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))

            txtViewRangeFrom.text = startDateTxt
            txtViewRangeTo.text = "to   $finishDateTxt"
        } else {
            val startDateTxt = startLocalDateTime.format(DateTimeFormatter.ofPattern("dd MMM"))
            val finishDateTxt = finishLocalDateTime.format(DateTimeFormatter.ofPattern("dd MMM"))
            txtViewRangeFrom.text = startDateTxt
            txtViewRangeTo.text = "to   $finishDateTxt"
        }
        updateFromHalfDayTxtView()
        updateToHalfDayTxtView()
    }

    private fun updateFromHalfDayTxtView() {
        // The start half is read from dayOff() and the finish half from finishDayOff(). The
        // surrounding spaces pad the label.
        val txt = "  ${task.dayOff().userValue()}  "
        txtViewRangeFromHalfDay.text = txt
    }

    private fun updateToHalfDayTxtView() {
        val txt = "  ${task.finishDayOff().userValue()}  "
        txtViewRangeToHalfDay.text = txt
    }

    private fun setupStartDayFromSecondHalf() {
        task.rangeStartSecondHalfDay()
        updateFromHalfDayTxtView()
    }

    private fun setupStartDayAllDay() {
        task.rangeStartAllDay()
        updateFromHalfDayTxtView()
    }

    private fun setupFinishDayToFirstHalf() {
        task.rangeFinishFirstHalfDay()
        updateToHalfDayTxtView()
    }

    private fun setupFinishDayAllDay() {
        task.rangeFinishAllDay()
        updateToHalfDayTxtView()
    }

    private fun showTimePicker(time: LocalTime, title: String, timeSet: (Int, Int) -> Unit) {
        val timeListener =
            TimePickerDialog.OnTimeSetListener { view: TimePicker?, hour: Int, minute: Int ->
                timeSet(hour, minute)
            }

        // The false flag gives a 12-hour picker, which matches the "hh:mm a" display format.
        val timePickerDialog = TimePickerDialog(
            getMyActivity(), R.style.TimePickerTheme, timeListener, time.hour, time.minute, false
        )
        timePickerDialog.setTitle(title)
        timePickerDialog.show()
    }

    private fun showPopup(view: View, items: Array<String>, listener: PopupMenu.OnMenuItemClickListener) {
        val popup = PopupMenu(getMyActivity(), view)
        val menu = popup.menu
        // Menu items keep the order of the items array.
        for (item in items){
            menu.add(item)
        }
        popup.setOnMenuItemClickListener(listener)
        popup.show()
    }

}
