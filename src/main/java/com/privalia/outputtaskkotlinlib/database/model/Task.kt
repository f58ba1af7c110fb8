/*
 * Models one task-like record (a task, meeting or leave, told apart by its source string) and the
 * work around it. It is filled from server JSON or a local SQLite row, written back to the Task
 * table, and linked to its followers, attachment folder, reminders and alarms. Data comes in
 * through create or bind and goes out through save, which also rewrites the follower rows and may
 * schedule a start-date alarm. Narrower updates (status, notes, sync state, server id) write
 * single columns to the row found by _id. A task_id of 0 means a local task, whose reminder lives
 * in preferences and a device alarm keyed by local_task_id. Dates are GMT strings that the leave
 * and meeting helpers convert to local date-times.
 */
package com.privalia.outputtaskkotlinlib.database.model

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.util.Log

import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.classmodel.Attachment
import com.privalia.outputtaskkotlinlib.classmodel.TaskUser
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.general.DayOff
import com.privalia.outputtaskkotlinlib.general.LeaveApproval
import com.privalia.outputtaskkotlinlib.general.LeaveDuration
import com.privalia.outputtaskkotlinlib.general.OutputTaskHandler
import com.privalia.outputtaskkotlinlib.general.TaskRemind
import com.privalia.outputtaskkotlinlib.general.TaskReminderReceiver
import com.privalia.outputtaskkotlinlib.general.TaskRepeat
import com.privalia.outputtaskkotlinlib.general.TaskSyncState
import com.privalia.outputtaskkotlinlib.util.extIntValue
import com.privalia.outputtaskkotlinlib.util.extLongValue
import com.privalia.outputtaskkotlinlib.util.extStringNullValueCheck
import com.privalia.outputtaskkotlinlib.util.extStringValue
import com.privalia.outputtaskkotlinlib.util.dateToGMTString
import com.privalia.outputtaskkotlinlib.util.gmtToLocalDateTime
import com.privalia.outputtaskkotlinlib.util.isLeave
import com.privalia.outputtaskkotlinlib.util.isMeeting
import com.privalia.outputtaskkotlinlib.util.isOUMTask
import com.privalia.outputtaskkotlinlib.util.extToBool
import com.privalia.outputtaskkotlinlib.util.formatDate
import com.privalia.srimaxutility.FileUtil
import com.privalia.srimaxutility.PrivaliaDateUtils
import com.privalia.srimaxutility.Util

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

/**
 * Open because create returns a Leave in its place for the "le" source, and several follower
 * helpers cast this to TaskEditProperties, so those helpers only work on instances of that
 * subclass.
 */
open class Task: Model {



    companion object {

        /**
         * Factory for server JSON. Source "le" yields a Leave and any other source a plain Task.
         * The remote server id is set before bind so the bound object already knows its server.
         * bind then reads the source from the JSON itself, so the source argument only picks the
         * class.
         */
        fun create(jsonObject: JSONObject, source: String, remoteServerId: String = ""): Task {
            if (source == "le") {
                val leave = Leave()
                leave.setRemoteServerId(remoteServerId)
                leave.bind(jsonObject)
                return leave
            }
            val task = Task()
            task.setRemoteServerId(remoteServerId)
            task.bind(jsonObject)
            return task
        }

        /**
         * For task 42 this gives "TR42". The reminderId property builds the same form but adds "_"
         * and the server id for remote-server tasks, so the two agree only for tasks on the
         * default server.
         */
        fun taskReminderId(taskid: Long): String {
            return "TR$taskid"
        }

        /**
         * For task 42 this gives "TS42". isStartDateReminder tests the same prefix, and
         * getStartDatePendingIntent uses this id's hash as its request code.
         */
        fun taskStatDateReminderId(taskid: Long): String {
            return "TS$taskid"
        }

        /**
         * For task 42 this gives "TD42". isDueDateReminder matches it, and deleteAllReminders
         * removes it for server tasks.
         */
        fun taskDueDateReminderId(taskid: Long): String {
            return "TD$taskid"
        }

        /**
         * Only the prefix is checked, so any id beginning with "TS" counts, whatever follows it.
         */
        fun isStartDateReminder(reminderid: String): Boolean = reminderid.startsWith("TS")

        fun isDueDateReminder(reminderid: String): Boolean = reminderid.startsWith("TD")

        /**
         * The column names below also serve as the JSON keys in bind(JSONObject), so the server
         * payload and the table share one naming scheme.
         */
        const val TABLE_NAME = "Task"

        const val COLUMN_ASSIGNEE_ID = "assignee_id"
        const val COLUMN_CHATROOM_KEY = "chatroom_key"
        const val COLUMN_CREATED_BY = "created_by"
        const val COLUMN_CREATED_DATE = "created_date"
        const val COLUMN_DESCRIPTION = "description"
        const val COLUMN_DURATION = "duration"
        const val COLUMN_ESTIMATED_HOURS = "estimated_hours"
        const val COLUMN_WORKED_HOURS = "worked_hours"
        const val COLUMN_FINISH_DATE = "finish_date"
        const val COLUMN_GROUPCHAT_KEY = "groupchat_key"
        const val COLUMN_HAS_ATTACHMENTS = "has_attachments"
        const val COLUMN_HAS_COMMENTS = "has_comments"
        const val COLUMN_IS_CLOSED = "is_closed"
        const val COLUMN_IS_PARENT = "is_parent"
        const val COLUMN_LAST_UPDATED_BY = "last_updated_by"
        const val COLUMN_LAST_UPDATED_DATE = "last_updated_date"
        const val COLUMN_LOCAL_CHATROOM_KEY = "local_chatroomkey"
        const val COLUMN_LOCAL_MODIFIEDDATE = "local_modifieddate"
        const val COLUMN_LOCAL_TASK_ID = "local_task_id"
        const val COLUMN_NAME = "name"
        const val COLUMN_NOTES = "notes"
        const val COLUMN_ORDER_ID = "order_id"
        const val COLUMN_ORIGINATED_BY = "originated_by"
        const val COLUMN_PARENT_TASK_ID = "parent_task_id"
        const val COLUMN_PERCENTAGE_COMPLETE = "percentage_complete"
        const val COLUMN_PROJECT_ID = "project_id"
        const val COLUMN_REPEAT = "repeat"
        const val COLUMN_SYNCSTATE = "syncstate"
        const val COLUMN_TASK_ID ="task_id"
        const val COLUMN_TASK_NUMBER = "task_number"
        const val COLUMN_TASK_PRIORITY = "task_priority"
        const val COLUMN_TASK_STATUS = "task_status"
        const val COLUMN_TASK_STATUS_ID = "task_status_id"
        const val COLUMN_TASK_TYPE_ID = "task_type_id"
        const val COLUMN_START_DATE = "start_date"
        const val COLUMN_CREATED_BY_NAME = "created_by_name"
        const val COLUMN_ASSIGNEE_NAME = "assignee_name"
        const val COLUMN_ORIGINATED_BY_NAME = "originated_by_name"
        const val COLUMN_NOTIFY_MESSAGE = "notify_message"

        /**
         * The column holds the attachment file names joined with ';', in the form that
         * loadAttachments and updateAttachmentFiles split.
         */
        const val COLUMN_ATTACHMENT_FILES = "attachment_files"
        const val KEY_REMINDER_T = "T"

        /**
         * Appended to local_task_id to form the preference key of a local task's reminder date,
         * for example "abc" becomes "abc_rdate".
         */
        private const val KEY_REMINDER_SUFFIX = "_rdate"

        val COMMON = Model.CONSTANTS
    }

    /**
     * The server id. It stays 0 until updateTaskid assigns one, and while it is 0 isLocalTask is
     * true, which switches reminders, follower lookups and delete over to local_task_id.
     */
    var task_id: Long = 0
    var project_id: Long = 0
    var task_type_id: Long = 0
    var task_number: Long = 0
    var parent_task_id: Long = 0
    var worked_hours: Long = 0
    var created_by: Long = 0
    open var assignee_id: Long = 0
    var order_id: Long = 0
    var lastUpdatedBy: Long = 0
    var originatedBy: Long = 0
    var estimated_hours: Int = 0
    /**
     * For leave records this also carries the leave type, which leaveTypeName resolves.
     */
    open var task_status_id: Int = 0
    /**
     * Leaves read this through leaveDuration() as a LeaveDuration.
     */
    open var duration: Int = 0
    open var task_priority: Int = 0
    /**
     * Other sources reuse this value: meetings map it to a TaskRemind offset, and leaves map it to
     * a LeaveApproval state.
     */
    open var percentage_complete: Int = 0
    var is_closed: Boolean = false
    var is_parent: Boolean = false
    var has_comments: Boolean = false
    var has_attahcments: Boolean = false
    open var name: String = ""
    var chatroom_key: String = ""
    var groupchat_key: String = ""
    open var description: String = ""
    var task_status: String = ""
    /**
     * Start and finish are GMT strings in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z', and an empty
     * string means unset. The date helpers below return null or throw on empty.
     */
    open var start_date: String = ""
    open var finish_date: String = ""
    var notes: String = ""
    var created_date: String = ""
    var last_updated_date: String = ""
    /**
     * A non-empty value marks a repeating item, and TaskRepeat.repeatFromValue maps it to an
     * interval for registerRepeatRemindMe.
     */
    open var repeat: String = ""

    var createdByName: String = ""
    var assigneeName: String = ""
    var originatedByName: String = ""

    open var notifyMessage: String = ""

    /**
     * Followers from the last bind(JSONObject), applied by saveFollowers during save. An empty
     * array makes saveFollowers delete every stored follower of this task.
     */
    var jsonArrayFollowers: JSONArray = JSONArray()
    /**
     * Stored as its ordinal and restored with TaskSyncState.fromInt, so reordering the enum
     * constants would change how existing rows are read.
     */
    var syncState = TaskSyncState.None
    /**
     * Cache filled by getProjectName. A non-empty value also makes isProjectTask true.
     */
    var projectName: String = ""
    /**
     * Epoch milliseconds of the last local edit, as written by saveTaskStatus and saveNotes.
     */
    var local_ModifiedDate: Long = 0

    /**
     * Identifies a task created on this device before it has a server id. Cursor.getString returns
     * null for a NULL column, so this can be null. Local-task paths use !! on it, so a local task
     * must have it set.
     */
    var local_task_id: String? = ""
    /**
     * For a local OUM task with no project, getProjectName uses this as the project name.
     * getProjectDisplayName requires it to be non-null for local tasks.
     */
    var local_chatroomkey: String? = ""

    // Loaded lazily from the preferences (local task) or the reminder store on first access
    var reminderDate: String = ""
        get() {
            // After one load, an empty result is not fetched again. A value assigned by
            // registerReminder is non-empty, so it is returned directly without a lookup.
            if (!reminderDateLoaded && field.length == 0) {
                if (isLocalTask()) {
                    field = OutputTask.getInstance().getStringValue(localTaskReminderid())
                } else {
                    // Server tasks look up the date by reminderId, which includes the remote
                    // server id for remote-server tasks.
                    field = OutputTask.getInstance().getReminderDate(reminderId)
                }
                reminderDateLoaded = true
            }
            return field
        }
    /**
     * The getter never reads the backing field, so assigning this property has no effect.
     * Examples: task 42 on remote server "s1" gives "TR42_s1", task 42 on the default server gives
     * "TR42", and a local task gets the preference key from localTaskReminderid.
     */
    var reminderId: String = ""
        get() {
            if (isLocalTask()) {
                return localTaskReminderid()
            }
            if (isRemoteServer()) {
                return "TR${task_id}_${getRemoteServerId()}"
            }
            return "TR$task_id"
        }
    private var reminderDateLoaded = false

    var newTask = false

    /**
     * Cache for creatorName(), filled on the first call that finds a name.
     */
    private var creatorName: String = ""

    /**
     * The attachment file names joined with ';', as delivered by the server or stored in the row.
     */
    private var attachmentFilesStr: String = ""
    /**
     * The folder for this task's attachments, named after groupchat_key. It must be recomputed
     * whenever groupchat_key changes, which both binds and the source constructor do.
     */
    private var attachmentPath: String = ""
    /**
     * Null until getAttachments first loads it. Later changes to attachmentFilesStr do not refresh
     * an already loaded list.
     */
    protected var attachmentFileList: ArrayList<Attachment>? = null
    /**
     * Set by callers. It makes isOriginatedLeave true even before originatedBy or its name is
     * known.
     */
    var originateLeave = false

    /**
     * Leaves every field at its default. Callers then fill the object through bind or create.
     */
    constructor() {

    }

    /**
     * For a new item: sets the source and builds a groupchat key from a source-specific prefix,
     * the current user id and a timestamp. "mt" gives "MT", "le" gives "LE", and any other source
     * gives "OT". For user 7 creating a leave, the key starts with "LE7" followed by the timestamp
     * digits and a fixed suffix.
     */
    constructor(source: String) {

        setSource(source)

        val type = when(source) {
            "mt" -> "MT"
            "le" -> "LE"
            else -> "OT"
        }
        val dateString = Date().formatDate("yyyMMddHHmmss")
        groupchat_key = type + OutputTask.getInstance().getUserid() + dateString + "@conference.com"
        // This must follow the groupchat_key assignment because the attachment folder is named
        // after the key.
        updateAttachmentPath()
    }

    /**
     * Creates the base table, then runs the same ALTER TABLE steps used for upgrades, so a fresh
     * table gets every column an upgraded one has. The attachment-files and last-updated-by
     * columns are already in this CREATE statement. Running addAttachmentFiled or
     * addLastUpdatedByField on a fresh table therefore makes SQLite reject the duplicate column.
     */
    override fun createTable(db: SQLiteDatabase) {
        val tableSQL = "create table $TABLE_NAME (_id integer primary key autoincrement," +
                "source text," +
                "$COLUMN_TASK_ID integer," +
                "$COLUMN_PROJECT_ID integer," +
                "$COLUMN_TASK_TYPE_ID integer," +
                "$COLUMN_TASK_NUMBER integer," +
                "$COLUMN_NAME text," +
                "$COLUMN_CHATROOM_KEY text," +
                "$COLUMN_GROUPCHAT_KEY text," +
                "$COLUMN_DESCRIPTION text," +
                "$COLUMN_DURATION integer," +
                "$COLUMN_TASK_STATUS_ID integer," +
                "$COLUMN_TASK_STATUS text," +
                "$COLUMN_START_DATE datetime," +
                "$COLUMN_FINISH_DATE datetime," +
                "$COLUMN_ESTIMATED_HOURS integer," +
                "$COLUMN_IS_CLOSED boolean," +
                "$COLUMN_PARENT_TASK_ID integer," +
                "$COLUMN_NOTES text," +
                "$COLUMN_WORKED_HOURS integer," +
                "$COLUMN_IS_PARENT boolean," +
                "$COLUMN_HAS_COMMENTS boolean," +
                "$COLUMN_HAS_ATTACHMENTS boolean," +
                "$COLUMN_CREATED_BY integer," +
                "$COLUMN_CREATED_DATE datetime," +
                "$COLUMN_LAST_UPDATED_DATE datetime," +
                "$COLUMN_TASK_PRIORITY integer," +
                "$COLUMN_ASSIGNEE_ID integer," +
                "$COLUMN_REPEAT text," +
                "$COLUMN_PERCENTAGE_COMPLETE integer," +
                "$COLUMN_SYNCSTATE integer," +
                "$COLUMN_LOCAL_MODIFIEDDATE datetime," +
                "$COLUMN_LOCAL_TASK_ID text," +
                "$COLUMN_LOCAL_CHATROOM_KEY text," +
                "$COLUMN_ORDER_ID integer," +
                "$COLUMN_ATTACHMENT_FILES text," +
                "$COLUMN_LAST_UPDATED_BY integer)"

        db.execSQL(tableSQL)

        // Each of these ALTER steps must run after the CREATE, and each adds columns absent from
        // the base statement.
        addRemoteServerIdField(db)
        addCreatedByNameAssigneeNameField(db)
        addOriginatedByAndName(db)
        addNotifyMessage(db)
    }

    /**
     * Upgrade step for tables created without this column. Like every ALTER ADD COLUMN here,
     * running it a second time fails because the column already exists.
     */
    fun addAttachmentFiled(db: SQLiteDatabase) = db.execSQL("ALTER TABLE $TABLE_NAME " +
            "ADD COLUMN $COLUMN_ATTACHMENT_FILES text default ''")

    fun addLastUpdatedByField(db: SQLiteDatabase) = db.execSQL("ALTER TABLE $TABLE_NAME " +
            "ADD COLUMN $COLUMN_LAST_UPDATED_BY integer default 0")

    /**
     * The "remoteserverid" name is a literal rather than a constant. bind, save and the follower
     * queries all rely on this exact spelling.
     */
    internal fun addRemoteServerIdField(db: SQLiteDatabase) = db.execSQL("ALTER TABLE $TABLE_NAME " +
            "ADD COLUMN remoteserverid text default ''")

    internal fun addCreatedByNameAssigneeNameField(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE $TABLE_NAME " +
                "ADD COLUMN $COLUMN_CREATED_BY_NAME text default ''")
        db.execSQL("ALTER TABLE $TABLE_NAME " +
                "ADD COLUMN $COLUMN_ASSIGNEE_NAME text default ''")
    }

    internal fun addOriginatedByAndName(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE $TABLE_NAME " +
                "ADD COLUMN $COLUMN_ORIGINATED_BY integer default 0")
        db.execSQL("ALTER TABLE $TABLE_NAME " +
                "ADD COLUMN $COLUMN_ORIGINATED_BY_NAME text default ''")

    }

    internal fun addNotifyMessage(db: SQLiteDatabase) = db.execSQL("ALTER TABLE $TABLE_NAME " +
            "ADD COLUMN $COLUMN_NOTIFY_MESSAGE text default ''")

    /**
     * Copies every server field, using the column names as JSON keys. Date strings pass through
     * getValidDate before being stored. Flags arrive as integers and become booleans through
     * extToBool.
     */
    override fun bind(jsonObject: JSONObject) {

        task_id = getLong(jsonObject, COLUMN_TASK_ID)
        project_id = getLong(jsonObject, COLUMN_PROJECT_ID)
        task_type_id = getLong(jsonObject, COLUMN_TASK_TYPE_ID)
        task_number = getLong(jsonObject, COLUMN_TASK_NUMBER)
        parent_task_id = getLong(jsonObject, COLUMN_PARENT_TASK_ID)
        worked_hours = getLong(jsonObject, COLUMN_WORKED_HOURS)
        created_by = getLong(jsonObject, COLUMN_CREATED_BY)
        assignee_id = getLong(jsonObject, COLUMN_ASSIGNEE_ID)
        order_id = getLong(jsonObject, COLUMN_ORDER_ID)
        lastUpdatedBy = getLong(jsonObject, COLUMN_LAST_UPDATED_BY)
        originatedBy = getLong(jsonObject, COLUMN_ORIGINATED_BY)

        estimated_hours = getInt(jsonObject, COLUMN_ESTIMATED_HOURS)
        task_status_id = getInt(jsonObject, COLUMN_TASK_STATUS_ID)
        duration = getInt(jsonObject, COLUMN_DURATION)
        task_priority = getInt(jsonObject, COLUMN_TASK_PRIORITY)
        percentage_complete = getInt(jsonObject, COLUMN_PERCENTAGE_COMPLETE)

        is_closed = getInt(jsonObject, COLUMN_IS_CLOSED).extToBool()
        is_parent = getInt(jsonObject, COLUMN_IS_PARENT).extToBool()
        has_comments = getInt(jsonObject, COLUMN_HAS_COMMENTS).extToBool()
        has_attahcments = getInt(jsonObject, COLUMN_HAS_ATTACHMENTS).extToBool()

        name = getString(jsonObject, COLUMN_NAME)
        chatroom_key = getString(jsonObject, COLUMN_CHATROOM_KEY)
        groupchat_key = getString(jsonObject, COLUMN_GROUPCHAT_KEY)
        description = getString(jsonObject, COLUMN_DESCRIPTION)
        task_status = getString(jsonObject, COLUMN_TASK_STATUS)
        notes = getString(jsonObject, COLUMN_NOTES)
        created_date = getValidDate(getString(jsonObject, COLUMN_CREATED_DATE))
        start_date = getValidDate(getString(jsonObject, COLUMN_START_DATE))
        finish_date = getValidDate(getString(jsonObject, COLUMN_FINISH_DATE))
        last_updated_date = getValidDate(getString(jsonObject, COLUMN_LAST_UPDATED_DATE))
        repeat = getString(jsonObject, COLUMN_REPEAT)

        // This overrides any source given to the constructor.
        setSource(getString(jsonObject, "source"))
        createdByName = getString(jsonObject, COLUMN_CREATED_BY_NAME)
        assigneeName = getString(jsonObject, COLUMN_ASSIGNEE_NAME)
        originatedByName = getString(jsonObject, COLUMN_ORIGINATED_BY_NAME)

        notifyMessage = getString(jsonObject, COLUMN_NOTIFY_MESSAGE)
        // Kept for saveFollowers, which applies it during save.
        jsonArrayFollowers = getJsonArray(jsonObject, "followers")

        attachmentFilesStr = getString(jsonObject, COLUMN_ATTACHMENT_FILES)
        // Runs last because the attachment folder depends on the groupchat_key bound above.
        updateAttachmentPath()
    }

    /**
     * Restores a row written by save. Columns from the base CREATE are read with plain cursor
     * getters, while ALTER-added columns go through the ext* helpers. Fields not read here, such
     * as estimated_hours, is_parent, has_comments, the attachments flag and jsonArrayFollowers,
     * keep their defaults after a load.
     */
    override fun bind(cursor: Cursor) {
        this._id = cursor.getLong(cursor.getColumnIndex("_id"))
        setSource(cursor.getString(cursor.getColumnIndex("source")))
        name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME))
        start_date = cursor.getString(cursor.getColumnIndex(COLUMN_START_DATE))
        finish_date = cursor.getString(cursor.getColumnIndex(COLUMN_FINISH_DATE))
        description = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION))
        chatroom_key = cursor.getString(cursor.getColumnIndex(COLUMN_CHATROOM_KEY))
        groupchat_key = cursor.getString(cursor.getColumnIndex(COLUMN_GROUPCHAT_KEY))
        created_date = cursor.getString(cursor.getColumnIndex(COLUMN_CREATED_DATE))
        last_updated_date = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_UPDATED_DATE))
        attachmentFilesStr = cursor.extStringValue(COLUMN_ATTACHMENT_FILES)
        repeat = cursor.extStringNullValueCheck(COLUMN_REPEAT)
        notes = cursor.extStringNullValueCheck(COLUMN_NOTES)
        createdByName = cursor.extStringNullValueCheck(COLUMN_CREATED_BY_NAME)
        assigneeName = cursor.extStringNullValueCheck(COLUMN_ASSIGNEE_NAME)
        originatedByName = cursor.extStringValue(COLUMN_ORIGINATED_BY_NAME)
        notifyMessage = cursor.extStringValue(COLUMN_NOTIFY_MESSAGE)

        task_id = cursor.getLong(cursor.getColumnIndex(COLUMN_TASK_ID))
        project_id = cursor.getLong(cursor.getColumnIndex(COLUMN_PROJECT_ID))
        task_type_id = cursor.getLong(cursor.getColumnIndex(COLUMN_TASK_TYPE_ID))
        task_number = cursor.getLong(cursor.getColumnIndex(COLUMN_TASK_NUMBER))
        parent_task_id = cursor.getLong(cursor.getColumnIndex(COLUMN_PARENT_TASK_ID))
        worked_hours = cursor.getLong(cursor.getColumnIndex(COLUMN_WORKED_HOURS))
        created_by = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED_BY))
        assignee_id = cursor.getLong(cursor.getColumnIndex(COLUMN_ASSIGNEE_ID))
        order_id = cursor.getLong(cursor.getColumnIndex(COLUMN_ORDER_ID))
        lastUpdatedBy = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_UPDATED_BY))
        originatedBy = cursor.extLongValue(COLUMN_ORIGINATED_BY)

        task_status_id = cursor.getInt(cursor.getColumnIndex(COLUMN_TASK_STATUS_ID))
        task_priority = cursor.getInt(cursor.getColumnIndex(COLUMN_TASK_PRIORITY))
        percentage_complete = cursor.getInt(cursor.getColumnIndex(COLUMN_PERCENTAGE_COMPLETE))
        duration = cursor.extIntValue(COLUMN_DURATION)

        // The boolean is read as a short because ContentValues stores the boolean written by save
        // as 1 or 0.
        is_closed = cursor.getShort(cursor.getColumnIndex(COLUMN_IS_CLOSED)).extToBool()

        // fromInt reverses the ordinal written by save.
        syncState = TaskSyncState.fromInt(cursor.getInt(cursor.getColumnIndex(COLUMN_SYNCSTATE)))
        local_ModifiedDate = cursor.getLong(cursor.getColumnIndex(COLUMN_LOCAL_MODIFIEDDATE))
        local_task_id = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_TASK_ID))
        local_chatroomkey = cursor.getString(cursor.getColumnIndex(COLUMN_LOCAL_CHATROOM_KEY))

        // Read with the ext helper because this column is added by ALTER TABLE.
        setRemoteServerId(cursor.extStringValue("remoteserverid"))
        // Recomputed once groupchat_key has been restored.
        updateAttachmentPath()
    }

    /**
     * Builds a full row from the fields, including the source, the remote server id and syncState
     * as an ordinal. local_task_id, local_chatroomkey and local_modifieddate are not part of these
     * values. Followers are saved first, then saveTask returns the row id, and last a start-date
     * alarm is scheduled if the task qualifies.
     */
    override fun save() {
        val values = ContentValues().apply {
            put(COLUMN_TASK_ID, task_id)
            put(COLUMN_PROJECT_ID, project_id)
            put(COLUMN_TASK_TYPE_ID, task_type_id)
            put(COLUMN_TASK_NUMBER, task_number)
            put(COLUMN_PARENT_TASK_ID, parent_task_id)
            put(COLUMN_WORKED_HOURS, worked_hours)
            put(COLUMN_CREATED_BY, created_by)
            put(COLUMN_ASSIGNEE_ID, assignee_id)
            put(COLUMN_ORDER_ID, order_id)
            put(COLUMN_LAST_UPDATED_BY, lastUpdatedBy)
            put(COLUMN_ORIGINATED_BY, originatedBy)
            put(COLUMN_ESTIMATED_HOURS, estimated_hours)
            put(COLUMN_TASK_STATUS_ID, task_status_id)
            put(COLUMN_DURATION, duration)
            put(COLUMN_TASK_PRIORITY, task_priority)
            put(COLUMN_PERCENTAGE_COMPLETE, percentage_complete)
            put(COLUMN_IS_CLOSED, is_closed)
            put(COLUMN_IS_PARENT, is_parent)
            put(COLUMN_HAS_COMMENTS, has_comments)
            put(COLUMN_HAS_ATTACHMENTS, has_attahcments)
            put(COLUMN_NAME, name)
            put(COLUMN_CHATROOM_KEY, chatroom_key)
            put(COLUMN_GROUPCHAT_KEY, groupchat_key)
            put(COLUMN_DESCRIPTION, description)
            put(COLUMN_TASK_STATUS, task_status)
            put(COLUMN_START_DATE, start_date)
            put(COLUMN_FINISH_DATE, finish_date)
            put(COLUMN_NOTES, notes)
            put(COLUMN_CREATED_DATE, created_date)
            put(COLUMN_LAST_UPDATED_DATE, last_updated_date)
            put(COLUMN_REPEAT, repeat)
            put("source", getSource())
            put("remoteserverid", getRemoteServerId())
            put(COLUMN_CREATED_BY_NAME, createdByName)
            put(COLUMN_ASSIGNEE_NAME, assigneeName)
            put(COLUMN_ORIGINATED_BY_NAME, originatedByName)
            put(COLUMN_NOTIFY_MESSAGE, notifyMessage)
            put(COLUMN_SYNCSTATE, syncState.ordinal)
            put(COLUMN_ATTACHMENT_FILES, attachmentFilesStr)
        }

        // Runs before the task row is saved. Followers are keyed by task_id, source and remote
        // server id, not by the row _id.
        saveFollowers()

        // The returned id replaces _id, which the later single-column updates such as
        // saveTaskStatus and saveNotes target.
        _id = DatabaseAdapter.getInstance().saveTask(values)

        Log.v("Task", "Task inserted $_id")

        // Only OUM tasks with a server id and a future start date get an alarm; see
        // registerStartDateAlarm.
        registerStartDateAlarm()
    }

    /**
     * Changes only the field. updateSyncDone and updateTaskid also write it to the row.
     */
    internal fun syncDone() { syncState = TaskSyncState.Synced }
    /**
     * In memory only. saveTaskStatus persists it together with the status.
     */
    private fun notSynced() { syncState = TaskSyncState.NotSync }

    /**
     * With files path P and key K, the result is P + separator + "task/attachments" + separator +
     * K.
     */
    private fun updateAttachmentPath() {
        attachmentPath = OutputTask.getInstance().getFilesPath() +
                "${File.separator}task/attachments${File.separator}$groupchat_key"
    }

    /**
     * Brings the stored followers of this task_id, source and remote server id in line with
     * jsonArrayFollowers.
     */
    private fun saveFollowers() {
        val adapter = DatabaseAdapter.getInstance()

        // When the payload has no followers, every stored follower of the task is removed and
        // nothing else runs.
        if (jsonArrayFollowers.length() == 0) {
            adapter.deleteFollowers("$COLUMN_TASK_ID = ? and source = ? and remoteserverid = ?",
                    arrayOf(task_id.toString(), getSource(), getRemoteServerId()))
            return
        }

        // Mark all followers inactive, re-save the received ones, then drop those still inactive
        val followerValues = ContentValues()
        // The delete after the loop matches leftover rows with the selection argument "0", which
        // is the stored form of this false.
        followerValues.put("active", false)
        adapter.updateFollowers(followerValues, "$COLUMN_TASK_ID = ? and source = ? and remoteserverid = ?",
                arrayOf(task_id.toString(), getSource(), getRemoteServerId()))

        var follower: Followers
        var jsonObject: JSONObject

        var length = jsonArrayFollowers.length()
        for (i in 0 until length) {
            // A fresh Followers object per element gets the task id, source and remote server id
            // before bind fills the rest from the JSON.
            follower = Followers(task_id, getSource())
            follower.setRemoteServerId(getRemoteServerId())
            jsonObject = jsonArrayFollowers.getJSONObject(i)
            follower.bind(jsonObject)
            follower.save()
        }

        // Removes only this task's rows that are still inactive after the loop.
        adapter.deleteFollowers("$COLUMN_TASK_ID = ? and source = ? and active = ? and remoteserverid = ?",
                arrayOf(task_id.toString(), getSource(), "0", getRemoteServerId()))


    }

    /**
     * Local means no server id yet: task_id stays 0 until updateTaskid assigns one.
     */
    internal fun isLocalTask(): Boolean {
        return (task_id == 0L)
    }

    private fun isCreatedInThisDevice(): Boolean {
        return local_task_id != null
    }

    /**
     * True when there is a project id or a cached project name. A local OUM task whose
     * getProjectName fell back to local_chatroomkey therefore counts as a project task once that
     * name is cached.
     */
    internal fun isProjectTask(): Boolean {
        return (project_id > 0) || (projectName.length != 0)
    }

    /**
     * Called when the server assigns an id. It stores the id, marks the task synced, and writes
     * both columns to the row found by _id. Followers saved while the task was local are then
     * re-keyed from local_task_id to the new task_id. That step is skipped when local_task_id is
     * null.
     */
    internal fun updateTaskid(taskid: Long) {
        task_id = taskid

        syncDone()

        val adapter = DatabaseAdapter.getInstance()
        val taskValues = ContentValues()
        taskValues.put(COLUMN_TASK_ID, task_id)
        taskValues.put(COLUMN_SYNCSTATE, syncState.ordinal)
        adapter.updateTask(taskValues, _id)

        local_task_id?.also {
            val selectionArgs = arrayOf(it)
            val followersValues = ContentValues()
            followersValues.put(COLUMN_TASK_ID, task_id)
            adapter.updateFollowers(followersValues, "$COLUMN_LOCAL_TASK_ID = ?", selectionArgs)
        }
    }

    /**
     * Reminders are removed first, while isLocalTask still describes this task. A local task is
     * deleted from the database by local_task_id, which must be non-null, and the list is
     * refreshed. A server task is handed to OutputTaskHandler. In both cases the attachments,
     * remind-me and start alarm are cleared afterwards.
     */
    internal fun delete() {
        deleteAllReminders()

        if (isLocalTask()) {
            val adapter = DatabaseAdapter.getInstance()
            adapter.deleteTask(local_task_id!!)

            OutputTask.getInstance().refreshTaskList()

        } else {
            OutputTaskHandler.getInstance().deleteTask(this)
        }

        deleteAttachmentsAndOthers()
    }


    /**
     * unregisterRemindMe acts only for meetings. The folder deletion and the start-alarm
     * cancellation run whatever the source.
     */
    internal fun deleteAttachmentsAndOthers() {
        deleteAttachment()
        unregisterRemindMe()
        unRegisterStartDateAlarm()
    }

    /**
     * Deletes the row of a server task by source, task_id and remote server id; local tasks are
     * left untouched. Afterwards, source "" only clears reminders and source "mt" only clears
     * attachments, remind-me and the start alarm. Other sources get no further clean-up.
     */
    internal fun forceDelete() {
        if (!isLocalTask()) {
            DatabaseAdapter.getInstance().deleteTask(getSource(), task_id, getRemoteServerId())

            when (getSource()) {
                "" -> deleteAllReminders()
                "mt" -> deleteAttachmentsAndOthers()
            }
        }
    }

    /**
     * Serialises the followers as "id||type" entries joined by commas, with the trailing comma
     * dropped. A user follower contributes its user_id, any other follower its key. User 5 with
     * type "" plus key K with type "D" gives "5||,K||D". Lookup is by local_task_id for local
     * tasks, and by task_id, source and server id otherwise.
     */
    internal fun followersToSend(): String {
        val adapter = DatabaseAdapter.getInstance()
        val cursor = if (isLocalTask()) adapter.getFollowers(local_task_id!!, getSource())
        else adapter.getFollowers(task_id, getSource(), getRemoteServerId())

        var follower: Followers
        var followersIdString = ""

        if (cursor.moveToFirst()) {
            do {
                follower = Followers()
                follower.bind(cursor)

                followersIdString += (if (follower.isUser) follower.user_id.toString() else follower.key) +
                        "||${follower.type},"
            } while (cursor.moveToNext())
        }
        cursor.close()

        return Util.removeLastChar(followersIdString)
    }

    /**
     * Deletes the follower row and flags the followers as modified. A background thread then
     * removes the people from the group chat. A user follower is removed by name, while a
     * department or project follower expands to all its member names, each removed in turn. The
     * cast requires this object to be a TaskEditProperties.
     */
    internal fun removeFollower(follower: Followers) {
        follower.delete()

        (this as TaskEditProperties).enableModifiedFollowers()

        Thread(Runnable {
            val outputTask = OutputTask.getInstance()

            // The chat calls take the id that groupChatid derives from the stored groupchat_key.
            val groupchatkey = outputTask.groupChatid(this.groupchat_key)
            if (follower.isUser) {
                outputTask.removeFollowerFromChat(groupchatkey, follower.name)
            } else {
                var list: List<String>? = null

                if (follower.isDepartment) {
                    val department = follower.key
                    list = outputTask.getAllNameFromDepartment(department)
                } else {
                    // Any non-user, non-department follower is treated as a project whose key
                    // names the room.
                    val project = follower.key
                    val roomUserList = outputTask.getRoomUser(project)
                    list = roomUserList.map {
                        it.getName()
                    }
                }

                list.forEach {
                    outputTask.removeFollowerFromChat(groupchatkey, it)
                }
            }
        }).start()
    }

    /**
     * Uses the same lookup rule as followersToSend but returns the bound Followers objects. The
     * cursor is closed before returning.
     */
    fun getAllFollowers(): ArrayList<Followers> {
        var cursor: Cursor? = null
        if (isLocalTask()) {
            cursor = DatabaseAdapter.getInstance().getFollowers(local_task_id!!, getSource())
        } else {
            cursor = DatabaseAdapter.getInstance().getFollowers(task_id, getSource(), getRemoteServerId())
        }
        val followers = ArrayList<Followers>()
        if (cursor.moveToFirst()) {
            do {
                val follower = Followers()
                follower.bind(cursor)
                followers.add(follower)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return followers
    }

    /**
     * Creates and saves a follower from a TaskUser. Role "" becomes a user follower with id and
     * name, role "C" takes the project name as key, and role "D" takes the TaskUser's name as key.
     * Any other role is saved with neither. For a local task, local_task_id is set as well so
     * updateTaskid can later re-key it.
     */
    internal fun addFollower(tuser: TaskUser): Followers {

        val role = tuser.getType()

        val followers = Followers(task_id, getSource())
        followers.type = role
        followers.editPermission = tuser.getEditPermission()

        if (this.isLocalTask()) {
            followers.local_task_id = local_task_id
        }

        when(role) {
            "" -> {
                followers.user_id = tuser.getUserid().toLong()
                followers.name = tuser.getName()
            }
            "C" -> followers.key = getProjectName()
            "D" -> followers.key = tuser.getName()
        }

        followers.save()

        (this as TaskEditProperties).enableModifiedFollowers()

        return followers
    }

    /**
     * Changes the follower's role and flags followers as modified; the cast requires a
     * TaskEditProperties instance, as in dismissAsEventManager.
     */
    internal fun makeEventManager(follower: Followers) {
        follower.changeToManager()

        (this as TaskEditProperties).enableModifiedFollowers()
    }

    internal fun dismissAsEventManager(follower: Followers) {
        follower.changeToUser()

        (this as TaskEditProperties).enableModifiedFollowers()
    }

    /**
     * Resolved once and cached in projectName. A local OUM task with no project id uses its
     * local_chatroomkey. Every other case queries by project id, source and remote server id. An
     * empty result is not cached, so the query repeats on the next call.
     */
    internal fun getProjectName(): String {
        if (projectName.length == 0) {
            val chatkey = this.local_chatroomkey
            if (isLocalTask() && (this.project_id == 0L) && getSource().isOUMTask() && chatkey != null) {
                projectName = chatkey
            } else {
                projectName = DatabaseAdapter.getInstance().getProjectName(this.project_id, getSource(), getRemoteServerId())
            }
        }
        return projectName
    }

    /**
     * Local tasks resolve the room name from local_chatroomkey, which must be non-null. Other
     * tasks resolve it from getProjectName.
     */
    internal fun getProjectDisplayName(): String {
        if (isLocalTask()) {
            return OutputTask.getInstance().getRoomName(this.local_chatroomkey!!)
        }
        return OutputTask.getInstance().getRoomName(getProjectName())
    }

    /**
     * Works on a new thread, so completed runs off the calling thread. Closing looks up the closed
     * status id, writes it as not yet synced, notifies the handler, then calls completed with _id
     * and refreshes the list. Reopening does the same with the open status id, but notifies the
     * handler last.
     */
    internal fun closeTask(value: Boolean, completed: (Long) -> Unit) {
        if (value) {
            Thread(Runnable {
                val adapter = DatabaseAdapter.getInstance()
                val taskStatusId = adapter.getClosedTaskStatusId(getSource(), getRemoteServerId())

                saveTaskStatus(taskStatusId, true)
                OutputTaskHandler.getInstance().closeTask(this)
                completed(_id)
                OutputTask.getInstance().refreshTaskList()

            }).start()
        } else {
            Thread(Runnable {
                val adapter = DatabaseAdapter.getInstance()
                val openTaskStatusId = adapter.getOpenTaskStatusId(getSource(), getRemoteServerId())

                saveTaskStatus(openTaskStatusId, false)
                completed(_id)
                OutputTask.getInstance().refreshTaskList()

                OutputTaskHandler.getInstance().openTask(this)
            }).start()
        }
    }

    /**
     * Writes the status id, closed flag, NotSync state and current time in milliseconds to the row
     * found by _id. The change then counts as pending until updateSyncDone runs.
     */
    private fun saveTaskStatus(statusid: Int, closed: Boolean) {
        task_status_id = statusid
        is_closed = closed

        notSynced()

        val values = ContentValues()
        values.put(COLUMN_TASK_STATUS_ID, task_status_id)
        values.put(COLUMN_IS_CLOSED, closed)
        values.put(COLUMN_SYNCSTATE, syncState.ordinal)
        values.put(COLUMN_LOCAL_MODIFIEDDATE, System.currentTimeMillis())
        DatabaseAdapter.getInstance().updateTask(values, _id)
    }

    /**
     * Updates the notes and local modification time but leaves syncState as it was.
     */
    internal fun saveNotes(value: String) {
        notes = value

        val values = ContentValues()
        values.put(COLUMN_NOTES, notes)
        values.put(COLUMN_LOCAL_MODIFIEDDATE, System.currentTimeMillis())
        DatabaseAdapter.getInstance().updateTask(values, _id)
    }

    /**
     * Persists only the Synced state, to the row found by _id.
     */
    internal fun updateSyncDone() {
        syncDone()
        val values = ContentValues()
        values.put(COLUMN_SYNCSTATE, syncState.ordinal)
        DatabaseAdapter.getInstance().updateTask(values, _id)
    }

    internal fun sendTaskOrder(newOrder: String) {
        OutputTaskHandler.getInstance().sendSortOrder(this, newOrder)
    }

    /**
     * For local_task_id "L1" this returns "L1_rdate". It throws when local_task_id is null, so
     * call it only for tasks that have one.
     */
    internal fun localTaskReminderid(): String {
        val localTaskid = this.local_task_id!!
        return "${localTaskid}$KEY_REMINDER_SUFFIX"
    }

    /**
     * The field is assigned first, so the lazy getter returns it without a lookup. A local task
     * stores the date in preferences and schedules its own alarm, and setUpAlarm then parses it as
     * yyyy-MM-dd'T'HH:mm:ss. A server task passes it to the reminder store with type "TR", the
     * name, local_task_id (or "" when null), the source and task_id.
     */
    internal fun registerReminder(rdate: String) {
        reminderDate = rdate

        if (isLocalTask()) {
            OutputTask.getInstance().saveToPreference(localTaskReminderid(), rdate)
            setUpAlarm()
        } else {
            var chatkey = this.local_task_id
            if (chatkey  == null) {
                chatkey = ""
            }
            val source = getSource()
            OutputTask.getInstance().saveReminder(reminderId, "TR", rdate, name, chatkey, source, task_id)
        }
    }

    /**
     * Mirrors registerReminder: a local task loses its preference entry and alarm, a server task
     * its stored reminder. The in-memory reminderDate is not cleared.
     */
    internal fun unregisterReminder() {
        if (this.isLocalTask()) {
            OutputTask.getInstance().removeFromPreference(localTaskReminderid())
            cancelAlarm()
        } else {
            OutputTask.getInstance().deleteReminder(reminderId)
        }
    }

    /**
     * A broadcast to TaskReminderReceiver carrying the local task id, name, source, reminder id
     * and remote server id. The request code is the hash of localTaskReminderid. An equal request
     * code and target is what lets cancelAlarm find the alarm set by setUpAlarm, and
     * FLAG_UPDATE_CURRENT refreshes the extras.
     */
    private fun getPendingIntent(): PendingIntent {
        val taskReminderId = localTaskReminderid()

        val intent = Intent(OutputTask.getInstance().getMyContext(), TaskReminderReceiver::class.java)
        intent.putExtra("com.privalia.outputtaskkotlinlib.localtaskid", local_task_id!!)
        intent.putExtra("com.privalia.outputtaskkotlinlib.taskname", this.name)
        intent.putExtra("com.privalia.outputtaskkotlinlib.source", getSource())
        intent.putExtra("com.privalia.outputtaskkotlinlib.taskreminderid", taskReminderId)
        intent.putExtra("com.privalia.outputtaskkotlinlib.remoteServerId", getRemoteServerId())

        return PendingIntent.getBroadcast(OutputTask.getInstance().getMyContext(), taskReminderId.hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Wakes the device at reminderDate, parsed without milliseconds or a 'Z', unlike start_date.
     * Android 6 and above use setAndAllowWhileIdle so the alarm can fire in idle mode, while older
     * versions use setExact.
     */
    private fun setUpAlarm() {
        val alarmManager = OutputTask.getInstance().getMyContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Util.isAndroid6AndAbove()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    Util.millisFromString(reminderDate, "yyyy-MM-dd'T'HH:mm:ss"),
                    getPendingIntent())
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    Util.millisFromString(reminderDate, "yyyy-MM-dd'T'HH:mm:ss"),
                    getPendingIntent())
        }
    }

    /**
     * Builds an equivalent PendingIntent so that AlarmManager.cancel matches the one scheduled by
     * setUpAlarm.
     */
    private fun cancelAlarm() {
        val alarmManager = OutputTask.getInstance().getMyContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(getPendingIntent())
    }



    internal fun attachmentPath(): String = attachmentPath



    /**
     * A local task has only its preference reminder and alarm. A server task may have three
     * entries: start-date, due-date and its own reminder. For task 42 on the default server these
     * are "TS42", "TD42" and "TR42". The first two never carry a server suffix.
     */
    fun deleteAllReminders() {
        if (isLocalTask()) {
            unregisterReminder()
        } else {
            val outputTask = OutputTask.getInstance()
            outputTask.deleteReminder(taskStatDateReminderId(task_id))

            outputTask.deleteReminder(taskDueDateReminderId(task_id))

            outputTask.deleteReminder(reminderId)
        }
    }

    /**
     * Editable when the current user is the assignee, a follower with manager rights, or not a
     * role member at all. The follower check reads every follower from the database on each call,
     * and the user id must parse as a Long.
     */
    fun isEditable(): Boolean {
        val outputTask = OutputTask.getInstance()

        val uid = outputTask.getUserid().toLong()
        with(this) {

            if (assignee_id == uid) {
                return true
            }

            for (follower in this.getAllFollowers()) {
                if (follower.user_id == uid) {
                    if (follower.isManager) return true
                }
            }
            return (!outputTask.isRoleMember())
        }
    }

    /**
     * Any non-empty repeat value counts, even one TaskRepeat does not recognise.
     */
    fun isRepeat(): Boolean = repeat.length > 0

    /**
     * Adds ';' after every name, so a.png and b.pdf give "a.png;b.pdf;", and no attachments give
     * "".
     */
    internal fun attachmentNames(): String {
        var attachmentnames = ""
        for (attachment in getAttachments()) {
            attachmentnames += "${attachment.getFilename()};"
        }

        return attachmentnames
    }

    /**
     * Loads the list on first use and returns the same cached list afterwards.
     */
    internal fun getAttachments(): ArrayList<Attachment> {
        if (attachmentFileList != null) return attachmentFileList!!

        loadAttachments()
        return attachmentFileList!!
    }

    /**
     * Deletes the files in the attachment folder whose names are not listed in attachmentFilesStr.
     * A missing folder makes listFiles return null, and nothing happens. An empty
     * attachmentFilesStr splits into just "", so every file in the folder is deleted.
     */
    internal fun updateAttachmentFiles() {
        val attachmentFiles = File(attachmentPath()).listFiles()
        if (attachmentFiles != null) {
            val attachmentNames = attachmentFilesStr.split(";")
            var isExist = false
            for (file in attachmentFiles) {
                isExist = attachmentNames.indexOf(file.name) != -1
                if (!isExist) {
                    file.delete()
                }
            }
        }
    }

    /**
     * Builds one Attachment per non-empty name. Empty pieces from a trailing ';' or doubled
     * separators are skipped. Each path is the folder plus the file name, and each attachment
     * carries the groupchat key and remote server id.
     */
    private fun loadAttachments() {

        attachmentFileList = ArrayList<Attachment>()

        if (attachmentFilesStr.length > 0) {

            val files = attachmentFilesStr.split(";")
            for (filename in files) {
                if (filename.length == 0) continue

                val path = "${attachmentPath()}${File.separator}${filename}"
                val attachment = Attachment(path, groupchat_key)
                attachment.setRemoteServerId(getRemoteServerId())
                attachmentFileList!!.add(attachment)
            }
        }
    }

    /**
     * Removes the whole folder named by attachmentPath.
     */
    private fun deleteAttachment() {
        FileUtil.deleteFile(attachmentPath())
    }

    /**
     * Meetings only. The base time is the start date when set, otherwise the finish date. The
     * reminder fires TaskRemind.minutes() earlier, from percentage_complete. Example: start 10:00
     * with a 15-minute setting gives 09:45, registered only while both the start and 09:45 are
     * still in the future. Returns true only when a reminder was registered.
     */
    fun registerRemindMe(): Boolean {
        if (getSource().isMeeting()) {

            val remindStartDate: Long

            if ((start_date.length > 0) && (finish_date.length > 0)) {
                remindStartDate = localStartDateMillis()
            } else if (start_date.length == 0) {
                remindStartDate = localFinishDateMillis()
            } else {
                remindStartDate = localStartDateMillis()
            }

            if (remindStartDate > Date().time) {

                val calendar = Calendar.getInstance()
                calendar.timeInMillis = remindStartDate

                val startDate = calendar.time

                val remindValue =  TaskRemind.enumFromValue(percentage_complete)
                val minutes = remindValue.minutes()
                calendar.add(Calendar.MINUTE, -minutes)

                if (calendar.time.after(Date())) {

                    OutputTask.getInstance().registerRemindMe(task_id, calendar.time, this.name, this.description,
                            getSource(), groupchat_key, repeat, startDate)
                    return true
                }

            }
        }
        return false
    }

    /**
     * Applies the same offset rule to one given occurrence, with no return value. The occurrence
     * itself is passed on as the start date.
     */
    private fun registerRemindMe(date: Date) {

        if (getSource().isMeeting() && (date.time > Date().time)) {
            val remindValue =  TaskRemind.enumFromValue(percentage_complete)
            val minutes = remindValue.minutes()

            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar.add(Calendar.MINUTE, -minutes)

            if (calendar.time.after(Date())) {
                OutputTask.getInstance().registerRemindMe(task_id, calendar.time, this.name, this.description,
                        getSource(), groupchat_key, repeat, date)
            }
        }
    }

    /**
     * Uses the same base time as registerRemindMe. remindDateCalendar starts at now, gets the base
     * weekday, day or month, and goes through PrivaliaDateUtils.changeTime with the base calendar.
     * If the result is before now, it moves one period forward. EveryWorkingDay is handled exactly
     * as EveryDay, and other repeat values register nothing.
     */
    fun registerRepeatRemindMe() {
        val remindStartDate: Long

        if ((start_date.length > 0) && (finish_date.length > 0)) {
            remindStartDate = localStartDateMillis()
        } else if (start_date.length == 0) {
            remindStartDate = localFinishDateMillis()
        } else {
            remindStartDate = localStartDateMillis()
        }

        val startCalendar = Calendar.getInstance()
        startCalendar.timeInMillis = remindStartDate

        val remindDateCalendar = Calendar.getInstance()
        val taskRepeat = TaskRepeat.repeatFromValue(repeat)
        when(taskRepeat) {
            TaskRepeat.EveryDay, TaskRepeat.EveryWorkingDay -> {
                PrivaliaDateUtils.changeTime(startCalendar, remindDateCalendar )
                if (remindDateCalendar.time.before(Date())) {
                    remindDateCalendar.add(Calendar.DATE, 1)
                }
                registerRemindMe(remindDateCalendar.time)
            }

            TaskRepeat.EveryWeek -> {
                // Setting DAY_OF_WEEK stays inside the current week, whose first day depends on
                // the locale, so the result can be earlier than today until the past check adds a
                // week.
                remindDateCalendar.set(Calendar.DAY_OF_WEEK, startCalendar.get(Calendar.DAY_OF_WEEK))
                PrivaliaDateUtils.changeTime(startCalendar, remindDateCalendar )
                if (remindDateCalendar.time.before(Date())) {
                    remindDateCalendar.add(Calendar.DATE, 7)
                }
                registerRemindMe(remindDateCalendar.time)
            }

            TaskRepeat.EveryMonth -> {
                // Calendar is lenient, so day 31 set in a 30-day month rolls over to the first of
                // the next month.
                remindDateCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH))
                PrivaliaDateUtils.changeTime(startCalendar, remindDateCalendar )
                if (remindDateCalendar.time.before(Date())) {
                    remindDateCalendar.add(Calendar.MONTH, 1)
                }
                registerRemindMe(remindDateCalendar.time)
            }

            TaskRepeat.EveryYear -> {
                remindDateCalendar.set(Calendar.DAY_OF_MONTH, startCalendar.get(Calendar.DAY_OF_MONTH))
                remindDateCalendar.set(Calendar.MONTH, startCalendar.get(Calendar.MONTH))
                PrivaliaDateUtils.changeTime(startCalendar, remindDateCalendar )
                if (remindDateCalendar.time.before(Date())) {
                    remindDateCalendar.add(Calendar.YEAR, 1)
                }
                registerRemindMe(remindDateCalendar.time)
            }

            else -> {}
        }
    }

    /**
     * Meetings only. It passes the same identifying fields that registration used.
     */
    fun unregisterRemindMe() {
        if (getSource().isMeeting()) {
            OutputTask.getInstance().unregisterRemindMe(this.task_id, this.name, this.description,
                    getSource(), this.groupchat_key, this.repeat)
        }
    }

    /**
     * Parses with the same pattern as the other start and finish helpers. The local reminder date
     * uses a shorter pattern.
     */
    fun localStartDateMillis() = Util.millisFromString(start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    fun localFinishDateMillis() = Util.millisFromString(finish_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class,
            NoSuchMethodException::class, InvocationTargetException::class)
    /**
     * Does nothing in this class; subclasses may override it.
     */
    internal open fun fireNotification() { }

    fun isMeeting(): Boolean = getSource().isMeeting()
    fun isTask(): Boolean = getSource().isOUMTask()
    fun isLeaveRequest(): Boolean = getSource().isLeave()

    /**
     * Only for OUM tasks that have a server id and a future start date. Local tasks, meetings and
     * leaves never get this alarm. It fires at start_date through getStartDatePendingIntent.
     */
    fun registerStartDateAlarm() {
        if (getSource().isOUMTask() && !isLocalTask() && (start_date.length > 0) && (localStartDateMillis() > Date().time)) {
            val alarmManager = OutputTask.getInstance().getMyContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Util.isAndroid6AndAbove()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        Util.millisFromString(start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                        getStartDatePendingIntent())
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        Util.millisFromString(start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"),
                        getStartDatePendingIntent())
            }
        }
    }

    /**
     * Runs for every task regardless of source. Getting the PendingIntent with FLAG_UPDATE_CURRENT
     * creates it if it did not exist. It is then cancelled itself and removed from AlarmManager.
     */
    fun unRegisterStartDateAlarm() {
        val alarmManager = OutputTask.getInstance().getMyContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        var pendingIntent = getStartDatePendingIntent()
        pendingIntent.cancel()
        alarmManager.cancel(pendingIntent)
    }

    /**
     * The request code is the hash of the "TS" id for task_id. The local task id extra is empty
     * and the server task id is added instead.
     */
    private fun getStartDatePendingIntent(): PendingIntent {
        val taskReminderId = taskStatDateReminderId(task_id)

        val intent = Intent(OutputTask.getInstance().getMyContext(), TaskReminderReceiver::class.java)
        intent.putExtra("com.privalia.outputtaskkotlinlib.localtaskid", "")
        intent.putExtra("com.privalia.outputtaskkotlinlib.taskname", this.name)
        intent.putExtra("com.privalia.outputtaskkotlinlib.source", getSource())
        intent.putExtra("com.privalia.outputtaskkotlinlib.taskreminderid", taskReminderId)
        intent.putExtra("com.privalia.outputtaskkotlinlib.taskid", task_id)
        intent.putExtra("com.privalia.outputtaskkotlinlib.remoteServerId", getRemoteServerId())
        return PendingIntent.getBroadcast(OutputTask.getInstance().getMyContext(), taskReminderId.hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun leaveDuration(): LeaveDuration = LeaveDuration.durationFromInt(duration)

    /**
     * For leaves, task_status_id carries the leave type looked up here.
     */
    fun leaveTypeName() = OutputTask.getInstance().getLeaveTypeName(task_status_id, getRemoteServerId())

    fun leaveTypeColor() = OutputTask.getInstance().getLeaveTypeColorFromName(leaveTypeName(), getRemoteServerId())

    /**
     * True when start and finish fall on the same local calendar day. Both dates must be set,
     * otherwise !! throws.
     */
    fun isDay(): Boolean {
        val startDate = startDateAsLocalDateTime()!!.toLocalDate()
        val finishDateTime = finishDateAsLocalDateTime()!!
        return startDate.equals(finishDateTime.toLocalDate())
    }

    /**
     * Moves the start to local midnight of its day and copies it to finish, giving a zero-length
     * range.
     */
    internal fun resetToOneDate() {
        clearStartDateTime()
        finish_date = start_date
    }

    // Hour 0 marks a full day off, hour 9 the first half, any other hour the second half
    private fun dayOff(strDate: String, format: String): DayOff {
        // A start that converts to 09:00 local reads as FirstHalf, and one at 15:00, as written by
        // daySecondHalfDay, reads as SecondHalf.
        return when (gmtToLocalDateTime(strDate, format).hour) {
            0 -> DayOff.AllDay
            9 -> DayOff.FirstHalf
            else -> DayOff.SecondHalf
        }
    }

    fun dayOff(): DayOff = dayOff(start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    fun finishDayOff(): DayOff = dayOff(finish_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    /**
     * Both dates become local midnight of the start day, converted back to GMT, which dayOff then
     * reads as AllDay.
     */
    internal fun dayOffAllDay() {
        val startOfDay = gmtToLocalDateTime(start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").toLocalDate().atStartOfDay()
        start_date = dateToGMTString(startOfDay, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        finish_date = start_date
    }

    /**
     * Finish is copied before start moves to 09:00 local, so finish keeps the original start time.
     */
    internal fun dayFirstHalfDay() {
        finish_date = start_date
        val firstHalf = gmtToLocalDateTime(start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withHour(9)
                .withMinute(0).withSecond(0).withNano(0)
        start_date = dateToGMTString(firstHalf, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    /**
     * As with the first half, finish keeps the old start while start moves to 15:00 local.
     */
    internal fun daySecondHalfDay() {
        finish_date = start_date
        val secondHalf = gmtToLocalDateTime(start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withHour(15)
                .withMinute(0).withSecond(0).withNano(0)
        start_date = dateToGMTString(secondHalf, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    internal fun clearFinishDate() {
        finish_date = ""
    }

    /**
     * Returns null for an empty start. The non-null-asserting helpers below throw in that case.
     */
    fun startDateAsLocalDateTime(): LocalDateTime? {
        if (start_date.length == 0) {
            return null
        }
        return gmtToLocalDateTime(start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    internal fun lastUpdateDateAsLocalDateTime(): LocalDateTime? {
        if (last_updated_date.length == 0) {
            return null
        }
        return gmtToLocalDateTime(last_updated_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    /**
     * Keeps the local date and sets the time to midnight, then stores it as GMT.
     */
    internal fun clearStartDateTime() {
        val startOfDay = startDateAsLocalDateTime()!!.toLocalDate().atStartOfDay()
        start_date = dateToGMTString(startOfDay, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    internal fun startDateTime(): LocalTime = startDateAsLocalDateTime()!!.toLocalTime()

    internal fun finishDateTime(): LocalTime = finishDateAsLocalDateTime()!!.toLocalTime()

    fun finishDateAsLocalDateTime(): LocalDateTime? {
        if (finish_date.length == 0) {
            return null
        }
        return gmtToLocalDateTime(finish_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    /**
     * Sets the start's hour and minute. With adjustFinishDate, a start later than the finish time
     * of day moves finish to start plus 15 minutes: start 10:00 with finish 09:30 gives finish
     * 10:15. Start 23:50 would need 00:05, which is earlier, so the method returns false and
     * writes nothing. Only times of day are compared, and finish keeps its own date.
     */
    internal fun setStartDateTime(hour: Int, minute: Int, adjustFinishDate: Boolean = true): Boolean {
        val startDateTime = startDateAsLocalDateTime()!!.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        val finishDateTime = finishDateAsLocalDateTime()!!
        if (adjustFinishDate) {
            val startTime = startDateTime.toLocalTime()
            var finishTime = finishDateTime.toLocalTime()
            if (startTime.isAfter(finishTime)) {
                finishTime = startTime.plusMinutes(15L)
                // Adding 15 minutes wrapped past midnight
                if (startTime.isAfter(finishTime)) {
                    return false
                }
            }
            val newFinish = finishDateTime.withHour(finishTime.hour).withMinute(finishTime.minute).withSecond(0)
                    .withNano(0)
            finish_date = dateToGMTString(newFinish, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        }
        start_date = dateToGMTString(startDateTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        return true
    }

    /**
     * The mirror of setStartDateTime. A finish earlier than the start time moves start to finish
     * minus 15 minutes: finish 09:00 with start 10:00 gives start 08:45. Finish 00:10 would need
     * 23:55, which is later, so the method returns false with nothing written. Without
     * adjustStartDate the finish is set unchecked.
     */
    internal fun setFinishDateTime(hour: Int, minute: Int, adjustStartDate: Boolean = true): Boolean {
        val finishDateTime = finishDateAsLocalDateTime()!!.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        val startDateTime = startDateAsLocalDateTime()!!
        if (adjustStartDate) {
            val finishTime = finishDateTime.toLocalTime()
            if (finishTime.isBefore(startDateTime.toLocalTime())) {
                val startTime = finishTime.plusMinutes(-15L)
                // Subtracting 15 minutes wrapped past midnight
                if (finishTime.isBefore(startTime)) {
                    return false
                }
                val newStart = startDateTime.withHour(startTime.hour).withMinute(startTime.minute).withSecond(0)
                        .withNano(0)
                start_date = dateToGMTString(newStart, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            }
        }
        finish_date = dateToGMTString(finishDateTime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        return true
    }

    /**
     * Multi-day leave helpers: a second-half start is 15:00 local, an all-day start or finish is
     * 00:00, and a first-half finish is 09:00. These match the hours dayOff maps back to DayOff
     * values.
     */
    internal fun rangeStartSecondHalfDay() {
        val time = gmtToLocalDateTime(start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withHour(15)
                .withMinute(0).withSecond(0).withNano(0)
        start_date = dateToGMTString(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    internal fun rangeStartAllDay() {
        val time = gmtToLocalDateTime(start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withHour(0)
                .withMinute(0).withSecond(0).withNano(0)
        start_date = dateToGMTString(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    internal fun rangeFinishFirstHalfDay() {
        val time = gmtToLocalDateTime(finish_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withHour(9)
                .withMinute(0).withSecond(0).withNano(0)
        finish_date = dateToGMTString(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    internal fun rangeFinishAllDay() {
        val time = gmtToLocalDateTime(finish_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withHour(0)
                .withMinute(0).withSecond(0).withNano(0)
        finish_date = dateToGMTString(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    }

    /**
     * The leave approval checks all compare percentage_complete with the LeaveApproval user
     * values.
     */
    fun isLeaveApproved(): Boolean = percentage_complete == LeaveApproval.Approved.userValue()

    /**
     * The approver is taken to be the assignee.
     */
    fun isAmApprover(): Boolean = isAmAssignee()

    fun isPermission(): Boolean = leaveDuration() == LeaveDuration.Permission

    fun isLeaveApprovePending(): Boolean = percentage_complete == LeaveApproval.Pending.userValue()

    fun isLeaveCancelled(): Boolean = percentage_complete == LeaveApproval.Cancelled.userValue()

    fun isLeaveDeclined(): Boolean = percentage_complete == LeaveApproval.Declined.userValue()

    fun leaveApproval(): LeaveApproval = LeaveApproval.leaveApproval(percentage_complete)

    fun leaveApproved() {
        percentage_complete = LeaveApproval.Approved.userValue()
    }

    /**
     * Any one of the flag, a non-zero originator id or a non-empty originator name is enough.
     */
    fun isOriginatedLeave(): Boolean = originateLeave || originatedBy != 0L || originatedByName.length > 0

    /**
     * Compares numbers, so myUserId must parse as a Long. isCreatedByMe and the assignee checks
     * compare strings instead.
     */
    fun isOriginatedByMe(): Boolean = originatedBy == OutputTask.getInstance().myUserId().toLong()

    /**
     * Zero means no originator, so a task without one is not counted as originated by someone
     * else.
     */
    fun isOriginatedByOther(): Boolean {
        val originatedBy = this.originatedBy
        return originatedBy != 0L && originatedBy != OutputTask.getInstance().myUserId().toLong()
    }

    /**
     * A remote-server task uses the stored creator name, and any other task resolves created_by
     * through OutputTask. An empty result is not cached, so the lookup repeats.
     */
    fun creatorName(): String {
        if (creatorName.length == 0) {
            creatorName = if (isRemoteServer()) createdByName
            else OutputTask.getInstance().getNameForUserid(created_by.toString())
        }
        return creatorName
    }

    fun createdDateAsLocalDateTime(): LocalDateTime = gmtToLocalDateTime(created_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")

    fun isCreatedByMe(): Boolean = created_by.toString() == OutputTask.getInstance().myUserId()

    internal fun isNotCreatedByMe(): Boolean = created_by.toString() != OutputTask.getInstance().myUserId()

    internal fun isAmAssignee(): Boolean = assignee_id.toString() == OutputTask.getInstance().myUserId()

    internal fun isAmNotAssignee(): Boolean = assignee_id.toString() != OutputTask.getInstance().myUserId()

    internal fun isModifiedByMe(): Boolean = lastUpdatedBy.toString() == OutputTask.getInstance().myUserId()

    /**
     * Deletes each follower row and sets the modified flag only when there was at least one.
     * Unlike removeFollower, it leaves chat room membership untouched.
     */
    internal fun removeAllNotifyUsers() {
        val allFollowers = getAllFollowers()
        if (allFollowers.size > 0) {
            for (follower in allFollowers) {
                follower.delete()
            }
            (this as TaskEditProperties).enableModifiedFollowers()
        }
    }

    /**
     * An empty remote server id means the default server. This check chooses the reminder id form,
     * the creator name source and the avatar.
     */
    fun isRemoteServer(): Boolean = getRemoteServerId().length > 0

    /**
     * Remote-server tasks get the shared avatar, and others the creator's own.
     */
    fun getCreatorAvatar(): Bitmap? {
        val outputTask = OutputTask.getInstance()
        if (isRemoteServer()) {
            return outputTask.getCommonAvatar()
        }
        return outputTask.getAvatar(created_by.toString())
    }

    /**
     * Builds the short date label of a leave, and both dates must be set. A permission shows both
     * times, for example "09:00 AM - 11:00 AM". A single-day leave shows only its half-day label,
     * or "" for a full day. A range shows each end as Today, Yesterday (start) or Tomorrow
     * (finish), else "dd MMM", followed by its half-day label unless that end is all-day.
     */
    fun shortReadableDate(): String {
        val startDateTime = startDateAsLocalDateTime()!!
        val finishDateTime = finishDateAsLocalDateTime()!!
        if (isPermission()) {
            return startDateTime.format(DateTimeFormatter.ofPattern("hh:mm a")) + " - " +
                    finishDateTime.format(DateTimeFormatter.ofPattern("hh:mm a"))
        }
        if (isDay()) {
            val dayOff = dayOff()
            if (!dayOff.isAllDay()) {
                return dayOff.userValue()
            }
            return ""
        }
        val startDayOff = dayOff()
        val finishDayOff = finishDayOff()
        val startDate = startDateTime.toLocalDate()
        val finishDate = finishDateTime.toLocalDate()
        val startText = if (PrivaliaDateUtils.isToday(startDate)) "Today"
        else if (PrivaliaDateUtils.isYesterday(startDate)) "Yesterday"
        else startDateTime.format(DateTimeFormatter.ofPattern("dd MMM"))
        val finishText = if (PrivaliaDateUtils.isToday(finishDate)) "Today"
        else if (PrivaliaDateUtils.isTomorrow(finishDate)) "Tomorrow"
        else finishDateTime.format(DateTimeFormatter.ofPattern("dd MMM"))
        val startSuffix = if (!startDayOff.isAllDay()) startDayOff.userValue() else ""
        val finishSuffix = if (!finishDayOff.isAllDay()) finishDayOff.userValue() else ""
        return "$startText$startSuffix - $finishText$finishSuffix"
    }
}
