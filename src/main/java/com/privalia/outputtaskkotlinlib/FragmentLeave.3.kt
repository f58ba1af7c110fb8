package com.privalia.outputtaskkotlinlib

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.classmodel.Approver
import com.privalia.outputtaskkotlinlib.classmodel.TaskUser
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.general.LeaveApproval
import com.privalia.outputtaskkotlinlib.general.LeaveDuration
import com.privalia.outputtaskkotlinlib.util.dateToGMTString
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.EventCallback
import com.privalia.srimaxutility.Util
import com.privalia.srimaxutility.server.Server
import java.time.LocalDateTime
import java.util.ArrayList

class FragmentLeave : ParentFragment(), EventCallback, FragmentCallback {
    // <editor-fold desc="Variables">
    private var originateLeave = false

    private lateinit var leaveTypeNames: Array<String>
    private lateinit var task: TaskEditProperties
    private lateinit var myResources: Resources
    private lateinit var requestTxtViewApprover: TextView
    private lateinit var toolbar: Toolbar
    private lateinit var extra: Intent
    private var userSelectedIndex = 0
    // Request Variables
    private val listApprover = ArrayList<Approver>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val taskId = extra.getLongExtra("com.privalia.outputtaskkotlinlib.taskid", 0L)
        val requestFromServer = extra.getBooleanExtra("com.privalia.outputtaskkotlinlib.requestFromServer", false)
        val remoteServerId = extra.getStringExtra("com.privalia.outputtaskkotlinlib.remoteServerId") ?: ""
        leaveTypeNames = getOutputTask().getAllLeaveTypes(remoteServerId)
        // A task id of 0 means no existing task, so a new leave request is built in the else
        // branch.
        if (taskId != 0L) {
            // Server requests show the read-only form at once and fill it after the async fetch.
            if (requestFromServer) {
                showResponseForm()
                AsyncRequest().execute(taskId)
            } else {
                task = DatabaseAdapter.getInstance().getTaskEditProperties(
                    taskId,
                    "le",
                    remoteServerId
                ) as TaskEditProperties
                // Only the creator's own request that still awaits approval opens in the editable
                // form; every other case is read-only.
                if (task.isCreatedByMe && task.isLeaveApprovePending) {
                    showRequestForm()
                    fillData()
                    setupToolbarTitle()
                } else {
                    showResponseForm()
                    fillResponseData()
                    setupToolbar(amAssigner = task.isAmApprover)
                }
            }
        } else {
            // No task id: start a new leave request
            originateLeave = extra.getBooleanExtra("com.privalia.outputtaskkotlinlib.originateLeave", false)
            showRequestForm()
            btnDelete.visibility = View.GONE
            val height =
                myResources.getDimension(R.dimen.value_util_60).toInt()
            // Width 0 with weight 1 lets Submit fill the row once Delete is hidden.
            btnSubmit.layoutParams =
                LinearLayout.LayoutParams(0, height, 1f)
            task = TaskEditProperties("le")
            task.newTask = true
            task.task_priority = 0
            task.task_status_id = getOutputTask().getDefaultLeaveTypeId(task.remoteServerId)
            task.local_task_id = Util.randomString(10)
            // The default slot is today 10:30 to 10:45 local time, stored as GMT text; at UTC+5:30
            // that gives 05:00:00.000Z to 05:15:00.000Z.
            val time = LocalDateTime.now().withHour(10).withMinute(30).withSecond(0).withNano(0)
            val finishTime = LocalDateTime.now().withHour(10).withMinute(45).withSecond(0).withNano(0)
            task.start_date = dateToGMTString(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            task.finish_date = dateToGMTString(finishTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            task.duration = LeaveDuration.Permission.userValue()
            // In originate mode the current user records leave for a user picked from spinnerUser,
            // and it starts already approved.
            if (originateLeave) {
                task.originateLeave = true
                task.assignee_id = getOutputTask().myUserId().toLong()
                task.percentage_complete = LeaveApproval.Approved.userValue()
                task.originatedBy = task.assignee_id
                requestTxtViewApprover.text = "User"
                spinnerApprover.visibility = View.GONE
                spinnerUser.visibility = View.VISIBLE
                toolbar.setNavigationIcon(R.drawable.icon_task_backarrow_white)
                toolbar.setNavigationOnClickListener { _: View? -> myActivity.finish() }
            } else {
                toolbar.visibility = View.GONE
                val approver = getOutputTask().getDefaultApprover(task.remoteServerId)
                // With no default approver the request is assigned to the current user.
                task.assignee_id = approver?.userid?.toLong() ?: getOutputTask().myUserId().toLong()
            }
            fillData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // unregisterReceiver throws if the receiver was never registered, so the exception is
            // ignored.
            myActivity.unregisterReceiver(receiver)
        } catch (ignored: Exception) {
        }
    }

    /**
     * Always returns false; the screen is closed by close() after a successful submit.
     */
    override fun saveEvent(): Boolean {
        if (!Server.isServerVersion2_0_20_And_Above(
                myActivity,
                getOutputTask().serverVersion(),
                "2.0.20",
                true
            )
        ) return false
        // Whitespace-only reasons are rejected, though submit() stores the reason untrimmed.
        if (editTextReason.text.trim().isEmpty()) {
            ActivityUtil.showToastMessageAsCenter(
                myActivity,
                myResources.getString(R.string.leave_reason_is_empty)
            )
            return false
        }
        if (task.newTask) {
            if (task.originateLeave) {
                // userSelectedIndex must point inside listApprover; an empty list throws here.
                val approver = listApprover[userSelectedIndex]
                val taskUser = TaskUser()
                taskUser.userid = approver.userid
                taskUser.name = approver.name
                taskUser.bmp_avatar = approver.bmpAvatar
                addNotifyUser(taskUser,false)
            } else {
                addNotifyUser(getOutputTask().myAsTaskUser, false)
                // Self-assigned requests, from the fallback above, are approved directly.
                if (task.isAmAssignee) {
                    task.leaveApproved()
                }
            }
        }

        // The task is sent before the screen closes so the edited fields are read while still
        // present.
        submit()
        close()
        return false
    }

    override fun updateUI() {
        // The listener is detached before clearing and re-checking, so restoring the saved
        // duration never calls durationChanged.
        radioGroupDuration.setOnCheckedChangeListener(null)
        radioGroupDuration.clearCheck()
        var checkId: Int
        // The new listener is attached only after check(), so the programmatic check below never
        // reaches it; a true flag would swallow the next user change.
        checkedByProgram = false
        when (LeaveDuration.durationFromInt(task.duration)) {
            LeaveDuration.Leave -> {
                updateLeaveTxtView()
                checkId = R.id.layout_leave_radiobtn_leave
            }

            else -> {
                updatePermissionTxtView()
                checkId =  R.id.layout_leave_radiobtn_permission
            }
        }
        radioGroupDuration.check(checkId)
        // While checkedByProgram is true, exactly one change event is ignored and the flag resets,
        // so later taps reach durationChanged.
        radioGroupDuration.setOnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
            if (checkedByProgram) {
                checkedByProgram = false
                return@setOnCheckedChangeListener
            }
            durationChanged(checkedId)
        }
    }

    private var checkedByProgram = false

    // </editor-fold>
    private fun submit() {
        task.description = editTextReason.text.toString()
        task.notifyMessage = editTextNotifyMessage.text.trim().toString()
        task.saveToServer()
    }

    private fun deleteEvent() {
        val msg = if (task.isPermission) "Delete TimeOff ?" else "Delete Leave ?"
        ActivityUtil.showConfirmationDialog(
            myActivity,
            null,
            msg,
            resources.getString(R.string.task_delete),
            resources.getString(R.string.task_cancel)
        ) { dialog: DialogInterface?, which: Int ->
            task.delete()
            close()
        }
    }

    // <editor-fold desc="==========Leave End==========">
    private lateinit var scrollViewRequest: ScrollView
    private lateinit var scrollViewResponse: ScrollView
    private lateinit var btnDelete: Button
    private lateinit var btnSubmit: Button
    private lateinit var radioGroupDuration: RadioGroup
    private lateinit var spinnerApprover: Spinner
    private lateinit var spinnerUser: Spinner
    private lateinit var editTextNotifyMessage: EditText
    private lateinit var editTextReason: EditText

    private fun showRequestForm() {
        scrollViewRequest.visibility = View.VISIBLE
        scrollViewResponse.visibility = View.GONE
    }

    private fun showResponseForm() {
        btnSubmit.visibility = View.GONE
        btnDelete.visibility = View.GONE
        scrollViewRequest.visibility = View.GONE
        scrollViewResponse.visibility = View.VISIBLE
    }
    // </editor-fold>
}
