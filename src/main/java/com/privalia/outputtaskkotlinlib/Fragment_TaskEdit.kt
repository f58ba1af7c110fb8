package com.privalia.outputtaskkotlinlib

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import com.privalia.outputtaskkotlinlib.adapter.UserSuggestionAdapter
import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.classmodel.TaskUser
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.database.model.Followers
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.database.model.TaskStatus
import com.privalia.outputtaskkotlinlib.general.TaskPriority
import com.privalia.outputtaskkotlinlib.ui.DateTimePicker
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask
import com.privalia.outputtaskkotlinlib.util.TaskBroadCastReceiver
import com.privalia.outputtaskkotlinlib.util.TaskConstant
import com.privalia.outputtaskkotlinlib.util.chipAppearance
import com.privalia.outputtaskkotlinlib.util.taskDueDateFutureFormat
import com.privalia.outputtaskkotlinlib.util.taskStartDateFutureFormat
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.BitmapUtil
import com.privalia.srimaxutility.EventCallback
import com.privalia.srimaxutility.Util

import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Editor of a task (source ""), on layout_task_edit: name, start and due date, reminder, status,
 * priority, progress, assignee, followers, description and attachments. A new task comes from the
 * intent extras (Activity_TaskEdit.Common.newTask), a stored one from the task table.
 */
class Fragment_TaskEdit : ParentTaskEditFragment(), FragmentCallback, EventCallback {

    private lateinit var extra: Intent
    private lateinit var inflater: LayoutInflater
    private lateinit var parentLayout: RelativeLayout
    private lateinit var menuItemChatVisible: () -> Unit
    private lateinit var editName: EditText
    private lateinit var editDescription: EditText
    private lateinit var txtViewStartDate: TextView
    private lateinit var txtViewDueDate: TextView
    private lateinit var txtViewReminderDate: TextView
    private lateinit var txtViewProgress: TextView
    private lateinit var txtViewFollowers: TextView
    private lateinit var txtViewProjectName: TextView
    private lateinit var txtViewCreatedBy: TextView
    private lateinit var seekBarProgress: SeekBar
    private lateinit var spinnerStatus: Spinner
    private lateinit var spinnerPriority: Spinner
    private lateinit var chipGroupAssignee: ChipGroup
    private lateinit var chipGroupFollowers: ChipGroup
    private lateinit var autoCompleteAssignee: AutoCompleteTextView
    private lateinit var autoCompleteFollower: AutoCompleteTextView
    private lateinit var btnDelete: Button
    private lateinit var btnSave: Button

    private val statusIds = ArrayList<Int>()
    private var closedStatusId = -1
    private val priorityNames = TaskPriority.values().map { it.name }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.inflater = inflater
        extra = getMyActivity().intent
        val view = inflater.inflate(R.layout.layout_task_edit, container, false) as RelativeLayout
        parentLayout = view
        setRootView(view)

        val toolbar = view.findViewById<Toolbar>(R.id.layout_task_edit_toolbar)
        toolbar.inflateMenu(R.menu.menu_task_edit)
        toolbar.setNavigationIcon(R.drawable.icon_task_backarrow_white)
        toolbar.setNavigationOnClickListener { if (backPressed()) getMyActivity().finish() }
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_task_edit_chat) openChat()
            true
        }
        val menuItemChat = toolbar.menu.getItem(0)
        menuItemChatVisible = {
            menuItemChat.isVisible = !task.isLocalTask() && extra.getBooleanExtra(TaskConstant.KEY_SHOWCHATICON, true)
        }

        txtViewProjectName = view.findViewById(R.id.layout_task_edit_txtview_projectname)
        editName = view.findViewById(R.id.layout_task_edit_editbox_name)
        txtViewStartDate = dateRow(view, R.id.layout_task_edit_view_startdate, R.string.task_start_date,
            { pickDate(true) }, { task.start_date = ""; updateDisplayStartAndFinishDate() })
        txtViewDueDate = dateRow(view, R.id.layout_task_edit_view_duedate, R.string.task_due_date,
            { pickDate(false) }, { task.finish_date = ""; updateDisplayStartAndFinishDate() })
        txtViewReminderDate = dateRow(view, R.id.layout_task_edit_view_reminderdate, R.string.task_reminder_date,
            { pickReminderDate() }, { clearReminder() })
        view.findViewById<View>(R.id.layout_task_edit_view_reminderMinutes).visibility = View.GONE

        chipGroupAssignee = view.findViewById(R.id.layout_task_edit_chipgroup_assignee)
        autoCompleteAssignee = view.findViewById(R.id.layout_task_edit_autocompletetxtview_assignee)
        autoCompleteAssignee.threshold = 1
        autoCompleteAssignee.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val user = parent.getItemAtPosition(position) as TaskUser
            autoCompleteAssignee.text = null
            autoCompleteAssignee.visibility = View.GONE
            task.assignee_id = user.userid.toLong()
            setAssigneeChip(user.name, user.bmp_avatar)
        }
        chipGroupFollowers = view.findViewById(R.id.layout_task_edit_chipgroup_followers)
        txtViewFollowers = view.findViewById(R.id.layout_task_edit_lbl_followers)
        autoCompleteFollower = view.findViewById(R.id.layout_task_edit_autocompletetxtview_follower)
        autoCompleteFollower.threshold = 1
        autoCompleteFollower.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            autoCompleteFollower.text = null
            addFollower(parent.getItemAtPosition(position) as TaskUser)
        }
        view.findViewById<ImageView>(R.id.layout_task_edit_imgview_followers).setOnClickListener {
            if (editable) autoCompleteFollower.visibility = View.VISIBLE
        }

        spinnerStatus = view.findViewById(R.id.layout_task_edit_spinner_status)
        spinnerPriority = view.findViewById(R.id.layout_task_edit_spinner_priorty)
        txtViewProgress = view.findViewById(R.id.layout_task_edit_lbl_progress)
        seekBarProgress = view.findViewById(R.id.layout_task_edit_seekbar_progress)
        seekBarProgress.max = 10
        seekBarProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {
                if (fromUser) task.percentage_complete = value * 10
                showProgress(value * 10)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        editDescription = view.findViewById(R.id.layout_task_edit_edittext_description)
        txtViewCreatedBy = view.findViewById(R.id.layout_task_edit_txtview_createdby)

        view.findViewById<View>(R.id.layout_task_edit_imgview_attachment).setOnClickListener {
            if (editable) openFilePicker(REQUEST_FILE)
        }
        recyclerView = view.findViewById(R.id.layout_task_edit_recyclerview_attachment)
        recyclerView!!.layoutManager = LinearLayoutManager(getMyActivity(), RecyclerView.HORIZONTAL, false)
        attachmentRecyclerAdapter = AttachmentAdapter()
        recyclerView!!.adapter = attachmentRecyclerAdapter

        btnDelete = view.findViewById(R.id.layout_task_edit_button_delete)
        btnDelete.setOnClickListener { deleteTask() }
        btnSave = view.findViewById(R.id.layout_task_edit_button_save)
        btnSave.setOnClickListener { saveEvent() }

        setUpOtherView(view)
        super.onCreateView(inflater, container, savedInstanceState)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val taskId = extra.getLongExtra(TaskConstant.KEY_TASKID, 0L)
        val localTaskId = extra.getStringExtra(TaskConstant.KEY_LOCALTASKSID)
        val remoteServerId = extra.getStringExtra(TaskConstant.KEY_REMOTE_SERVER_ID) ?: ""
        val source = extra.getStringExtra(TaskConstant.KEY_SOURCE) ?: ""
        val stored = when {
            taskId != 0L -> DatabaseAdapter.getInstance().getTaskEditProperties(taskId, source, remoteServerId)
            !localTaskId.isNullOrEmpty() -> DatabaseAdapter.getInstance().getTaskEditProperties(localTaskId)
            else -> null
        }
        if (stored != null) {
            task = stored
        } else if (taskId != 0L || !localTaskId.isNullOrEmpty()) {
            ActivityUtil.showDialog(getMyActivity(), "Task not found", "Info", "Ok", { _, _ -> forceClose() }, { forceClose() })
            return
        } else {
            task = newTaskFromExtras(source)
            btnDelete.visibility = View.GONE
        }
        fillData()
    }

    /**
     * A new task named after the chat message it comes from, in the chat room's project when it
     * comes from a room, assigned as the caller said (or to the current user).
     */
    private fun newTaskFromExtras(source: String): TaskEditProperties {
        val newTask = TaskEditProperties(source)
        newTask.newTask = true
        newTask.name = extra.getStringExtra(TaskConstant.KEY_TASK_NAME) ?: ""
        newTask.local_task_id = Util.randomString(10)
        val assignee = extra.getLongExtra(TaskConstant.KEY_TASK_ASSIGNEE, 0L)
        newTask.assignee_id = if (assignee != 0L) assignee else OutputTask.getInstance().userid.toLong()
        newTask.project_id = extra.getLongExtra(TaskConstant.KEY_PROJECT_ID, 0L)
        newTask.task_priority = TaskPriority.Normal.ordinal
        val projectKey = extra.getStringExtra(TaskConstant.KEY_PROJECTKEY) ?: ""
        if (projectKey.isNotEmpty()) {
            newTask.projectName = projectKey
            newTask.local_chatroomkey = projectKey
        }
        return newTask
    }

    override fun fillData() {
        editable = task.isEditable()
        editName.setText(task.name)
        editDescription.setText(task.description)
        if (!editable) {
            editName.keyListener = null
            editDescription.keyListener = null
            btnDelete.visibility = View.GONE
            btnSave.visibility = View.GONE
        }
        menuItemChatVisible()
        updateDisplayStartAndFinishDate()
        seekBarProgress.progress = task.percentage_complete / 10
        seekBarProgress.isEnabled = editable
        showProgress(task.percentage_complete)
        setUpPriority()
        AsyncLoadDetail().execute()
        super.fillData()
    }

    override fun updateDisplayStartAndFinishDate() {
        txtViewStartDate.text = if (task.start_date.isEmpty()) ""
        else taskStartDateFutureFormat(task.localStartDateMillis())
        txtViewDueDate.text = if (task.finish_date.isEmpty()) ""
        else taskDueDateFutureFormat(task.localFinishDateMillis())
        updateRepeatItems()
    }

    override fun updateUI() {
        updateDisplayStartAndFinishDate()
    }

    /**
     * False when nothing may be saved yet (no name).
     */
    override fun saveEvent(): Boolean {
        task.name = editName.text.toString().trim()
        task.description = editDescription.text.toString()
        if (task.name.isEmpty()) {
            ActivityUtil.showToastMessageAsCenter(getMyActivity(), "Please enter the task name")
            return false
        }
        if (listAttachments.any { it.fileUpload }) {
            AttachmentWriter().execute()
        } else {
            saveTask()
        }
        return true
    }

    override fun saveTask() {
        task.saveToServer()
        close()
    }

    /**
     * Back saves changed followers directly and asks before dropping other changes.
     */
    override fun fragmentKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && isTaskLoaded()) return backPressed()
        return true
    }

    private fun backPressed(): Boolean {
        if (!isTaskLoaded() || task.newTask || !editable) return true
        task.name = editName.text.toString().trim().ifEmpty { task.name }
        task.description = editDescription.text.toString()
        if (task.isFollowerModified()) {
            saveTask()
            return false
        }
        if (task.isPropertyModified()) {
            ActivityUtil.showConfirmationDialog(getMyActivity(), "Save changes?", "",
                resources.getString(R.string.task_save), resources.getString(R.string.task_cancel),
                { _, _ -> saveEvent() }) { _, _ -> getMyActivity().finish() }
            return false
        }
        return true
    }

    private fun dateRow(view: View, rowId: Int, labelId: Int, pick: () -> Unit, clear: () -> Unit): TextView {
        val row = view.findViewById<View>(rowId)
        row.findViewById<TextView>(R.id.layout_task_edit_lbl_date).setText(labelId)
        val dates = row.findViewById<View>(R.id.layout_task_edit_dates)
        val text = dates.findViewById<TextView>(R.id.layout_task_edit_dates_txtview_date)
        text.setOnClickListener { if (editable) pick() }
        dates.findViewById<ImageView>(R.id.layout_task_edit_dates_imgview_cross).setOnClickListener { if (editable) clear() }
        return text
    }

    /**
     * A start after the due date moves the due date to one hour after the start, and the reverse.
     */
    private fun pickDate(start: Boolean) {
        val current = if (start) task.start_date else task.finish_date
        val calendar = Calendar.getInstance()
        if (current.isNotEmpty()) calendar.timeInMillis = Util.millisFromString(current, GMT_FORMAT)
        DateTimePicker(getMyActivity(), resources.getString(if (start) R.string.task_start_date else R.string.task_due_date)) { picked ->
            val value = Util.LocalToGmt(picked.time, GMT_FORMAT)
            if (start) {
                task.start_date = value
                if (task.finish_date.isNotEmpty() && task.finish_date < value) {
                    picked.add(Calendar.HOUR_OF_DAY, 1)
                    task.finish_date = Util.LocalToGmt(picked.time, GMT_FORMAT)
                }
                task.finish_date = updateDateForRepeat(task.start_date, task.finish_date)
            } else {
                task.finish_date = value
                if (task.start_date.isNotEmpty() && task.start_date > value) {
                    picked.add(Calendar.HOUR_OF_DAY, -1)
                    task.start_date = Util.LocalToGmt(picked.time, GMT_FORMAT)
                }
                task.start_date = updateDateForRepeat(task.finish_date, task.start_date)
            }
            updateDisplayStartAndFinishDate()
        }.apply {
            fillDate(calendar)
            show()
        }
    }

    /**
     * A reminder must be at least 5 minutes ahead.
     */
    private fun pickReminderDate() {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = if (task.reminderDate.isEmpty()) System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10)
        else Util.millisFromString(task.reminderDate, REMINDER_FORMAT)
        DateTimePicker(getMyActivity(), resources.getString(R.string.task_reminder_date)) { picked ->
            if (picked.timeInMillis < System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5)) {
                ActivityUtil.showToastMessageAsCenter(getMyActivity(),
                    resources.getString(R.string.task_set_reminder_after_5_min_from_the_current_time))
            } else {
                val value = Util.LocalToGmt(picked.time, REMINDER_FORMAT)
                Thread { task.registerReminder(value) }.start()
                showReminderDate(value)
            }
        }.apply {
            fillDate(calendar)
            show()
        }
    }

    private fun clearReminder() {
        Thread { task.unregisterReminder() }.start()
        task.reminderDate = ""
        showReminderDate("")
    }

    private fun showReminderDate(reminderDate: String) {
        txtViewReminderDate.text = if (reminderDate.isEmpty()) ""
        else Util.GmtToLocal2(reminderDate, REMINDER_FORMAT, "yyyy MMM dd, hh:mm aa")
    }

    private fun showProgress(value: Int) {
        txtViewProgress.text = "${resources.getString(R.string.task_progress)}   $value%"
    }

    private fun setUpPriority() {
        val adapter = ArrayAdapter(getMyActivity(), android.R.layout.simple_spinner_item, priorityNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerPriority.adapter = adapter
        if (task.task_priority == -1) task.task_priority = TaskPriority.Normal.ordinal
        spinnerPriority.setSelection(TaskPriority.fromInt(task.task_priority).ordinal)
        spinnerPriority.isEnabled = editable
        spinnerPriority.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                task.task_priority = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * Status names in table order; choosing the closed status closes the task.
     */
    private fun setUpStatus(names: List<String>) {
        val adapter = ArrayAdapter(getMyActivity(), android.R.layout.simple_spinner_item, names)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerStatus.adapter = adapter
        if (statusIds.isEmpty()) return
        val index = statusIds.indexOf(task.task_status_id)
        if (index == -1) task.task_status_id = statusIds[0]
        spinnerStatus.setSelection(if (index == -1) 0 else index)
        spinnerStatus.isEnabled = editable
        spinnerStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                task.task_status_id = statusIds[position]
                task.is_closed = task.task_status_id == closedStatusId
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setAssigneeChip(name: String, avatar: Bitmap?) {
        chipGroupAssignee.removeAllViews()
        val chip = inflater.inflate(R.layout.layout_task_chip, null) as Chip
        chip.text = if (name == OutputTask.getInstance().myDisplayName) "Me" else name
        if (avatar != null) chip.chipIcon = BitmapDrawable(resources, BitmapUtil.getCroppedBitmap(avatar))
        chip.isCloseIconVisible = editable
        chip.setOnCloseIconClickListener {
            chipGroupAssignee.removeView(chip)
            task.assignee_id = 0L
            autoCompleteAssignee.visibility = View.VISIBLE
        }
        chipAppearance(getMyActivity(), chip)
        chipGroupAssignee.addView(chip)
    }

    private fun addFollowerChip(follower: Followers, avatar: Bitmap) {
        val chip = inflater.inflate(R.layout.layout_task_chip, null) as Chip
        chip.text = if (follower.name == OutputTask.getInstance().myDisplayName) "Me" else follower.name
        chip.chipIcon = BitmapDrawable(resources, avatar)
        chip.isCloseIconVisible = editable
        chip.setOnCloseIconClickListener {
            task.removeFollower(follower)
            chipGroupFollowers.removeView(chip)
            showFollowerCount()
        }
        chipAppearance(getMyActivity(), chip)
        chipGroupFollowers.addView(chip)
        showFollowerCount()
    }

    private fun showFollowerCount() {
        val label = resources.getString(R.string.task_followers)
        val size = chipGroupFollowers.childCount
        txtViewFollowers.text = if (size == 0) label else "$label($size)"
    }

    private fun addFollower(user: TaskUser) {
        if (task.getAllFollowers().any { it.name == user.name }) {
            ActivityUtil.showToastMessageAsCenter(getMyActivity(), resources.getString(R.string.task_already_added))
            return
        }
        val follower = task.addFollower(user)
        val avatar = if (user.isUser && user.bmp_avatar != null) user.bmp_avatar else follower.avatar
        addFollowerChip(follower, BitmapUtil.getCroppedBitmap(avatar))
        ActivityUtil.showToastMessageAsCenter(getMyActivity(), resources.getString(R.string.task_added))
    }

    private fun deleteTask() {
        ActivityUtil.showConfirmationDialog(getMyActivity(), null, "Delete Task?",
            resources.getString(R.string.task_delete), resources.getString(R.string.task_cancel)) { _, _ ->
            Thread { task.delete() }.start()
            close()
        }
    }

    private fun openChat() {
        val intent = Intent(TaskBroadCastReceiver.TASK_BROADCAST_OPENTASK_CHAT)
        intent.setPackage(getMyActivity().packageName)
        intent.putExtra(TaskConstant.KEY_TASK_GROUPCHATKEY, task.groupchat_key)
        intent.putExtra(TaskConstant.KEY_TASK_NAME, task.name)
        getMyActivity().sendBroadcast(intent)
    }

    /**
     * Statuses, users, followers, reminder, project and creator are read off the UI thread; the
     * attachments load after them.
     */
    private inner class AsyncLoadDetail : CoroutineAsyncTask<Any, Any, Boolean>() {
        private val statusNames = ArrayList<String>()
        private lateinit var users: ArrayList<TaskUser>
        private val followers = ArrayList<Pair<Followers, Bitmap>>()
        private var assigneeName = ""
        private var assigneeAvatar: Bitmap? = null
        private var reminderDate = ""
        private var projectName = ""
        private var createdBy = ""

        override fun onPreExecute() {
            showLoadingTransparentView(getMyActivity())
        }

        override fun doInBackground(vararg params: Any?): Boolean {
            val outputTask = OutputTask.getInstance()
            val databaseAdapter = DatabaseAdapter.getInstance()
            val cursor = databaseAdapter.getAllTaskStatusWithRemoteServerId(task.remoteServerId)
            statusIds.clear()
            if (cursor.moveToFirst()) {
                do {
                    val status = TaskStatus()
                    status.bind(cursor)
                    statusIds.add(status.task_status_id.toInt())
                    statusNames.add(status.name)
                } while (cursor.moveToNext())
            }
            cursor.close()
            closedStatusId = databaseAdapter.getClosedTaskStatusId(task.source, task.remoteServerId)

            users = if (task.isProjectTask()) outputTask.getRoomUser(task.getProjectName()) else outputTask.allTaskUser
            val suggestions = ArrayList(users)
            suggestions.addAll(outputTask.allDepartment)
            users = suggestions
            if (task.assignee_id != 0L) {
                val assignee = task.assignee_id.toString()
                assigneeName = task.assigneeName.ifEmpty { outputTask.getNameForUserid(assignee) }
                assigneeAvatar = outputTask.getAvatar(assignee)
            }
            task.getAllFollowers().forEach { followers.add(it to BitmapUtil.getCroppedBitmap(it.avatar)) }
            reminderDate = task.reminderDate
            projectName = if (task.isProjectTask()) task.getProjectDisplayName() else ""
            createdBy = if (task.isLocalTask()) "" else task.creatorName()
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            dismissLoadingTransparentView()
            if (!isAdded) return
            setUpStatus(statusNames)
            if (assigneeName.isNotEmpty()) setAssigneeChip(assigneeName, assigneeAvatar)
            else autoCompleteAssignee.visibility = View.VISIBLE
            chipGroupFollowers.removeAllViews()
            followers.forEach { addFollowerChip(it.first, it.second) }
            showFollowerCount()
            autoCompleteAssignee.setAdapter(UserSuggestionAdapter(getMyActivity(), R.layout.layout_task_suggestion_user,
                ArrayList(users.filter { it.isUser })))
            autoCompleteFollower.setAdapter(UserSuggestionAdapter(getMyActivity(), R.layout.layout_task_suggestion_user, users))
            showReminderDate(reminderDate)
            txtViewProjectName.text = projectName
            txtViewProjectName.visibility = if (projectName.isEmpty()) View.GONE else View.VISIBLE
            txtViewCreatedBy.text = if (createdBy.isEmpty()) "" else "Created by\n$createdBy"
            txtViewCreatedBy.visibility = if (createdBy.isEmpty()) View.GONE else View.VISIBLE
            AsyncAttachmentLoader().execute()
        }
    }

    private companion object {
        const val GMT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        const val REMINDER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
        const val REQUEST_FILE = 4001
    }
}
