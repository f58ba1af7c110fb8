/*
 * Converts a task type between remote JSON, a row in the TaskType SQLite table, and ContentValues
 * that DatabaseAdapter.saveTaskType stores. bind(JSONObject) reads each field as a string and
 * converts it. bind(Cursor) first lets bindBasic fill the common Model columns and then reads its
 * own three columns.
 */
package com.privalia.outputtaskkotlinlib.database.model

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.util.extLongValue
import com.privalia.outputtaskkotlinlib.util.extStringValue
import com.privalia.outputtaskkotlinlib.util.extBoolValue
import com.privalia.outputtaskkotlinlib.util.stringValueForKey
import com.privalia.outputtaskkotlinlib.util.extToLong
import com.privalia.outputtaskkotlinlib.util.extToBool

import org.json.JSONObject

internal class TaskType : Model {

    companion object {
        const val COLUMN_TASK_TYPE_ID = "task_type_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_IS_BILLABLE = "is_billable"
        val COMMON = Model.CONSTANTS;
        /**
         * Unlike the column names, TABLE_NAME is a plain val rather than a const.
         */
        val TABLE_NAME = "TaskType"
    }


    internal var taskTypeId: Long = 0
    internal var name = ""
    internal var isBillable: Boolean = false

    constructor() : super()
    constructor(_source: String) : this() {
        source = _source
    }

    override fun createTable(db: SQLiteDatabase) {
        // This table has no remoteserverid column, and save writes none.
        db.execSQL(
            "create table $TABLE_NAME (_id integer primary key " +
                    "autoincrement,source text," + COLUMN_TASK_TYPE_ID + " integer," +
                    COLUMN_NAME + " text," +
                    COLUMN_IS_BILLABLE + " boolean"
                    + ")"
        )
    }

    override fun bind(jsonObject: JSONObject) {
        // All three values go through stringValueForKey, with no branch on source as TaskStatus
        // has.
        this.taskTypeId = jsonObject.stringValueForKey(COLUMN_TASK_TYPE_ID).extToLong()
        this.name = jsonObject.stringValueForKey(COLUMN_NAME)
        this.isBillable = jsonObject.stringValueForKey(COLUMN_IS_BILLABLE).extToBool()
    }

    override fun bind(cursor: Cursor) {
        // The common Model columns are bound first, before the type-specific ones.
        bindBasic(cursor)
        this.taskTypeId = cursor.extLongValue(COLUMN_TASK_TYPE_ID)
        this.name = cursor.extStringValue(COLUMN_NAME)
        this.isBillable = cursor.extBoolValue(COLUMN_IS_BILLABLE)
    }

    override fun save() {
        val values = ContentValues()
        values.put("source", source)
        values.put(COLUMN_TASK_TYPE_ID, this.taskTypeId)
        values.put(COLUMN_NAME, this.name)
        // SQLite stores isBillable as 1 or 0.
        values.put(COLUMN_IS_BILLABLE, this.isBillable)
        DatabaseAdapter.getInstance().saveTaskType(values)
    }
}
