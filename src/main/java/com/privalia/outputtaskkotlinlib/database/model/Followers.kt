/*
 * Represents one follower of a task (a user, manager, department, OT entry or chat room) linked to
 * a task_id and stored in the Followers SQLite table. An instance is filled either from server
 * JSON through bind(JSONObject) or from a table row through bind(Cursor), then written with
 * save(), which stores the generated row id in _id. changeToManager, changeToUser and delete all
 * select the row by _id, so they need an instance that was saved or read from the table first. The
 * display name and avatar are looked up through the OutputTask singleton, depending on type and on
 * whether remoteServerId is set.
 */
package com.privalia.outputtaskkotlinlib.database.model

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.util.Log

import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.classmodel.TaskUser
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.util.extStringValue
import com.privalia.outputtaskkotlinlib.util.isLeave
import com.privalia.outputtaskkotlinlib.util.isMeeting
import com.privalia.outputtaskkotlinlib.util.isOUMTask
import com.privalia.outputtaskkotlinlib.util.extToBool

import org.json.JSONObject

open class Followers : Model {


    /**
     * Chat room followers use this as the room key for their name and avatar lookups; for
     * departments, OT entries and remote-server users it is the displayed name itself.
     */
    var key: String = ""

    internal var editPermission = true
    var local_task_id: String? = ""
    var active: Boolean = true
    var task_id: Long = 0
    var user_id: Long = 0

    /**
     * Defaults to Type.USER, which is the empty string, so a follower whose type was never set
     * counts as a plain user.
     */
    var type: String = Type.USER

    // Resolved lazily for task, meeting and leave sources only
    var name: String = ""
        get() {
            // The resolved value is written back to the field, so the OutputTask lookup runs once
            // per instance unless it returns an empty string, in which case the next read tries
            // again.
            if (field.isEmpty() && (source.isOUMTask() || source.isMeeting() || source.isLeave())) {
                field = if (isUser) {
                    if (isRemoteServer)
                        key
                    else
                        OutputTask.getInstance().getNameForUserid(user_id.toString())
                } else if (isChatRoom)
                    OutputTask.getInstance().getRoomName(key)
                else
                    key
            }
            return field
        }
        set(value) {
            field = value
        }


    /**
     * Managers count as users here, so a MANAGER follower gets its name and avatar from the
     * user-id lookups just like a plain user.
     */
    val isUser: Boolean
        get() = type.isEmpty() || type == Type.MANAGER

    val isManager: Boolean
        get() = type == Type.MANAGER

    val isDepartment: Boolean
        get() = type == Type.DEPARTMENT

    val isOT: Boolean
        get() = type == Type.OT

    val isChatRoom: Boolean
        get() = type == Type.CHATROOM


    /**
     * Computed on every read with no caching; department, OT and any unrecognised type all fall
     * through to the shared department avatar, and remote-server users get the common avatar
     * instead of a per-user one.
     */
    val avatar: Bitmap
        get() {
            val outputTask = OutputTask.getInstance()
            return if (isUser) {
                if (isRemoteServer)
                    outputTask.commonAvatar
                else
                    outputTask.getAvatar(user_id.toString())
            } else if (isChatRoom)
                outputTask.getRoomAvatar(key)
            else
                outputTask.departmentAvatar
        }

    constructor() : super() {}

    constructor(_taskid: Long) : super() {
        task_id = _taskid
    }
    constructor(taskIdObj:Long,sourceObj:String):super(){
        task_id = taskIdObj
        source = sourceObj
    }


    /**
     * Only user_id, key and type come from JSON, and a missing or null key yields 0 or an empty
     * string, so an absent type makes the follower a plain user; task_id and source keep whatever
     * the constructor set.
     */
    override fun bind(jsonObject: JSONObject) {
        user_id = getLong(jsonObject, COLUMN_USER_ID)
        key = getString(jsonObject, COLUMN_KEY)
        type = getString(jsonObject, COLUMN_TYPE)
    }

    override fun bind(cursor: Cursor) {
        _id = cursor.getLong(cursor.getColumnIndex(COMMON.COLUMN__ID))
        user_id = cursor.getLong(cursor.getColumnIndex(COLUMN_USER_ID))
        task_id = cursor.getLong(cursor.getColumnIndex(COLUMN_TASK_ID))
        type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE))
        key = cursor.getString(cursor.getColumnIndex(COLUMN_KEY))
        source = cursor.getString(cursor.getColumnIndex(COMMON.COLUMN_SOURCE))
        remoteServerId = cursor.extStringValue(COMMON.COLUMN_REMOTE_SERVER_ID)
        // The active flag is stored as an integer column and turned back into a Boolean with
        // extToBool.
        active = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVE)).extToBool()
        local_task_id = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_TASK_ID))
    }

    internal fun addRemoteServerIdField(db: SQLiteDatabase) {
        // The empty-string default means rows inserted without a remote server id read back with
        // isRemoteServer false.
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COMMON.COLUMN_REMOTE_SERVER_ID + " text default ''")
    }

    override fun createTable(db: SQLiteDatabase) {
        db.execSQL("create table " + TABLE_NAME + " (" + COMMON.COLUMN__ID + " integer primary key autoincrement," +
                COMMON.COLUMN_SOURCE + " text," + COLUMN_USER_ID + " integer," + COLUMN_TYPE + " text," + COLUMN_KEY + " text," + COLUMN_TASK_ID + " integer," + COLUMN_ACTIVE + " boolean," + COLUMN_LOCAL_TASK_ID + " text" + ")")
        // Run immediately after the create statement so a new table ends up with the same columns
        // as an older one upgraded through addRemoteServerIdField.
        addRemoteServerIdField(db)
    }

    override fun save() {
        val contentValues = ContentValues()
        contentValues.put(COLUMN_TASK_ID, task_id)
        contentValues.put(COLUMN_USER_ID, user_id)
        contentValues.put(COLUMN_TYPE, type)
        contentValues.put(COLUMN_KEY, key)
        contentValues.put(COLUMN_ACTIVE, active)
        contentValues.put(COMMON.COLUMN_SOURCE, source)
        contentValues.put(COMMON.COLUMN_REMOTE_SERVER_ID, remoteServerId)
        contentValues.put(COLUMN_LOCAL_TASK_ID, local_task_id)
        // The id returned by the adapter becomes _id, which changeToManager, changeToUser and
        // delete later use as their row selector.
        _id = DatabaseAdapter.getInstance().saveFollowers(contentValues)
        Log.v(TABLE_NAME,TABLE_NAME + " table inserted " + _id)
    }

    fun delete() {
        // The delete runs on a new background thread and this method returns at once, so the row
        // may still be present right after the call.
        Thread(Runnable {
            DatabaseAdapter.getInstance().deleteFollowers(COMMON.COLUMN__ID + " = ?", arrayOf(_id.toString()))
        }).start()
    }

    /**
     * The in-memory type is changed first, then only the type column is updated for the row whose
     * _id equals this instance's _id.
     */
    internal fun changeToManager() {
        type = Type.MANAGER
        val contentValues = ContentValues()
        contentValues.put(COLUMN_TYPE, type)
        DatabaseAdapter.getInstance().updateFollowers(
                contentValues,
                COMMON.COLUMN__ID + " = ?",
                arrayOf(_id.toString())
        )
    }

    internal fun changeToUser() {
        type = Type.USER
        val contentValues = ContentValues()
        contentValues.put(COLUMN_TYPE, type)
        DatabaseAdapter.getInstance().updateFollowers(
                contentValues,
                COMMON.COLUMN__ID + " = ?",
                arrayOf(_id.toString())
        )
    }


    internal fun itsMe(): Boolean {
        // Compares the signed-in user id held by OutputTask, converted to Long, with this
        // follower's user_id.
        return OutputTask.getInstance().userid.toLong() == user_id
    }

    /**
     * Reading avatar and name here triggers their OutputTask lookups, and may cache the resolved
     * name on this instance as a side effect.
     */
    internal fun createTaskUser(): TaskUser {
        val taskUser = TaskUser()
        taskUser.userid = user_id.toString()
        taskUser.type = type
        taskUser.bmp_avatar = avatar
        taskUser.name = name
        return taskUser
    }

    /**
     * Any non-empty remoteServerId marks the follower as remote, which makes name return key and
     * avatar return the common avatar.
     */
    internal val isRemoteServer: Boolean
        get() = remoteServerId.length > 0


    object Type {
        const val DEPARTMENT = "D"
        const val MANAGER = "M"
        const val OT = "OT"
        const val USER = ""
        const val CHATROOM = "C"
    }

    companion object {
        val COMMON = Model.CONSTANTS
        const val TABLE_NAME = "Followers"
        const val COLUMN_USER_ID = "user_id"
        const val COLUMN_TASK_ID = "task_id"
        const val COLUMN_TYPE = "type"
        const val COLUMN_KEY = "key"
        const val COLUMN_ACTIVE = "active"
        const val COLUMN_LOCAL_TASK_ID = "local_task_id"
    }

}
