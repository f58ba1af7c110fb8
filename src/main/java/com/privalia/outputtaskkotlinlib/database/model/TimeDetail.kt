/*
 * Holds one timesheet time entry: a from time and a to time on entryDate, kept as 12-hour text,
 * together with the hours derived from them. It is not stored locally, since bind(Cursor),
 * createTable and save are empty. It is filled from JSON and sent back through toJsonObject.
 * setFromTime and setToTime build a Date from entryDate plus an hour and minute, reject an order
 * where from comes after to, store the formatted text, and then updateHour recalculates hours once
 * both times are set. fromDate and toDate parse entryDate together with the stored text, using a
 * pattern with seconds when isProgress is true.
 */
package com.privalia.outputtaskkotlinlib.database.model

import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.database.model.TimeSheet.CONSTANTS.TimeEntryStatus
import com.privalia.outputtaskkotlinlib.general.Result
import com.privalia.outputtaskkotlinlib.util.millisecondsToDecimal
import com.privalia.outputtaskkotlinlib.util.stringValueForKey
import com.privalia.outputtaskkotlinlib.util.extToLong
import com.privalia.outputtaskkotlinlib.util.extToFloat
import com.privalia.outputtaskkotlinlib.util.extToBool

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

internal class TimeDetail : Model {

    companion object {
        const val COLUMN_TIME_SHEET_DETAIL_ID = "time_sheet_detail_id"
        const val COLUMN_FROM_TIME = "from_time"
        const val COLUMN_TO_TIME = "to_time"
        const val COLUMN_HOURS = "hours"
        const val COLUMN_IS_PROGRESS = "is_progress"
        const val COLUMN_TIME_SHEET_ID = "time_sheet_id"
    }

    var timeSheetId: Long = 0
    var timeSheetDetailID: Long = 0
    var fromTime = ""
    var toTime = ""
    var hours = 0F
    var isProgress: Boolean = false
    var entryDate = ""
    var newEntry = false;


    constructor() : super()
    /**
     * entryDate must be in yyyy-MM-dd form, because createFullDate and dateFormat parse it that
     * way and otherwise throw ParseException.
     */
    constructor(entryDate: String) : this() {
        this.entryDate = entryDate
    }

    override fun bind(cursor: Cursor) {
    }

    override fun createTable(db: SQLiteDatabase) {
    }


    /**
     * The JSON does not carry entryDate, which comes only from the constructor.
     */
    override fun bind(jsonObject: JSONObject) {
        this.timeSheetId = jsonObject.stringValueForKey(COLUMN_TIME_SHEET_ID).extToLong()
        this.timeSheetDetailID = jsonObject.stringValueForKey(COLUMN_TIME_SHEET_DETAIL_ID).extToLong()
        this.fromTime = jsonObject.stringValueForKey(COLUMN_FROM_TIME)
        this.toTime = jsonObject.stringValueForKey(COLUMN_TO_TIME)
        this.hours = jsonObject.stringValueForKey(COLUMN_HOURS).extToFloat()
        this.isProgress = jsonObject.stringValueForKey(COLUMN_IS_PROGRESS).extToBool()
    }

    internal fun fromDate(): Date {
        // An empty time gives the current moment, not a time on entryDate.
        if (fromTime.length == 0) {
            return Date();
        }
        val dateFormat = dateFormat()
        // For example, entryDate followed by " 02:05 PM" is parsed with the yyyy-MM-dd hh:mm aa
        // pattern.
        return dateFormat.parse(entryDate + " " + fromTime)
    }

    internal fun toDate(): Date {
        if (toTime.length == 0) {
            return Date();
        }
        val dateFormat = dateFormat()
        return dateFormat.parse(entryDate + " " + toTime)
    }

    // Entries still in progress carry seconds in their time values
    private fun dateFormat(): SimpleDateFormat {
        if (isProgress) {
            return SimpleDateFormat("yyyy-MM-dd hh:mm:ss aa")
        }
        return SimpleDateFormat("yyyy-MM-dd hh:mm aa")
    }

    private fun updateHour() {
        if (isBothEntryAdded()) {
            // Recalculates hours only when both times are present. For example, 9:00 AM to 10:30
            // AM gives 5,400,000 ms, which is passed to millisecondsToDecimal, and every
            // recalculation sends the time_broadcast_update_hours broadcast.
            hours = (millisecondsToDecimal(toDate().time - fromDate().time))
            OutputTask.getInstance().sendBroadcast(Intent("time_broadcast_update_hours"))
        }
    }

    private fun createFullDate(hourOfDay: Int, minute: Int): Date {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val gCalendar: Calendar = Calendar.getInstance()
        // clear() zeroes the seconds and milliseconds, so set times fall exactly on minute
        // boundaries. hourOfDay is in the 0 to 23 range.
        gCalendar.clear()
        gCalendar.time = dateFormat.parse(entryDate)
        gCalendar[Calendar.HOUR_OF_DAY] = hourOfDay
        gCalendar[Calendar.MINUTE] = minute
        return gCalendar.time
    }

    /**
     * This check is strict, so a from time equal to the to time returns TimeConflict, whereas
     * setFromTime accepts that case.
     */
    internal fun validFromDate(fDate: Date): Result<TimeEntryStatus> {
        if (toTime.length == 0) {
            return Result.Success(TimeEntryStatus.Success)
        } else if (fDate.time < toDate().time) {
            return Result.Success(TimeEntryStatus.Success)
        } else {
            return Result.Failure(TimeEntryStatus.TimeConflict)
        }
    }

    internal fun validToDate(tDate: Date): Result<TimeEntryStatus> {
        if (fromTime.length == 0) {
            return Result.Success(TimeEntryStatus.Success)
        } else if (tDate.time > fromDate().time) {
            return Result.Success(TimeEntryStatus.Success)
        } else {
            return Result.Failure(TimeEntryStatus.TimeConflict)
        }
    }

    internal fun setFromTime(hourOfDay: Int, minute: Int): Result<TimeEntryStatus> {
        val fDate = createFullDate(hourOfDay, minute)
        if (toTime.length > 0) {
            // Only a from time later than the to time is rejected, so equal times pass and produce
            // zero hours.
            if (fDate.time > toDate().time) {
                return Result.Failure(TimeEntryStatus.TimeConflict)
            }
        }
        // Stored as 12-hour text, e.g. 14:05 becomes "02:05 PM" (with seconds while in progress).
        fromTime = SimpleDateFormat(if (isProgress) "hh:mm:ss aa" else "hh:mm aa").format(fDate)
        updateHour();
        return Result.Success(TimeEntryStatus.Success)
    }

    internal fun setToTime(hourOfDay: Int, minute: Int): Result<TimeEntryStatus> {
        val tDate = createFullDate(hourOfDay, minute)
        if (fromTime.length > 0) {
            // Only a to time earlier than the from time is rejected, so equal times are accepted
            // here as well.
            if (tDate.time < fromDate().time) {
                return Result.Failure(TimeEntryStatus.TimeConflict)
            }
        }
        toTime = SimpleDateFormat(if (isProgress) "hh:mm:ss aa" else "hh:mm aa").format(tDate)
        updateHour()
        return Result.Success(TimeEntryStatus.Success)
    }

    internal fun toJsonObject(): JSONObject {
        val jsonObject = JSONObject()
        // timeSheetId and entryDate are not included in the output.
        jsonObject.put(COLUMN_TIME_SHEET_DETAIL_ID, this.timeSheetDetailID)
        jsonObject.put(COLUMN_FROM_TIME, this.fromTime)
        jsonObject.put(COLUMN_TO_TIME, this.toTime)
        jsonObject.put(COLUMN_IS_PROGRESS, this.isProgress)
        jsonObject.put(COLUMN_HOURS, this.hours)
        return jsonObject
    }

    /**
     * Both time strings must be non-empty before hours can be derived.
     */
    internal fun isBothEntryAdded(): Boolean {
        return fromTime.length > 0 && toTime.length > 0
    }

    override fun save() {
    }


}
