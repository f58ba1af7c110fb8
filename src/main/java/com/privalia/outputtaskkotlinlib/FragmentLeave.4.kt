package com.privalia.outputtaskkotlinlib

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.classmodel.Approver
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.general.LeaveDuration
import com.privalia.outputtaskkotlinlib.util.dateToGMTString
import com.privalia.srimaxutility.EventCallback
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.ArrayList

class FragmentLeave : ParentFragment(), EventCallback, FragmentCallback {
    private lateinit var task: TaskEditProperties
    private lateinit var btnDelete: Button
    private lateinit var btnSubmit: Button
    private lateinit var radioBtnLeave: RadioButton
    private lateinit var spinnerLeaveType: Spinner
    private lateinit var spinnerLeaveTypeAdapter: LeaveTypeDropDownAdapter
    private lateinit var editTextReason: EditText
    private lateinit var editTextNotifyMessage: EditText
    private lateinit var txtViewDayMonth: TextView
    private lateinit var txtViewDayWeek: TextView
    private lateinit var viewNotifyMessage: RelativeLayout

    private var permissionInfo: DateInfo? = null
    private var oneDayLeaveInfo: DateInfo? = null
    private var checkedByProgram = false
    private var listApprover = ArrayList<Approver>()
    private var originateLeave = false
    private var userSelectedIndex = 0
    private var approverSelectedIndex = 0
    private lateinit var leaveTypeNames: Array<String>

    // Saved start and finish times, restored when switching between leave and permission
    private class DateInfo {
        // Only the time of day of these values is used when restoring; the dates come from the
        // task.
        lateinit var startDate: LocalDateTime
        lateinit var finishDate: LocalDateTime
    }

    private fun fillData() {
        spinnerLeaveTypeAdapter = LeaveTypeDropDownAdapter()
        this.spinnerLeaveType.adapter = spinnerLeaveTypeAdapter
        val dataAccess = outputTask
        val leaveTypeName =
            dataAccess.getLeaveTypeName(this.task.task_status_id, this.task.remoteServerId)
        this.spinnerLeaveType.setSelection(leaveTypeNames.indexOf(leaveTypeName))
        val startDate: LocalDate? = task.startDateAsLocalDateTime()?.toLocalDate()
        val endDate: LocalDate? = task.finishDateAsLocalDateTime()?.toLocalDate()
        updateDateDisplay(startDate, endDate)
        val leaveDuration = LeaveDuration.durationFromInt(task.duration)
        showDateView(leaveDuration)
        updateUI()
        // In the originating flow the spinner lists users; otherwise it lists approvers.
        if (originateLeave) {
            AsyncLoadUser().execute()
        } else {
            AsyncLoadApprover().execute()
        }
        editTextReason.setText(task.description)
        if (this.outputTask.isLeaveNotifyMessageSupport()) {
            editTextNotifyMessage.setText(task.notifyMessage)
        } else {
            // The notify message row is hidden when the service does not support it.
            viewNotifyMessage.visibility = View.GONE
        }
        // Only a one-day leave is backed up, so a multi-day range is never restored later. A
        // permission is always backed up.
        when (leaveDuration) {
            LeaveDuration.Leave -> {
                if (task.isDay()) backupLeaveDate()
            }

            LeaveDuration.Permission -> backupPermissionDates()
        }
    }

    private fun fillResponseData() {
        AsyncLoadResponse().execute()
    }

    private fun showLeaveEdit() {
        showRequestForm()
        fillData()
        btnDelete.visibility = View.VISIBLE
        btnSubmit.visibility = View.VISIBLE
    }

    private fun backupPermissionDates() {
        val info = DateInfo()
        // Both task dates must be present here, or the non-null assertions throw.
        info.startDate = task.startDateAsLocalDateTime()!!
        info.finishDate = task.finishDateAsLocalDateTime()!!
        permissionInfo = info
    }

    private fun backupLeaveDate() {
        val info = DateInfo()
        info.startDate = task.startDateAsLocalDateTime()!!
        info.finishDate = task.finishDateAsLocalDateTime()!!
        oneDayLeaveInfo = info
    }

    private fun restoreFromDateInfo(info: DateInfo) {
        val localTime = info.startDate.toLocalTime()
        val startDate = task.startDateAsLocalDateTime()!!
            .withHour(localTime.hour).withMinute(localTime.minute).withSecond(0).withNano(0)
        // Only the hour and minute come from the backup; the date stays the task's current one,
        // and seconds and nanos are zeroed. A backup start of 09:30 applied to a current start of
        // 14:05:12 gives 09:30:00.000 on the current day.
        task.start_date = startDate.dateToGMTString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val localTime1 = info.finishDate.toLocalTime()
        val endDate = task.finishDateAsLocalDateTime()!!
            .withHour(localTime1.hour).withMinute(localTime1.minute).withSecond(0).withNano(0)
        task.finish_date = endDate.dateToGMTString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    private fun leaveTypeChanged(position: Int) {
        val leaveTypeName = leaveTypeNames[position]
        val leaveTypeId =
            outputTask.getLeaveTypeId(leaveTypeName, task.remoteServerId)
        // The id is written only when it differs from the current status.
        if (task.task_status_id != leaveTypeId) {
            task.task_status_id = leaveTypeId
        }
    }

    private fun durationChanged(checkedId: Int) {
        val leaveDuration: LeaveDuration
        if (checkedId == R.id.layout_leave_radiobtn_leave) {
            if (oneDayLeaveInfo == null) {
                setupLeaveDate()
            } else oneDayLeaveInfo?.let {
                restoreFromDateInfo(it)
            }
            leaveDuration = LeaveDuration.Leave
        } else {
            if (permissionInfo == null) {
                setupPermissionDate()
            } else {
                // A range is collapsed to one date first, so the restored permission times apply
                // within a single day.
                if (!task.isDay()) {
                    task.resetToOneDate()
                    val startDate = task.startDateAsLocalDateTime()!!.toLocalDate()
                    val endDate = task.finishDateAsLocalDateTime()!!.toLocalDate()
                    updateDateDisplay(startDate, endDate)
                }
                permissionInfo?.let { restoreFromDateInfo(it) }
            }
            leaveDuration = LeaveDuration.Permission
        }
        // The duration is written and the date view redrawn only when the choice differs from the
        // stored one.
        if (leaveDuration.userValue() != task.duration) {
            task.duration = leaveDuration.userValue()
            showDateView(leaveDuration)
        }
    }

    private fun approverChanged(position: Int) {
        // Picking the same position again does nothing. A new approver reloads the default notify
        // users.
        if (approverSelectedIndex != position) {
            task.assignee_id = listApprover[position].userid.toLong()
            approverSelectedIndex = position
            AsyncDefaultNotifyUser().execute()
        }
    }

    private fun userChanged(position: Int) {
        if (userSelectedIndex != position) {
            // The position indexes listApprover, which also holds the user entries.
            task.created_by = listApprover[position].userid.toLong()
            userSelectedIndex = position
        }
    }

    private fun changeDurationToLeave() {
        // Raised before the radio button changes, marking this check as made by code rather than
        // by the user.
        checkedByProgram = true
        radioBtnLeave.isChecked = true
        task.duration = LeaveDuration.Leave.userValue()
        showDateView(LeaveDuration.Leave)
    }

    private fun showDateView(leaveDuration: LeaveDuration) {
        when (leaveDuration) {
            LeaveDuration.Permission -> {
                showPermissionView()
            }

            LeaveDuration.Leave -> {
                if (task.isDay()) {
                    showOneDayView()
                    updateOneDayTxtView()
                } else {
                    showRangeView()
                    updateRangeTxtView()
                }
            }
        }
    }

    private fun setUpdate(startDate: LocalDate?, endDate: LocalDate?) {
        when {
            // A missing end date is handled as a one-day selection on startDate.
            startDate == null || endDate == null -> {
                val leaveDuration = task.leaveDuration()
                task.start_date =
                    convertToGMTStringFrom(startDate!!, task.start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                // A permission keeps its times: finish is rebuilt from the existing finish_date,
                // while a leave's finish is set to midnight of the same day.
                if (leaveDuration == LeaveDuration.Permission) {
                    task.finish_date =
                        convertToGMTStringFrom(startDate, task.finish_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                } else {
                    task.finish_date = startDate.atStartOfDay().dateToGMTString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                }
                showDateView(leaveDuration)
            }

            // A span of several days cannot stay a permission, so the duration is switched to
            // leave.
            !startDate.isEqual(endDate) -> {
                task.start_date = startDate.atStartOfDay().dateToGMTString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                task.finish_date = endDate.atStartOfDay().dateToGMTString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                if (task.leaveDuration() == LeaveDuration.Permission) changeDurationToLeave()
                else showDateView(LeaveDuration.Leave)
            }

            else -> {
                val leaveDuration = task.leaveDuration()
                task.start_date =
                    convertToGMTStringFrom(startDate, task.start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                if (leaveDuration == LeaveDuration.Permission) {
                    task.finish_date =
                        convertToGMTStringFrom(startDate, task.finish_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                } else {
                    task.finish_date = startDate.atStartOfDay().dateToGMTString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                }
                showDateView(leaveDuration)
            }
        }
        updateDateDisplay(startDate, endDate)
    }

    private fun updateDateDisplay(startDate: LocalDate?, endDate: LocalDate?) {
        if (startDate != null && endDate != null && !startDate.isEqual(endDate)) {
            val dayMonth = when {
                // Across different years both ends show the numeric month and the year. Within one
                // year they show day and short month.
                startDate.year != endDate.year -> "dd MM yyyy"
                else -> "dd MMM"
            }
            val start = formatLeaveDate(startDate, dayMonth)
            val end = formatLeaveDate(endDate, dayMonth)
            txtViewDayMonth.text = "$start - $end"
            txtViewDayWeek.text = "${formatLeaveWeek(startDate)} - ${formatLeaveWeek(endDate)}"
        } else if (startDate != null) {
            // A single date shows the year only when it is not the current year. When both dates
            // are null the text is left unchanged.
            val dayMonth =
                if (startDate.year != LocalDate.now().year) "dd MMM yyyy" else "dd MMMM"
            txtViewDayMonth.text = formatLeaveDate(startDate, dayMonth)
            txtViewDayWeek.text = formatLeaveWeek(startDate)
        }
    }
}
