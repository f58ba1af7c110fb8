/*
 * A leave request modelled as a task-like record: the approval state lives in percentage_complete
 * as LeaveApproval values, and comments are stored as the inherited notes. fireNotification
 * decides from authorship, the notify-before-accept setting and whether the leave is already
 * stored whether to notify, and dispatchNotification then only notifies for recent updates.
 */
package com.privalia.outputtaskkotlinlib.database.model

import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.general.LeaveApproval
import com.privalia.outputtaskkotlinlib.general.OutputTaskNotification

import java.time.LocalDate
import java.time.temporal.ChronoUnit

@Suppress("STATIC_FIELD_LEAK")
class Leave : TaskEditProperties() {

    var requestFromServer = false

    /**
     * Resets the approval to Approved, flags the leave as coming from the server and sets its
     * source code.
     */
    fun setup() {
        approve()
        requestFromServer = true
        source = "le"
    }

    fun comment(): String {
        return notes
    }

    fun saveComment(comment: String) {
        saveNotes(comment)
    }

    fun approve() {
        percentage_complete = LeaveApproval.Approved.userValue()
    }

    fun decline() {
        percentage_complete = LeaveApproval.Declined.userValue()
    }


    override fun fireNotification() {

        // With notify-before-accept on, a stored leave notifies only its creator once it is
        // approved or declined, and a new one notifies unless cancelled; otherwise it must be
        // neither pending nor cancelled, and either approved or created by me.
        if (!isModifiedByMe()) {
            if (OutputTask.getInstance().notifyBeforeAccept()) {
                if (DatabaseAdapter.getInstance().isLeaveAlreadyAvailable(this)) {
                    if (isCreatedByMe() && (isLeaveApproved() || isLeaveDeclined()))
                        dispatchNotification()
                } else {
                    if (!isLeaveCancelled())
                        dispatchNotification()
                }
            } else {
                if (!isLeaveApprovePending() && !isLeaveCancelled() && (isLeaveApproved() || isCreatedByMe()))
                    dispatchNotification()
            }
        }
    }

    // Only notify for leaves updated within the last day
    private fun dispatchNotification() {
        // An update yesterday gives 1 and notifies, while one two days ago gives 2 and does not; a
        // null last-update date throws here because of !!.
        if (ChronoUnit.DAYS.between(lastUpdateDateAsLocalDateTime()!!.toLocalDate(), LocalDate.now()) <= 1) {
            OutputTaskNotification.getInstance().notifyLeave(this, created_by)
        }
    }

}
