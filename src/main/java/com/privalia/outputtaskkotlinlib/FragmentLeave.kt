/*
 * Runs a leave and time-off screen with two modes in one inflated layout: an editable request form
 * and a read-only response view. onCreateView binds every view and listener, and onViewCreated
 * reads the host activity's intent to pick a path: fetch a leave from the server, load a local
 * task, or build a new request. Whatever is chosen ends up in the shared `task` field, which every
 * handler then changes. Picker, spinner and radio events rewrite task's GMT start and finish
 * strings and its duration, and submit() copies the text fields before calling saveToServer.
 * Background loaders run in a chain: approver or user loading starts notify-user loading once the
 * list is set.
 */
package com.privalia.outputtaskkotlinlib

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import com.google.android.material.chip.ChipGroup
import com.privalia.outputtaskkotlinlib.adapter.UserSuggestionAdapter
import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.classmodel.Approver
import com.privalia.outputtaskkotlinlib.database.model.Followers
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.srimaxutility.EventCallback
import com.privalia.srimaxutility.PrivaliaDateUtils
import java.time.LocalDate
import java.time.LocalDateTime
import android.content.IntentFilter
import android.widget.AdapterView
import com.privalia.outputtaskkotlinlib.general.DayOff
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.Util
import android.content.DialogInterface
import com.privalia.outputtaskkotlinlib.classmodel.TaskUser
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.general.LeaveApproval
import com.privalia.outputtaskkotlinlib.general.LeaveDuration
import com.privalia.outputtaskkotlinlib.util.dateToGMTString
import com.privalia.srimaxutility.server.Server
import java.util.ArrayList
import android.app.TimePickerDialog
import android.widget.TimePicker
import androidx.appcompat.widget.PopupMenu
import com.privalia.outputtaskkotlinlib.util.gmtToLocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.google.android.material.chip.Chip
import com.privalia.outputtaskkotlinlib.callbacks.WorkerCallback
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.holder.SpinnerUserHolder
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask
import com.privalia.srimaxutility.BitmapUtil
import com.privalia.outputtaskkotlinlib.util.myDefaultLocale
import android.widget.ArrayAdapter
import com.privalia.outputtaskkotlinlib.database.model.Leave
import com.privalia.outputtaskkotlinlib.holder.LeaveReasonHolder
import com.privalia.outputtaskkotlinlib.holder.SpinnerRowHolder
import com.privalia.srimaxutility.Result
import org.json.JSONObject

// Leave request screen: request form, response view, and the calendar picker result.
class FragmentLeave : ParentFragment(), EventCallback,
    FragmentCallback {
    /**
     * Root of the inflated layout; it serves as the anchor view for the custom toasts shown after
     * clearing or importing a reason.
     */
    private lateinit var parentLayout: RelativeLayout
    private lateinit var toolbar: Toolbar
    /**
     * First item of the toolbar's menu. Only setupToolbar changes its visibility, so the edit
     * action appears only where that method is called with showEdit true.
     */
    private lateinit var menuItemEdit: MenuItem
    private lateinit var myResources: Resources
    /**
     * Intent of the hosting activity, taken in onCreate. onViewCreated reads the task id, server
     * flags and the originate flag from it.
     */
    private lateinit var extra: Intent
    /**
     * Inflater built from the activity in onCreate. The adapters and chip builders use it; it is
     * separate from the inflater parameter that onCreateView receives.
     */
    private lateinit var inflater: LayoutInflater

    private lateinit var txtAdded: String
    /**
     * Position in listApprover of the approver now assigned. approverChanged compares against it
     * so that selecting the same row again, including the selection fired by setSelection, does
     * not reload notify users.
     */
    private var approverSelectedIndex = 0
    private lateinit var imgViewResponseStatus: ImageView
    private lateinit var viewResponseStatusDisplay: RelativeLayout
    private lateinit var txtViewResponseOriginatedBy: TextView
    private lateinit var txtViewResponseDate: TextView
    private lateinit var txtViewResponseNotifyUsers: TextView
    private lateinit var txtViewResponseStatus: TextView
    private lateinit var viewColorLeaveType: View
    private lateinit var viewSeparator: View
    private lateinit var viewSeparator3: View
    private lateinit var viewResponseReason: RelativeLayout
    private lateinit var viewResponseComment: RelativeLayout
    private lateinit var viewResponseNotifyUsers: RelativeLayout
    private lateinit var viewResponseNotifyMessage: RelativeLayout
    private lateinit var viewResponseFDate: LinearLayout
    private lateinit var txtViewResponseLeaveType: TextView
    private lateinit var txtViewResponseDayOfWeek: TextView
    private lateinit var txtViewResponseFDate: TextView
    private lateinit var txtViewResponseModifiedDate: TextView
    private lateinit var txtViewResponseFDayOfWeek: TextView
    private lateinit var txtViewResponseFinishDayOff: TextView
    private lateinit var txtViewResponseStartDayOff: TextView
    private lateinit var btnResponseDelete: Button
    private lateinit var btnDelete: Button
    private lateinit var txtViewResponseReason: TextView
    private lateinit var txtViewResponseReasonTitle: TextView
    private lateinit var txtViewResponseComment: TextView
    private lateinit var txtViewResponseCommentTitle: TextView
    private lateinit var chipGroupResponseNotifyUsers: ChipGroup
    private lateinit var txtViewResponceNotifyMessage: TextView
    private lateinit var spinnerApprover: Spinner
    private lateinit var requestTxtViewApprover: TextView
    private lateinit var txtViewApprover: TextView
    private lateinit var viewApprover: RelativeLayout

    //From Category
    private lateinit var viewCategory: RelativeLayout
    private lateinit var spinnerLeaveType: Spinner
    private lateinit var txtViewLeaveCategory: TextView

    //From Date
    private lateinit var viewDate: RelativeLayout
    private lateinit var radioGroupDuration: RadioGroup
    private lateinit var radioBtnLeave: RadioButton
    private lateinit var viewOneDay: RelativeLayout
    private lateinit var txtViewDayWeek: TextView
    private lateinit var txtViewDayMonth: TextView
    private lateinit var txtViewFirstHalf: TextView
    private lateinit var txtViewSecondHalf: TextView
    private lateinit var txtViewAllDay: TextView
    private lateinit var viewPermission: RelativeLayout
    private lateinit var txtViewTimeFrom: TextView
    private lateinit var txtViewTimeTo: TextView
    private lateinit var viewRange: RelativeLayout
    private lateinit var txtViewRangeFrom: TextView
    private lateinit var txtViewRangeFromHalfDay: TextView
    private lateinit var txtViewRangeTo: TextView
    private lateinit var txtViewRangeToHalfDay: TextView
    //Not from date
    private lateinit var txtViewName: TextView
    private lateinit var imgViewAvatar: ImageView
    private lateinit var txtViewRequestedDate: TextView
    private lateinit var txtViewImportReason: TextView
    private lateinit var autoCompleteTxtViewNotifyUsers: AutoCompleteTextView
    private lateinit var chipGroupNotifyUsers: ChipGroup
    private lateinit var editTextNotifyMessage: EditText
    private lateinit var txtViewClear: TextView
    private lateinit var viewNotifyMessage: RelativeLayout
    private lateinit var btnCancelRequest: Button
    private lateinit var btnSubmit: Button
    private lateinit var scrollViewRequest: ScrollView
    private lateinit var scrollViewResponse: ScrollView
    private lateinit var spinnerUser: Spinner
    /**
     * Position in listApprover of the user picked on the user spinner when originating a leave. It
     * starts at 0, which matches AsyncLoadUser setting created_by from the first list entry.
     */
    private var userSelectedIndex = 0

    private lateinit var editTextReason: EditText
    private lateinit var task: TaskEditProperties
    private lateinit var spinnerLeaveTypeAdapter: LeaveTypeDropDownAdapter
    /**
     * One-shot flag that makes the duration radio listener ignore the next check change.
     * changeDurationToLeave sets it before checking the radio button programmatically, and the
     * listener clears it on that event.
     */
    private var checkedByProgram = false
    private lateinit var spinnerApproverAdapter: ApproverAdapter
    /**
     * Pattern for DateTimeFormatter.ofPattern. onCreate replaces it with the value from
     * PrivaliaDateUtils.timeFormat, so that value must be a valid formatter pattern.
     */
    private var timeFormat = "hh:mm a"
    private val outputTask: OutputTask by lazy {
        OutputTask.getInstance()
    }
    /**
     * Shared by both spinners. AsyncLoadApprover fills it with approvers, while AsyncLoadUser
     * replaces it with approved users plus a "Me" entry. Spinner positions in approverChanged,
     * userChanged and saveEvent index straight into it.
     */
    private var listApprover: ArrayList<Approver> = ArrayList()

    private lateinit var suggestionAdapterNotifyUsers: UserSuggestionAdapter
    /**
     * Set in AsyncNotifyUsers.doInBackground from task.getAllFollowers().
     */
    private lateinit var arrayListNotifyUsers: ArrayList<Followers>

    /**
     * Loaded in onViewCreated before any form is filled. LeaveTypeDropDownAdapter and
     * leaveTypeChanged index it by spinner position, and fillData looks up the task's type name in
     * it.
     */
    private lateinit var leaveTypeNames: Array<String>
    /**
     * True only for a new request whose intent asks to originate a leave for someone else. It
     * swaps the approver spinner for the user spinner, picks AsyncLoadUser over AsyncLoadApprover,
     * and picks which stored reasons showReasons offers.
     */
    private var originateLeave = false

    /**
     * Snapshot of a task's start and finish date-times. durationChanged uses it to bring back the
     * times chosen earlier when the user switches between Leave and Permission.
     */
    private class DateInfo {
        lateinit var startDate: LocalDateTime
        lateinit var finishDate: LocalDateTime
    }

    //Overriding method
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first, because every following line and most handlers dereference myActivity.
        setMyActivity(requireActivity())
        this.myResources = myActivity.resources
        extra = myActivity.intent
        inflater = LayoutInflater.from(myActivity)

        txtAdded = myResources.getString(R.string.task_added)
        // Sets the time pattern used for the permission labels and the response dates.
        this.timeFormat = PrivaliaDateUtils.timeFormat(myActivity)
    }


    /**
     * Registered in onCreateView and unregistered in onDestroyView. When the leave-cancelled
     * broadcast arrives, it hides the loading overlay that the cancel button showed and switches
     * the status views to Cancelled without reloading the task.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.apply {
                when(action) {
                    "task_broadcast_leave_cancelled" -> {
                        dismissLoadingTransparentView()
                        forceUpdateToCancelled()
                    }
                }
            }
        }

    }

    /**
     * Registered as a property initializer, so the registration happens while the fragment is
     * constructed, as the Activity Result API requires. On RESULT_OK it reads the two LocalDate
     * extras under the keys openCalendarPicker uses. Both must be present, since the casts are to
     * non-null LocalDate.
     */
    private val calendarPicker: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.apply {

                    // The picked range goes to setUpdate, which rewrites task's dates and redraws
                    // the date views.
                    setUpdate(
                        getSerializableExtra("com.privalia.outputtaskkotlinlib.calendar_picker_start_date") as LocalDate,
                        getSerializableExtra("com.privalia.outputtaskkotlinlib.calendar_picker_end_date") as LocalDate
                    )
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout root must be a RelativeLayout for this cast; parentLayout keeps it.
        val layout = inflater.inflate(R.layout.layout_leave, container, false) as
                RelativeLayout
        parentLayout = layout

        toolbar = layout.findViewById(R.id.layout_leave_toolbar)
        // Expects the toolbar in the layout to already carry a menu with at least one item.
        menuItemEdit = toolbar.menu.getItem(0)
        // Only the edit item does anything: AsyncLoadName resolves the creator's name and then
        // opens the editable form. The lambda returns true for every item, marking each click as
        // handled.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId==R.id.menu_leave_edit_edit){
                AsyncLoadName().execute()
            }
            true
        }

        scrollViewRequest = layout.findViewById(R.id.layout_leave_scrollview_request)
        val layoutRequest = scrollViewRequest.findViewById<RelativeLayout>(R.id.layout_leave_request)
        // add sub layouts
        val layoutLeaveType = layoutRequest.findViewById<RelativeLayout>(R.id.layout_leave_view_leavetype)
        spinnerLeaveType = layoutLeaveType.findViewById(R.id.layout_leave_spinner)
        // The position is used as an index into leaveTypeNames, because LeaveTypeDropDownAdapter
        // lists those names in the same order.
        spinnerLeaveType.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int,
                                        id: Long) {
               leaveTypeChanged(position)
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        viewDate = layout.findViewById(R.id.layout_leave_view_date)
        // Tapping the date row launches the calendar picker; the result comes back through
        // calendarPicker and then setUpdate.
        viewDate.setOnClickListener {
            openCalendarPicker()
        }
        txtViewDayMonth = viewDate.findViewById(R.id.layout_leave_txtview_daymonth)
        txtViewDayWeek = viewDate.findViewById(R.id.layout_leave_txtview_dayweek)

        viewPermission = layoutRequest.findViewById(R.id.layout_leave_view_permission)
        txtViewTimeFrom = viewPermission.findViewById(R.id.layout_leave_txtview_from)
        txtViewTimeFrom.setOnClickListener {
            // Seeds the picker with the task's current start time. A true result from
            // task.setStartDateTime refreshes both time labels and takes a new permission
            // snapshot, so a later switch back from Leave restores this time. A false result only
            // shows an info dialog.
            showTimePicker(task.startDateAsLocalDateTime()!!.toLocalTime(), "From") {hour, minute ->
                if(task.setStartDateTime(hour, minute)){
                    updatePermissionTxtView()
                    backupPermissionDates()
                }
                else {
                    ActivityUtil.showDialog(getMyActivity() as Context,
                        "Please choose valid time.", "Info")
                }
            }
        }
        txtViewTimeTo = viewPermission.findViewById(R.id.layout_leave_txtview_to)
        txtViewTimeTo.setOnClickListener {
            // Same flow as the From picker, applied to the finish time through
            // task.setFinishDateTime.
            showTimePicker(task.finishDateAsLocalDateTime()!!.toLocalTime(), "To") {hour, minute ->
                if(task.setFinishDateTime(hour, minute)){
                    updatePermissionTxtView()
                    backupPermissionDates()
                }
                else {
                    ActivityUtil.showDialog(getMyActivity() as Context,
                        "Please choose valid time.", "Info")
                }
            }
        }

        viewOneDay = layoutRequest.findViewById(R.id.layout_leave_view_oneday)
        txtViewAllDay = viewOneDay.findViewById(R.id.layout_leave_txtview_allday)
        // The three segments of the one-day view each set the day-off kind on the task, restyle
        // the segments and snapshot the dates.
        txtViewAllDay.setOnClickListener {
            allDaySelected()
        }
        txtViewFirstHalf = viewOneDay.findViewById(R.id.layout_leave_txtview_firsthalf)
        txtViewFirstHalf.setOnClickListener {
            firstHalfSelected()
        }
        txtViewSecondHalf = viewOneDay.findViewById(R.id.layout_leave_txtview_secondhalf)
        txtViewSecondHalf.setOnClickListener {
            secondHalfSelected()
        }

        viewRange = layoutRequest.findViewById(R.id.layout_leave_view_range)
        txtViewRangeFrom = viewRange.findViewById(R.id.layout_leave_txtview_range_from)
        txtViewRangeFromHalfDay = viewRange.findViewById(R.id.layout_leave_txtview_rang_from_halfday)
        txtViewRangeFromHalfDay.setOnClickListener {
            // The range start offers only SecondHalf or AllDay. The chosen item is matched by
            // title against items[0], so any other item, AllDay here, goes to the all-day setter.
            val items = arrayOf(DayOff.SecondHalf.userValue(), DayOff.AllDay.userValue())
            showPopup(it, items){item ->
                if(item.title==items[0]){
                    setupStartDayFromSecondHalf()
                }
                else {
                    setupStartDayAllDay()
                }
                true
            }
        }
        txtViewRangeTo = viewRange.findViewById(R.id.layout_leave_txtview_range_to)
        txtViewRangeToHalfDay = viewRange.findViewById(R.id.layout_leave_txtView_range_to_halfday)
        txtViewRangeToHalfDay.setOnClickListener {
            // The range end offers only FirstHalf or AllDay, with the same title match against
            // items[0].
            val items = arrayOf(DayOff.FirstHalf.userValue(), DayOff.AllDay.userValue())
            showPopup(it, items){item ->
                if(item.title==items[0]){
                    setupFinishDayToFirstHalf()
                }
                else {
                    setupFinishDayAllDay()
                }
                true
            }
        }

        val layoutDuration = layoutRequest.findViewById<RelativeLayout>(R.id.layout_leave_view_duration1)
        radioGroupDuration = layoutDuration.findViewById(R.id.layout_view_radiogroup_duration)
        // Kept so that changeDurationToLeave can check the Leave option from code.
        radioBtnLeave = radioGroupDuration.findViewById(R.id.layout_leave_radiobtn_leave)

        // This container holds both the approver spinner and the user spinner. AsyncLoadApprover
        // hides the whole container when no approvers come back.
        viewApprover = layoutRequest.findViewById(R.id.layout_leave_view_approver)
        requestTxtViewApprover = viewApprover.findViewById(R.id.layout_leave_txtview_approver)
        spinnerApprover = viewApprover.findViewById(R.id.layout_leave_spinner_approver)
        // Each selection goes to approverChanged, which ignores the position already stored in
        // approverSelectedIndex.
        spinnerApprover.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int,
                                        id: Long) {
                approverChanged(position)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        spinnerUser = viewApprover.findViewById(R.id.layout_leave_spinner_user)
        // Each selection goes to userChanged, which sets the task's creator to the picked entry of
        // listApprover.
        spinnerUser.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                userChanged(position)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        val viewNotifyUsers = layoutRequest.findViewById<RelativeLayout>(R.id.layout_leave_view_notify_users)
        autoCompleteTxtViewNotifyUsers = viewNotifyUsers.findViewById(R.id.layout_leave_autocompletetxtview_notify_users)
        // Clears the typed text, takes the clicked suggestion from the adapter, adds it as a
        // follower with a chip, and then shows the "added" toast. suggestionAdapterNotifyUsers is
        // set only after AsyncNotifyUsers finishes.
        autoCompleteTxtViewNotifyUsers.setOnItemClickListener { _, _, position, _ ->
            autoCompleteTxtViewNotifyUsers.setText(null)
            val user = suggestionAdapterNotifyUsers.getItem(position)

            addNotifyUser(user!!)
            ActivityUtil.showToastMessageAsCenter(getMyActivity() as Context, txtAdded)
        }
        chipGroupNotifyUsers = viewNotifyUsers.findViewById(R.id.layout_leave_chipgroup_notify_users)

        val viewReason = layoutRequest.findViewById<RelativeLayout>(R.id.layout_leave_view_reason)
        editTextReason = viewReason.findViewById(R.id.layout_leave_edittext_reason)
        txtViewImportReason = viewReason.findViewById(R.id.layout_leave_txtView_import)
        txtViewImportReason.setOnClickListener {
            showReasons()
        }
        txtViewClear = viewReason.findViewById(R.id.layout_leave_txtView_clear)
        // Empties the reason field without touching task.description; submit() copies the field
        // into the task later.
        txtViewClear.setOnClickListener {
            editTextReason.setText("")
            ActivityUtil.showCustomToast(getMyActivity() as Context, parentLayout,
                    "Reason cleared")
        }

        viewSeparator3 = layoutRequest.findViewById(R.id.layout_leave_view_separator_3)

        viewNotifyMessage = layoutRequest.findViewById(R.id.layout_leave_view_notify_message)
        editTextNotifyMessage = viewNotifyMessage.findViewById(R.id.layout_leave_edittext_notify_message)




        // add buttton container
        val layoutButton = layout.findViewById<LinearLayout>(R.id.layout_leave_view_button_container)
        btnSubmit = layoutButton.findViewById(R.id.layout_leave_view_button_submit)
        // Runs the save checks and the save, then sends the CalendarSaveLastEventPosition
        // broadcast through outputTask.
        btnSubmit.setOnClickListener {
            // perform submit action
            saveEvent()

            outputTask.sendBroadcast(Intent("CalendarSaveLastEventPosition"))

        }
        btnDelete = layoutButton.findViewById(R.id.layout_leave_view_button_delete)
        // Asks for confirmation before deleting; see deleteEvent.
        btnDelete.setOnClickListener {
            // perform delete action
            deleteEvent()
        }

        scrollViewResponse = layout.findViewById(R.id.layout_leave_scrollview_response)
        val layoutResponse = scrollViewResponse.findViewById<RelativeLayout>(R.id.layout_leave_view_response)
        imgViewAvatar = layoutResponse.findViewById(R.id.layout_leave_imgview_avatar)
        txtViewName = layoutResponse.findViewById(R.id.layout_leave_txtview_name)
        txtViewRequestedDate = layoutResponse.findViewById(R.id.layout_leave_txtview_requested)
        viewColorLeaveType = layoutResponse.findViewById(R.id.layout_leave_response_view_leavetypecolor)
        txtViewResponseLeaveType = layoutResponse.findViewById(R.id.layout_leave_response_txtview_leavetype)
        viewCategory = layoutResponse.findViewById(R.id.layout_leave_view_category)
        txtViewLeaveCategory = viewCategory.findViewById(R.id.layout_leave_txtview_category)
        val layoutStartDate = layoutResponse.findViewById<RelativeLayout>(R.id.layout_leave_response_view_date)
        val layoutStartdDate = layoutStartDate.findViewById<LinearLayout>(R.id.layout_leave_response_view_startdate)
        txtViewResponseDate = layoutStartdDate.findViewById(R.id.layout_leave_response_txtview_date)
        txtViewResponseDayOfWeek = layoutStartdDate.findViewById(R.id.layout_leave_response_txtview_dayofweek)
        txtViewResponseStartDayOff = layoutStartdDate.findViewById(R.id.layout_leave_response_txtview_startdate_dayoff)
        viewSeparator = layoutStartDate.findViewById(R.id.layout_leave_response_txtview_separator)

        viewResponseFDate = layoutStartDate.findViewById(R.id.layout_leave_response_view_finishdate)
        txtViewResponseFDate = viewResponseFDate.findViewById(R.id.layout_leave_response_txtview_fdate)
        txtViewResponseFDayOfWeek = viewResponseFDate.findViewById(R.id.layout_leave_response_txtview_fdayofweek)
        txtViewResponseFinishDayOff = viewResponseFDate.findViewById(R.id.layout_leave_response_txtview_finishdate_dayoff)

        viewResponseNotifyUsers = layoutResponse.findViewById(R.id.layout_leave_response_view_notifyusers)
        txtViewResponseNotifyUsers = viewResponseNotifyUsers.findViewById(R.id.layout_leave_response_txtview_notifyusers)
        chipGroupResponseNotifyUsers = viewResponseNotifyUsers.findViewById(R.id.layout_leave_response_chipgroup_notify_users)

        viewResponseReason = layoutResponse.findViewById(R.id.layout_leave_response_view_reason)
        txtViewResponseReasonTitle = viewResponseReason.findViewById(R.id.layout_leave_response_txtview_reason)
        txtViewResponseReason = viewResponseReason.findViewById(R.id.layout_leave_response_txtview_reason_content)

        viewResponseNotifyMessage = layoutResponse.findViewById(R.id.layout_leave_response_view_notifyMessage)
        txtViewResponceNotifyMessage = viewResponseNotifyMessage.findViewById(R.id.layout_leave_response_txtView_notifyMessage_context)

        viewResponseComment = layoutResponse.findViewById(R.id.layout_leave_response_view_comments)
        txtViewResponseCommentTitle = viewResponseComment.findViewById(R.id.layout_leave_response_txtview_comment)
        txtViewResponseComment = viewResponseComment.findViewById(R.id.layout_leave_response_txtview_reason_comment_content)

        viewResponseStatusDisplay = layoutResponse.findViewById(R.id.layout_leave_response_view_statusdisplay)
        imgViewResponseStatus = viewResponseStatusDisplay.findViewById(R.id.layout_leave_response_imgview_status)
        txtViewResponseStatus = viewResponseStatusDisplay.findViewById(R.id.layout_leave_response_txtview_status)

        txtViewApprover = layoutResponse.findViewById(R.id.layout_leave_response_txtview_approver)

        txtViewResponseModifiedDate = layoutResponse.findViewById(R.id.layout_leave_response_txtview_modifieddate)
        txtViewResponseOriginatedBy = layoutResponse.findViewById(R.id.layout_leave_response_txtView_originatedBy)
        btnCancelRequest = layoutResponse.findViewById(R.id.layout_leave_response_btn_cancel)
        // Hidden until AsyncLoadResponse works out whether this viewer may cancel.
        btnCancelRequest.visibility = View.GONE
        // Shows the loading overlay and asks the task to cancel. The overlay is dismissed by the
        // receiver when the leave-cancelled broadcast arrives.
        btnCancelRequest.setOnClickListener {
            showLoadingTransparentView(getMyActivity() as Context)
            task.cancelLeaveRequest()
        }
        btnResponseDelete = layoutResponse.findViewById(R.id.layout_leave_response_btn_delete)
        // Hidden until AsyncLoadResponse works out whether this viewer may delete.
        btnResponseDelete.visibility = View.GONE
        btnResponseDelete.setOnClickListener {
            deleteEvent()
        }
        setRootView(layout)

        // The receiver is registered here, when the view is created, so that it pairs with the
        // unregister in onDestroyView.
        val filter = IntentFilter()
        filter.addAction("task_broadcast_leave_cancelled")
        Util.registerMyReceiver(getMyActivity() as Context, receiver, filter)

        return layout
    }

    // <editor-fold desc="Variables">

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A task id of 0 means no existing task, so a new request is built below.
        val taskId = extra.getLongExtra("com.privalia.outputtaskkotlinlib.taskid", 0L)
        val requestFromServer = extra.getBooleanExtra("com.privalia.outputtaskkotlinlib.requestFromServer", false)
        // A missing server id becomes an empty string and is passed on as-is to the lookups that
        // take remoteServerId.
        val remoteServerId = extra.getStringExtra("com.privalia.outputtaskkotlinlib.remoteServerId") ?: ""
        // Must load before fillData or any spinner callback, since both index into this array.
        leaveTypeNames = outputTask.getAllLeaveTypes(remoteServerId)
        if (taskId != 0L) {
            // A server request shows the response view at once. AsyncRequest then fetches the
            // leave, replaces task with it, and fills the response.
            if (requestFromServer) {
                showResponseForm()
                AsyncRequest().execute(taskId)
            } else {
                // Loads the local task for type "le"; the result is cast to TaskEditProperties, so
                // it must be that type.
                task = DatabaseAdapter.getInstance().getTaskEditProperties(
                    taskId,
                    "le",
                    remoteServerId
                ) as TaskEditProperties
                // The creator can edit the request only while its approval is pending. Every other
                // case gets the read-only response, and the edit menu item shows only to the
                // approver.
                if (task.isCreatedByMe() && task.isLeaveApprovePending()) {
                    showRequestForm()
                    fillData()
                    setupToolbarTitle()
                } else {
                    showResponseForm()
                    fillResponseData()
                    setupToolbar(showEdit = task.isAmApprover())
                }
            }
        } else {
            // No task id: start a new leave request
            originateLeave = extra.getBooleanExtra("com.privalia.outputtaskkotlinlib.originateLeave", false)
            showRequestForm()
            // A new request has nothing to delete. A width of 0 with weight 1 lets the submit
            // button take up the whole button row.
            btnDelete.visibility = View.GONE
            val height =
                myResources.getDimension(R.dimen.value_util_60).toInt()
            btnSubmit.layoutParams =
                LinearLayout.LayoutParams(0, height, 1f)
            // Builds a fresh task of type "le" with the default leave type, priority 0 and a
            // random 10-character local id.
            task = TaskEditProperties("le")
            task.newTask = true
            task.task_priority = 0
            task.task_status_id = outputTask.getDefaultLeaveTypeId(task.remoteServerId)
            task.local_task_id = Util.randomString(10)
            // The default slot is today from 10:30 to 10:45 local time, stored as GMT strings. For
            // example, at UTC+2 the start is stored as 08:30 Z. The duration starts as Permission,
            // so the time-range view shows first.
            val time = LocalDateTime.now().withHour(10).withMinute(30).withSecond(0).withNano(0)
            val finishTime = LocalDateTime.now().withHour(10).withMinute(45).withSecond(0).withNano(0)
            task.start_date = dateToGMTString(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            task.finish_date = dateToGMTString(finishTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            task.duration = LeaveDuration.Permission.userValue()
            if (originateLeave) {
                task.originateLeave = true
                task.assignee_id = outputTask.myUserId().toLong()
                task.percentage_complete = LeaveApproval.Approved.userValue()
                task.originatedBy = task.assignee_id
                requestTxtViewApprover.text = "User"
                spinnerApprover.visibility = View.GONE
                spinnerUser.visibility = View.VISIBLE
                toolbar.setNavigationIcon(R.drawable.icon_task_backarrow_white)
                toolbar.setNavigationOnClickListener { _: View? -> myActivity.finish() }
            } else {
                // A plain new request has no toolbar. Its assignee may still be replaced later by
                // AsyncLoadApprover.
                toolbar.visibility = View.GONE
                val approver = outputTask.getDefaultApprover(task.remoteServerId)
                task.assignee_id = approver?.userid?.toLong() ?: outputTask.myUserId().toLong()
            }
            // Runs only after every task field above is set, because fillData reads them to fill
            // the views and start the loaders.
            fillData()
        }
    }

    /**
     * Swallows any exception from unregisterReceiver so that teardown carries on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        try {
            myActivity.unregisterReceiver(receiver)
        } catch (ignored: Exception) {
        }
    }

    override fun saveEvent(): Boolean {
        if (!Server.isServerVersion2_0_20_And_Above(
                myActivity,
                outputTask.serverVersion(),
                "2.0.20",
                true
            )
        ) return false
        // A reason made of whitespace only counts as empty.
        if (editTextReason.text.trim().isEmpty()) {
            ActivityUtil.showToastMessageAsCenter(
                myActivity,
                myResources.getString(R.string.leave_reason_is_empty)
            )
            return false
        }
        if (task.newTask) {
            if (task.originateLeave) {
                // Needs AsyncLoadUser to have filled listApprover; the index is userSelectedIndex,
                // which starts at 0.
                val approver = listApprover[userSelectedIndex]
                val taskUser = TaskUser()
                taskUser.userid = approver.userid
                taskUser.name = approver.name
                taskUser.bmp_avatar = approver.bmpAvatar
                addNotifyUser(taskUser,false)
            } else {
                addNotifyUser(outputTask.myAsTaskUser, false)
                // Covers a self-assigned request, for example when AsyncLoadApprover found no
                // approvers and assigned me, so the request is approved as it is saved.
                if (task.isAmAssignee()) {
                    task.leaveApproved()
                }
            }
        }

        submit()
        close()
        return false
    }

    /**
     * Re-syncs the duration radio group with task.duration. The listener is removed while the
     * group is cleared and checked, so these programmatic changes do not reach durationChanged.
     * Every duration other than Leave maps to the permission option.
     */
    override fun updateUI() {
        radioGroupDuration.setOnCheckedChangeListener(null)
        radioGroupDuration.clearCheck()
        var checkId: Int
        checkedByProgram = false
        // Refreshes the matching date labels before the radio is checked.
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
        // Reattached after check(); from here on only user changes, or a check flagged by
        // checkedByProgram, reach this listener.
        radioGroupDuration.setOnCheckedChangeListener { _: RadioGroup?, checkedId: Int ->
            if (checkedByProgram) {
                checkedByProgram = false
                return@setOnCheckedChangeListener
            }
            durationChanged(checkedId)
        }
    }

    // </editor-fold>
    private fun submit() {
        // Copies the reason exactly as typed and the notify message trimmed, then hands the task
        // to saveToServer. Callers close the screen right after.
        task.description = editTextReason.text.toString()
        task.notifyMessage = editTextNotifyMessage.text.trim().toString()
        task.saveToServer()
    }

    /**
     * The confirmation text depends on whether the task is a permission. Only the positive button
     * deletes the task and closes the screen.
     */
    private fun deleteEvent() {
        val msg = if (task.isPermission()) "Delete TimeOff ?" else "Delete Leave ?"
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

    private fun showRequestForm() {
        // Shows the editable form and hides the read-only response.
        scrollViewRequest.visibility = View.VISIBLE
        scrollViewResponse.visibility = View.GONE
    }

    /**
     * Also hides both action buttons; showLeaveEdit makes them visible again when an existing
     * leave is edited.
     */
    private fun showResponseForm() {
        btnSubmit.visibility = View.GONE
        btnDelete.visibility = View.GONE
        scrollViewRequest.visibility = View.GONE
        scrollViewResponse.visibility = View.VISIBLE
    }
    // </editor-fold>

    private var permissionInfo: DateInfo? = null
    /**
     * Both snapshots stay null until the first backup. durationChanged reads null as "never set"
     * and builds default dates in that case.
     */
    private var oneDayLeaveInfo: DateInfo? = null

    /**
     * Builds the form from task. It sets up the type spinner and selects the task's type by name,
     * then shows the dates and duration view and syncs the radios. It starts the user or approver
     * loader, fills the reason and notify message, and snapshots the dates for the current
     * duration.
     */
    private fun fillData() {
        spinnerLeaveTypeAdapter = LeaveTypeDropDownAdapter()
        this.spinnerLeaveType.adapter = spinnerLeaveTypeAdapter
        val dataAccess = outputTask
        val leaveTypeName =
            dataAccess.getLeaveTypeName(this.task.task_status_id, this.task.remoteServerId)
        // Selects the row whose name in leaveTypeNames matches the task's type name.
        this.spinnerLeaveType.setSelection(leaveTypeNames.indexOf(leaveTypeName))
        val startDate: LocalDate? = task.startDateAsLocalDateTime()?.toLocalDate()
        val endDate: LocalDate? = task.finishDateAsLocalDateTime()?.toLocalDate()
        updateDateDisplay(startDate, endDate)
        val leaveDuration = LeaveDuration.durationFromInt(task.duration)
        showDateView(leaveDuration)
        updateUI()
        // Either loader later starts AsyncNotifyUsers, so followers are loaded after the spinner
        // list is set.
        if (originateLeave) {
            AsyncLoadUser().execute()
        } else {
            AsyncLoadApprover().execute()
        }
        editTextReason.setText(task.description)
        // The notify-message row is hidden when the feature is not supported.
        if (this.outputTask.isLeaveNotifyMessageSupport()) {
            editTextNotifyMessage.setText(task.notifyMessage)
        } else {
            viewNotifyMessage.visibility = View.GONE
        }
        // Only a single-day leave or a permission gets a snapshot; a multi-day leave has none
        // until durationChanged or a day-part change creates one.
        when (leaveDuration) {
            LeaveDuration.Leave -> {
                if (task.isDay()) backupLeaveDate()
            }

            LeaveDuration.Permission -> backupPermissionDates()
        }
    }

    /**
     * All response text is built off the main thread by AsyncLoadResponse and applied in its
     * onPostExecute.
     */
    private fun fillResponseData() {
        AsyncLoadResponse().execute()
    }

    /**
     * Turns the response view into the edit form for an existing leave and brings back the buttons
     * that showResponseForm hid.
     */
    private fun showLeaveEdit() {
        showRequestForm()
        fillData()
        btnDelete.visibility = View.VISIBLE
        btnSubmit.visibility = View.VISIBLE
    }

    /**
     * Both task dates must parse to non-null values here. The snapshot is what durationChanged
     * restores when the user switches back to Permission.
     */
    private fun backupPermissionDates() {
        val info = DateInfo()
        info.startDate = task.startDateAsLocalDateTime()!!
        info.finishDate = task.finishDateAsLocalDateTime()!!
        permissionInfo = info
    }

    /**
     * Holds the one-day leave's dates, restored when the user switches back from Permission to
     * Leave.
     */
    private fun backupLeaveDate() {
        val info = DateInfo()
        info.startDate = task.startDateAsLocalDateTime()!!
        info.finishDate = task.finishDateAsLocalDateTime()!!
        oneDayLeaveInfo = info
    }

    /**
     * Keeps the task's current calendar dates but puts back the snapshot's hour and minute, with
     * seconds and nanos zeroed. For example, with a snapshot of 14:00 to 14:15 and a task now at
     * 00:00 on some day, the task becomes that day from 14:00 to 14:15.
     */
    private fun restoreFromDateInfo(info: DateInfo) {
        val localTime = info.startDate.toLocalTime()
        val startDate = task.startDateAsLocalDateTime()!!
            .withHour(localTime.hour).withMinute(localTime.minute).withSecond(0).withNano(0)
        task.start_date = startDate.dateToGMTString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val localTime1 = info.finishDate.toLocalTime()
        val endDate = task.finishDateAsLocalDateTime()!!
            .withHour(localTime1.hour).withMinute(localTime1.minute).withSecond(0).withNano(0)
        task.finish_date = endDate.dateToGMTString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    /**
     * Maps the selected name back to an id through outputTask and writes it only when it differs
     * from the task's current type.
     */
    private fun leaveTypeChanged(position: Int) {
        val leaveTypeName = leaveTypeNames[position]
        val leaveTypeId =
            outputTask.getLeaveTypeId(leaveTypeName, task.remoteServerId)
        if (task.task_status_id != leaveTypeId) {
            task.task_status_id = leaveTypeId
        }
    }

    /**
     * Leave restores the one-day snapshot, or builds a one-day leave if there is none. Permission
     * builds a default slot if it has no snapshot. Otherwise it first collapses a multi-day task
     * to one date and refreshes the date label, then restores the snapshot times. Duration and
     * date view change only when the duration actually differs.
     */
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
                // A permission covers a single date, so a range is reset to one date before the
                // snapshot times are applied.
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
        // A repeated check of the same option therefore redraws nothing.
        if (leaveDuration.userValue() != task.duration) {
            task.duration = leaveDuration.userValue()
            showDateView(leaveDuration)
        }
    }

    /**
     * A new approver becomes the assignee, and AsyncDefaultNotifyUser replaces the notify list
     * with that approver's defaults. The same position as before does nothing.
     */
    private fun approverChanged(position: Int) {
        if (approverSelectedIndex != position) {
            task.assignee_id = listApprover[position].userid.toLong()
            approverSelectedIndex = position
            AsyncDefaultNotifyUser().execute()
        }
    }

    /**
     * When originating, the user picked here is recorded as the leave's creator.
     */
    private fun userChanged(position: Int) {
        if (userSelectedIndex != position) {
            task.created_by = listApprover[position].userid.toLong()
            userSelectedIndex = position
        }
    }

    /**
     * Sets the flag before checking the radio button, so the listener consumes that one event
     * instead of running durationChanged. The duration and date view are set here directly.
     */
    private fun changeDurationToLeave() {
        checkedByProgram = true
        radioBtnLeave.isChecked = true
        task.duration = LeaveDuration.Leave.userValue()
        showDateView(LeaveDuration.Leave)
    }

    /**
     * Permission shows the time-range row. Leave shows the one-day segments when the task covers a
     * single day, and the from/to range otherwise.
     */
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

    /**
     * Applies a picked range. For different days, both dates are set to midnight and a Permission
     * becomes a Leave. For a single day, the start keeps its time of day, and so does the finish
     * for a Permission; otherwise the finish is set to midnight. For example, a Permission of
     * 10:30 to 10:45 moved to another day keeps 10:30 to 10:45.
     */
    private fun setUpdate(startDate: LocalDate?, endDate: LocalDate?) {
        when {
            // Reached when endDate is null, and handled like a single day; startDate must be
            // non-null here.
            startDate == null || endDate == null -> {
                val leaveDuration = task.leaveDuration()
                task.start_date =
                    convertToGMTStringFrom(startDate!!, task.start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                if (leaveDuration == LeaveDuration.Permission) {
                    task.finish_date =
                        convertToGMTStringFrom(startDate, task.finish_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                } else {
                    task.finish_date = startDate.atStartOfDay().dateToGMTString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                }
                showDateView(leaveDuration)
            }

            // Both dates are non-null here, after the previous branch.
            !startDate.isEqual(endDate) -> {
                task.start_date = startDate.atStartOfDay().dateToGMTString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                task.finish_date = endDate.atStartOfDay().dateToGMTString("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                if (task.leaveDuration() == LeaveDuration.Permission) changeDurationToLeave()
                else showDateView(LeaveDuration.Leave)
            }

            else -> {
                // Single-day pick: only the calendar date changes, and the existing times are kept
                // through convertToGMTStringFrom.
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
        // For a range, the year shows only if the two ends fall in different years. A single date
        // shows the year only if it is not in the current year. Today, tomorrow and yesterday show
        // as words in both cases. When startDate is null, the labels are left as they are.
        if (startDate != null && endDate != null && !startDate.isEqual(endDate)) {
            val dayMonth = when {
                startDate.year != endDate.year -> "dd MM yyyy"
                else -> "dd MMM"
            }
            val start = formatLeaveDate(startDate, dayMonth)
            val end = formatLeaveDate(endDate, dayMonth)
            txtViewDayMonth.text = "$start - $end"
            txtViewDayWeek.text = "${formatLeaveWeek(startDate)} - ${formatLeaveWeek(endDate)}"
        } else if (startDate != null) {
            // A single date uses the full month name, unless its year differs from now.
            val dayMonth =
                if (startDate.year != LocalDate.now().year) "dd MMM yyyy" else "dd MMMM"
            txtViewDayMonth.text = formatLeaveDate(startDate, dayMonth)
            txtViewDayWeek.text = formatLeaveWeek(startDate)
        }
    }

    /**
     * The relative words win over the pattern, so today's date shows "Today" whatever pattern is
     * passed.
     */
    private fun formatLeaveDate(date: LocalDate, pattern: String): String {
        return if (PrivaliaDateUtils.isToday(date)) "Today" else if (PrivaliaDateUtils.isTomorrow(date)) "Tomorrow" else if (PrivaliaDateUtils.isYesterday(date)) "Yesterday" else date.format(
            DateTimeFormatter.ofPattern(pattern)
        )
    }

    private fun formatLeaveWeek(date: LocalDate): String {
        // Weekday names are always in English, whatever the device locale.
        return date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
    }


    /**
     * Joins the new calendar date with the time of day read from an existing GMT string after
     * conversion to local time, then converts back to GMT. An empty string stands for midnight.
     */
    private fun convertToGMTStringFrom(
        localDate: LocalDate, strDateTimeAsGMT: String, format: String
    ): String {
        val localTime: LocalTime =
            if (strDateTimeAsGMT.isEmpty()) LocalTime.of(0, 0) else (gmtToLocalDateTime(
                strDateTimeAsGMT, format
            ).toLocalTime()!!)
        val localDateTime = LocalDateTime.of(localDate, localTime)
        return dateToGMTString(localDateTime, format)
    }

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


    /**
     * The start date must be non-null because of the force unwrap. The end date and server id are
     * sent so the picker can show the current range, and the result arrives at calendarPicker.
     */
    private fun openCalendarPicker() {
        val startDate = task.startDateAsLocalDateTime()?.toLocalDate()
        val finishDate = task.finishDateAsLocalDateTime()?.toLocalDate()
        val intent = Intent(getMyActivity(), ActivityTaskCalendarPicker::class.java)
        intent.putExtra("com.privalia.outputtaskkotlinlib.calendar_picker_start_date", startDate!!)
        intent.putExtra("com.privalia.outputtaskkotlinlib.remoteServerId", task.remoteServerId)
        if (finishDate != null) {
            intent.putExtra("com.privalia.outputtaskkotlinlib.calendar_picker_end_date", finishDate)
        }
        calendarPicker.launch(intent)
    }


    /**
     * The styling, the task change and a fresh one-day snapshot go together, so switching to
     * Permission and back keeps the chosen day part.
     */
    private fun allDaySelected() {
        selectedAllDayView()
        task.dayOffAllDay()
        backupLeaveDate()
    }

    private fun selectedAllDayView() {
        // Only one of the three segments gets a selected drawable; the left, middle and right
        // shapes keep the segmented look.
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
        // Worked example: at 14:20, minuteDiff is 40, giving 15:00 to 15:15. At exactly 14:00, the
        // first branch gives 15:00 to 15:15 as well.
        var timeStart = LocalTime.now().withSecond(0).withNano(0)
        val timeNow = timeStart

        var timeFinish: LocalTime
        if (timeStart.minute == 0) {
            timeFinish = timeStart.plusHours(1).plusMinutes(15)
            timeStart = timeStart.plusHours(1)
        } else {
            val minuteDiff = 60 - timeStart.minute
            timeStart = timeStart.plusMinutes(minuteDiff.toLong())
            timeFinish = timeStart.plusMinutes(15)
        }

        // LocalTime arithmetic wraps at midnight without moving the day. If the slot wraps past
        // midnight, it falls back to 23:00–23:59. In both branches the times are put
        // on the task's existing start date.
        if (timeStart.isAfter(timeFinish) || !timeStart.isAfter(timeNow)) {
            // At 23:20, for example, the start wraps to 00:00 and the finish to 00:15. Since 00:00
            // is not after 23:20, the slot becomes 23:00 to 23:59 on the task's start date.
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

    /**
     * Asks the task to clear its start time, copies the start string into the finish to make a
     * one-day leave, then refreshes the labels and snapshots the dates.
     */
    private fun setupLeaveDate() {
        task.clearStartDateTime()
        task.finish_date = task.start_date
        updateLeaveTxtView()
        val startDate = task.startDateAsLocalDateTime()?.toLocalDate()
        val finishDate = task.finishDateAsLocalDateTime()?.toLocalDate()
        updateDateDisplay(startDate, finishDate)
        backupLeaveDate()
    }

    /**
     * Refreshes both time labels from the task's current start and finish.
     */
    private fun updatePermissionTxtView() {
        updatePermissionFromTxtView()
        updatePermissionToTxtView()
    }

    /**
     * The spaces around the time pad the label text.
     */
    private fun updatePermissionFromTxtView() {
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

    /**
     * Chooses the segmented view or the range labels depending on whether the task covers one day.
     */
    private fun updateLeaveTxtView() {
        if (task.isDay()) {
            updateOneDayTxtView()
        } else {
            updateRangeTxtView()
        }
    }

    private fun updateOneDayTxtView() {
        // Any DayOff value other than the three listed leaves the segments styled as they were.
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

    /**
     * Shows the year on both ends only when they fall in different years, then refreshes the two
     * half-day labels.
     */
    private fun updateRangeTxtView() {
        val startLocalDateTime = task.startDateAsLocalDateTime()!!
        val finishLocalDateTime = task.finishDateAsLocalDateTime()!!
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

    /**
     * Shows the task's start-day part, padded with two spaces on each side.
     */
    private fun updateFromHalfDayTxtView() {
        val txt = "  ${task.dayOff().userValue()}  "
        txtViewRangeFromHalfDay.text = txt
    }

    /**
     * Shows the task's finish-day part, padded with two spaces on each side.
     */
    private fun updateToHalfDayTxtView() {
        val txt = "  ${task.finishDayOff().userValue()}  "
        txtViewRangeToHalfDay.text = txt
    }

    /**
     * The range setters only relabel; range edits take no date snapshot, unlike the one-day
     * segments.
     */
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

    /**
     * Opens a 12-hour style picker seeded with the given time. The listener passes on
     * TimePickerDialog's hour of day (0 to 23) and minute unchanged.
     */
    private fun showTimePicker(time: LocalTime, title: String, timeSet: (Int, Int) -> Unit) {
        val timeListener =
            TimePickerDialog.OnTimeSetListener { view: TimePicker?, hour: Int, minute: Int ->
                timeSet(hour, minute)
            }

        val timePickerDialog = TimePickerDialog(
            getMyActivity(), R.style.TimePickerTheme, timeListener, time.hour, time.minute, false
        )
        timePickerDialog.setTitle(title)
        timePickerDialog.show()
    }

    /**
     * Menu items are added with the strings as titles, so the listeners identify the choice by
     * comparing item.title.
     */
    private fun showPopup(view: View, items: Array<String>, listener: PopupMenu.OnMenuItemClickListener) {
        val popup = PopupMenu(getMyActivity(), view)
        val menu = popup.menu
        for (item in items){
            menu.add(item)
        }
        popup.setOnMenuItemClickListener(listener)
        popup.show()
    }

    /**
     * My own display name is shown as "Me". The chip's tag carries the follower so that the close
     * handler knows what to remove. The close icon appears only when the follower's editPermission
     * is true.
     */
    private fun addNotifyUserChip(name: String, bmp: Bitmap, follower: Followers) {
        var nameDisplay = name

        if ( name == OutputTask.getInstance().myDisplayName()) {  // This is my name, so we change it to Me
            nameDisplay = "Me"
        }

        // Inflated without a parent; the chip gets its layout params when it is added to
        // chipGroupNotifyUsers.
        val chip = inflater?.inflate(R.layout.layout_task_chip, null) as Chip
        chip?.apply {
            this.tag = follower
            text = nameDisplay

            this.chipIcon = BitmapDrawable(this@FragmentLeave.resources, bmp)

            // Removes the follower from the task first, then fades the chip out of the request
            // chip group.
            this.setOnCloseIconClickListener { v ->
                val fmember = v.tag as Followers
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

    /**
     * Fades the chip from full to zero alpha over 250 ms and removes it from the group only in
     * onAnimationEnd, so the fade is visible.
     */
    private fun removeChip(chip: Chip, chipgroup: ChipGroup, callback: WorkerCallback?) {
        val anim: Animation = AlphaAnimation(1.0f, 0.0f)
        anim.duration = 250L
        // Fade the chip out, then take it out of its group
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                chipgroup.removeView(chip)
            }

            override fun onAnimationRepeat(animation: Animation?) {
            }
        })
        chip.startAnimation(anim)
    }

    /**
     * Clears the chips only; the task's follower list is not touched here.
     */
    private fun removeAllNotifyUsersChip() {
        chipGroupNotifyUsers?.removeAllViews();
    }
    /**
     * Duplicates are found by name, not by id: a user whose name matches an existing follower is
     * refused with a toast. addToChip false adds the follower silently, as saveEvent does for the
     * creator.
     */
    private fun addNotifyUser(tUser: TaskUser, addToChip: Boolean = true) {
        // CHeck Member Already Exists or Not
        for (fb in task.getAllFollowers()) {
            if (fb.name == (tUser.name)) {
                ActivityUtil.showToastMessageAsCenter(myActivity, myActivity.resources.getString(R.string.task_already_added))
                return
            }
        }

        val fb = task.addFollower(tUser)

        // For a user entry, the avatar comes from the TaskUser; otherwise it comes from the
        // follower that task.addFollower returned.
        val bmpAvatar = if (tUser.isUser) tUser.bmp_avatar!! else fb!!.avatar
        if (addToChip) {
            addNotifyUserChip(fb!!.name, BitmapUtil.getCroppedBitmap(bmpAvatar), fb)
        }
    }

    /**
     * The color string must be one Color.parseColor accepts, otherwise it throws
     * IllegalArgumentException.
     */
    private fun getCircleDrawable(color: String): Drawable {
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.OVAL
        shape.setColor(Color.parseColor(color))
        return shape
    }
    /**
     * Updates only the response views to show Cancelled by me with the current time, without
     * reloading the task, and hides the cancel button.
     */
    private fun forceUpdateToCancelled() {
        val approval = LeaveApproval.Cancelled
        txtViewResponseStatus.text = approval.readableName()
        imgViewResponseStatus.setImageBitmap(approval.image())
        txtViewApprover.text = "By\n${outputTask.myDisplayName()}"
        txtViewResponseModifiedDate.text = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd MMM hh:mm a, EEE"))
        btnCancelRequest.visibility = View.GONE
    }

    /**
     * "TimeOff" for a permission, otherwise "Leave".
     */
    private fun setupToolbarTitle() {
        toolbar.title = if (task.isPermission()) "TimeOff" else "Leave"
    }

    /**
     * A given name takes the place of the type title. The edit item's visibility is set on every
     * call and defaults to hidden.
     */
    private fun setupToolbar(name: String? = null, showEdit: Boolean = false) {
        var title = name?: if (task.isPermission()) "TimeOff" else "Leave"
        toolbar.title = title

        menuItemEdit.isVisible = showEdit
    }

    /**
     * Originated leaves draw on previous originated reasons and others on previous leave reasons.
     * An empty list shows an info dialog. Picking an entry replaces the whole reason text.
     */
    private fun showReasons() {
        var list: ArrayList<String> = if (originateLeave) {
            DatabaseAdapter.getInstance().lastOriginatedLeaveReasons()
        } else {
            DatabaseAdapter.getInstance().lastLeaveReasons()
        }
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

    /**
     * Returns true for every key code without acting on it.
     */
    override fun fragmentKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        return true
    }

    /**
     * Reads the listApprover field live rather than a copy, so the loaders create a new adapter
     * each time they replace that list. It serves both the approver spinner and the user spinner.
     */
    private inner class ApproverAdapter: BaseAdapter() {

        override fun getCount(): Int {
            return listApprover.size
        }

        override fun getItem(position: Int): Approver {
            return listApprover.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses convertView and its tagged holder when one is given, and only inflates a new row
         * otherwise.
         */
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

    /**
     * Reloads notify users after an approver change while the loading overlay is shown. The
     * background step fetches the new assignee's notify users, empties the task's notify list and
     * pauses for one second. The post step clears the chips and adds each user through
     * addNotifyUser.
     */
    private inner class AsyncDefaultNotifyUser: CoroutineAsyncTask<Long, Any, ArrayList<TaskUser>>() {

        override fun onPreExecute() {
            super.onPreExecute()

            showLoadingTransparentView(myActivity)
        }

        override fun doInBackground(vararg params: Long?): ArrayList<TaskUser>? {
            // Keyed by the assignee that approverChanged has just set.
            var list = outputTask.getNotifyUsers(task.assignee_id.toString(), task.remoteServerId)
            task.removeAllNotifyUsers()
            try {
                Thread.sleep(1000)
            } catch (ex: Exception) {

            }
            return list
        }

        /**
         * A null result leaves the chips as they were; the overlay is dismissed either way.
         */
        override fun onPostExecute(result: ArrayList<TaskUser>?) {
            super.onPostExecute(result)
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

    /**
     * Loads approvers and then picks one. A new request takes the approver of the last leave if
     * that approver is still listed. If the assignee is not in the list, the default approver
     * becomes the assignee. With no approvers at all, the leave is assigned to me, approved, and
     * the approver row is hidden.
     */
    private inner class AsyncLoadApprover: CoroutineAsyncTask<String, Int, ArrayList<Approver>>() {

        override fun doInBackground(vararg params: String?): ArrayList<Approver>? {
            return outputTask.getAllApprover(task.remoteServerId)
        }

        override fun onPostExecute(result: ArrayList<Approver>?) {
            super.onPostExecute(result)
            if (result != null) {
                listApprover = result
                if (result.size != 0) {
                    spinnerApproverAdapter = ApproverAdapter()
                    spinnerApprover.adapter = spinnerApproverAdapter

                    // For a new request, reuse the approver of the last leave if still in the list
                    if (task.newTask) {
                        // Looks for the last stored leave whose assignee is still in the approver
                        // list.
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

                    // Finds the row of the current assignee, matched by user id string, to select
                    // it.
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
                        // The default approver must exist here because of the force unwrap.
                        task.assignee_id = outputTask.getDefaultApprover(task.remoteServerId)!!.userid.toLong()
                    }

                    // The listener fires for this selection, but approverChanged sees the same
                    // index and does nothing.
                    spinnerApprover.setSelection(approverSelectedIndex)
                } else {
                    // No approver available, so the leave is self approved
                    task.assignee_id = outputTask.myUserId().toLong()
                    // Sets the approval to Approved, since no one else can approve this leave.
                    task.percentage_complete = LeaveApproval.Approved.userValue()
                    viewApprover.visibility = View.GONE
                }
            }
            // Runs whether or not the approver list loaded, so followers and suggestions are
            // always set up after this loader.
            AsyncNotifyUsers().execute()
        }
    }

    /**
     * Resolves the creator's name off the main thread: from the task itself for a remote-server
     * task, otherwise by user id lookup. It then sets the toolbar title and switches to the edit
     * form.
     */
    private inner class AsyncLoadName : CoroutineAsyncTask<String, Any?, Boolean>() {
        private lateinit var name: String

        override fun doInBackground(vararg params: String?): Boolean {
            name = if (task.isRemoteServer())
                task.createdByName
            else
                outputTask.getNameForUserid(task.created_by.toString())
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            setupToolbar(name)
            showLeaveEdit()
        }
    }

    // Fills the leave response views with the prepared task data.
    private inner class AsyncLoadResponse : CoroutineAsyncTask<String, Any?, Boolean>() {
        /**
         * Every value starts as GONE or empty, so any view a branch below does not fill stays
         * hidden or blank. onPostExecute applies all of them together.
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
         * Returns a relative prefix and a pattern. For yesterday and today, the prefix is a word
         * and the pattern holds only the time and weekday. For other dates, the prefix is empty
         * and the pattern has day, month, the year outside the current one, time and weekday. For
         * example, today at 09:05 gives "Today 09:05 AM, Mon".
         */
        private fun datePattern1(date: LocalDate): Pair<String, String> {
            return when {
                PrivaliaDateUtils.isYesterday(date) -> Pair("Yesterday ", "$timeFormat, EEE")
                PrivaliaDateUtils.isToday(date) -> Pair("Today ", "$timeFormat, EEE")
                else -> Pair("", if (date.year == today.year) "dd MMM $timeFormat, EEE" else "dd MMM yyyy $timeFormat, EEE")
            }
        }

        /**
         * Today, tomorrow and yesterday become words. Other dates use the full month name in the
         * current year, and numeric day, month and year otherwise.
         */
        private fun datePattern2(date: LocalDate): String {
            return when {
                PrivaliaDateUtils.isToday(date) -> return "Today"
                PrivaliaDateUtils.isTomorrow(date) -> return "Tomorrow"
                PrivaliaDateUtils.isYesterday(date) -> return "Yesterday"
                else -> date.format(DateTimeFormatter.ofPattern(if (date.year == today.year) "dd MMMM" else "dd MM yyyy", myDefaultLocale()))
            }
        }

        override fun doInBackground(vararg params: String?): Boolean {
            name = if (task.isRemoteServer())
                task.createdByName
            else
                outputTask.getNameForUserid(task.created_by.toString())

            bmpAvatar = task.getCreatorAvatar()
            // The creation time is parsed from GMT into local time before it is formatted.
            val createdDate = gmtToLocalDateTime(task.created_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            val createdDateLocalDate = createdDate.toLocalDate()

            val (prefix, pattern) = datePattern1(createdDateLocalDate)
            requestedDateStr = "Requested on " + prefix + createdDate.format(DateTimeFormatter.ofPattern(pattern, myDefaultLocale()))

            // A permission shows its start date and "from - to" times in the start day-part slot,
            // which is made visible.
            if (task.isPermission()) {
                setupWithStartDate()
                val permissionStart = task.startDateAsLocalDateTime()!!
                val permissionFinish = task.finishDateAsLocalDateTime()!!
                startDayOffStr = permissionStart.format(DateTimeFormatter.ofPattern(timeFormat, myDefaultLocale())) + " - " + permissionFinish.format(DateTimeFormatter.ofPattern(timeFormat, myDefaultLocale()))
                sDayOffVisibility = View.VISIBLE
            } else {
                // A one-day leave shows its date and, unless it is all day, its day part. A range
                // also fills the finish date, weekday and finish day part.
                if (task.isDay()) {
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

            // The duration is shown as its readable name.
            leaveDurationStr = "${LeaveDuration.durationFromInt(task.duration).readableName()}"

            // Notify-user chips only for the creator or assignee, and only when there are other followers
            notifyUsersVisibility = run {
                // Each chip goes through publishProgress so that onProgressUpdate adds it on the
                // main thread; the creator is skipped.
                if (task.getAllFollowers().size == 0 || task.getAllFollowers().size == 1) return@run View.GONE
                if (task.isNotCreatedByMe() && task.isAmNotAssignee()) return@run View.GONE

                val creatorId = task.created_by.toString()
                for (follower in task.getAllFollowers()) {
                    if (creatorId == follower.user_id.toString()) continue
                    publishProgress(follower.name, BitmapUtil.getCroppedBitmap(follower.avatar), follower)
                }

                return@run View.VISIBLE
            }

            // For Approved, Declined and Pending, the status line names the assignee. For any
            // other state, it names the creator.
            leaveApproval = LeaveApproval.leaveApproval(task.percentage_complete)
            approverName = if (leaveApproval == LeaveApproval.Approved || leaveApproval == LeaveApproval.Declined || leaveApproval == LeaveApproval.Pending) {
                if (task.isRemoteServer())
                    task.assigneeName
                else
                    outputTask.getNameForUserid(task.assignee_id.toString())
            } else {
                if (task.isRemoteServer())
                    task.createdByName
                else
                    outputTask.getNameForUserid(task.created_by.toString())
            }

            if (task.isOriginatedByMe()) {
                btnCancelVisibility = View.GONE
                btnDeleteVisibility = if (isLeaveCrossed()) View.GONE else View.VISIBLE
            } else
                btnCancelVisibility = if (leaveApproval == LeaveApproval.Approved && task.created_by.toString() == outputTask.myUserId() && !isLeaveCrossed()) View.VISIBLE else View.GONE

            val lastUpdateDate = task.lastUpdateDateAsLocalDateTime()!!
            val lastUpdateDatelocalDate = lastUpdateDate.toLocalDate()

            val (prefix1, pattern1) = datePattern1(lastUpdateDatelocalDate)
            // This pattern is built without myDefaultLocale, unlike the requested-date text.
            modifiedDateStr = prefix1 + lastUpdateDate.format(DateTimeFormatter.ofPattern(pattern1))

            // The originator line names me, a looked-up user, or the task's stored originator
            // name.
            if (task.isOriginatedLeave())
                originatedByStr = "created\nby\n" + if (task.isOriginatedByMe()) OutputTask.getInstance().myDisplayName() else if (task.isOriginatedByOther()) outputTask.getNameForUserid(task.originatedBy.toString()) else task.originatedByName

            return true
        }

        /**
         * The values come in order: name, cropped bitmap, follower. These chips are read-only,
         * with no close icon.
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

        /**
         * Applies the prepared strings and visibilities, then reads the reason, notify message and
         * notes straight from the task.
         */
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)

            txtViewName.text = name
            imgViewAvatar.setImageBitmap(bmpAvatar)
            txtViewRequestedDate.text = requestedDateStr

            // The leave type's name and color dot are looked up here, on the main thread.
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
            viewSeparator.visibility = fDateVisibility
            viewResponseFDate.visibility = fDateVisibility
            txtViewResponseFDate.text = finishDateStr
            txtViewResponseFDayOfWeek.text = finishDayOfWeek
            txtViewResponseFinishDayOff.text = finishDayOffStr
            txtViewResponseFinishDayOff.visibility = fDayOffVisibility
            viewResponseNotifyUsers.visibility = notifyUsersVisibility
            // An empty reason hides both its title and its text.
            if (task.description.isEmpty()) {
                txtViewResponseReasonTitle.visibility = View.GONE
                txtViewResponseReason.visibility = View.GONE
            }
            txtViewResponseReason.text    = task.description
            // The notify message shows only if the feature is supported, the message is non-empty,
            // and the viewer is the creator or the approver.
            val v = if (outputTask.isLeaveNotifyMessageSupport) {
                if (task.notifyMessage.isNotEmpty()) {
                    if (task.isCreatedByMe()) {
                        View.VISIBLE
                    } else if (task.isAmApprover())
                        View.VISIBLE
                    else View.GONE
                } else View.GONE
            } else View.GONE
            viewResponseNotifyMessage.visibility = v
            txtViewResponceNotifyMessage.text = task.notifyMessage
            // The comments block is hidden when the task has no notes.
            if (task.notes.isEmpty())
                viewResponseComment.visibility = View.GONE
            else
                txtViewResponseComment.text = task.notes
            txtViewResponseStatus.text = leaveApproval.readableName()
            imgViewResponseStatus.setImageBitmap(leaveApproval.image()!!)
            txtViewApprover.text = "By\n$approverName"
            txtViewResponseModifiedDate.text = modifiedDateStr
            txtViewResponseOriginatedBy.text = originatedByStr
            btnCancelRequest.visibility = btnCancelVisibility
            btnResponseDelete.visibility = btnDeleteVisibility

            // A leave assigned to its own creator hides the status, approver and modified-date
            // views.
            if (task.created_by == task.assignee_id) {
                viewResponseStatusDisplay.visibility = View.GONE
                txtViewApprover.visibility = View.GONE
                txtViewResponseModifiedDate.visibility = View.GONE
            }
        }

        /**
         * Fills the start date text and the full weekday name from the task's start.
         */
        private fun setupWithStartDate() {
            val startDateTime = task.startDateAsLocalDateTime()!!
            val localDate = startDateTime.toLocalDate()
            dateStr = datePattern2(localDate)
            dateOfWeekStr = startDateTime.format(DateTimeFormatter.ofPattern("EEEE", myDefaultLocale()))
        }

        /**
         * All day leaves the text empty and the view hidden. Any other day part shows its user
         * value.
         */
        private fun setupStartDayOff() {
            val dayOff = task.dayOff()
            startDayOffStr = if (dayOff == DayOff.AllDay) ""
            else {
                sDayOffVisibility = View.VISIBLE
                dayOff.userValue()
            }
        }

        /**
         * Same rule as the start day part, applied to the finish day part.
         */
        private fun setupFinishDayOff() {
            val dayOff = task.finishDayOff()
            finishDayOffStr = if (dayOff == DayOff.AllDay) ""
            else {
                fDayOffVisibility = View.VISIBLE
                dayOff.userValue()
            }
        }

        /**
         * A permission counts as passed only after the end of its finish day, and a one-day leave
         * after the end of its start day. A range compares its finish date-time as stored. For
         * example, a permission ending at 10:45 today is not passed until midnight.
         */
        private fun isLeaveCrossed(): Boolean {
            val currentDateTime = LocalDateTime.now()

            val leaveDateTime: LocalDateTime = if (task.isPermission()) task.finishDateAsLocalDateTime()!!.with(LocalTime.MAX)
            else if (task.isDay()) {
                task.startDateAsLocalDateTime()!!.with(LocalTime.MAX)
            }
            else task.finishDateAsLocalDateTime()!!
            return leaveDateTime < currentDateTime
        }
    }

    /**
     * Builds the user list for originating a leave: approved users plus a "Me" entry, sorted by
     * name when there is more than one. It then selects the first entry as creator and starts
     * AsyncNotifyUsers.
     */
    inner class AsyncLoadUser : CoroutineAsyncTask<String, Int, ArrayList<Approver>>() {
        override fun doInBackground(vararg params: String?): ArrayList<Approver> {
            // Entries are sorted by plain string order of name, so "Me" falls among the other
            // names rather than first.
            val list = outputTask.getAllApprovedUsers(task.remoteServerId)
            val me = Approver().apply {
                this.name = "Me"
                this.userid = outputTask.myUserId()
                this.bmpAvatar = outputTask.myAvatar
            }
            list.add(me)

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

                    // Matches userSelectedIndex starting at 0, since the spinner opens on the
                    // first row.
                    task.created_by = listApprover.get(0).userid.toLong()
                }
            }

            AsyncNotifyUsers().execute()
        }
    }

    /**
     * Prepares the suggestion list of all users plus departments and chips the task's current
     * followers, except me. For a new, non-originated request, it also preselects the assignee's
     * default notify users, or else the followers of the last leave. Code 1 in publishProgress
     * means chip an existing follower; code 2 means add a new user.
     */
    private inner class AsyncNotifyUsers : CoroutineAsyncTask<Long?, Any?, Boolean?>() {
        private lateinit var arrayListTUsers: ArrayList<TaskUser>

        override fun doInBackground(vararg params: Long?): Boolean? {
            // The suggestion list passed to the autocomplete adapter in onPostExecute.
            arrayListTUsers = outputTask.getAllTaskUser(false)
            arrayListTUsers.addAll(outputTask.allDepartment)

            arrayListNotifyUsers = task.getAllFollowers()

            val currentUserId = outputTask.userid

            // Followers already on the task only get a chip; they are not added again.
            for (followers in arrayListNotifyUsers) {

                if (currentUserId == followers.user_id.toString()) {
                    continue
                }

                publishProgress(
                    1,
                    followers.name,
                    BitmapUtil.getCroppedBitmap(followers.avatar),
                    followers
                )

            }

            if (task.newTask && (!originateLeave)) {
                // Preselect the notify users of a new leave, falling back to the followers of the last leave
                val notifyUsers: List<TaskUser> = outputTask.getNotifyUsers(
                    task.assignee_id.toString(),
                    task.remoteServerId
                )


                if (notifyUsers.size > 0) {
                    for (user in notifyUsers) {
                        publishProgress(2, user)
                    }
                } else {
                    // This local `task` is the last stored leave and hides the fragment's task
                    // inside this block.
                    val task: Task? = DatabaseAdapter.getInstance().getLastLeave()
                    if (task != null) {
                        for (followers in task.getAllFollowers()) {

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


            // Code 1 chips an existing follower. Any other code goes through addNotifyUser, which
            // refuses names already followed.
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

        /**
         * Suggestions become available only here, after all users and departments have loaded.
         */
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)

            suggestionAdapterNotifyUsers =
                UserSuggestionAdapter(
                    myActivity,
                    R.layout.layout_task_suggestion_user,
                    arrayListTUsers
                )
            autoCompleteTxtViewNotifyUsers.setAdapter(suggestionAdapterNotifyUsers)
        }
    }


    /**
     * Fetches a leave by id behind the loading overlay, with 0 when no id is passed. On success,
     * the data string is parsed as JSON, bound into a Leave, and that Leave replaces task before
     * the response is filled.
     */
    private inner class AsyncRequest : CoroutineAsyncTask<Long?, Any?, Result?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            showLoadingTransparentView(myActivity)
        }

        override fun doInBackground(vararg params: Long?): Result? {
            return outputTask.requestLeaveDetail(params.firstOrNull() ?: 0L)
        }

        override fun onPostExecute(result: Result?) {
            super.onPostExecute(result)

            dismissLoadingTransparentView()

            if (result != null) {
                // A failed result carries an Exception in data. Its message is shown, and both the
                // button and dismissing the dialog close the screen. A null result only removes
                // the overlay.
                if (result.isSuccess) {
                    // Convert the data into JSONObject
                    val jsonObject = JSONObject(result.data as String)
                    // Now bind the leave object
                    val tmpLeave = Leave()
                    tmpLeave.bind(jsonObject)
                    tmpLeave.setup()
                    task = tmpLeave

                    setupToolbarTitle()

                    fillResponseData()
                } else {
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


    /**
     * The resource id 0 is never inflated, because getView is overridden to use the reason row
     * layout with a reused holder.
     */
    private inner class CustomArrayAdapter(
        context: Context,
        private val itemList: ArrayList<String>
    ) :
        ArrayAdapter<String>(context, 0, itemList) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val viewHolder: LeaveReasonHolder
            val view: View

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

    /**
     * Lists leaveTypeNames in order with a color dot for each type. BaseAdapter's drop-down rows
     * use this same getView.
     */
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

            // Each row's dot color is looked up by leave type name for the task's server.
            viewHolder.viewColor.background = getCircleDrawable(
                outputTask.getLeaveTypeColorFromName(item, task.remoteServerId)
            )

            return view
        }

    }
}
