package com.privalia.outputtaskkotlinlib

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.Spinner
import com.privalia.outputtaskkotlinlib.adapter.UserSuggestionAdapter
import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.classmodel.Approver
import com.privalia.outputtaskkotlinlib.classmodel.TaskUser
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.database.model.Followers
import com.privalia.outputtaskkotlinlib.database.model.Leave
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.holder.LeaveReasonHolder
import com.privalia.outputtaskkotlinlib.holder.SpinnerRowHolder
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.BitmapUtil
import com.privalia.srimaxutility.EventCallback
import com.privalia.srimaxutility.Result
import java.time.LocalDateTime
import org.json.JSONObject

class FragmentLeave : ParentFragment(), EventCallback, FragmentCallback {

    private var originateLeave: Boolean = false

    private lateinit var leaveTypeNames: Array<String>

    private lateinit var inflater: LayoutInflater
    private var listApprover: ArrayList<Approver> = arrayListOf()

    private lateinit var task: TaskEditProperties

    private lateinit var autoCompleteTxtViewNotifyUsers: AutoCompleteTextView
    private lateinit var suggestionAdapterNotifyUsers: UserSuggestionAdapter
    private lateinit var arrayListNotifyUsers: ArrayList<Followers>
    private lateinit var spinnerUser: Spinner

    private lateinit var spinnerApproverAdapter: ApproverAdapter


    inner class AsyncLoadUser : CoroutineAsyncTask<String, Int, ArrayList<Approver>>() {
        override fun doInBackground(vararg params: String): ArrayList<Approver> {
            val list = getOutputTask().getAllApprovedUsers(task.remoteServerId)
            val me = Approver().apply {
                this.name = "Me"
                this.userid = getOutputTask().myUserId()
                this.bmpAvatar = getOutputTask().myAvatar
            }
            list.add(me)

            // The list always holds at least "Me", so sorting only matters when the server
            // returned approvers. "Me" is sorted by name with the rest, not kept first.
            if (list.size > 1) {
                list.sortBy { it.name }
            }

            return list
        }

        override fun onPostExecute(result: ArrayList<Approver>?) {
            super.onPostExecute(result)

            if (result != null) {
                listApprover = result


                if (listApprover.size != 0) {
                    spinnerApproverAdapter = ApproverAdapter()
                    spinnerUser.adapter = spinnerApproverAdapter

                    // The spinner shows listApprover in order, so index 0 is its first row and
                    // created_by starts out matching that row. After sorting by name this may be
                    // "Me" or any other approver.
                    task.created_by = listApprover.get(0).userid.toLong()
                }
            }

            // Notify users load only after approvers finish, even when the result is null, so the
            // two tasks never run at the same time.
            AsyncNotifyUsers().execute()
        }
    }

    private inner class AsyncNotifyUsers : CoroutineAsyncTask<Long?, Any?, Boolean?>() {
        private lateinit var arrayListTUsers: ArrayList<TaskUser>

        override fun doInBackground(vararg params: Long?): Boolean? {
            arrayListTUsers = getOutputTask().getAllTaskUser(false)
            // Departments are added after task users, so suggestions offer both.
            arrayListTUsers.addAll(getOutputTask().allDepartment)

            arrayListNotifyUsers = task.allFollowers

            val currentUserId = getOutputTask().userid

            for (followers in arrayListNotifyUsers) {

                // The current user is compared as a string and gets no chip.
                if (currentUserId == followers.user_id.toString()) {
                    continue
                }

                // Progress values are positional. Code 1 carries name, cropped avatar and follower
                // for a chip, and code 2 carries one TaskUser. onProgressUpdate casts by these
                // positions, so both sides must change together.
                publishProgress(
                    1,
                    followers.name,
                    BitmapUtil.getCroppedBitmap(followers.avatar),
                    followers
                )

            }

            // Preselection runs only for a new task not opened from an originating leave. Existing
            // leaves keep just their own followers.
            if (task.newTask && (!originateLeave)) {
                // Preselect the notify users of a new leave, falling back to the followers of the last leave
                val notifyUsers: List<TaskUser> = getOutputTask().getNotifyUsers(
                    task.assignee_id.toString(),
                    task.remoteServerId
                )


                if (notifyUsers.size > 0) {
                    for (user in notifyUsers) {
                        publishProgress(2, user)
                    }
                } else {
                    // This local task shadows the field, so the fallback reads the last stored
                    // leave, not the one being edited.
                    val task: Task? = DatabaseAdapter.getInstance().lastLeave
                    if (task != null) {
                        for (followers in task.allFollowers) {

                            if (followers.itsMe()) {
                                continue
                            }

                            val newTaskUser = followers.createTaskUser()
                            publishProgress(2, newTaskUser)

                        }
                    }
                }
            }

            return true
        }

        override fun onProgressUpdate(vararg values: Any?) {
            super.onProgressUpdate(*values)


            if ((values[0] as Int) == 1) {
                addNotifyUserChip(
                    values[1] as String,
                    values[2] as Bitmap,
                    values[3] as Followers
                )
            } else {
                addNotifyUser(values[1] as TaskUser)
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)

            // The suggestion adapter is set on the UI thread, only after arrayListTUsers has been
            // filled in the background.
            suggestionAdapterNotifyUsers =
                UserSuggestionAdapter(
                    myActivity,
                    R.layout.layout_task_suggestion_user,
                    arrayListTUsers
                )
            autoCompleteTxtViewNotifyUsers.setAdapter(suggestionAdapterNotifyUsers)
        }
    }


    private inner class AsyncRequest : CoroutineAsyncTask<Long?, Any?, Result?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showLoadingTransparentView(myActivity)
        }

        override fun doInBackground(vararg params: Long?): Result? {
            // With no id passed, the request uses 0.
            return getOutputTask().requestLeaveDetail(params.firstOrNull() ?: 0L)
        }

        override fun onPostExecute(result: Result?) {
            super.onPostExecute(result)

            // The overlay is dismissed before the result is checked, so it is also removed when
            // the result is null.
            dismissLoadingTransparentView()

            if (result != null) {
                if (result.isSuccess) {
                    // Convert the data into JSONObject
                    val jsonObject = JSONObject(result.data as String)
                    // Now bind the leave object
                    val tmpLeave = Leave()
                    tmpLeave.bind(jsonObject)
                    tmpLeave.setup()
                    // The fetched leave replaces task before the title and fields are filled,
                    // since both read task.
                    task = tmpLeave

                    setupToolbarTitle()

                    fillResponseData()
                } else {
                    // On failure data is cast to an Exception. Both the button and cancelling
                    // close the screen.
                    ActivityUtil.showDialog(
                        myActivity,
                        (result.data as Exception).message,
                        "Info",
                        "Ok",
                        { dialog, pos -> forceClose() },
                        { dialog ->
                            forceClose()
                        }
                    )
                }
            }
        }
    }


    private inner class CustomArrayAdapter(
        context: Context,
        private val itemList: ArrayList<String>
    ) :
        ArrayAdapter<String>(context, 0, itemList) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val viewHolder: LeaveReasonHolder
            val view: View

            // A new row is inflated only when there is nothing to recycle. A recycled view gets
            // its holder back from its tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.layout_leave_reason, parent, false)
                viewHolder = LeaveReasonHolder(view)
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = view.tag as LeaveReasonHolder
            }

            viewHolder.txtViewDescription.text = itemList[position]
            return view
        }
    }

    private class DateInfo {
        lateinit var startDate: LocalDateTime
        lateinit var finishDate: LocalDateTime
    }


    private inner class LeaveTypeDropDownAdapter : BaseAdapter() {
        override fun getCount(): Int = leaveTypeNames.size

        override fun getItem(position: Int): String = leaveTypeNames[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val viewHolder: SpinnerRowHolder
            val view: View

            if (convertView == null) {
                view = inflater.inflate(R.layout.layout_spinner_dropdown, parent, false)
                viewHolder = SpinnerRowHolder(view)
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = view.tag as SpinnerRowHolder
            }

            val item = getItem(position)
            viewHolder.txtViewName.text = item

            // Each row looks up its colour by leave type name and the task's server id every time
            // it is drawn.
            viewHolder.viewColor.background = getCircleDrawable(
                getOutputTask().getLeaveTypeColorFromName(item, task.remoteServerId)
            )

            return view
        }

    }

}
