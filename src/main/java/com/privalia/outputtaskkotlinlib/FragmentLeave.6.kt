package com.privalia.outputtaskkotlinlib

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.callbacks.WorkerCallback
import com.privalia.outputtaskkotlinlib.classmodel.Approver
import com.privalia.outputtaskkotlinlib.classmodel.TaskUser
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.database.model.Followers
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.general.LeaveApproval
import com.privalia.outputtaskkotlinlib.holder.SpinnerUserHolder
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.BitmapUtil
import com.privalia.srimaxutility.EventCallback
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class FragmentLeave : ParentFragment(), EventCallback, FragmentCallback {

    private lateinit var parentLayout: RelativeLayout
    private lateinit var inflater: LayoutInflater
    private lateinit var toolbar: Toolbar
    private lateinit var menuItemEdit: MenuItem
    private lateinit var spinnerApprover: Spinner
    private lateinit var spinnerApproverAdapter: ApproverAdapter

    private lateinit var task: TaskEditProperties
    private var approverSelectedIndex: Int = 0

    private var originateLeave: Boolean = false

    private lateinit var txtViewResponseStatus: TextView
    private lateinit var txtViewResponseModifiedDate: TextView
    private lateinit var txtViewApprover: TextView
    private lateinit var imgViewResponseStatus : ImageView
    private lateinit var btnCancelRequest : Button

    private lateinit var chipGroupNotifyUsers: ChipGroup

    private lateinit var editTextReason: EditText
    private lateinit var viewApprover: RelativeLayout
    private var listApprover = ArrayList<Approver>()

    private fun addNotifyUserChip(name: String, bmp: Bitmap, follower: Followers) {
        var nameDisplay = name

        // Any follower whose name equals my display name is shown as "Me".
        if ( name == OutputTask.getInstance().myDisplayName()) {  // This is my name, so we change it to Me
            nameDisplay = "Me"
        }

        val chip = inflater?.inflate(R.layout.layout_task_chip, null) as Chip
        chip?.apply {
            this.tag = follower
            text = nameDisplay

            this.chipIcon = BitmapDrawable(this@FragmentLeave.resources, bmp)

            this.setOnCloseIconClickListener { v ->
                val fmember = v.tag as Followers
                // The follower leaves the task at once. The chip stays on screen through the 250
                // ms fade.
                task.removeFollower(fmember)
                removeChip(v as Chip, chipGroupNotifyUsers, null)
            }

            if (follower.editPermission) {
                isCloseIconVisible = true
            } else {
                isCloseIconVisible = false
            }

        }

        chipGroupNotifyUsers.addView(chip)
    }

    private fun removeChip(chip: Chip, chipgroup: ChipGroup, callback: WorkerCallback?) {
        val anim: Animation = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 250L
        // Fade the chip out, then take it out of its group
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                // Removal waits until the fade ends, so the chip is not pulled out mid-animation.
                chipgroup.removeView(chip)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        chip.startAnimation(anim)
    }

    private fun removeAllNotifyUsersChip() {
        chipGroupNotifyUsers?.removeAllViews();
    }
    private fun addNotifyUser(tUser: TaskUser, addToChip: Boolean = true) {
        // CHeck Member Already Exists or Not
        for (fb in task.allFollowers) {
            // Duplicates are detected by name, not id, so a second user with the same name is
            // refused with a toast.
            if (fb.name == (tUser.name)) {
                ActivityUtil.showToastMessageAsCenter(myActivity, myActivity.resources.getString(R.string.task_already_added))
                return
            }
        }

        val fb = task.addFollower(tUser)

        // Users bring their own avatar, and other entries use the avatar of the follower just
        // created. Both !! throw if those values are null.
        val bmpAvatar = if (tUser.isUser) tUser.bmp_avatar!! else fb!!.avatar
        if (addToChip) {
            addNotifyUserChip(fb!!.name, BitmapUtil.getCroppedBitmap(bmpAvatar), fb)
        }
    }

    private fun getCircleDrawable(color: String): Drawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        // parseColor accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything it cannot parse.
        shape.setColor(Color.parseColor(color))
        return shape
    }
    private fun forceUpdateToCancelled() {
        val approval = LeaveApproval.Cancelled
        txtViewResponseStatus.text = approval.readableName()
        imgViewResponseStatus.setImageBitmap(approval.image())
        txtViewApprover.text = "By\n${getOutputTask().myDisplayName()}"
        // Day, short month, 12-hour time with AM/PM, then short weekday, in the device's default
        // locale and time zone.
        txtViewResponseModifiedDate.text = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd MMM hh:mm a, EEE"))
        btnCancelRequest.visibility = View.GONE
    }

    private fun setupToolbarTitle() {
        toolbar.title = if (task.isPermission) "TimeOff" else "Leave"
    }

    private fun setupToolbar(name: String? = null, showEdit: Boolean = false) {
        // A null name falls back to the same title setupToolbarTitle uses.
        var title = name?: if (task.isPermission) "TimeOff" else "Leave"
        toolbar.title = title

        menuItemEdit.isVisible = showEdit
    }

    private fun showReasons() {
        var list: ArrayList<String> = if (originateLeave) {
            DatabaseAdapter.getInstance().lastOriginatedLeaveReasons()
        } else {
            DatabaseAdapter.getInstance().lastLeaveReasons()
        }
        // An empty history shows an info dialog instead of an empty list.
        if (list.size == 0) {
            ActivityUtil.showDialog(myActivity, "Previous Reason not found.", "Info")

        } else {
            val dialog: AlertDialog.Builder = AlertDialog.Builder(myActivity)
            dialog.setAdapter(CustomArrayAdapter(myActivity, list)) { _dialog, which ->
                editTextReason.setText(list.get(which))
                ActivityUtil.showCustomToast(myActivity, parentLayout, "Reason added.")
            }

            dialog.create().show()
        }
    }

    override fun fragmentKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        // Every key event is reported as handled.
        return true
    }

    private inner class ApproverAdapter: BaseAdapter() {

        override fun getCount(): Int {
            return listApprover.size
        }

        override fun getItem(position: Int): Approver {
            return listApprover.get(position)
        }

        override fun getItemId(position: Int): Long {
            // The id is just the position, so it changes whenever the list is replaced.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView

            var holder : SpinnerUserHolder?
            if (view == null) {
                view = inflater.inflate(R.layout.layout_spinner_dropdown_user, parent, false)
                holder = SpinnerUserHolder(view)
                view.tag = holder
            } else {
                holder = view.tag as SpinnerUserHolder
            }

            val approver = getItem(position)

            holder.txtViewName.text = approver.name

            holder.imgViewAvatar.setImageBitmap(approver.bmpAvatar)

            return view!!
        }
    }

    private inner class AsyncDefaultNotifyUser: CoroutineAsyncTask<Long, Any, ArrayList<TaskUser>>() {

        override fun onPreExecute() {
            super.onPreExecute()

            showLoadingTransparentView(myActivity)
        }

        override fun doInBackground(vararg params: Long?): ArrayList<TaskUser>? {
            var list = getOutputTask().getNotifyUsers(task.assignee_id.toString(), task.remoteServerId)
            // Clears the task's followers before onPostExecute adds them back one by one, so the
            // defaults never stack on old entries.
            task.removeAllNotifyUsers()
            try {
                // Keeps the background step at least one second longer. An interrupt is swallowed
                // and the list is still returned.
                Thread.sleep(1000)
            } catch (ex: Exception) {

            }
            return list
        }

        override fun onPostExecute(result: ArrayList<TaskUser>?) {
            super.onPostExecute(result)
            // A null result leaves the chips as they are. The loading view is dismissed in both
            // cases.
            if (result != null) {
                removeAllNotifyUsersChip()
                if (result.size > 0){
                    for (tUser in result) {
                        addNotifyUser(tUser)
                    }
                }
            }
            dismissLoadingTransparentView()
        }
    }

    private inner class AsyncLoadApprover: CoroutineAsyncTask<String, Int, ArrayList<Approver>>() {

        override fun doInBackground(vararg params: String?): ArrayList<Approver>? {
            return getOutputTask().getAllApprover(task.remoteServerId)
        }

        override fun onPostExecute(result: ArrayList<Approver>?) {
            super.onPostExecute(result)
            if (result != null) {
                // Replaced before the adapter is created, because getCount and getItem read
                // listApprover directly.
                listApprover = result
                if (result.size != 0) {
                    spinnerApproverAdapter = ApproverAdapter()
                    spinnerApprover.adapter = spinnerApproverAdapter

                    // For a new request, reuse the approver of the last leave if still in the list
                    if (task.newTask) {
                        // Only new requests take the last leave's assignee, and only if that id is
                        // in the fresh approver list. Otherwise the current assignee is kept and
                        // checked below.
                        val lastLeave: Task? = DatabaseAdapter.getInstance().getLastLeave()
                        if (lastLeave != null) {
                            val lastApproverId = lastLeave.assignee_id.toString()
                            for (approver in listApprover) {
                                if (approver.userid == lastApproverId) {
                                    task.assignee_id = lastLeave.assignee_id
                                    break
                                }
                            }
                        }
                    }

                    // Approver ids are strings, so the Long assignee is compared in text form,
                    // e.g. 42L matches userid "42".
                    val assigneeId = task.assignee_id.toString()
                    var found = false
                    for ((index, approver) in result.withIndex()) {
                        if (approver.userid == assigneeId) {
                            approverSelectedIndex = index
                            found = true
                            break
                        }
                    }
                    // Assignee is not an approver, fall back to the default approver
                    if (!found) {
                        // getDefaultApprover must return non-null here, or this throws
                        // NullPointerException. approverSelectedIndex is not updated, so the
                        // spinner keeps whatever index it already held.
                        task.assignee_id = getOutputTask().getDefaultApprover(task.remoteServerId)!!.userid.toLong()
                    }

                    spinnerApprover.setSelection(approverSelectedIndex)
                } else {
                    // No approver available, so the leave is self approved
                    task.assignee_id = getOutputTask().myUserId().toLong()
                    task.percentage_complete = LeaveApproval.Approved.userValue()
                    viewApprover.visibility = View.GONE
                }
            }
            // Runs even when result is null, so notify users load after the assignee has been
            // settled either way.
            AsyncNotifyUsers().execute()
        }
    }
}
