/*
 * Lets a user view, create and edit a meeting task of type "mt" on one screen built from the
 * shared task edit layout. onCreate reads the intent and strings, and onCreateView binds every
 * control and listener. onActivityCreated then loads the task from the database by remote or local
 * id, or builds a new one from intent extras, and calls fillData. fillData fills the form and
 * starts a chain of background tasks: AsyncAssignee, then AsyncFollowers, then AsyncReminderDate,
 * then AsyncAttachmentLoader, each started from the previous one's onPostExecute. Controls write
 * straight into the shared task object, and saving or going back first copies name and description
 * into it. A syncReminder flag, set when a reminder changes or the meeting is deleted, triggers
 * one reminder sync in onDestroy.
 */
package com.privalia.outputtaskkotlinlib

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.privalia.outputtaskkotlinlib.adapter.UserSuggestionAdapter
import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.callbacks.WorkerCallback
import com.privalia.outputtaskkotlinlib.classmodel.TaskUser
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.database.model.Followers
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.database.model.TaskStatus
import com.privalia.outputtaskkotlinlib.general.IntentCode
import com.privalia.outputtaskkotlinlib.general.TaskPriority
import com.privalia.outputtaskkotlinlib.general.TaskRemind
import com.privalia.outputtaskkotlinlib.ui.DateTimePicker
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask
import com.privalia.outputtaskkotlinlib.util.isOTTask
import com.privalia.outputtaskkotlinlib.util.extToBool
import com.privalia.outputtaskkotlinlib.util.chipAppearance
import com.privalia.outputtaskkotlinlib.util.chipSelectedAppearance
import com.privalia.outputtaskkotlinlib.util.formatDate
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.BitmapUtil
import com.privalia.srimaxutility.EventCallback
import com.privalia.srimaxutility.PrivaliaDateUtils
import com.privalia.srimaxutility.Util
import com.privalia.srimaxutility.server.Server

import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * task, editable, recyclerView, listAttachments and rootView are not declared in this class. task
 * must be assigned in onActivityCreated before fillData or any listener touches it, because nearly
 * every handler reads or writes it.
 */
class Fragment_Meeting : ParentTaskEditFragment(), FragmentCallback, EventCallback {
    private lateinit var myResources: Resources
    /**
     * Set through syncReminder(true) after a reminder is set or cleared, or after the meeting is
     * deleted. onDestroy reads it to run a single sync on the way out.
     */
    private var syncReminder = false
    private lateinit var inflater: LayoutInflater
    private lateinit var spinner_status: Spinner
    private lateinit var toolbar: Toolbar
    private lateinit var parentLayout: RelativeLayout
    private lateinit var edittxt_name: EditText
    private lateinit var seekbar_progress: SeekBar
    private lateinit var edittxt_description: EditText

    private lateinit var spinner_priority: Spinner
    /**
     * Read from the r_to_l boolean resource in onCreate. When true, onCreateView right-aligns the
     * text fields and re-anchors the chip groups and the follower icon to the right edge.
     */
    private var layoutDirectionRTL = false

    private lateinit var txtViewAssignee: TextView
    private lateinit var chipgroup_assignee: ChipGroup
    private var projectdisplayname: String? = null
    private lateinit var txt_startdate: String
    private lateinit var txt_duedate: String
    private lateinit var txt_reminderdate: String
    private lateinit var spinnerReminder: Spinner
    private lateinit var autoCompleteTextView_assignee: AutoCompleteTextView
    private lateinit var autocompleteTextView_follower: AutoCompleteTextView
    private lateinit var imgview_followers: ImageView
    private lateinit var txt_followers: String
    private lateinit var txtview_followers: TextView
    private lateinit var txtview_progress: TextView
    private lateinit var txtProgress: String
    private lateinit var txtAdded: String
    private lateinit var chipgroup_followers: ChipGroup
    private lateinit var array_statusname: ArrayList<String>
    private lateinit var array_priority: Array<String>
    /**
     * Together with status_selectedindex and remindAtSelectedIndex, this holds the last index
     * applied to task. Each spinner listener compares against it, so a selection event that
     * repeats the current index writes nothing; one example is the event fired after setSelection
     * in fillData.
     */
    private var priority_selectedIndex = 0
    /**
     * Starts at -1 so that the first status selection, even index 0, counts as a change.
     */
    private var status_selectedindex = -1
    private lateinit var spinner_statusAdapter: ArrayAdapter<String>
    private lateinit var spinner_priorityAdapter: ArrayAdapter<String>
    /**
     * Id of the closed status for the task's server. statusChanged marks task closed when the
     * chosen status id equals it, and it stays -1 until loaded.
     */
    private var closedStatusid = -1
    private var remindAtSelectedIndex = 0
    private lateinit var arrayReminder: Array<String?>
    private lateinit var spinnerReminderAdapter: ArrayAdapter<String>
    private lateinit var suggestionadapter_follower: UserSuggestionAdapter
    private lateinit var suggestionadapter_assignee: UserSuggestionAdapter
    private lateinit var extra: Intent
    private lateinit var btnDelete: Button
    private lateinit var btnSave: Button
    private lateinit var map_status: LinkedHashMap<Long, String>
    private lateinit var arraylist_followers: ArrayList<Followers>
    private lateinit var imgview_sdate_cross: ImageView

    private lateinit var imgview_ddate_cross: ImageView
    private lateinit var imgview_rdate_cross: ImageView
    private lateinit var sDateView: RelativeLayout
    private lateinit var rDateView: RelativeLayout
    private lateinit var statusView: RelativeLayout

    private lateinit var priorityView: RelativeLayout
    private lateinit var progressView: RelativeLayout
    private lateinit var view_sdates: RelativeLayout
    private lateinit var view_ddates: View
    private lateinit var view_rdates: View
    private lateinit var reminderView: RelativeLayout
    private lateinit var txtview_pname: TextView
    private lateinit var txtview_createdby: TextView
    private lateinit var txtview_addsdate: TextView
    private lateinit var txtview_sdate: TextView
    private lateinit var txtview_addddate: TextView
    private lateinit var txtview_ddate: TextView
    private lateinit var txtview_addrdate: TextView
    private lateinit var txtview_rdate: TextView
    /**
     * Converts seek bar steps to percent, because the bar holds tenths. Bar position 7 stores 70
     * percent, and a stored 45 shows as position 4 through integer division.
     */
    private val MULTIPLIER = 10
    private val txtStatusNotFound = "Predefined Status list not found"
    /**
     * These two popup titles differ in their first letter. AsyncFollowerRole chooses dismiss when
     * the clicked title starts with "D", so any new wording must keep that distinction.
     */
    private val txtMakeEventManager = "Make Event Manager"
    private val txtDismissAsEventManager = "Dismiss As Event Manager"
    private lateinit var attachmentView: RelativeLayout
    private lateinit var imgViewAttachment: ImageView
    private lateinit var txtViewAttachment: TextView
    private lateinit var menuItemChat: MenuItem

    /**
     * Reads the launching intent and resource strings once, before any view exists. onCreateView
     * and onActivityCreated both rely on extra, inflater and myResources being set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extra = getMyActivity().intent
        inflater = LayoutInflater.from(activity)
        layoutDirectionRTL = getMyActivity().resources.getBoolean(R.bool.r_to_l)
        myResources = getMyActivity().resources
        txt_startdate = myResources.getString(R.string.task_start_date)
        txt_duedate = myResources.getString(R.string.task_due_date)
        txt_followers = myResources.getString(R.string.task_followers)
        txt_reminderdate = myResources.getString(R.string.task_reminder_date)
        txtProgress = myResources.getString(R.string.task_progress)
        txtAdded = myResources.getString(R.string.task_added)
        // priorityChanged passes these strings to TaskPriority.valueOf, and fillData looks up
        // TaskPriority names in this array. Each entry must therefore spell an enum constant
        // exactly.
        array_priority = arrayOf("High", "Normal", "Low")
        // reminderChanged maps a spinner index through TaskRemind.values(), so the entry at index
        // i must describe TaskRemind.values()[i].
        arrayReminder = arrayOf(
            TaskRemind.FiveMin.readAbleName(),
            TaskRemind.FifteenMin.readAbleName(),
            TaskRemind.ThirtyMin.readAbleName(),
            TaskRemind.OneHour.readAbleName(),
            TaskRemind.FourHour.readAbleName()
        )
    }

    /**
     * Inflates the shared task edit layout, looks up every control and wires its listener. task is
     * not loaded yet, so the listeners only read it when they fire later. Ends with setUpOtherView
     * and the parent's onCreateView before returning the view.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.layout_task_edit, container, false)
        parentLayout = view as RelativeLayout
        toolbar = parentLayout.findViewById<View>(R.id.layout_task_edit_toolbar) as Toolbar
        // The back arrow finishes the activity only when backButtonPressed reports nothing left to
        // handle. Otherwise a save or a confirmation dialog takes over.
        toolbar.setNavigationOnClickListener {
            if (backButtonPressed()) getMyActivity().finish()
        }
        toolbar.inflateMenu(R.menu.menu_task_edit)
        toolbar.setNavigationIcon(R.drawable.icon_task_backarrow_white)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_task_edit_chat) {
                openChat()
            }
            true
        }
        // The chat item is taken by position 0 in menu_task_edit. The showchaticon extra defaults
        // to true, so the item is hidden only when a caller passes false.
        menuItemChat = toolbar.menu.getItem(0)
        if (!extra.getBooleanExtra("com.privalia.outputtaskkotlinlib.showchaticon", true)) menuItemChat.isVisible = false
        txtview_pname =
            parentLayout.findViewById<View>(R.id.layout_task_edit_txtview_projectname) as TextView
        txtview_pname.visibility = View.GONE
        edittxt_name =
            parentLayout.findViewById<View>(R.id.layout_task_edit_editbox_name) as EditText
        sDateView =
            parentLayout.findViewById<View>(R.id.layout_task_edit_view_startdate) as RelativeLayout
        txtview_addsdate = sDateView.findViewById<View>(R.id.layout_task_edit_lbl_date) as TextView
        txtview_addsdate.text = txt_startdate
        view_sdates =
            sDateView.findViewById<View>(R.id.layout_task_edit_dates) as RelativeLayout
        txtview_sdate =
            view_sdates.findViewById<View>(R.id.layout_task_edit_dates_txtview_date) as TextView
        txtview_sdate.setOnClickListener { showStartDatePicker() }
        imgview_sdate_cross =
            view_sdates.findViewById<View>(R.id.layout_task_edit_dates_imgview_cross) as ImageView
        imgview_sdate_cross.setOnClickListener { clearStartDate() }
        val ddateView =
            parentLayout.findViewById<View>(R.id.layout_task_edit_view_duedate) as RelativeLayout
        txtview_addddate = ddateView.findViewById<View>(R.id.layout_task_edit_lbl_date) as TextView
        txtview_addddate.text = txt_duedate
        view_ddates = ddateView.findViewById<View>(R.id.layout_task_edit_dates)
        txtview_ddate =
            view_ddates.findViewById<View>(R.id.layout_task_edit_dates_txtview_date) as TextView
        txtview_ddate.setOnClickListener { showDueDatePicker() }
        imgview_ddate_cross =
            view_ddates.findViewById<View>(R.id.layout_task_edit_dates_imgview_cross) as ImageView
        imgview_ddate_cross.setOnClickListener { clearDueDate() }
        rDateView =
            parentLayout.findViewById<View>(R.id.layout_task_edit_view_reminderdate) as RelativeLayout
        txtview_addrdate = rDateView.findViewById<View>(R.id.layout_task_edit_lbl_date) as TextView
        txtview_addrdate.text = txt_reminderdate
        view_rdates = rDateView.findViewById<View>(R.id.layout_task_edit_dates)
        txtview_rdate =
            view_rdates.findViewById<View>(R.id.layout_task_edit_dates_txtview_date) as TextView
        txtview_rdate.setOnClickListener { showReminderDatePicker() }
        imgview_rdate_cross =
            view_rdates.findViewById<View>(R.id.layout_task_edit_dates_imgview_cross) as ImageView
        imgview_rdate_cross.setOnClickListener { clearReminderDate() }
        reminderView =
            parentLayout.findViewById<View>(R.id.layout_task_edit_view_reminderMinutes) as RelativeLayout
        spinnerReminder =
            reminderView.findViewById<View>(R.id.layout_task_edit_spinner_reminderMinutes) as Spinner
        spinnerReminder.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, i: Int, id: Long) {
                reminderChanged(i)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        txtViewAssignee =
            parentLayout.findViewById<View>(R.id.layout_task_edit_lbl_assignee_name) as TextView
        chipgroup_assignee =
            parentLayout.findViewById<View>(R.id.layout_task_edit_chipgroup_assignee) as ChipGroup
        autoCompleteTextView_assignee =
            parentLayout.findViewById<View>(R.id.layout_task_edit_autocompletetxtview_assignee) as AutoCompleteTextView
        autoCompleteTextView_assignee.threshold = 1
        // Picking a suggested organizer hides the field, shows the single organizer chip and
        // stores the user's id on task. The suggestion's userid must be numeric, or toLong throws.
        autoCompleteTextView_assignee.onItemClickListener =
            OnItemClickListener { parent, view, position, id ->
                hideAssigneeAutoCompleteTextView()
                val user = suggestionadapter_assignee.getItem(position)!!
                addAssigneeChip(user)
                task.assignee_id = user.userid.toLong()
            }
        val followerView =
            parentLayout.findViewById<View>(R.id.layout_task_edit_view_followers) as RelativeLayout
        imgview_followers =
            followerView.findViewById<View>(R.id.layout_task_edit_imgview_followers) as ImageView
        imgview_followers.setOnClickListener { showFollowerAutoCompleteTextView(true) }
        txtview_followers =
            followerView.findViewById<View>(R.id.layout_task_edit_lbl_followers) as TextView
        chipgroup_followers =
            followerView.findViewById<View>(R.id.layout_task_edit_chipgroup_followers) as ChipGroup
        autocompleteTextView_follower =
            followerView.findViewById<View>(R.id.layout_task_edit_autocompletetxtview_follower) as AutoCompleteTextView
        autocompleteTextView_follower.threshold = 1
        // Picking an attendee clears the typed text but leaves the field open for more picks, adds
        // the follower, then shows the added toast.
        autocompleteTextView_follower.onItemClickListener =
            OnItemClickListener { parent, view, position, id ->
                autocompleteTextView_follower.text = null
                val user = suggestionadapter_follower.getItem(position)!!
                addFollower(user)
                ActivityUtil.showToastMessageAsCenter(getMyActivity(), txtAdded)
            }
        statusView =
            parentLayout.findViewById<View>(R.id.layout_task_edit_view_status) as RelativeLayout
        spinner_status =
            parentLayout.findViewById<View>(R.id.layout_task_edit_spinner_status) as Spinner
        spinner_status.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, i: Int, id: Long) {
                statusChanged(i)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        priorityView =
            parentLayout.findViewById<View>(R.id.layout_task_edit_view_priority) as RelativeLayout
        spinner_priority =
            parentLayout.findViewById<View>(R.id.layout_task_edit_spinner_priorty) as Spinner
        spinner_priority.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, i: Int, id: Long) {
                priorityChanged(i)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        progressView =
            parentLayout.findViewById<View>(R.id.layout_task_edit_view_progressbar) as RelativeLayout
        txtview_progress =
            parentLayout.findViewById<View>(R.id.layout_task_edit_lbl_progress) as TextView
        seekbar_progress =
            parentLayout.findViewById<View>(R.id.layout_task_edit_seekbar_progress) as SeekBar
        // Only user drags (fromUser true) write back, so progress set in code by fillData does not
        // touch task. Each step is multiplied by MULTIPLIER, so step 3 stores and shows 30.
        seekbar_progress.setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {
                if (b) {
                    task.percentage_complete = i * MULTIPLIER
                    updateProgress(i * MULTIPLIER)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        edittxt_description =
            parentLayout.findViewById<View>(R.id.layout_task_edit_edittext_description) as EditText
        txtview_createdby =
            parentLayout.findViewById<View>(R.id.layout_task_edit_txtview_createdby) as TextView
        btnDelete = parentLayout.findViewById<View>(R.id.layout_task_edit_button_delete) as Button
        btnDelete.setOnClickListener { deleteTask() }
        btnSave = parentLayout.findViewById<View>(R.id.layout_task_edit_button_save) as Button
        // Save validates and persists through saveEvent, then broadcasts
        // CalendarSaveLastEventPosition through OutputTask whether or not saveEvent succeeded.
        btnSave.setOnClickListener {
            saveEvent()
            OutputTask.getInstance().sendBroadcast(Intent("CalendarSaveLastEventPosition"))
        }
        attachmentView =
            parentLayout.findViewById<View>(R.id.layout_task_edit_view_attachment) as RelativeLayout
        attachmentView.visibility = View.VISIBLE
        imgViewAttachment =
            attachmentView.findViewById<View>(R.id.layout_task_edit_imgview_attachment) as ImageView
        imgViewAttachment.setOnClickListener { showAttachmentPicker() }
        txtViewAttachment =
            attachmentView.findViewById<View>(R.id.layout_task_edit_txtview_attachment) as TextView
        txtViewAttachment.setOnClickListener { showAttachmentPicker() }
        recyclerView =
            attachmentView.findViewById<View>(R.id.layout_task_edit_recyclerview_attachment) as RecyclerView
        // Attachments are laid out as a wrapping, left-aligned row by the flexbox layout manager,
        // backed by a fresh AttachmentAdapter.
        val aLayoutManager = FlexboxLayoutManager(getMyActivity())
        aLayoutManager.flexDirection = FlexDirection.ROW
        aLayoutManager.justifyContent = JustifyContent.FLEX_START
        recyclerView!!.layoutManager = aLayoutManager
        attachmentRecyclerAdapter = AttachmentAdapter()
        recyclerView!!.adapter = attachmentRecyclerAdapter
        // In right-to-left mode the follower and assignee views get new RelativeLayout params.
        // Each chip group sits below its input, aligned to the right edge. The follower icon
        // becomes a right-aligned square sized by value_util_30, and the follower label fills the
        // space to its left.
        if (layoutDirectionRTL) {
            txtview_pname.gravity = Gravity.RIGHT
            txtview_createdby.gravity = Gravity.RIGHT
            edittxt_description.gravity = Gravity.RIGHT
            edittxt_name.gravity = Gravity.RIGHT
            autocompleteTextView_follower.gravity = Gravity.RIGHT
            autoCompleteTextView_assignee.gravity = Gravity.RIGHT
            val res = getMyActivity().resources
            val leftMargin = res.getDimension(R.dimen.task_edit_layout_left_margin).toInt()
            val topMargin = res.getDimension(R.dimen.value_util_5).toInt()
            var layoutparams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutparams.addRule(RelativeLayout.BELOW, R.id.layout_task_edit_autocompletetxtview_follower)
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            layoutparams.leftMargin = leftMargin
            layoutparams.topMargin = topMargin
            chipgroup_followers.layoutParams = layoutparams
            layoutparams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutparams.addRule(RelativeLayout.BELOW, R.id.layout_task_edit_lbl_assignee_name)
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            layoutparams.leftMargin = leftMargin
            layoutparams.topMargin = topMargin
            chipgroup_assignee.layoutParams = layoutparams
            val size = getMyActivity().resources.getDimension(R.dimen.value_util_30).toInt()
            layoutparams = RelativeLayout.LayoutParams(size, size)
            layoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            layoutparams.leftMargin = leftMargin
            layoutparams.topMargin = topMargin
            imgview_followers.layoutParams = layoutparams
            layoutparams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutparams.addRule(RelativeLayout.LEFT_OF, R.id.layout_task_edit_imgview_followers)
            layoutparams.leftMargin = leftMargin
            layoutparams.topMargin = topMargin
            txtview_followers.layoutParams = layoutparams
        }
        setUpOtherView(view)
        super.onCreateView(inflater, container, savedInstanceState)
        return view
    }

    /**
     * Decides where the task comes from, in this order: a nonzero taskid loads a synced meeting, a
     * non-empty localtaskid loads an unsynced one, and anything else builds a new meeting from
     * intent extras. fillData runs last in every case.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val taskid = extra.getLongExtra("com.privalia.outputtaskkotlinlib.taskid", 0L)
        val localTaskId = extra.getStringExtra("com.privalia.outputtaskkotlinlib.localtaskid")
        // A missing remoteServerId extra becomes an empty string, so the database lookup always
        // receives a non-null value.
        var remoteServerId = extra.getStringExtra("com.privalia.outputtaskkotlinlib.remoteServerId")
        if (remoteServerId == null) {
            remoteServerId = ""
        }
        // Relabels the shared task layout for meetings. It hides the reminder date, status,
        // priority, progress and creator views, leaving dates, reminder minutes, organizer,
        // attendees, description and attachments.
        txt_followers = myResources.getString(R.string.task_attendees)
        edittxt_name.hint = myResources.getString(R.string.task_meeting_name)
        txtViewAssignee.text = myResources.getString(R.string.task_organizer)
        rDateView.visibility = View.GONE
        statusView.visibility = View.GONE
        priorityView.visibility = View.GONE
        progressView.visibility = View.GONE
        txtview_createdby.visibility = View.GONE
        spinnerReminderAdapter = ArrayAdapter(
            getMyActivity(),
            android.R.layout.simple_spinner_item,
            arrayReminder
        )
        spinnerReminderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerReminder.adapter = spinnerReminderAdapter
        // A synced meeting is loaded by id with the type code "mt". The cast throws if the adapter
        // returns anything other than TaskEditProperties.
        if (taskid != 0L) {
            task = DatabaseAdapter.getInstance().getTaskEditProperties(
                taskid,
                "mt",
                remoteServerId
            ) as TaskEditProperties
        } else if (localTaskId != null && localTaskId.isNotEmpty()) {
            // Unsynced local meetings cannot open chat, so the chat item is hidden and the project
            // name is taken from the stored task.
            menuItemChat.isVisible = false
            task = DatabaseAdapter.getInstance().getTaskEditProperties(localTaskId) as TaskEditProperties
            projectdisplayname = task.getProjectDisplayName()
        } else {
            // For a new meeting, the toolbar, chat item and delete button are hidden, and rootView
            // points at this layout. The save button gets width 0 with weight 1, so it stretches
            // over the space its LinearLayout parent has left.
            toolbar.visibility = View.GONE
            rootView = parentLayout
            menuItemChat.isVisible = false
            btnDelete.visibility = View.GONE
            val height = myResources.getDimension(R.dimen.value_util_60).toInt()
            val layoutparams = LinearLayout.LayoutParams(0, height, 1f)
            btnSave.layoutParams = layoutparams
            projectdisplayname =
                extra.getStringExtra("com.privalia.outputtaskkotlinlib.projectdisplayname")
            val projectId = extra.getLongExtra("com.privalia.outputtaskkotlinlib.meetingProjectId", 0L)
            val name : String =
                if (extra.hasExtra("com.privalia.outputtaskkotlinlib.taskname")) extra.getStringExtra("com.privalia.outputtaskkotlinlib.taskname")!! else ""
            // A missing or zero assignee extra makes the current user the organizer.
            var assignee = extra.getLongExtra("com.privalia.outputtaskkotlinlib.assignee", 0L)
            if (assignee == 0L) {
                assignee = OutputTask.getInstance().userid.toLong()
            }
            task = TaskEditProperties("mt")
            task.name = name
            task.newTask = true
            task.assignee_id = assignee
            task.project_id = projectId
            // New meetings get a random five-character local id until they are synced.
            task.local_task_id = Util.randomString(5)
            // Start and finish both come from the calendarEventDate extra, passed through getStart
            // and LocalToGmt. The new meeting therefore opens with equal start and finish, in the
            // millisecond GMT format that every date comparison here uses.
            val calendar = Util.millisFromString(
                extra.getStringExtra("privalia.outputmessenger.calendarEventDate"),
                "yyyy-MM-dd'T'HH:mm:ss"
            )
            val date = Util.LocalToGmt(
                PrivaliaDateUtils.getStart(calendar),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            )
            task.start_date = date
            task.finish_date = date
            task.percentage_complete = 5
            // The follower extra is only used when no project follower could be added
            projectdisplayname?.let {
                val pkey = extra.getStringExtra("com.privalia.outputtaskkotlinlib.projectkey")
                task.projectName = pkey!!
                task.local_chatroomkey = extra.getStringExtra("com.privalia.outputtaskkotlinlib.projectkey")
                val tuser = TaskUser()
                tuser.name = it
                tuser.type = "C"
                task.addFollower(tuser)
            } ?: run {
                if (!isOTTask("mt")) {
                    val str = extra.getStringExtra("com.privalia.outputtaskkotlinlib.follower")
                    if (str != null) {
                        // The follower extra is separated by "||". With two parts, they are the
                        // name and the user id, and the type is left empty, as in "name||42". With
                        // more parts, the third part is the type and no user id is set.
                        val split = str.split("||").toTypedArray()
                        val tuser = TaskUser()
                        tuser.name = split[0]
                        if (split.size == 2) {
                            tuser.type = ""
                            tuser.userid = split[1]
                        } else {
                            tuser.type = split[2]
                        }
                        task.addFollower(tuser)
                    }
                }
            }
        }
        // For a synced meeting opened from a reminder notification, the seen mark is sent on a
        // separate thread so that the call runs off the main thread.
        if (!task.isLocalTask()) {
            if (extra.getBooleanExtra("com.privalia.outputtaskkotlinlib.taskfromremindernotification", false)) {
                object : Thread() {
                    override fun run() {
                        OutputTask.getInstance().sendSeenReminder(task.reminderId)
                    }
                }.start()
            }
        }
        fillData()
    }

    /**
     * Back on a synced meeting defers to backButtonPressed. Local meetings, and every other key,
     * return true at once without any save check.
     */
    override fun fragmentKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!task.isLocalTask()) {
                return backButtonPressed()
            }
        }
        return true
    }

    /**
     * The reminder sync runs once here rather than on every reminder change, so several edits in
     * one session produce a single call.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (syncReminder) {
            OutputTask.getInstance().syncReminder()
        }
    }

    /**
     * Returns true when the caller may close. With an empty name, or with neither start nor finish
     * set, nothing is saved and it returns true. Otherwise name and description are copied to task
     * first. Follower changes save straight away; other property changes ask through a dialog,
     * where Save saves and Cancel finishes. Both of these paths return false.
     */
    private fun backButtonPressed(): Boolean {
        if (!isNameNotValid() && !isDateNotValid()) {
            setTaskName()
            setTaskDescription()
            if (task.isFollowerModified()) {
                saveDetail()
                return false
            } else if (task.isPropertyModified()) {
                ActivityUtil.showConfirmationDialog(
                    getMyActivity(),
                    "Save changes?",
                    "",
                    myResources.getString(R.string.task_save),
                    myResources.getString(R.string.task_cancel),
                    { dialogInterface: DialogInterface?, i: Int -> saveDetail() }
                ) { dialogInterface: DialogInterface?, i: Int -> getMyActivity().finish() }
                return false
            }
        }
        return true
    }

    /**
     * Shows a toast and returns false for a missing name, or when both dates are empty. Any
     * exception thrown while saving also returns false, so true only means saveDetail ran without
     * throwing.
     */
    override fun saveEvent(): Boolean {
        try {
            if (isNameNotValid()) {
                ActivityUtil.showToastMessageAsCenter(
                    getMyActivity(),
                    myResources.getString(R.string.task_meeting_please_set_meeting_name)
                )
                return false
            }
            if (isDateNotValid()) {
                ActivityUtil.showToastMessageAsCenter(
                    getMyActivity(),
                    myResources.getString(R.string.task_meeting_please_set_any_date)
                )
                return false
            }
            saveDetail()
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /**
     * Copies name and description, then saves directly when no attachment still has fileUpload
     * set. When uploads are pending it starts AttachmentWriter instead and does not call saveTask
     * here.
     */
    private fun saveDetail() {
        setTaskName()
        setTaskDescription()
        if (listAttachments.filter { it.fileUpload }.isEmpty()) {
            saveTask()
            return
        }
        AttachmentWriter().execute(*arrayOf())
    }

    private fun isNameNotValid(): Boolean {
        return edittxt_name.text.toString().isEmpty()
    }

    /**
     * A meeting counts as dated when either start or finish is set; only both empty is rejected.
     */
    private fun isDateNotValid(): Boolean {
        return task.start_date.isEmpty() && task.finish_date.isEmpty()
    }

    /**
     * Persists through task.saveToServer, then closes the screen through close.
     */
    override fun saveTask() {
        task.saveToServer()
        close()
    }

    override fun updateUI() {}
    /**
     * Redraws both date rows from task. saveTask and this override are the hooks the parent's flow
     * calls.
     */
    override fun updateDisplayStartAndFinishDate() {
        updateStartDateView(task.start_date)
        updateDueDateView(task.finish_date)
    }

    private fun setTaskName() {
        task.name = edittxt_name.text.toString()
    }

    private fun setTaskDescription() {
        task.description = edittxt_description.text.toString()
    }

    /**
     * Builds map_status from the server's status rows in cursor order, the name list from its
     * values, and the closed status id. On the UI thread it fills the status spinner, or, when
     * there are no statuses, shows a dialog whose OK button finishes the activity.
     */
    private inner class AsyncTaskStatus : AsyncTask<Any, Any, Boolean>() {
        override fun doInBackground(vararg any: Any): Boolean {
            val db = DatabaseAdapter.getInstance()
            val cursor_status = db.getAllTaskStatusWithRemoteServerId(task.remoteServerId)
            map_status = LinkedHashMap()
            if (cursor_status.moveToFirst()) {
                do {
                    val status = TaskStatus()
                    status.bind(cursor_status)
                    map_status[status.task_status_id] = status.name
                } while (cursor_status.moveToNext())
            }
            array_statusname = ArrayList(map_status.values)
            closedStatusid = db.getClosedTaskStatusId("", task.remoteServerId)
            return true
        }

        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            if (array_statusname.size == 0) {
                ActivityUtil.showDialog(
                    getMyActivity(),
                    txtStatusNotFound,
                    getMyActivity().resources.getString(R.string.task_info),
                    getMyActivity().resources.getString(R.string.task_ok),
                    { dialog, which -> getMyActivity().finish() },
                    null
                )
            } else {
                spinner_statusAdapter =
                    ArrayAdapter(getMyActivity(), android.R.layout.simple_spinner_item, array_statusname)
                spinner_statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinner_status.adapter = spinner_statusAdapter
                // A status of -1 means none is set yet, so the first status is applied to task and
                // selected. Otherwise the stored id is mapped to its name, and that name's index
                // is selected.
                if (task.task_status_id == -1) {
                    statusChanged(0)
                    spinner_status.setSelection(0)
                } else {
                    val status = map_status[task.task_status_id.toLong()]
                    status_selectedindex = array_statusname.indexOf(status)
                    spinner_status.setSelection(status_selectedindex)
                }
            }
        }
    }

    /**
     * Shows a loading overlay, then fetches suggestion users (room users for project meetings, all
     * task users otherwise) and, for a nonzero assignee, the name and avatar. On the UI thread it
     * shows the organizer chip or opens the empty input, installs the organizer suggestions and
     * starts AsyncFollowers.
     */
    private inner class AsyncAssignee :
        AsyncTask<String?, Int?, Boolean>() {
        private lateinit var arraylist_tuser: ArrayList<TaskUser>
        private var name: String = ""
        private var bmpAvatar: Bitmap? = null
        override fun onPreExecute() {
            super.onPreExecute()
            showLoadingTransparentView(getMyActivity())
        }

        override fun doInBackground(vararg userids: String?): Boolean {
            val otTask = OutputTask.getInstance()
            val assignee = userids[0]
            // The suggestion list is fetched before the zero check, so onPostExecute can build the
            // adapter even when there is no assignee.
            arraylist_tuser = if (task.isProjectTask()) {
                otTask.getRoomUser(task.projectName)
            } else {
                otTask.allTaskUser
            }
            if (assignee!!.toLong() == 0L) {
                return false
            }
            // A stored assigneeName takes priority; the name is looked up by id only when it is
            // empty.
            name = if (task.assigneeName.isEmpty()) {
                otTask.getNameForUserid(assignee)
            } else {
                task.assigneeName
            }
            bmpAvatar = otTask.getAvatar(assignee)
            return true
        }

        override fun onPostExecute(result: Boolean) {
            if (result) {
                val tuser = TaskUser()
                tuser.name = name
                tuser.bmp_avatar = bmpAvatar
                addAssigneeChip(tuser)
            } else {
                showAssigneeAutoCompleteTextView(false)
            }
            suggestionadapter_assignee = UserSuggestionAdapter(
                getMyActivity(),
                R.layout.layout_task_suggestion_user,
                arraylist_tuser
            )
            autoCompleteTextView_assignee.setAdapter(suggestionadapter_assignee)
            AsyncFollowers().execute()
        }
    }

    /**
     * Applies task to the form: edit rights, name, dates, priority (a -1 defaults to Normal),
     * progress (a -1 defaults to 0), description and reminder spinner. When the task is not
     * editable, it then locks the controls and hides delete and save.
     */
    override fun fillData() {
        // This local cast to Task shadows the property for the rest of the method.
        val task = task as Task
        editable = task.isEditable()
        if (!editable) {
            btnDelete.visibility = View.GONE
            btnSave.visibility = View.GONE
        }
        edittxt_name.setText(task.name)
        updateStartDateView(task.start_date)
        updateDueDateView(task.finish_date)
        AsyncAssignee().execute(task.assignee_id.toString())
        spinner_priorityAdapter =
            ArrayAdapter(getMyActivity(), android.R.layout.simple_spinner_item, array_priority)
        spinner_priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner_priority.adapter = spinner_priorityAdapter
        if (task.task_priority == -1) {
            task.task_priority = TaskPriority.Normal.ordinal
        }
        // The index is found by the enum name of the stored priority ordinal, so it relies on
        // array_priority matching the TaskPriority names.
        priority_selectedIndex = array_priority.indexOf(TaskPriority.fromInt(task.task_priority).name)
        spinner_priority.setSelection(priority_selectedIndex)
        if (task.percentage_complete == -1) {
            task.percentage_complete = 0
        }
        // Integer division applies here: 45 percent puts the bar at 4, while the label still shows
        // 45.
        seekbar_progress.progress = task.percentage_complete / MULTIPLIER
        updateProgress(task.percentage_complete)
        edittxt_description.setText(task.description)
        remindAtSelectedIndex = TaskRemind.enumFromValue(task.percentage_complete).ordinal
        spinnerReminder.setSelection(remindAtSelectedIndex)
        // In read-only mode, both text fields lose their key listeners, and date taps and clear
        // icons are removed. The reminder spinner's background is cleared and its touches are
        // swallowed, and the add-attendee icon is hidden.
        if (!editable) {
            edittxt_name.keyListener = null
            edittxt_description.keyListener = null
            txtview_sdate.setOnClickListener(null)
            imgview_sdate_cross.setOnClickListener(null)
            imgview_sdate_cross.setImageBitmap(null)
            txtview_ddate.setOnClickListener(null)
            imgview_ddate_cross.setOnClickListener(null)
            imgview_ddate_cross.setImageBitmap(null)
            spinnerReminder.background.setColorFilter(
                Color.TRANSPARENT,
                PorterDuff.Mode.CLEAR
            )
            spinnerReminder.setOnTouchListener { view, motionEvent -> true }
            imgview_followers.visibility = View.GONE
        }
        super.fillData()
    }

    /**
     * Parses the stored date, then includes a time part only when extToBool(duration) is false and
     * the time is not exactly midnight. For example, 14:30 shows date, time and weekday, while
     * 00:00 shows date and weekday only. " (Today)" or " (Tomorrow)" is appended when it applies.
     */
    private fun formatEventDate(date: String, format: String): String {
        val millis = Util.millisFromString(date, format)
        val cal = Calendar.getInstance()
        cal.timeInMillis = millis
        var dateText = ""
        if (PrivaliaDateUtils.isToday(cal.timeInMillis)) dateText = " (Today)" else if (PrivaliaDateUtils.isTomorrow(cal.timeInMillis)) dateText = " (Tomorrow)"
        val dateFormat = if (!extToBool(task.duration) && (cal[Calendar.HOUR_OF_DAY] != 0 || cal[Calendar.MINUTE] != 0)) "dd MMM yyyy, " + PrivaliaDateUtils.timeFormat(getMyActivity()) + ", EEE" else "dd MMM yyyy, EEE"
        return cal.time.formatDate(dateFormat) + dateText
    }

    /**
     * An empty start clears the text and makes the clear icon INVISIBLE, which keeps its space. A
     * set start is formatted and also triggers updateRepeatItems, which the due date view does not
     * do.
     */
    private fun updateStartDateView(start_date: String) {
        if (start_date.isEmpty()) {
            txtview_sdate.text = ""
            imgview_sdate_cross.visibility = View.INVISIBLE
        } else {
            imgview_sdate_cross.visibility = View.VISIBLE
            txtview_sdate.text = formatEventDate(start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            updateRepeatItems()
        }
    }

    private fun updateDueDateView(finish_date: String) {
        if (finish_date.isEmpty()) {
            txtview_ddate.text = ""
            imgview_ddate_cross.visibility = View.INVISIBLE
        } else {
            imgview_ddate_cross.visibility = View.VISIBLE
            txtview_ddate.text = formatEventDate(finish_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        }
    }

    /**
     * Reminder dates carry seconds without milliseconds, unlike start and finish. They are shown
     * in local time as year, month, day and a 12-hour clock.
     */
    private fun updateReminderDateView(reminderDate: String) {
        if (reminderDate.isEmpty()) {
            txtview_rdate.text = ""
            imgview_rdate_cross.visibility = View.INVISIBLE
        } else {
            imgview_rdate_cross.visibility = View.VISIBLE
            txtview_rdate.text = Util.GmtToLocal2(reminderDate, "yyyy-MM-dd'T'HH:mm:ss", "yyyy MMM dd, hh:mm aa")
        }
    }

    /**
     * Zero shows the label alone. Any other value appends three spaces and the percent, so 40
     * gives the label followed by "40%".
     */
    private fun updateProgress(i: Int) {
        if (i == 0) {
            txtview_progress.text = txtProgress
        } else {
            txtview_progress.text = "$txtProgress   $i%"
        }
    }

    /**
     * Fades the chip out over 250 ms and removes it from its group only when the animation ends.
     * The callback runs after the removal, so the organizer input appears only once the old chip
     * is gone.
     */
    private fun removeChip(chip: Chip, chipgroup: ChipGroup?, callback: WorkerCallback?) {
        val animation = AlphaAnimation(1f, 0f)
        animation.duration = 250
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}

            override fun onAnimationEnd(animation: Animation?) {
                chipgroup?.removeView(chip)
                callback?.onComplete()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        chip.startAnimation(animation)
    }

    /**
     * Opens at the current start, or now if none. On a pick, if there is no finish or the pick is
     * not before it, finish becomes the pick plus one hour: start 10:00 with finish 09:30 gives
     * finish 11:00. The fixed-width GMT strings compare in time order as text. updateDateForRepeat
     * may then adjust finish before both rows are redrawn.
     */
    private fun showStartDatePicker() {
        DateTimePicker(
            getMyActivity(),
            resources.getString(R.string.task_start_date),
            { calendar: Calendar ->
                val dateValue = Util.LocalToGmt(calendar.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                if (task.finish_date.isEmpty() || dateValue >= task.finish_date) {
                    // dateValue was taken before this add, so start keeps the picked time and only
                    // finish gets the extra hour.
                    calendar.add(Calendar.HOUR_OF_DAY, 1)
                    task.finish_date = Util.LocalToGmt(calendar.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                }
                task.start_date = dateValue
                task.finish_date = updateDateForRepeat(task.start_date, task.finish_date)
                updateDueDateView(task.finish_date)
                updateStartDateView(task.start_date)
            }).apply {
                // Time selection is hidden when extToBool(duration) is true, matching the
                // date-only display in formatEventDate.
                hideTime = extToBool(task.duration)
                fillDate(Calendar.getInstance().apply { timeInMillis = if (task.start_date.isEmpty()) System.currentTimeMillis() else Util.millisFromString(task.start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") })
                show()
            }
    }

    private fun clearStartDate() {
        task.start_date = ""
        updateStartDateView(task.start_date)
    }

    /**
     * Mirrors the start picker. It opens at the finish, or now if none, and a finish at or before
     * the start pulls start to one hour before it: finish 09:00 with start 10:00 moves start to
     * 08:00. updateDateForRepeat then runs with finish as its first argument.
     */
    private fun showDueDatePicker() {
        var time = System.currentTimeMillis()
        if (task.finish_date.isNotEmpty()) {
            time = Util.millisFromString(task.finish_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        }
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        DateTimePicker(
            getMyActivity(),
            resources.getString(R.string.task_due_date),
            { calendar ->
                val dateValue = Util.LocalToGmt(calendar.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                if (task.start_date.isNotEmpty() && dateValue <= task.start_date) {
                    calendar.add(Calendar.HOUR_OF_DAY, -1)
                    task.start_date = Util.LocalToGmt(calendar.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                }
                task.finish_date = dateValue
                task.start_date = updateDateForRepeat(task.finish_date, task.start_date)
                updateStartDateView(task.start_date)
                updateDueDateView(task.finish_date)
            }
        ).apply {
            hideTime = extToBool(task.duration)
            fillDate(calendar)
            show()
        }
    }

    private fun clearDueDate() {
        task.finish_date = ""
        updateDueDateView(task.finish_date)
    }

    /**
     * Requires a name first and copies it to task. Opens at the stored reminder, or ten minutes
     * from now. A pick in the past, or less than five minutes ahead, only shows a toast: at 14:00,
     * a pick of 14:03 is refused and 14:06 is accepted. An accepted value is shown, registered on
     * task and, for synced meetings, flagged for sync in onDestroy.
     */
    private fun showReminderDatePicker() {
        val name = edittxt_name.text.toString()
        if (name.isEmpty()) {
            ActivityUtil.showToastMessageAsCenter(
                activity,
                resources.getString(R.string.task_please_enter_the_task_name_before_setting_the_reminder)
            )
        } else {
            setTaskName()
            val time =
                if (task.reminderDate.isEmpty()) System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(
                    10
                ) else Util.millisFromString(task!!.reminderDate, "yyyy-MM-dd'T'HH:mm:ss")
            val cal = Calendar.getInstance()
            cal.timeInMillis = time
            DateTimePicker(
                getMyActivity(),
                resources.getString(R.string.task_reminder_date),
                { calendar: Calendar ->
                    val mincal = System.currentTimeMillis()
                    val maxcal = mincal + TimeUnit.MINUTES.toMillis(5)
                    if (mincal > calendar.timeInMillis) {
                        ActivityUtil.showToastMessageAsCenter(
                            getMyActivity(),
                            resources.getString(R.string.task_select_future_date_to_set_a_reminder)
                        )
                    } else if (maxcal > calendar.timeInMillis) {
                        ActivityUtil.showToastMessageAsCenter(
                            getMyActivity(),
                            resources.getString(R.string.task_set_reminder_after_5_min_from_the_current_time)
                        )
                    } else {
                        val dateValue = Util.LocalToGmt(calendar.time, "yyyy-MM-dd'T'HH:mm:ss")
                        updateReminderDateView(dateValue)
                        task.registerReminder(dateValue)
                        if (!task.isLocalTask()) syncReminder(true)
                    }
                }
            ).apply {
                fillDate(cal)
                show()
            }
        }
    }

    /**
     * Clearing runs in the background through AsyncClearReminderDate rather than on the click
     * thread.
     */
    private fun clearReminderDate() {
        AsyncClearReminderDate().execute()
    }

    /**
     * Ignores repeats of the applied index. Otherwise it maps the spinner text to TaskPriority and
     * stores that constant's ordinal.
     */
    private fun priorityChanged(index: Int) {
        if (priority_selectedIndex != index) {
            priority_selectedIndex = index
            task.task_priority = TaskPriority.valueOf(array_priority[index]).ordinal
        }
    }

    /**
     * Does a reverse lookup by name: the first map entry whose value equals the selected name
     * gives the status id. is_closed is true only when that id equals closedStatusid, and
     * duplicate names resolve to the earliest entry in map order.
     */
    private fun statusChanged(index: Int) {
        if (status_selectedindex != index) {
            status_selectedindex = index
            val statusname = array_statusname[index]
            for ((key, value) in map_status) {
                if (value == statusname) {
                    task.task_status_id = key.toInt()
                    task.is_closed = task.task_status_id == closedStatusid
                    break
                }
            }
        }
    }

    /**
     * Ignores repeats of the applied index. Otherwise it stores the minutes of
     * TaskRemind.values()[index] on task.
     */
    private fun reminderChanged(index: Int) {
        if (remindAtSelectedIndex != index) {
            remindAtSelectedIndex = index
            task.percentage_complete = TaskRemind.values()[index].minutes()
        }
    }

    /**
     * Clears the group first, so at most one organizer chip exists. The user's own display name
     * shows as "Me", and an avatar, when present, is cropped for the chip icon. The close icon
     * follows editable, except that on editable non-project meetings it shows only when task is
     * not on a remote server. Closing fades the chip out and reopens the input.
     */
    private fun addAssigneeChip(taskUser: TaskUser?) {
        chipgroup_assignee.removeAllViews()
        val myDisName = OutputTask.getInstance().myDisplayName
        val name = if (taskUser!!.name == myDisName) "Me" else taskUser.name
        val chip = inflater.inflate(R.layout.layout_task_chip, null) as Chip
        chip.text = name
        var bitmapDrawable: BitmapDrawable? = null
        if (taskUser.bmp_avatar != null) {
            val bmp = BitmapUtil.getCroppedBitmap(taskUser.bmp_avatar)
            bitmapDrawable = BitmapDrawable(myResources, bmp)
        }
        chip.chipIcon = bitmapDrawable
        chip.setOnCloseIconClickListener { view ->
            removeChip(view as Chip, chipgroup_assignee, object : WorkerCallback {
                override fun onComplete() {
                    showAssigneeAutoCompleteTextView()
                }
            })
        }
        chipAppearance(getMyActivity(), chip)
        chip.isCloseIconVisible = editable
        chipgroup_assignee.addView(chip)
        if (editable && !task.isProjectTask()) {
            chip.isCloseIconVisible = !task.isRemoteServer()
        }
    }

    /**
     * The Followers object is stored in the chip tag, so the close and popup handlers know which
     * follower they act on. Managers get the selected appearance, and only editable chips for user
     * followers open the manager popup. Close icon visibility follows the same remote-server rule
     * as the organizer chip.
     */
    private fun addFollowersChip(name2: String?, bmp: Bitmap, follower: Followers) {
        var name = name2
        val myDisName = OutputTask.getInstance().myDisplayName
        if (name == myDisName) name = "Me"
        val chip = inflater.inflate(R.layout.layout_task_chip, null) as Chip
        chip.tag = follower
        chip.text = name
        val drawable = BitmapDrawable(resources, bmp)
        chip.chipIcon = drawable
        chip.setOnCloseIconClickListener { view ->
            task!!.removeFollower(view.tag as Followers)
            removeChip(view as Chip, chipgroup_followers, null)
        }
        chip.isCloseIconVisible = editable
        if (follower.isManager) {
            chipSelectedAppearance(getMyActivity(), chip)
        } else {
            chipAppearance(getMyActivity(), chip)
        }
        if (editable) {
            if (follower.isUser) {
                chip.setOnClickListener { view -> showChipPopup(view) }
            }
        }
        if (editable && task.isProjectTask() == false) {
            chip.isCloseIconVisible = !task.isRemoteServer()
        }
        chipgroup_followers.addView(chip)
    }

    /**
     * Waits 200 ms before focusing the field and opening the keyboard. By default the keyboard is
     * shown; AsyncAssignee passes false when no organizer is set.
     */
    private fun showAssigneeAutoCompleteTextView(showkeyboard: Boolean = true) {
        autoCompleteTextView_assignee!!.visibility = View.VISIBLE
        if (showkeyboard) {
            Handler().postDelayed({
                autoCompleteTextView_assignee!!.requestFocus()
                ActivityUtil.showKeyboard(getMyActivity(), autoCompleteTextView_assignee!!)
            }, 200)
        }
    }

    /**
     * Hides the keyboard first, then 200 ms later clears the field and removes it from the layout.
     */
    private fun hideAssigneeAutoCompleteTextView() {
        ActivityUtil.hideKeyboard(getMyActivity())
        Handler().postDelayed({
            autoCompleteTextView_assignee!!.text = null
            autoCompleteTextView_assignee!!.visibility = View.GONE
        }, 200)
    }

    /**
     * Uses the same delayed show and hide pattern as the organizer field, chosen by show.
     */
    private fun showFollowerAutoCompleteTextView(show: Boolean) {
        if (show) {
            autocompleteTextView_follower.visibility = View.VISIBLE
            Handler().postDelayed({
                autocompleteTextView_follower.requestFocus()
                ActivityUtil.showKeyboard(getMyActivity(), autocompleteTextView_follower)
            }, 200)
        } else {
            ActivityUtil.hideKeyboard(getMyActivity())
            Handler().postDelayed({
                autocompleteTextView_follower.text = null
                autocompleteTextView_follower.visibility = View.GONE
            }, 200)
        }
    }

    /**
     * The duplicate check compares display names only; a match shows a toast and changes nothing.
     * Users and managers keep the avatar from the suggestion. Other kinds use the avatar on the
     * Followers record returned by task.addFollower, and the chip shows that record's name.
     */
    private fun addFollower(tuser: TaskUser?) {
        for (fol in task.getAllFollowers()) {
            if (fol.name == tuser!!.name) {
                ActivityUtil.showToastMessageAsCenter(
                    getMyActivity(),
                    getMyActivity().resources.getString(R.string.task_already_added)
                )
                return
            }
        }
        val f = task.addFollower(tuser!!)
        val avatar: Bitmap = if (tuser!!.isUser || tuser.isManager) {
            tuser.bmp_avatar!!
        } else {
            f!!.avatar
        }
        val name = f!!.name
        val bmp = BitmapUtil.getCroppedBitmap(avatar)
        addFollowersChip(name, bmp, f)
    }

    /**
     * After confirmation, deletes the meeting, flags a reminder sync for onDestroy and finishes
     * the activity. Cancelling does nothing.
     */
    private fun deleteTask() {
        ActivityUtil.showConfirmationDialog(
            getMyActivity(),
            null,
            "Delete Meeting?",
            resources.getString(R.string.task_delete),
            resources.getString(R.string.task_cancel),
            {
                _, _ ->
                task.delete()
            syncReminder(true)
            getMyActivity().finish()
        }
        )
    }

    /**
     * Unsynced meetings get an info dialog instead. Synced ones send a broadcast, restricted to
     * this app's package, carrying the group chat key and the meeting name.
     */
    private fun openChat() {
        if (task.isLocalTask()) {
            ActivityUtil.showDialog(
                getMyActivity(),
                "Chat Support enabled after task Synced with Server",
                resources.getString(R.string.task_info),
                resources.getString(R.string.task_ok)
            )
            return
        } else {
            val intent = Intent("task_broadcast_opentask_chat")
            intent.setPackage(getMyActivity().packageName)
            intent.putExtra("com.privalia.outputtaskkotlinlib.taskgroupchatkey", task.groupchat_key)
            intent.putExtra("com.privalia.outputtaskkotlinlib.taskname", task.name)
            getMyActivity().sendBroadcast(intent)
        }
    }

    /**
     * Only records the flag; the sync itself happens in onDestroy.
     */
    private fun syncReminder(sync: Boolean) {
        syncReminder = sync
    }

    /**
     * Unregisters the reminder off the main thread while the loading overlay shows. reminderDate
     * is blanked and the view redrawn only afterwards on the UI thread, where the overlay is also
     * dismissed.
     */
    private inner class AsyncClearReminderDate : AsyncTask<Any?, Any?, Boolean>() {
        override fun onPreExecute() {
            showLoadingTransparentView(getMyActivity())
        }

        override fun doInBackground(vararg objects: Any?): Boolean {
            task.unregisterReminder()
            if (!task.isLocalTask()) {
                syncReminder(true)
            }
            return true
        }

        override fun onPostExecute(result: Boolean) {
            task!!.reminderDate = ""
            updateReminderDateView(task!!.reminderDate)
            dismissLoadingTransparentView()
        }
    }

    private fun showAttachmentPicker() {
        if (editable) {
            openFilePicker(IntentCode.REQUEST_CODE_FILE_PICKER_MEETING)
        }
    }

    /**
     * Gathers the project display name and creator name off the main thread. It prefers
     * createdByName and looks up by created_by only when that name is empty and the id is nonzero.
     * On the UI thread it shows the reminder, the project and a "Created by" block with the local
     * creation time, hiding any that are empty, then starts AsyncAttachmentLoader.
     */
    private inner class AsyncReminderDate : AsyncTask<Any?, Any?, Boolean>() {
        private var pName: String = ""
        private var createdBy: String = ""
        override fun doInBackground(vararg objects: Any?): Boolean {
            task.reminderDate
            pName = task.getProjectDisplayName()
            if (task.createdByName.isNotEmpty()) {
                createdBy = task.createdByName
            } else if (task.created_by != 0L) {
                createdBy = OutputTask.getInstance().getNameForUserid(task.created_by.toString())
            }
            return true
        }

        override fun onPostExecute(result: Boolean) {
            updateReminderDateView(task.reminderDate)
            if (pName.isEmpty()) {
                this@Fragment_Meeting.txtview_pname.visibility = View.GONE
            } else {
                this@Fragment_Meeting.txtview_pname.visibility = View.VISIBLE
                this@Fragment_Meeting.txtview_pname.text = pName
            }
            if (createdBy.isEmpty()) {
                this@Fragment_Meeting.txtview_createdby.visibility = View.GONE
            } else {
                this@Fragment_Meeting.txtview_createdby.visibility = View.VISIBLE
                this@Fragment_Meeting.txtview_createdby.text =
                    "Created by\n" + createdBy + "\n" + Util.GmtToLocal2(task.created_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "EEE, yyyy MMM dd, hh:mm aa")
            }
            this@Fragment_Meeting.AsyncAttachmentLoader().execute()
        }
    }

    /**
     * Offers a single item that toggles manager status. The role change runs only when the server
     * version check against "2.0.20" passes; otherwise the click is consumed with no effect.
     */
    private fun showChipPopup(view: View) {
        val popup = PopupMenu(getMyActivity(), view)
        val popupMenu = popup.menu
        val follower = view.tag as Followers
        popupMenu.add(if (follower.isManager == true) txtDismissAsEventManager else txtMakeEventManager)
        popup.setOnMenuItemClickListener { item ->
            val server = OutputTask.getInstance().serverVersion
            if (Server.isServerVersion2_0_20_And_Above(getMyActivity(), server, "2.0.20", true)) {
                AsyncFollowerRole().also {
                    it.chip = view as Chip
                    it.follower = follower
                }.execute(item.title.toString())
            }
            true
        }
        popup.show()
    }

    /**
     * Applies the role change on the background side, then publishes 1 for dismiss or 2 for make,
     * so the chip's appearance changes on the UI thread. chip and follower must be set before
     * execute.
     */
    inner class AsyncFollowerRole :
        CoroutineAsyncTask<String?, Int?, Boolean>() {
        internal lateinit var chip: Chip
        internal lateinit var follower: Followers
        override fun onPreExecute() {
            super.onPreExecute()
            showLoadingTransparentView(getMyActivity())
        }

        override fun doInBackground(vararg strings: String?): Boolean {
            val title = strings[0].orEmpty()
            if (title.startsWith("D")) {
                // dismiss
                task.dismissAsEventManager(follower)
                publishProgress(1)
            } else {
                // make
                task.makeEventManager(follower)
                publishProgress(2)
            }
            return true
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)
            if (values[0] != null) {
                when (values[0]!!) {
                    1 -> {
                        // dismiss
                        chipAppearance(getMyActivity(), chip)
                    }

                    2 -> {
                        // make event manager
                        chipSelectedAppearance(getMyActivity(), chip)
                    }
                }
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            dismissLoadingTransparentView()
        }
    }

    /**
     * Clears the follower chips first, so a rerun does not duplicate them. It builds attendee
     * suggestions: room users plus the room itself as type "C" for project meetings, or all task
     * users plus departments otherwise. It then publishes each follower with its cropped avatar,
     * so chips are added one at a time on the UI thread.
     */
    private inner class AsyncFollowers : AsyncTask<Long?, Any, Boolean>() {
        private lateinit var arraylist_tuser: ArrayList<TaskUser>
        override fun onPreExecute() {
            super.onPreExecute()
            chipgroup_followers.removeAllViews()
        }

        override fun doInBackground(vararg ids: Long?): Boolean {
            var bitmap: Bitmap
            val otTask = OutputTask.getInstance()
            if (task.isProjectTask()) {
                arraylist_tuser = otTask.getRoomUser(task.projectName)
                val tuser = TaskUser()
                tuser.type = "C"
                // For local meetings, projectdisplayname was filled in onActivityCreated; it must
                // be non-null here, or the !! throws.
                tuser.name =
                    if (task.isLocalTask()) projectdisplayname!! else task.getProjectDisplayName()
                tuser.bmp_avatar = otTask.getRoomAvatar(task.projectName)
                arraylist_tuser.add(tuser)
            } else {
                arraylist_tuser = otTask.allTaskUser
                arraylist_tuser.addAll(otTask.allDepartment)
            }
            arraylist_followers = task.getAllFollowers()
            val it = arraylist_followers.iterator()
            while (it.hasNext()) {
                val f = it.next()
                bitmap = BitmapUtil.getCroppedBitmap(f.avatar)
                publishProgress(f.name, bitmap, f)
            }
            return true
        }

        override fun onProgressUpdate(vararg values: Any?) {
            super.onProgressUpdate(*values)
            addFollowersChip(values[0] as String, values[1] as Bitmap, values[2] as Followers)
        }

        /**
         * The attendee label shows the chip count in parentheses when any chips exist, so three
         * chips give the label followed by "(3)". The attendee suggestions are installed next,
         * then AsyncReminderDate starts.
         */
        override fun onPostExecute(result: Boolean) {
            super.onPostExecute(result)
            val size = chipgroup_followers.childCount
            if (size == 0) {
                txtview_followers.text = txt_followers
            } else {
                txtview_followers.text = "$txt_followers($size)"
            }
            suggestionadapter_follower =
                UserSuggestionAdapter(getMyActivity(), R.layout.layout_task_suggestion_user, arraylist_tuser)
            autocompleteTextView_follower.setAdapter(suggestionadapter_follower)
            AsyncReminderDate().execute()
        }
    }
}
