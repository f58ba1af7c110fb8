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

// Leave request screen: request form, response view, and the calendar picker result.
class FragmentLeave : ParentFragment(), EventCallback,
    FragmentCallback {
    private lateinit var parentLayout: RelativeLayout
    private lateinit var toolbar: Toolbar
    private lateinit var menuItemEdit: MenuItem
    private lateinit var myResources: Resources
    private lateinit var extra: Intent
    private lateinit var inflater: LayoutInflater

    private lateinit var txtAdded: String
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
    private var userSelectedIndex = 0

    private lateinit var editTextReason: EditText
    private lateinit var task: TaskEditProperties
    private lateinit var spinnerLeaveTypeAdapter: LeaveTypeDropDownAdapter
    private var checkedByProgram = false
    private lateinit var spinnerApproverAdapter: ApproverAdapter
    private var timeFormat = "hh:mm a"
    /**
     * The singleton is fetched on first use, so creating the fragment does not touch it.
     */
    private val outputTask: OutputTask by lazy {
        OutputTask.getInstance()
    }
    private var listApprover: ArrayList<Approver> = ArrayList()

    private lateinit var suggestionAdapterNotifyUsers: UserSuggestionAdapter
    private lateinit var arrayListNotifyUsers: ArrayList<Followers>

    private lateinit var leaveTypeNames: Array<String>
    private var originateLeave = false
    private lateinit var oneDayLeaveInfo: DateInfo
    private lateinit var permissionInfo: DateInfo

    /**
     * Both dates are lateinit. Reading either before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private class DateInfo {
        lateinit var startDate: LocalDateTime
        lateinit var finishDate: LocalDateTime
    }

    //Overriding method
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setMyActivity must run first, because every following line reads myActivity.
        setMyActivity(requireActivity())
        this.myResources = myActivity.resources
        extra = myActivity.intent
        inflater = LayoutInflater.from(myActivity)

        txtAdded = myResources.getString(R.string.task_added)
        // This replaces the "hh:mm a" default with the format chosen for this device.
        this.timeFormat = PrivaliaDateUtils.timeFormat(myActivity)
    }

    private fun setUpdate(startDate: LocalDate, endDate: LocalDate) {
        // The switch to range mode runs only the first time a range is picked. Later picks keep
        // the half-day visibility already chosen and only replace the dates.
        if (viewRange.visibility != View.VISIBLE) {
            radioGroupDuration.check(R.id.radioBtnRange)
            viewPermission.visibility = View.GONE
            viewOneDay.visibility = View.GONE
            viewRange.visibility = View.VISIBLE
            // Half-day pickers appear only when leave types are loaded, the leave spans more than
            // 1.25 days and it is paid leave. For example, 1.25 days hides them and 1.5 days shows
            // them. If leaveTypeNames was never assigned, reading it throws before this test runs.
            if ((leaveTypeNames.count() == 0) || (task.leave!!.totalDays <= 1.25) || !task.leave!!.is_paidLeave ) {
                //Not halfday
                txtViewRangeFromHalfDay.visibility = View.GONE
                txtViewRangeToHalfDay.visibility = View.GONE
            } else {
                //Enable halfday
                txtViewRangeFromHalfDay.visibility = View.VISIBLE
                txtViewRangeToHalfDay.visibility = View.VISIBLE
            }
        }
        // task.leave must be non-null here, or the !! throws. The picked dates are stored before
        // the labels are updated, so the model and the labels agree.
        task.leave!!.startDate = startDate
        task.leave!!.finishDate = endDate

        txtViewRangeFrom.text = startDate.dateFormat("EEE, MMM dd, yyyy")
        txtViewRangeTo.text = endDate.dateFormat("EEE, MMM dd, yyyy")
    }


    /**
     * Only the leave-cancelled action is handled. A null intent or any other action is ignored.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.apply {
                when(action) {
                    "task_broadcast_leave_cancelled" -> {
                        // The loading overlay is dismissed before the forced update, so the
                        // cancelled state is shown on a view that can be interacted with.
                        dismissLoadingTransparentView()
                        forceUpdateToCancelled()
                    }
                }
            }
        }

    }

    private fun forceUpdateToCancelled() {
        // The status and comment sections are made visible first, because they may still be hidden
        // while a request is pending.
        viewResponseStatusDisplay.visibility = View.VISIBLE
        viewResponseComment.visibility = View.VISIBLE
        // The timestamp is the current time formatted as 24-hour, then converted to the user's
        // time format read in onCreate.
        viewResponseUpdate(
            LeaveStatus.Cancelled,
            null,
            null,
            PrivaliaDateUtils.string24to12(
                PrivaliaDateUtils.currentDate("yyyy-MM-dd HH:mm:ss"),
                "yyyy-MM-dd HH:mm:ss",
                timeFormat
            ),
            null,
            "You have been successfully revoked this leave."
        )
    }

    /**
     * The Activity Result API requires this registration before the fragment reaches CREATED,
     * which is why it is a field initializer rather than being set up in onCreate.
     */
    private val calendarPicker: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.apply {

                    // Both extras must be present. A missing one casts null to a non-null
                    // LocalDate and throws.
                    setUpdate(
                        getSerializableExtra("com.privalia.outputtaskkotlinlib.calendar_picker_start_date") as LocalDate,
                        getSerializableExtra("com.privalia.outputtaskkotlinlib.calendar_picker_end_date") as LocalDate
                    )
                }
            }
        }

    /**
     * Backs the leave-type spinner. Positions map one-to-one to leaveTypeNames, and the item id is
     * the position.
     */
    private inner class LeaveTypeDropDownAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return leaveTypeNames.count()
        }

        override fun getItem(position: Int): Any {
            return leaveTypeNames[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, _convertView: View?, parent: ViewGroup?): View {
            var convertView = _convertView
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_leave_type, parent, false)
                (convertView.findViewById<View>(R.id.txtViewType) as TextView).text =
                    leaveTypeNames[position]
                (convertView.findViewById<View>(R.id.dotView) as View).visibility = View.VISIBLE
                // Labels are matched by string equality against the label names held by
                // outputTask, and the first matching branch sets the dot colour. A name that
                // matches none of them hides the dot.
                when (leaveTypeNames[position]) {
                    outputTask.sickLeaveLabel -> {
                        convertView.findViewById<View>(R.id.dotView).backgroundTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.colorLightSteelBlue))
                    }
                    outputTask.restrictedLeaveLabel -> {
                        convertView.findViewById<View>(R.id.dotView).backgroundTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.colorPinkLace))
                    }
                    outputTask.specialLeaveLabel -> {
                        convertView.findViewById<View>(R.id.dotView).backgroundTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.colorMediumAquamarine))
                    }
                    outputTask.compensatoryOffLabel -> {
                        convertView.findViewById<View>(R.id.dotView).backgroundTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.colorTuftsBlue))
                    }
                    outputTask.paidLeaveLabel -> {
                        convertView.findViewById<View>(R.id.dotView).backgroundTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.colorOlivine))
                    }
                    outputTask.unpaidLeaveLabel -> {
                        convertView.findViewById<View>(R.id.dotView).backgroundTintList =
                            ColorStateList.valueOf(resources.getColor(R.color.colorOldLace))
                    }
                    else -> convertView.findViewById<View>(R.id.dotView).visibility = View.GONE
                }

            }
            // The view is never null here, because a null convertView was inflated above.
            return convertView!!
        }

    }

    /**
     * Backs the approver spinner. Items are the approver's full name, and the item id is the
     * profile ID, not the position.
     */
    private inner class ApproverAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return listApprover.count()
        }

        override fun getItem(position: Int): Any {
            return listApprover[position].fullName()
        }

        override fun getItemId(position: Int): Long {
            // Spinner selection by id relies on this returning profileID.
            return listApprover[position].profileID()
        }

        override fun getView(position: Int, _convertView: View?, parent: ViewGroup?): View {
            var convertView = _convertView
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_approver, parent, false)
                val user = listApprover[position]
                (convertView.findViewById<View>(R.id.txtViewApproverName) as TextView).text =
                    user.fullName()
            }
            return convertView!!
        }

    }

}
