package com.privalia.outputtaskkotlinlib

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.database.model.Followers
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.general.LeaveApproval
import com.privalia.outputtaskkotlinlib.general.LeaveDuration
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask
import com.privalia.outputtaskkotlinlib.util.gmtToLocalDateTime
import com.privalia.outputtaskkotlinlib.util.myDefaultLocale
import com.privalia.srimaxutility.BitmapUtil
import com.privalia.srimaxutility.EventCallback
import com.privalia.srimaxutility.PrivaliaDateUtils
import java.time.LocalDate
import java.time.format.DateTimeFormatter

class FragmentLeave : ParentFragment(), EventCallback, FragmentCallback {

    private lateinit var task: TaskEditProperties
    private lateinit var inflater: LayoutInflater
    private lateinit var chipGroupResponseNotifyUsers: ChipGroup

    private var timeFormat = "hh:mm a"

    private inner class AsyncLoadName : CoroutineAsyncTask<String, Any?, Boolean>() {
        private lateinit var name: String

        override fun doInBackground(vararg params: String): Boolean {
            // Remote tasks carry the creator name. Local ones resolve it by user id.
            name = if (task.isRemoteServer)
                task.createdByName
            else
                getOutputTask().getNameForUserid(task.created_by.toString())
            return true
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            setupToolbar(name)
            showLeaveEdit()
        }
    }

    private inner class AsyncLoadResponse : CoroutineAsyncTask<String, Any?, Boolean>() {
        /**
         * Captured once when the task is created, so year comparisons use that moment's date.
         */
        private val today = LocalDate.now()
        private lateinit var name: String
        private var bmpAvatar: Bitmap? = null

        private lateinit var requestedDateStr: String
        private lateinit var dateStr: String
        private lateinit var dateOfWeekStr: String
        private var finishDateStr: String = ""
        private var finishDayOfWeek: String = ""
        private var startDayOffStr: String = ""
        private var finishDayOffStr: String = ""
        private var sDayOffVisibility = View.GONE
        private var fDayOffVisibility = View.GONE
        private var fDateVisibility = View.GONE
        private var leaveDurationStr: String = ""
        private var notifyUsersVisibility = View.GONE
        private var leaveApproval = LeaveApproval.Approved
        private var approverName: String = ""
        private var btnCancelVisibility = View.GONE
        private var modifiedDateStr: String = ""
        private var originatedByStr : String = ""
        private var btnDeleteVisibility = View.GONE

        /**
         * Returns a prefix and a pattern. A time today becomes "Today 02:05 PM, Wed". The year
         * appears only when it differs from today's.
         */
        private fun datePattern1(date: LocalDate): Pair<String, String> {
            return when {
                PrivaliaDateUtils.isYesterday(date) -> Pair("Yesterday ", "$timeFormat, EEE")
                PrivaliaDateUtils.isToday(date) -> Pair("Today ", "$timeFormat, EEE")
                else -> Pair("", if (date.year == today.year) "dd MMM $timeFormat, EEE" else "dd MMM yyyy $timeFormat, EEE")
            }
        }

        /**
         * Other dates in the current year show the month name, for example "05 March". Dates from
         * other years show a numeric day, month and year.
         */
        private fun datePattern2(date: LocalDate): String {
            return when {
                PrivaliaDateUtils.isToday(date) -> return "Today"
                PrivaliaDateUtils.isTomorrow(date) -> return "Tomorrow"
                PrivaliaDateUtils.isYesterday(date) -> return "Yesterday"
                else -> date.format(DateTimeFormatter.ofPattern(if (date.year == today.year) "dd MMMM" else "dd MM yyyy", myDefaultLocale()))
            }
        }

        override fun doInBackground(vararg params: String): Boolean {
            name = if (task.isRemoteServer)
                task.createdByName
            else
                getOutputTask().getNameForUserid(task.created_by.toString())

            bmpAvatar = task.creatorAvatar
            // created_date is a GMT timestamp with milliseconds and a literal 'Z'. It is converted
            // to local time before formatting.
            val createdDate = gmtToLocalDateTime(task.created_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            val createdDateLocalDate = createdDate.toLocalDate()

            val (prefix, pattern) = datePattern1(createdDateLocalDate)
            requestedDateStr = "Requested on " + prefix + createdDate.format(DateTimeFormatter.ofPattern(pattern, myDefaultLocale()))

            if (task.isPermission) {
                setupWithStartDate()
                // Both dates are force-unwrapped, so a permission without a start or finish time
                // throws here.
                val permissionStart = task.startDateAsLocalDateTime()!!
                val permissionFinish = task.finishDateAsLocalDateTime()!!
                // Shows only the time range, for example "09:00 AM - 11:00 AM", because a
                // permission falls within one day.
                startDayOffStr = permissionStart.format(DateTimeFormatter.ofPattern(timeFormat, myDefaultLocale())) + " - " + permissionFinish.format(DateTimeFormatter.ofPattern(timeFormat, myDefaultLocale()))
                sDayOffVisibility = View.VISIBLE
            } else {
                if (task.isDay) {
                    setupWithStartDate()
                    setupStartDayOff()
                } else {
                    fDateVisibility = View.VISIBLE
                    val startDate = task.startDateAsLocalDateTime()!!
                    val endDate = task.finishDateAsLocalDateTime()!!
                    var date = startDate.toLocalDate()
                    dateStr = datePattern2(date)
                    dateOfWeekStr = startDate.format(DateTimeFormatter.ofPattern("EEEE", myDefaultLocale()))
                    date = endDate.toLocalDate()
                    finishDateStr = datePattern2(date)
                    finishDayOfWeek = endDate.format(DateTimeFormatter.ofPattern("EEEE", myDefaultLocale()))

                    setupStartDayOff()
                    setupFinishDayOff()
                }
            }

            leaveDurationStr = "${LeaveDuration.durationFromInt(task.duration).readableName()}"

            // Notify-user chips only for the creator or assignee, and only when there are other followers
            notifyUsersVisibility = run {
                // Fewer than two followers means no chip group at all.
                if (task.allFollowers.size == 0 || task.allFollowers.size == 1) return@run View.GONE
                if (task.isNotCreatedByMe && task.isAmNotAssignee()) return@run View.GONE

                val creatorId = task.created_by.toString()
                for (follower in task.allFollowers) {
                    // The creator never gets a chip, even though the creator is counted in
                    // allFollowers.
                    if (creatorId == follower.user_id.toString()) continue
                    // The argument order must match the casts in onProgressUpdate: index 0 is the
                    // name, 1 the cropped avatar and 2 the Followers object.
                    publishProgress(follower.name, BitmapUtil.getCroppedBitmap(follower.avatar), follower)
                }

                return@run View.VISIBLE
            }

            leaveApproval = LeaveApproval.leaveApproval(task.percentage_complete)
            // Approved, declined and pending states name the assignee. Any other state names the
            // creator.
            approverName = if (leaveApproval == LeaveApproval.Approved || leaveApproval == LeaveApproval.Declined || leaveApproval == LeaveApproval.Pending) {
                if (task.isRemoteServer)
                    task.assigneeName
                else
                    getOutputTask().getNameForUserid(task.assignee_id.toString())
            } else {
                if (task.isRemoteServer)
                    task.createdByName
                else
                    getOutputTask().getNameForUserid(task.created_by.toString())
            }

            // The originator never sees Cancel. Delete stays available until isLeaveCrossed() is
            // true.
            if (task.isOriginatedByMe) {
                btnCancelVisibility = View.GONE
                btnDeleteVisibility = if (isLeaveCrossed()) View.GONE else View.VISIBLE
            } else
                btnCancelVisibility = if (leaveApproval == LeaveApproval.Approved && task.created_by.toString() == getOutputTask().myUserId() && !isLeaveCrossed()) View.VISIBLE else View.GONE

            val lastUpdateDate = task.lastUpdateDateAsLocalDateTime()!!
            val lastUpdateDatelocalDate = lastUpdateDate.toLocalDate()

            val (prefix1, pattern1) = datePattern1(lastUpdateDatelocalDate)
            // No "Requested on" label here, only the prefix and the formatted time.
            modifiedDateStr = prefix1 + lastUpdateDate.format(DateTimeFormatter.ofPattern(pattern1))

            if (task.isOriginatedLeave)
                // The whole if-expression is the right operand of "+". The name comes from the
                // current user's display name, an id lookup, or the name carried on the task, in
                // that order.
                originatedByStr = "created\nby\n" + if (task.isOriginatedByMe) OutputTask.getInstance().myDisplayName() else if (task.isOriginatedByOther) getOutputTask().getNameForUserid(task.originatedBy.toString()) else task.originatedByName

            return true
        }

        /**
         * Runs on the UI thread, so chips are built and added here rather than in doInBackground.
         */
        override fun onProgressUpdate(vararg values: Any?) {
            super.onProgressUpdate(*values)
            val chip = (inflater.inflate(R.layout.layout_task_chip, null) as Chip)
            chip.tag = values[2] as Followers
            chip.text = values[0] as String
            chip.chipIcon = BitmapDrawable(resources, values[1] as Bitmap) as Drawable?
            chip.isCloseIconVisible = false
            chipGroupResponseNotifyUsers.addView(chip)
        }
    }
}
