package com.privalia.outputtaskkotlinlib.general

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.R

/**
 * State of a leave request, stored in the task's percentage_complete column and sent to the
 * server as the leave status id. A new request (0) is pending.
 */
enum class LeaveApproval(private val value: Int) {
    Pending(0) {
        override fun readableName(): String = "Pending"
        override fun imageId(): Int = R.drawable.icon_calendar_leave_filled
    },
    Approved(1) {
        override fun readableName(): String = "Approved"
        override fun imageId(): Int = R.drawable.icon_calendar_leave_approved_filled
    },
    Declined(2) {
        override fun readableName(): String = "Declined"
        override fun imageId(): Int = R.drawable.icon_calendar_leave_declined_filled
    },
    Cancelled(3) {
        override fun readableName(): String = "Cancelled"
        override fun imageId(): Int = R.drawable.icon_calendar_leave_cancelled_filled
    };

    abstract fun readableName(): String

    protected abstract fun imageId(): Int

    fun userValue(): Int = value

    /**
     * Status icon decoded from the module's resources; null when it cannot be decoded.
     */
    fun image(): Bitmap? =
        BitmapFactory.decodeResource(OutputTask.getInstance().getMyContext().resources, imageId())

    companion object {
        /**
         * Unknown values read as Pending.
         */
        fun leaveApproval(value: Int): LeaveApproval = values().firstOrNull { it.value == value } ?: Pending
    }
}
