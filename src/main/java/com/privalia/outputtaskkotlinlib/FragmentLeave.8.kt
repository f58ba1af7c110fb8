package com.privalia.outputtaskkotlinlib

import android.graphics.Bitmap
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.general.DayOff
import com.privalia.outputtaskkotlinlib.general.LeaveApproval
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask
import com.privalia.outputtaskkotlinlib.util.myDefaultLocale
import com.privalia.srimaxutility.EventCallback
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter

class FragmentLeave : ParentFragment(), EventCallback, FragmentCallback {

    private lateinit var btnCancelRequest: Button
    private lateinit var btnResponseDelete: Button
    private lateinit var imgViewAvatar: ImageView
    private lateinit var imgViewResponseStatus: ImageView
    private lateinit var task: TaskEditProperties
    private lateinit var txtViewApprover: TextView
    private lateinit var txtViewLeaveCategory: TextView
    private lateinit var txtViewName: TextView
    private lateinit var txtViewRequestedDate: TextView
    private lateinit var txtViewResponceNotifyMessage: TextView
    private lateinit var txtViewResponseComment: TextView
    private lateinit var txtViewResponseDate: TextView
    private lateinit var txtViewResponseDayOfWeek: TextView
    private lateinit var txtViewResponseFDate: TextView
    private lateinit var txtViewResponseFDayOfWeek: TextView
    private lateinit var txtViewResponseFinishDayOff: TextView
    private lateinit var txtViewResponseLeaveType: TextView
    private lateinit var txtViewResponseModifiedDate: TextView
    private lateinit var txtViewResponseOriginatedBy: TextView
    private lateinit var txtViewResponseReason: TextView
    private lateinit var txtViewResponseReasonTitle: TextView
    private lateinit var txtViewResponseStartDayOff: TextView
    private lateinit var txtViewResponseStatus: TextView
    private lateinit var viewColorLeaveType: View
    private lateinit var viewResponseComment: RelativeLayout
    private lateinit var viewResponseFDate: LinearLayout
    private lateinit var viewResponseNotifyMessage: RelativeLayout
    private lateinit var viewResponseNotifyUsers: RelativeLayout
    private lateinit var viewResponseStatusDisplay: RelativeLayout
    private lateinit var viewSeparator: View

    // Fills the leave response views with the prepared task data.
    private inner class AsyncLoadResponse : CoroutineAsyncTask<String, Any, Boolean>() {

        private var finishDateStr: String = ""
        private lateinit var dateOfWeekStr: String
        private var finishDayOfWeek: String = ""
        private var startDayOffStr: String = ""
        private var finishDayOffStr: String = ""
        /**
         * Visibility flags start as GONE; only the setup steps switch them to VISIBLE.
         */
        private var sDayOffVisibility = View.GONE
        private var fDayOffVisibility = View.GONE
        private var fDateVisibility = View.GONE
        private lateinit var dateStr: String
        private var leaveDurationStr: String = ""
        private var notifyUsersVisibility = View.GONE
        private var leaveApproval = LeaveApproval.Approved
        private var approverName: String = ""
        private var btnCancelVisibility = View.GONE
        private var btnDeleteVisibility = View.GONE
        private lateinit var name: String
        private lateinit var bmpAvatar: Bitmap
        private lateinit var requestedDateStr: String
        private var modifiedDateStr: String = ""
        private var originatedByStr: String = ""

        /**
         * Every lateinit field read here (name, bmpAvatar, requestedDateStr, dateStr,
         * dateOfWeekStr) must be assigned before this runs, or the read throws.
         */
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)

            txtViewName.text = name
            imgViewAvatar.setImageBitmap(bmpAvatar)
            txtViewRequestedDate.text = requestedDateStr

            val leaveTypeName: String = outputTask.getLeaveTypeName(task.task_status_id, task.remoteServerId)
            txtViewResponseLeaveType.text = leaveTypeName
            viewColorLeaveType.background = getCircleDrawable(
                outputTask.getLeaveTypeColorFromName(leaveTypeName, task.remoteServerId)
            )
            txtViewLeaveCategory.text = leaveDurationStr
            txtViewResponseDate.text    = dateStr
            txtViewResponseDayOfWeek.text    = dateOfWeekStr
            txtViewResponseStartDayOff.text   = startDayOffStr
            txtViewResponseStartDayOff.visibility    = sDayOffVisibility
            // The separator and the finish-date row share one flag, so they appear or hide
            // together.
            viewSeparator.visibility = fDateVisibility
            viewResponseFDate.visibility = fDateVisibility
            txtViewResponseFDate.text = finishDateStr
            txtViewResponseFDayOfWeek.text = finishDayOfWeek
            txtViewResponseFinishDayOff.text = finishDayOffStr
            txtViewResponseFinishDayOff.visibility = fDayOffVisibility
            viewResponseNotifyUsers.visibility = notifyUsersVisibility
            // An empty description hides both the reason title and its text; the text is still
            // assigned below.
            if (task.description.isEmpty()) {
                txtViewResponseReasonTitle.visibility = View.GONE
                txtViewResponseReason.visibility = View.GONE
            }
            txtViewResponseReason.text    = task.description
            // The notify message is shown only when the feature is supported, the message is
            // non-empty, and the viewer either created the request or is its approver.
            val v = if (outputTask.isLeaveNotifyMessageSupport) {
                if (task.notifyMessage.isNotEmpty()) {
                    if (task.isCreatedByMe) {
                        View.VISIBLE
                    } else if (task.isAmApprover)
                        View.VISIBLE
                    else View.GONE
                } else View.GONE
            } else View.GONE
            viewResponseNotifyMessage.visibility = v
            txtViewResponceNotifyMessage.text = task.notifyMessage
            // Empty notes hide the whole comment block; otherwise only the text is set.
            if (task.notes.isEmpty())
                viewResponseComment.visibility = View.GONE
            else
                txtViewResponseComment.text = task.notes
            txtViewResponseStatus.text = leaveApproval.readableName()
            // image() must return a bitmap for every approval state, because the !! throws on
            // null.
            imgViewResponseStatus.setImageBitmap(leaveApproval.image()!!)
            // The approver name goes on its own line under "By".
            txtViewApprover.text = "By\n$approverName"
            txtViewResponseModifiedDate.text = modifiedDateStr
            txtViewResponseOriginatedBy.text = originatedByStr
            btnCancelRequest.visibility = btnCancelVisibility
            btnResponseDelete.visibility = btnDeleteVisibility

            // When the creator is also the assignee, the status block, approver and modified date
            // are all hidden.
            if (task.created_by == task.assignee_id) {
                viewResponseStatusDisplay.visibility = View.GONE
                txtViewApprover.visibility = View.GONE
                txtViewResponseModifiedDate.visibility = View.GONE
            }
        }

        private fun setupWithStartDate() {
            // The task must have a start date, since the !! throws otherwise.
            val startDateTime = task.startDateAsLocalDateTime()!!
            val localDate = startDateTime.toLocalDate()
            dateStr = datePattern2(localDate)
            // "EEEE" gives the full weekday name in the app's default locale.
            dateOfWeekStr = startDateTime.format(DateTimeFormatter.ofPattern("EEEE", myDefaultLocale()))
        }

        private fun setupStartDayOff() {
            val dayOff = task.dayOff()
            // AllDay gives empty text and leaves the label GONE; any other value is shown through
            // userValue().
            startDayOffStr = if (dayOff == DayOff.AllDay) ""
            else {
                sDayOffVisibility = View.VISIBLE
                dayOff.userValue()
            }
        }

        private fun setupFinishDayOff() {
            val dayOff = task.finishDayOff()
            finishDayOffStr = if (dayOff == DayOff.AllDay) ""
            else {
                fDayOffVisibility = View.VISIBLE
                dayOff.userValue()
            }
        }

        /**
         * True once the leave has ended before now. A permission ends at the last instant of its
         * finish day, a day leave at the last instant of its start day, and any other leave at its
         * exact finish date-time.
         */
        private fun isLeaveCrossed(): Boolean {
            val currentDateTime = LocalDateTime.now()

            // LocalTime.MAX moves the time to 23:59:59.999999999 on that date.
            val leaveDateTime: LocalDateTime = if (task.isPermission) task.finishDateAsLocalDateTime()!!.with(LocalTime.MAX)
            else if (task.isDay) {
                task.startDateAsLocalDateTime()!!.with(LocalTime.MAX)
            }
            else task.finishDateAsLocalDateTime()!!
            return leaveDateTime < currentDateTime
        }
    }

}
