/*
 * Tracks which editable fields of a time sheet change after they are first set, and sends the
 * sheet only when there is something to send. Each overridden setter treats its first write as
 * loading the stored value and sets a loaded flag. Any later write of a different value sets the
 * matching modified flag. Time-entry changes are flagged from outside through timeEntryModified.
 * send combines the new and suggestion checks with every modified flag before handing the sheet to
 * OutputTimeHandler.
 */
package com.privalia.outputtaskkotlinlib.database.model

import com.privalia.outputtaskkotlinlib.general.OutputTimeHandler
import com.privalia.outputtaskkotlinlib.util.extToInt
import org.json.JSONObject

class TimeSheetEdit : TimeSheet() {

    private var nameLoaded = false
    private var notesLoaded = false
    private var projectLoaded = false
    private var taskTypeLoaded = false
    private var estimatedHoursLoaded = false
    private var billableLoaded = false

    private var modifiedName = false
    private var modifiedNotes = false
    private var modifiedProject = false
    private var modifiedTaskType = false
    private var modifiedEstHours = false
    private var modifiedBillable = false

    private var modifiedTimeEntry = false

    override var activityName: String = ""
        set(value) {
            // An empty name never counts as an edit, but it is still stored. For example, after
            // loading "A", setting "" leaves modifiedName false.
            if (nameLoaded && value.isNotEmpty() && field != value)
                modifiedName = true
            field = value
            // The loaded flag is set after the comparison, so the first assignment can never mark
            // the field as modified.
            nameLoaded = true
        }

    override var notes: String = ""
        set(value) {
            if (notesLoaded && field != value)
                modifiedNotes = true
            field = value
            notesLoaded = true
        }

    override var projectId: Long = 0
        set(value) {
            if (projectLoaded && field != value)
                modifiedProject = true
            field = value
            projectLoaded = true
        }

    override var taskTypeId: Long = 0
        set(value) {
            if (taskTypeLoaded && field != value)
                modifiedTaskType = true
            field = value
            taskTypeLoaded = true
        }

    override var estimatedHours: Float = 0f
        set(value) {
            if (estimatedHoursLoaded && field != value)
                modifiedEstHours = true
            field = value
            estimatedHoursLoaded = true
        }

    override var isBillable: Boolean = false
        set(value) {
            if (billableLoaded && field != value) {
                modifiedBillable = true
            }
            field = value
            billableLoaded = true
        }

    private var directEntry = false

    internal fun timeEntryModified() {
        modifiedTimeEntry = true
    }

    /**
     * Nothing here clears modifiedTimeEntry or the other modified flags once they are set.
     */
    internal fun isTimeEntryModified() = modifiedTimeEntry

    override fun toJsonObject(): JSONObject {
        val obj = super.toJsonObject()

        // direct_entry goes through extToInt and is stored as a string, not a number.
        obj.put("direct_entry", extToInt(directEntry).toString())
        return obj
    }

    internal fun send(autoStart: Boolean = false): Boolean {
        // New and suggestion sheets are sent even when no field was edited. The return value tells
        // the caller whether a send happened.
        if (isNewTimeSheet() || isSuggestionTimeSheet() || modifiedName || modifiedNotes || modifiedProject || modifiedTaskType || modifiedBillable || modifiedTimeEntry || modifiedEstHours) {
            OutputTimeHandler
                .getInstance()
                .sendTimeSheet(this, autoStart)
            return true
        }
        return false
    }

}
