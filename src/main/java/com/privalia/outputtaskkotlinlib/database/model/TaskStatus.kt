/*
 * Converts a task status between three forms: JSON from a remote source, a row in the TaskStatus
 * SQLite table, and ContentValues that DatabaseAdapter saves. bind(JSONObject) reads fields in a
 * way that depends on source, bind(Cursor) reads a stored row including its remoteserverid, and
 * save writes every field back. Collection is a process-wide cache that initializeLoadAll fills
 * once from the database and getTaskStatus reads by remote server id and status id. createTable
 * has to run addRemoteServerIdField afterwards, because bind(Cursor) and save use the
 * remoteserverid column that the create statement leaves out.
 */
package com.privalia.outputtaskkotlinlib.database.model

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.util.extStringValue
import com.privalia.outputtaskkotlinlib.util.isOTTask
import com.privalia.outputtaskkotlinlib.util.extToLong
import com.privalia.outputtaskkotlinlib.util.extToBool
import com.privalia.outputtaskkotlinlib.util.stringValueForKey

import org.json.JSONObject

internal class TaskStatus : Model {

    companion object CONSTANTS {
        const val COLUMN_TASK_STATUS_ID = "task_status_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_TEXT_COLOR = "text_color"
        const val COLUMN_BG_COLOR = "bg_color"
        const val COLUMN_IS_CLOSED = "is_closed"
        const val COLUMN_SYSTEM_DEFINED = "system_defined"
        const val COLUMN_MODIFIED_DATE = "modified_date"
        val COMMON = Model.CONSTANTS;
        const val TABLE_NAME = "TaskStatus"
    }

    var task_status_id: Long = 0
    var name = ""
    var text_color = ""
    var bg_color = ""
    var is_closed = false
    var system_defined = ""
    var modified_date = ""

    constructor() : super()
    /**
     * The source set here decides which JSON parsing branch bind(JSONObject) takes.
     */
    constructor(_source: String) : this() {
        source = _source
    }

    // In-memory cache of task statuses, grouped by remote server id and keyed by status id
    object Collection {
        /**
         * The outer key is the remote server id and the inner key is task_status_id, so adding a
         * status with the same pair of ids replaces the earlier entry.
         */
        private val mapTaskStatus = HashMap<String, HashMap<Long, TaskStatus>>()
        /**
         * Creates the inner map on first use. It is reached only from addTaskStatus, which holds
         * the Collection lock.
         */
        private fun getTaskStatusMap(remoteServerId: String): HashMap<Long, TaskStatus> {
            var remoteServerIdMap = mapTaskStatus[remoteServerId]
            if (remoteServerIdMap == null) {
                remoteServerIdMap = HashMap()
                mapTaskStatus[remoteServerId] = remoteServerIdMap
            }
            return remoteServerIdMap
        }

        @Synchronized
        fun addTaskStatus(remoteServerId: String, tStatus: TaskStatus) {
            getTaskStatusMap(remoteServerId)[tStatus.task_status_id] = tStatus
        }

        @Synchronized
        fun getTaskStatus(remoteServerId: String, tStatusId: Long): TaskStatus? {
            // Returns null when either the server or the status id is unknown, and unlike
            // getTaskStatusMap it never creates an inner map.
            return mapTaskStatus[remoteServerId]?.get(tStatusId)
        }

        @Synchronized
        fun clearAllStatus() {
            // Once the cache is empty, the next initializeLoadAll reads from the database again.
            mapTaskStatus.clear()
        }

        @Synchronized
        fun initializeLoadAll() {
            // Loads only into an empty cache, so one entry already added for any server skips the
            // whole load.
            if (mapTaskStatus.size != 0) {
                return
            }
            val cursor = DatabaseAdapter.getInstance().getAllTaskStatus()
            // With an empty cursor nothing is added, and the cache stays empty so that a later
            // call queries again.
            if (cursor.moveToFirst()) {
                do {
                    val tStatus = TaskStatus()
                    tStatus.bind(cursor)
                    // Rows are grouped by the remoteserverid that bind(cursor) has just read.
                    addTaskStatus(tStatus.remoteServerId, tStatus)
                } while (cursor.moveToNext())
            }
            cursor.close()
        }


    }

    override fun createTable(db: SQLiteDatabase) {
        db.execSQL(
            "create table $TABLE_NAME (_id integer primary key " +
                    "autoincrement,source text," + COLUMN_TASK_STATUS_ID + " integer," +
                    COLUMN_NAME + " text," +
                    COLUMN_TEXT_COLOR + " text," +
                    COLUMN_BG_COLOR + " text," +
                    COLUMN_IS_CLOSED + " boolean," +
                    COLUMN_SYSTEM_DEFINED + " text," +
                    COLUMN_MODIFIED_DATE
                    + " datetime)"
        )
        // The column is added with a default of an empty string, so rows saved without a server id
        // read back as ''.
        addRemoteServerIdField(db)
    }

    /**
     * If the column already exists, SQLite fails this ALTER with a duplicate column error.
     */
    internal fun addRemoteServerIdField(db: SQLiteDatabase) {
        db.execSQL(
            "ALTER TABLE " + TABLE_NAME + " ADD COLUMN remoteserverid text default ''"
        )
    }

    override fun bind(jsonObject: JSONObject) {
        // OT sources send the id and is_closed as strings that are converted by the helpers. The
        // other sources send numbers, and getLong and getInt throw JSONException when a key is
        // missing or not numeric.
        if (source.isOTTask()) {
            this.task_status_id = jsonObject.stringValueForKey(COLUMN_TASK_STATUS_ID).extToLong()
            this.is_closed = jsonObject.stringValueForKey(COLUMN_IS_CLOSED).extToBool()
        } else {
            this.task_status_id = jsonObject.getLong(COLUMN_TASK_STATUS_ID)
            this.is_closed = jsonObject.getInt(COLUMN_IS_CLOSED).extToBool()
        }
        // These fields are shared by both formats, and getString throws when a key is absent.
        this.name = jsonObject.getString(COLUMN_NAME)
        this.text_color = jsonObject.getString(COLUMN_TEXT_COLOR)
        this.bg_color = jsonObject.getString(COLUMN_BG_COLOR)
        this.system_defined = jsonObject.getString(COLUMN_SYSTEM_DEFINED)
        this.modified_date = getValidDate(jsonObject.stringValueForKey(COLUMN_MODIFIED_DATE))
    }

    override fun bind(cursor: Cursor) {
        this.task_status_id = cursor.getLong(cursor.getColumnIndex(COLUMN_TASK_STATUS_ID))
        this.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME))
        this.bg_color = cursor.getString(cursor.getColumnIndex(COLUMN_BG_COLOR))
        this.system_defined = cursor.getString(cursor.getColumnIndex(COLUMN_SYSTEM_DEFINED))
        this.text_color = cursor.getString(cursor.getColumnIndex(COLUMN_TEXT_COLOR))
        // The Boolean put by save is stored by SQLite as 1 or 0, so it is read back as an int.
        this.is_closed = cursor.getInt(cursor.getColumnIndex(COLUMN_IS_CLOSED)).extToBool()
        this.modified_date =
            cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIED_DATE))
        this.remoteServerId = cursor.extStringValue("remoteserverid")
    }

    /**
     * Saving does not update Collection, which changes only through addTaskStatus or a reload
     * after clearAllStatus.
     */
    override fun save() {
        val values = ContentValues()
        values.put("source", source)
        values.put(COLUMN_TASK_STATUS_ID, this.task_status_id)
        values.put(COLUMN_NAME, this.name)
        values.put(COLUMN_TEXT_COLOR, this.text_color)
        values.put(COLUMN_BG_COLOR, this.bg_color)
        values.put(COLUMN_SYSTEM_DEFINED, this.system_defined)
        values.put(COLUMN_MODIFIED_DATE, this.modified_date)
        values.put(COLUMN_IS_CLOSED, this.is_closed)
        values.put("remoteserverid", remoteServerId)
        DatabaseAdapter.getInstance().saveTaskStatus(values)
    }
}
