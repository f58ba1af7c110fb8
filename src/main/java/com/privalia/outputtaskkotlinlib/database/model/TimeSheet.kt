package com.privalia.outputtaskkotlinlib.database.model

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.util.arrayValueForKey
import com.privalia.outputtaskkotlinlib.util.extBoolValue
import com.privalia.outputtaskkotlinlib.util.extFloatValue
import com.privalia.outputtaskkotlinlib.util.extIntValue
import com.privalia.outputtaskkotlinlib.util.extLongValue
import com.privalia.outputtaskkotlinlib.util.extStringValue
import com.privalia.outputtaskkotlinlib.util.extToBool
import com.privalia.outputtaskkotlinlib.util.extToFloat
import com.privalia.outputtaskkotlinlib.util.extToLong
import com.privalia.outputtaskkotlinlib.util.formatDate
import com.privalia.outputtaskkotlinlib.util.stringValueForKey

import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * One OT time entry of a day: what was worked on (activity, project, task type, notes), the
 * estimate, whether it is billable, and its from/to spans (TimeDetail). Entries come from the OT
 * service; a row with time_sheet_id 0 is a local suggestion not yet saved there.
 */
open class TimeSheet : Model {

    companion object CONSTANTS {
        const val TABLE_NAME = "TimeSheet"
        const val COLUMN_TIME_SHEET_ID = "time_sheet_id"
        const val COLUMN_ENTRY_DATE = "entry_date"
        const val COLUMN_ACTIVITY_NAME = "activity_name"
        const val COLUMN_NOTES = "notes"
        const val COLUMN_PROJECT_ID = "project_id"
        const val COLUMN_TASK_TYPE_ID = "task_type_id"
        const val COLUMN_ESTIMATED_HOURS = "estimated_hours"
        const val COLUMN_IS_BILLABLE = "is_billable"
        const val COLUMN_HOURS = "hours"
        const val COLUMN_IS_PROGRESS = "is_progress"
        const val COLUMN_SORT_ORDER = "sortorder"
        const val COLUMN_TIME_DETAILS = "time_sheet_details"

        /**
         * Outcome of editing a from/to time.
         */
        enum class TimeEntryStatus {
            Success,
            TimeConflict
        }

        /**
         * Today's running entry, as last seen in the local table (null when none runs).
         */
        @Volatile
        var activeTimeSheet: TimeSheet? = null
            private set

        /**
         * Called once the local rows of entryDate match the server. A refreshed today's list may
         * start or end the running entry, so it is looked up again.
         */
        fun requestFinished(entryDate: String) {
            if (entryDate == today()) {
                activeTimeSheet = DatabaseAdapter.instance.getActiveTimeSheet()
            }
        }

        private fun today(): String = Date().formatDate("yyyy-MM-dd")
    }

    var timeSheetId: Long = 0
    var entryDate: String = ""
    open var activityName: String = ""
    open var notes: String = ""
    open var projectId: Long = 0
    open var taskTypeId: Long = 0
    open var estimatedHours: Float = 0f
    open var isBillable: Boolean = false
    var hours: Float = 0f
    var isProgress: Boolean = false
    var sortOrder: Int = 0
    internal val timeDetails = ArrayList<TimeDetail>()

    constructor() : super()

    constructor(source: String, sortOrder: Int) : this() {
        this.source = source
        this.sortOrder = sortOrder
    }

    override fun createTable(db: SQLiteDatabase) {
        db.execSQL(
            "create table $TABLE_NAME (_id integer primary key autoincrement," +
                    "${Model.CONSTANTS.COLUMN_SOURCE} text," +
                    "${Model.CONSTANTS.COLUMN_REMOTE_SERVER_ID} text default ''," +
                    "$COLUMN_TIME_SHEET_ID integer," +
                    "$COLUMN_ENTRY_DATE text," +
                    "$COLUMN_ACTIVITY_NAME text," +
                    "$COLUMN_NOTES text," +
                    "$COLUMN_PROJECT_ID integer," +
                    "$COLUMN_TASK_TYPE_ID integer," +
                    "$COLUMN_ESTIMATED_HOURS real," +
                    "$COLUMN_IS_BILLABLE boolean," +
                    "$COLUMN_HOURS real," +
                    "$COLUMN_IS_PROGRESS boolean," +
                    "$COLUMN_SORT_ORDER integer," +
                    "$COLUMN_TIME_DETAILS text)"
        )
    }

    /**
     * Values are read as strings and converted, so numeric and string JSON forms both work.
     */
    override fun bind(jsonObject: JSONObject) {
        timeSheetId = jsonObject.stringValueForKey(COLUMN_TIME_SHEET_ID).extToLong()
        entryDate = jsonObject.stringValueForKey(COLUMN_ENTRY_DATE)
        activityName = jsonObject.stringValueForKey(COLUMN_ACTIVITY_NAME)
        notes = jsonObject.stringValueForKey(COLUMN_NOTES)
        projectId = jsonObject.stringValueForKey(COLUMN_PROJECT_ID).extToLong()
        taskTypeId = jsonObject.stringValueForKey(COLUMN_TASK_TYPE_ID).extToLong()
        estimatedHours = jsonObject.stringValueForKey(COLUMN_ESTIMATED_HOURS).extToFloat()
        isBillable = jsonObject.stringValueForKey(COLUMN_IS_BILLABLE).extToBool()
        hours = jsonObject.stringValueForKey(COLUMN_HOURS).extToFloat()
        isProgress = jsonObject.stringValueForKey(COLUMN_IS_PROGRESS).extToBool()
        bindDetails(jsonObject.arrayValueForKey(COLUMN_TIME_DETAILS))
    }

    override fun bind(cursor: Cursor) {
        bindBasic(cursor)
        remoteServerId = cursor.extStringValue(Model.CONSTANTS.COLUMN_REMOTE_SERVER_ID)
        timeSheetId = cursor.extLongValue(COLUMN_TIME_SHEET_ID)
        entryDate = cursor.extStringValue(COLUMN_ENTRY_DATE)
        activityName = cursor.extStringValue(COLUMN_ACTIVITY_NAME)
        notes = cursor.extStringValue(COLUMN_NOTES)
        projectId = cursor.extLongValue(COLUMN_PROJECT_ID)
        taskTypeId = cursor.extLongValue(COLUMN_TASK_TYPE_ID)
        estimatedHours = cursor.extFloatValue(COLUMN_ESTIMATED_HOURS)
        isBillable = cursor.extBoolValue(COLUMN_IS_BILLABLE)
        hours = cursor.extFloatValue(COLUMN_HOURS)
        isProgress = cursor.extBoolValue(COLUMN_IS_PROGRESS)
        sortOrder = cursor.extIntValue(COLUMN_SORT_ORDER)
        val details = cursor.extStringValue(COLUMN_TIME_DETAILS)
        bindDetails(if (details.isEmpty()) JSONArray() else JSONArray(details))
    }

    private fun bindDetails(jsonArray: JSONArray) {
        timeDetails.clear()
        for (index in 0 until jsonArray.length()) {
            val detail = TimeDetail(entryDate)
            detail.bind(jsonArray.getJSONObject(index))
            detail.timeSheetId = timeSheetId
            timeDetails.add(detail)
        }
    }

    private fun detailsToJson(): JSONArray {
        val jsonArray = JSONArray()
        timeDetails.forEach { jsonArray.put(it.toJsonObject()) }
        return jsonArray
    }

    /**
     * The entry as the OT save endpoint takes it.
     */
    open fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(COLUMN_TIME_SHEET_ID, timeSheetId)
        jsonObject.put(COLUMN_ENTRY_DATE, entryDate)
        jsonObject.put(COLUMN_ACTIVITY_NAME, activityName)
        jsonObject.put(COLUMN_NOTES, notes)
        jsonObject.put(COLUMN_PROJECT_ID, projectId)
        jsonObject.put(COLUMN_TASK_TYPE_ID, taskTypeId)
        jsonObject.put(COLUMN_ESTIMATED_HOURS, estimatedHours)
        jsonObject.put(COLUMN_IS_BILLABLE, if (isBillable) "1" else "0")
        jsonObject.put(COLUMN_TIME_DETAILS, detailsToJson())
        return jsonObject
    }

    /**
     * Server entries are stored by time_sheet_id (updated in place); a suggestion (id 0) gets a
     * row of its own. Today's running entry is tracked for the next start.
     */
    override fun save() {
        val values = ContentValues().apply {
            put(Model.CONSTANTS.COLUMN_SOURCE, source)
            put(Model.CONSTANTS.COLUMN_REMOTE_SERVER_ID, remoteServerId)
            put(COLUMN_TIME_SHEET_ID, timeSheetId)
            put(COLUMN_ENTRY_DATE, entryDate)
            put(COLUMN_ACTIVITY_NAME, activityName)
            put(COLUMN_NOTES, notes)
            put(COLUMN_PROJECT_ID, projectId)
            put(COLUMN_TASK_TYPE_ID, taskTypeId)
            put(COLUMN_ESTIMATED_HOURS, estimatedHours)
            put(COLUMN_IS_BILLABLE, isBillable)
            put(COLUMN_HOURS, hours)
            put(COLUMN_IS_PROGRESS, isProgress)
            put(COLUMN_SORT_ORDER, sortOrder)
            put(COLUMN_TIME_DETAILS, detailsToJson().toString())
        }
        val databaseAdapter = DatabaseAdapter.instance
        val rowId = if (timeSheetId == 0L) databaseAdapter.forceInsertTimeSheet(values)
        else databaseAdapter.saveTimeSheet(values)
        if (rowId > 0) _id = rowId

        if (entryDate == CONSTANTS.today()) {
            if (isProgress) {
                activeTimeSheet = this
            } else if (activeTimeSheet?.timeSheetId == timeSheetId) {
                activeTimeSheet = null
            }
        }
    }

    /**
     * Not yet stored anywhere.
     */
    fun isNewTimeSheet(): Boolean = timeSheetId == 0L && _id == 0L

    /**
     * Stored locally only, not yet saved on the OT service.
     */
    fun isSuggestionTimeSheet(): Boolean = timeSheetId == 0L && _id != 0L

    fun deleteInLocal() {
        val databaseAdapter = DatabaseAdapter.instance
        if (_id != 0L) databaseAdapter.deleteTimeSheetForRowId(_id)
        else databaseAdapter.deleteTimeSheet(timeSheetId)
        if (activeTimeSheet?.timeSheetId == timeSheetId) activeTimeSheet = null
    }
}
