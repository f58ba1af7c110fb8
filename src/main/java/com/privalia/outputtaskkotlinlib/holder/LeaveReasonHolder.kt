package com.privalia.outputtaskkotlinlib.holder

import android.view.View
import android.widget.TextView

import com.privalia.outputtaskkotlinlib.R

/**
 * Row of the previous-reasons list (layout_leave_reason).
 */
class LeaveReasonHolder(view: View) {
    /**
     * Text of a reason used in an earlier leave request
     */
    val txtViewDescription: TextView = view.findViewById(R.id.layout_leave_reason_txtView_description)
}
