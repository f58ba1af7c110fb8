package com.privalia.outputtaskkotlinlib

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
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
import androidx.appcompat.widget.Toolbar
import com.google.android.material.chip.ChipGroup
import com.privalia.outputtaskkotlinlib.adapter.UserSuggestionAdapter
import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.general.DayOff
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.EventCallback
import com.privalia.srimaxutility.Util

/**
 * This fragment backs one leave entry with two scroll views: scrollViewRequest holds the editable
 * request form and scrollViewResponse holds the read-only response details.
 */
class FragmentLeave: ParentFragment(), EventCallback, FragmentCallback {


    private lateinit var parentLayout: RelativeLayout
    private lateinit var toolbar: Toolbar
    private lateinit var menuItemEdit: MenuItem
    private lateinit var viewDate: RelativeLayout
    private lateinit var txtViewDayMonth: TextView
    private lateinit var txtViewDayWeek: TextView
    private lateinit var spinnerLeaveType: Spinner

    private lateinit var viewPermission: RelativeLayout
    private lateinit var txtViewTimeFrom: TextView
    private lateinit var txtViewTimeTo: TextView

    private lateinit var viewOneDay: RelativeLayout
    private lateinit var txtViewAllDay: TextView
    private lateinit var txtViewFirstHalf: TextView
    private lateinit var txtViewSecondHalf: TextView

    private lateinit var viewRange: RelativeLayout
    private lateinit var txtViewRangeFrom: TextView
    private lateinit var txtViewRangeFromHalfDay: TextView
    private lateinit var txtViewRangeTo: TextView
    private lateinit var txtViewRangeToHalfDay: TextView

    private lateinit var radioGroupDuration: RadioGroup
    private lateinit var radioBtnLeave: RadioButton
    private lateinit var requestTxtViewApprover: TextView
    private lateinit var spinnerApprover: Spinner
    private lateinit var spinnerUser: Spinner

    private lateinit var viewApprover: RelativeLayout

    private lateinit var autoCompleteTxtViewNotifyUsers: AutoCompleteTextView
    private lateinit var chipGroupNotifyUsers: ChipGroup

    private lateinit var editTextReason: EditText
    private lateinit var txtViewClear: TextView
    private lateinit var txtViewImportReason: TextView

    private lateinit var suggestionAdapterNotifyUsers: UserSuggestionAdapter
    private lateinit var txtAdded: String

    private lateinit var viewNotifyMessage: RelativeLayout
    private lateinit var editTextNotifyMessage: EditText

    private lateinit var viewSeparator3: View

    private lateinit var scrollViewRequest: ScrollView
    private lateinit var scrollViewResponse: ScrollView

    private lateinit var imgViewAvatar: ImageView
    private lateinit var txtViewName: TextView
    private lateinit var txtViewRequestedDate: TextView
    private lateinit var viewColorLeaveType: View
    private lateinit var txtViewResponseLeaveType: TextView
    private lateinit var viewCategory: RelativeLayout
    private lateinit var txtViewLeaveCategory: TextView
    private lateinit var txtViewResponseDate: TextView
    private lateinit var txtViewResponseDayOfWeek: TextView
    private lateinit var txtViewResponseStartDayOff: TextView
    private lateinit var viewSeparator: View

    private lateinit var viewResponseFDate: LinearLayout
    private lateinit var txtViewResponseFDate: TextView
    private lateinit var txtViewResponseFDayOfWeek: TextView
    private lateinit var txtViewResponseFinishDayOff: TextView

    private lateinit var viewResponseNotifyUsers: RelativeLayout
    private lateinit var txtViewResponseNotifyUsers: TextView
    private lateinit var chipGroupResponseNotifyUsers: ChipGroup

    private lateinit var viewResponseReason: RelativeLayout
    private lateinit var txtViewResponseReasonTitle: TextView
    private lateinit var txtViewResponseReason: TextView

    private lateinit var viewResponseNotifyMessage: RelativeLayout
    private lateinit var txtViewResponceNotifyMessage: TextView

    private lateinit var viewResponseComment: RelativeLayout
    private lateinit var txtViewResponseCommentTitle: TextView
    private lateinit var txtViewResponseComment: TextView

    private lateinit var viewResponseStatusDisplay: RelativeLayout
    private lateinit var imgViewResponseStatus: ImageView
    private lateinit var txtViewResponseStatus: TextView

    private lateinit var txtViewApprover: TextView

    private lateinit var txtViewResponseModifiedDate: TextView
    private lateinit var txtViewResponseOriginatedBy: TextView
    private lateinit var btnSubmit: Button
    private lateinit var btnDelete: Button
    private lateinit var btnCancelRequest: Button
    private lateinit var btnResponseDelete: Button

    private lateinit var task: TaskEditProperties

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout root must be a RelativeLayout or this cast throws. attachToRoot is false
        // because the fragment framework attaches the returned view itself.
        val layout = inflater.inflate(R.layout.layout_leave, container, false) as
                RelativeLayout
        parentLayout = layout

        toolbar = layout.findViewById(R.id.layout_leave_toolbar)
        // The toolbar's menu must already hold an item at index 0 when the view is created, or
        // getItem throws; menuItemEdit keeps that first item.
        menuItemEdit = toolbar.menu.getItem(0)
        // Every menu click is reported as handled by returning true, including items other than
        // edit.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId==R.id.menu_leave_edit_edit){
                AsyncLoadName().execute()
            }
            true
        }

        scrollViewRequest = layout.findViewById(R.id.layout_leave_scrollview_request)
        // Request views are looked up inside this subtree, and response views inside
        // layoutResponse, so ids only need to be unique within each part.
        val layoutRequest = scrollViewRequest.findViewById<RelativeLayout>(R.id.layout_leave_request)
        // add sub layouts
        val layoutLeaveType = layoutRequest.findViewById<RelativeLayout>(R.id.layout_leave_view_leavetype)
        spinnerLeaveType = layoutLeaveType.findViewById(R.id.layout_leave_spinner)
        // A Spinner also reports its first selection when it is laid out, so leaveTypeChanged can
        // run before the user picks anything.
        spinnerLeaveType.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int,
                                        id: Long) {
               leaveTypeChanged(position)
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        // viewDate is looked up from the whole layout, not from layoutRequest like the other
        // request sections.
        viewDate = layout.findViewById(R.id.layout_leave_view_date)
        viewDate.setOnClickListener {
            openCalendarPicker()
        }
        txtViewDayMonth = viewDate.findViewById(R.id.layout_leave_txtview_daymonth)
        txtViewDayWeek = viewDate.findViewById(R.id.layout_leave_txtview_dayweek)

        viewPermission = layoutRequest.findViewById(R.id.layout_leave_view_permission)
        txtViewTimeFrom = viewPermission.findViewById(R.id.layout_leave_txtview_from)
        txtViewTimeFrom.setOnClickListener {
            // Tapping here needs task to be assigned and to have a start date, because the
            // lateinit read and the !! both throw otherwise.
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
            // Same rule as the From picker: task must be assigned and have a finish date when this
            // is tapped.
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
            // Here the start day can only begin at the second half or cover the whole day;
            // items[0] is the half-day choice.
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
            // Here the finish day can only end at the first half or cover the whole day; items[0]
            // is the half-day choice.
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
        radioBtnLeave = radioGroupDuration.findViewById(R.id.layout_leave_radiobtn_leave)

        viewApprover = layoutRequest.findViewById(R.id.layout_leave_view_approver)
        requestTxtViewApprover = viewApprover.findViewById(R.id.layout_leave_txtview_approver)
        spinnerApprover = viewApprover.findViewById(R.id.layout_leave_spinner_approver)
        // As with the leave type spinner, approverChanged may fire for the initial selection, not
        // only for a user choice.
        spinnerApprover.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int,
                                        id: Long) {
                approverChanged(position)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        spinnerUser = viewApprover.findViewById(R.id.layout_leave_spinner_user)
        // userChanged may likewise fire for the spinner's initial selection.
        spinnerUser.onItemSelectedListener = object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                userChanged(position)
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {
            }
        }

        val viewNotifyUsers = layoutRequest.findViewById<RelativeLayout>(R.id.layout_leave_view_notify_users)
        autoCompleteTxtViewNotifyUsers = viewNotifyUsers.findViewById(R.id.layout_leave_autocompletetxtview_notify_users)
        autoCompleteTxtViewNotifyUsers.setOnItemClickListener { _, _, position, _ ->
            autoCompleteTxtViewNotifyUsers.setText(null)
            val user = suggestionAdapterNotifyUsers.getItem(position)

            // The adapter must return a non-null user for the clicked position; the !! throws
            // otherwise. suggestionAdapterNotifyUsers and txtAdded are lateinit and must be
            // assigned before the first suggestion is tapped.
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
        txtViewClear.setOnClickListener {
            // Only the reason text is cleared. The notify users and notify message are kept.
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
        btnSubmit.setOnClickListener {
            // perform submit action
            saveEvent()

            // The broadcast goes out right after saveEvent returns, whatever the save did. Any
            // receiver must filter on this exact action string.
            getOutputTask().sendBroadcast(Intent("CalendarSaveLastEventPosition"))

        }
        btnDelete = layoutButton.findViewById(R.id.layout_leave_view_button_delete)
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
        // The cancel button starts hidden and stays hidden until something outside this setup
        // makes it visible.
        btnCancelRequest.visibility = View.GONE
        btnCancelRequest.setOnClickListener {
            // The loading view is shown before cancelLeaveRequest starts, so it is already up
            // while the cancel runs.
            showLoadingTransparentView(getMyActivity() as Context)
            task.cancelLeaveRequest()
        }
        btnResponseDelete = layoutResponse.findViewById(R.id.layout_leave_response_btn_delete)
        // The response delete button also starts hidden. When shown, it runs the same deleteEvent
        // as the request-side delete.
        btnResponseDelete.visibility = View.GONE
        btnResponseDelete.setOnClickListener {
            deleteEvent()
        }
        // The root view is handed over before the receiver is registered, so it is already set if
        // a broadcast arrives.
        setRootView(layout)

        val filter = IntentFilter()
        // The action string must match the sender's exactly, or the receiver never fires.
        filter.addAction("task_broadcast_leave_cancelled")
        // A new registration is made on every onCreateView call. It is made on the activity
        // context, so its matching unregister has to follow the same lifecycle.
        Util.registerMyReceiver(getMyActivity() as Context, receiver, filter)

        return layout
    }

}
