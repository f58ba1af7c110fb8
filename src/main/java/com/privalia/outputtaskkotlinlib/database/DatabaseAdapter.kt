/*
 * Wraps one writable SQLite database with read, upsert and delete helpers for projects, task
 * statuses, tasks, followers, time sheets and task types. Tasks, meetings and leaves share the
 * Task table and are told apart by source: "" for plain tasks, "mt" in the meeting queries and
 * "le" in the leave queries. The remoteserverid column separates rows of different servers. Most
 * save methods update the row matching their key columns and insert only when no row changed.
 * Cursor-returning methods leave closing to the caller, list and model methods close the cursor
 * themselves, and dates are filtered by text comparison.
 */
package com.privalia.outputtaskkotlinlib.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.database.model.Leave
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.database.model.TaskType
import com.privalia.outputtaskkotlinlib.database.model.TimeSheet
import com.privalia.outputtaskkotlinlib.database.model.TimeSheetEdit
import com.privalia.outputtaskkotlinlib.general.LeaveApproval
import com.privalia.outputtaskkotlinlib.general.SingletonHolder
import com.privalia.outputtaskkotlinlib.general.TaskSync
import com.privalia.outputtaskkotlinlib.util.extStringValue
import com.privalia.outputtaskkotlinlib.util.formatDate
import com.privalia.outputtaskkotlinlib.util.toArrayList
import com.privalia.srimaxutility.PrivaliaDateUtils
import com.privalia.srimaxutility.Util
import java.util.Calendar
import java.util.Date

/**
 * All methods share the one db handle opened in init, and nothing in the class closes it, so it
 * stays open for as long as the adapter exists.
 */
class DatabaseAdapter(context: Context) {

    private val dbHelper: DatabaseHelper
    private val db: SQLiteDatabase

    companion object : SingletonHolder<DatabaseAdapter, Context>(::DatabaseAdapter) { val instance: DatabaseAdapter @JvmName("currentInstance") get() = getInstance() }

    init {
        // Fetching writableDatabase here opens the database as soon as the adapter is built,
        // before any method can run, and every method reuses this handle afterwards.
        dbHelper = DatabaseHelper(context)
        db = dbHelper.writableDatabase
    }

    /**
     * Builds an SQL IN list with one ? per bound argument. "(?" is written first and the loop adds
     * ",?" for each of the remaining size - 1 items, so size 3 gives "(?,?,?)" and size 1 gives
     * "(?)". The StringBuilder size is only its starting capacity.
     */
    fun placeHolder(size: Int): String {
        val list = StringBuilder(size)
        list.append("(?")
        for (x in 1 until size) {
            list.append(",?")
        }
        list.append(")")
        return list.toString()
    }

    /**
     * Every meeting's reminder and every upcoming task's start-date alarm are cancelled first.
     * Both lists are read from the Task table, so they could not be found once its rows are
     * deleted.
     */
    fun deleteAll() {
        getAllMeeting().forEach {
            it.unregisterRemindMe()
        }
        getUpComingTask().forEach {
            it.unRegisterStartDateAlarm()
        }
        // Each table is cleared with a null where clause, which removes every row regardless of
        // source or remoteserverid.
        deleteProject()
        db.delete("Task", null, null)
        db.delete("TaskStatus", null, null)
        db.delete("Followers", null, null)
        // The deleted-task sync preference keys are dropped for the local key ("") and for each
        // configured remote server id, so none outlive the emptied tables.
        OutputTask.getInstance().run {
            removeFromPreference(TaskSync.deletedTaskSyncKey(""))
            allRemoteServerIdAsList().forEach {
                removeFromPreference(TaskSync.deletedTaskSyncKey("", it))
            }
        }
        // TimeSheet and task-type rows go last, since the alarm clean-up above reads neither
        // table.
        db.delete("TimeSheet", null, null)
        db.delete(TaskType.TABLE_NAME, null, null)
    }

    fun deleteProject() {
        db.delete("Project", null, null)
    }

    fun deleteExpiredClosedTask() {
        // setting remoteserverid to empty-string to delete all/own closed tasks other than related to any remote server ids
        deleteExpiredClosedTask(remoteServerId = "")
        // Each configured remote server then gets its own pass, so its closed tasks are matched
        // against that server's own closed status id.
        OutputTask.getInstance().allRemoteServerIdAsList().forEach { deleteExpiredClosedTask(remoteServerId = it) }
    }

    /**
     * Reads the closed tasks of one server and collects the _id of each one older than the cutoff.
     * It removes their reminders and then deletes them all in one statement. Tasks with an empty
     * last_updated_date are never deleted. Example: with the cutoff seven days back, a task last
     * updated eight days ago is deleted and one updated three days ago is kept.
     */
    private fun deleteExpiredClosedTask(remoteServerId: String) {
        // Source "" is passed, so only plain task rows are scanned here.
        val c = getClosedTask("", remoteServerId)
        if (c.moveToFirst()) {
            val deleteId = arrayListOf<String>()
            // closed tasks last updated before the start of the day a week ago are removed
            val date = PrivaliaDateUtils.getStart(Calendar.getInstance().apply {
                add(Calendar.DATE, -7)
            })
            do {
                val task = Task().apply { bind(c) }
                // last_updated_date is parsed with the UTC ISO pattern used throughout this class
                // and compared in milliseconds with the cutoff. Reminders are removed while the
                // bound Task still exists, before its row is deleted.
                if (task.last_updated_date.isNotEmpty() && Util.millisFromString(task.last_updated_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") < date.time) {
                    deleteId.add(task._id.toString())
                    task.deleteAllReminders()
                }
            } while (c.moveToNext())
            // The delete runs only when something matched, so placeHolder is always given a size
            // of at least one here.
            if (deleteId.size > 0)
                deleteTask(
                    "_id in " + placeHolder(deleteId.size) + " and source = ''",
                    deleteId.toTypedArray() // specifying source to not include leave-tasks
                )
        }
        c.close()
    }

    /**
     * Project
     */
    fun isProjectThere(projectId: Long, source: String): Boolean {
        // Checks existence by project_id and source only. Unlike updateProject and getProjectName
        // it ignores remoteserverid, so a project stored for any server counts.
        val c = db.query("Project", arrayOf("project_id"), "project_id = ? and source = ?", arrayOf("$projectId", source), null, null, null)
        val exists = c.count != 0
        c.close()
        return exists
    }

    fun saveProject(values: ContentValues): Long {
        // Upsert keyed on project_id, source and remoteserverid, so all three must be present in
        // values. If the update changes no row, the values are inserted and the new row id (or -1
        // on failure) is returned. Otherwise the method returns 0.
        val id = values.getAsLong("project_id")
        val source = values.getAsString("source")
        val remoteServerId = values.getAsString("remoteserverid")
        val r = updateProject(values, id, source, remoteServerId)
        if (r == 0) {
            return db.insert("Project", null, values)
        }
        return 0
    }

    private fun updateProject(values: ContentValues, projectid: Long, source: String, remoteServerId: String): Int {
        return db.update("Project", values, "project_id = ? and source = ? and remoteserverid = ?", arrayOf("$projectid", source, remoteServerId))
    }

    fun getAllProject(): Cursor {
        return db.query("Project", null, null, null, null, null, null)
    }

    internal fun getAllProject(source: String): Cursor {
        return db.query("Project", null, "source = ?", arrayOf(source), null, null, null)
    }

    fun getProjectName(projectId: Long, source: String, remoteServerId: String): String {
        val c = db.query("Project", arrayOf("project_name"), "project_id = ? and source = ? and remoteserverid = ?", arrayOf("$projectId", source, remoteServerId), null, null, null)
        // Takes the first matching name; an empty string means no project matched all three keys.
        val name = if (c.moveToFirst()) {
            c.getString(0)
        } else {
            ""
        }
        c.close()
        return name
    }

    fun getProjectId(projectName: String, source: String, remoteServerId: String): Long {
        val c = db.query("Project", arrayOf("project_id"), "project_name = ? and source = ? and remoteserverid = ?", arrayOf(projectName, source, remoteServerId), null, null, null)
        // Looks a project up by its name; 0 means no match, and if several rows share the name the
        // first row returned wins.
        val projectid = if (c.moveToFirst()) {
            c.getLong(0)
        } else {
            0
        }
        c.close()
        return projectid
    }

    fun getProjectMaxModifiedDate(remoteServerId: String = ""): String {
        var maxmodifieddate = ""
        // Finds the newest modified_date among non-"ot" projects of the given server, or "" when
        // there are none. Text ordering picks the latest only while every date uses one
        // fixed-width format.
        val c = db.query("Project", arrayOf("modified_date"), "source != ? and remoteserverid = ?", arrayOf("ot", remoteServerId), null, null, "modified_date desc", "1")
        if (c.moveToFirst()) {
            maxmodifieddate = c.getString(0)
        }
        c.close()
        return maxmodifieddate
    }

    /**
     * TaskStatus
     */
    fun saveTaskStatus(values: ContentValues): Long {
        // Upsert for task statuses keyed on task_status_id, source and remoteserverid, with the
        // same return rules as saveProject.
        val id = values.getAsLong("task_status_id")
        val source = values.getAsString("source")
        val remoteServerId = values.getAsString("remoteserverid")
        val r = updateTaskStatus(values, id, source, remoteServerId)
        if (r == 0) {
            return db.insert("TaskStatus", null, values)
        }
        return 0
    }

    private fun updateTaskStatus(values: ContentValues, tstatusid: Long, source: String, remoteServerId: String): Int {
        return db.update("TaskStatus", values, "task_status_id = ? and source = ? and remoteserverid = ?", arrayOf("$tstatusid", source, remoteServerId))
    }

    fun getClosedTaskStatusId(source: String, remoteServerId: String): Int {
        // Uses the first status flagged is_closed = 1; -1 means this source and server have no
        // closed status.
        val c = db.query("TaskStatus", arrayOf("task_status_id"), "is_closed = ? and source = ? and remoteserverid = ?", arrayOf("1", source, remoteServerId), null, null, null)
        val id = if (c.moveToFirst()) {
            c.getInt(0)
        } else {
            -1
        }
        c.close()
        return id
    }

    fun getOpenTaskStatusId(source: String, remoteServerId: String): Int {
        // The open status is the one whose system_defined column is "O"; -1 when it is absent.
        val c = db.query("TaskStatus", arrayOf("task_status_id"), "system_defined = ? and source = ? and remoteserverid = ?", arrayOf("O", source, remoteServerId), null, null, null)
        val id = if (c.moveToFirst()) {
            c.getInt(0)
        } else {
            -1
        }
        c.close()
        return id
    }

    fun getAllTaskStatus(): Cursor {
        // Returns only source "" statuses, across every remote server; the overloads below narrow
        // by server or pick another source.
        return db.query("TaskStatus", null, "source = ?", arrayOf(""), null, null, null)
    }

    fun getAllTaskStatusWithRemoteServerId(remoteServerId: String): Cursor {
        return db.query("TaskStatus", null, "source = ? and remoteserverid = ?", arrayOf("", remoteServerId), null, null, null)
    }

    fun getAllTaskStatus(source: String): Cursor {
        return db.query("TaskStatus", null, "source = ?", arrayOf(source), null, null, null)
    }

    /**
     * Task
     */
    fun saveTask(values: ContentValues): Long {
        // Upsert keyed on task_id, source and remoteserverid. Rows sharing a task_id but differing
        // in source or server stay separate, so a task and a meeting with the same id never
        // overwrite each other.
        val taskid = values.getAsLong("task_id")
        val source = values.getAsString("source")
        val remoteServerId = values.getAsString("remoteserverid")
        val r = updateTask(values, taskid, source, remoteServerId)
        if (r == 0) {
            return db.insert("Task", null, values)
        }
        return 0
    }

    fun forceInsertTask(values: ContentValues): Long {
        // Skips the update lookup, so calling it for a key that already exists adds a second row
        // instead of replacing the first.
        return db.insert("Task", null, values)
    }

    private fun updateTask(values: ContentValues, taskid: Long, source: String, remoteServerId: String): Int {
        return db.update("Task", values, "task_id = ? and source = ? and remoteserverid = ?", arrayOf("$taskid", source, remoteServerId))
    }

    fun updateTask(values: ContentValues, rowid: Long): Int {
        // Matches the local _id primary key, so at most one row changes, independent of task_id.
        return db.update("Task", values, "_id  = ?", arrayOf("$rowid"))
    }

    fun getAllTask(): Cursor {
        return db.query("Task", null, null, null, null, null, null)
    }

    fun getAllTask(where: String?, whereargs: Array<String>?): Cursor {
        // where is pasted into the SQL text, and only its ? arguments are bound. statusShort is 1
        // for task_status_id 3 and 0 otherwise, so those rows sort last. Then task_priority,
        // start_date and finish_date ascend, and only order_id descends. Example: rows with status
        // 1 and status 3 always list the status-1 row first, whatever their priorities.
        if (where != null) {
            return db.rawQuery(
                "select *,case when task_status_id = 3 then 1 else 0 end as statusShort from Task where $where " +
                        "order by statusShort,task_priority,start_date,finish_date,order_id desc",
                whereargs
            )
        }
        return db.rawQuery(
            "select *,case when task_status_id = 3 then 1 else 0 end as statusShort from Task " +
                    "order by statusShort,task_priority,start_date,finish_date,order_id desc",
            null
        )
    }

    internal fun getAllTaskWithOutOrder(where: String, whereArgs: Array<String>): Cursor {
        // Returns matching rows in whatever order SQLite yields, without the statusShort sorting
        // of getAllTask.
        return db.query("Task", null, where, whereArgs, null, null, null, null)
    }

    fun getTask(where: String, whereargs: Array<String>): Task? {
        var t: Task? = null
        // Only the first matching row is bound; further matches are ignored and null means none
        // matched.
        val c = db.query("Task", null, where, whereargs, null, null, null)
        if (c.moveToFirst()) {
            t = Task().apply { bind(c) }
        }
        c.close()
        return t
    }

    fun getTaskid(local_taskid: String): Long {
        // Maps a local_task_id to its stored task_id, returning 0 when no row matches.
        val c = db.query("Task", arrayOf("task_id"), "local_task_id = ?", arrayOf(local_taskid), null, null, null)
        var taskid = 0L
        if (c.moveToFirst()) {
            taskid = c.getLong(0)
        }
        c.close()
        return taskid
    }

    fun getTask(taskId: Long, source: String, remoteServerId: String): Task? {
        // Fetches one task by its task_id within a source and server; null when absent.
        val c = db.query(
            "Task",
            null,
            "task_id = ? and source = ? and remoteserverid = ?",
            arrayOf("$taskId", source, remoteServerId),
            null, null, null
        )
        var t: Task? = null
        if (c.moveToFirst()) {
            t = Task().apply { bind(c) }
        }
        c.close()
        return t
    }

    fun getUpComingTask(): ArrayList<Task> {
        // Now is rendered in the same UTC text pattern the stored dates use, so start_date >
        // nowGMT is a valid text comparison. Rows with task_id 0 or an empty start_date are
        // skipped, leaving plain tasks with a nonzero task_id and a future start.
        val nowGMT = Util.LocalToGmt(Calendar.getInstance().time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val c = db.query(
            "Task", null, "source = ? and task_id != ? and start_date != ? and start_date > ?",
            arrayOf("", "0", "", nowGMT), null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(it) } }
        c.close()
        return list
    }

    fun getTaskNotWithInThisDate(strDate1: String, strDate2: String): ArrayList<Task> {
        // Returns plain tasks that span the whole window: both dates set, starting before strDate1
        // and finishing after strDate2. Example: a task from the 1st to the 10th matches a window
        // from the 3rd to the 5th; one ending on the 5th does not.
        val c = db.query(
            "Task", null, "source = ? and (start_date != ? and finish_date != ? and  start_date < ? and finish_date > ?)",
            arrayOf("", "", "", strDate1, strDate2), null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    fun getTaskBetweenDays(strDate1: String, strDate2: String): ArrayList<Task> {
        // A task matches if it starts or finishes inside the inclusive window. A repeating task
        // (repeat not empty) also matches when its last set date is on or before strDate1. That
        // date is finish_date when both dates are set or start is empty, and start_date when
        // finish is empty. Example: a repeating task from the 1st to the 2nd matches a window
        // starting on the 20th; without repeat it would not.
        val c = db.query(
            "Task", null,
            "source = ? and ((start_date >= ? and start_date <= ?) or (finish_date >= ? and finish_date <= ?) " +
                    "or (start_date != ? and finish_date != ? and finish_date <= ? and repeat != ?) " +
                    "or (finish_date = '' and start_date <= ? and repeat != ?) " +
                    "or (start_date = '' and finish_date <= ? and repeat != ?))",
            arrayOf("", strDate1, strDate2, strDate1, strDate2, "", "", strDate1, "", strDate1, "", strDate1, ""),
            null, null,
            null, null
        )
        val list = toArrayList(c) { Task().apply { bind(it) } }
        c.close()
        return list
    }

    fun getTaskBetweenDaysToStart(strDate1: String, strDate2: String): ArrayList<Task> {
        // Only a start_date inside the inclusive window counts here; finish_date is not checked.
        val c = db.query(
            "Task", null, "source = ? and (start_date >= ? and start_date <= ?)",
            arrayOf("", strDate1, strDate2), null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    fun getTaskBetweenDaysToEnd(strDate1: String, strDate2: String): ArrayList<Task> {
        // Counterpart of the start-date query that checks finish_date alone.
        val c = db.query(
            "Task", null, "source = ? and (finish_date >= ? and finish_date <= ?)",
            arrayOf("", strDate1, strDate2), null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    /**
     * Meeting
     */
    fun getMeetingBetweenDays(strDate1: String, strDate2: String): ArrayList<Task> {
        // Applies the same five-part window and repeat filter as getTaskBetweenDays to rows with
        // source "mt".
        val c = db.query(
            "Task", null,
            "source = ? and ((start_date >= ? and start_date <= ?) or (finish_date >= ? and finish_date <= ?) " +
                    "or (start_date != ? and finish_date != ? and finish_date <= ? and repeat != ?) " +
                    "or (finish_date = '' and start_date <= ? and repeat != ?) " +
                    "or (start_date = '' and finish_date <= ? and repeat != ?))",
            arrayOf("mt", strDate1, strDate2, strDate1, strDate2, "", "", strDate1, "", strDate1, "", strDate1, ""),
            null, null,
            null, null
        )
        val list = toArrayList(c) { Task().apply { bind(it) } }
        c.close()
        return list
    }

    fun getMeetingBetweenDaysToStart(strDate1: String, strDate2: String): ArrayList<Task> {
        val c = db.query(
            "Task", null, "source = ? and (start_date >= ? and start_date <= ?)",
            arrayOf("mt", strDate1, strDate2), null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    fun getMeetingBetweenDaysToEnd(strDate1: String, strDate2: String): ArrayList<Task> {
        val c = db.query(
            "Task", null, "source = ? and (finish_date >= ? and finish_date <= ?)",
            arrayOf("mt", strDate1, strDate2), null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    fun getRepeatMeeting(strDate1: String): ArrayList<Task> {
        // Selects repeating meetings whose last set date is strictly before strDate1, choosing
        // that date as getTaskBetweenDays does. The strict < differs from the <= used there, so a
        // meeting ending exactly at strDate1 is left out.
        val c = db.query(
            "Task", null,
            "source = ? and " +
                    "((start_date != ? and finish_date != ? and finish_date < ? and repeat != ?) " +
                    "or (finish_date = ? and start_date < ? and repeat != ?) " +
                    "or(start_date = ? and finish_date < ? and repeat != ?))",
            arrayOf("mt", "", "", strDate1, "", "", strDate1, "", "", strDate1, ""),
            null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    fun getMeetingNotWithInThisDate(strDate1: String, strDate2: String): ArrayList<Task> {
        // Meetings with both dates set that enclose the whole window, tested the same way as
        // getTaskNotWithInThisDate.
        val c = db.query(
            "Task", null, "source = ? and (start_date != ? and finish_date != ? and  start_date < ? and finish_date > ?)",
            arrayOf("mt", "", "", strDate1, strDate2), null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    fun getAllMeeting(): ArrayList<Task> {
        // Returns every meeting row regardless of date; deleteAll relies on this list to cancel
        // reminders.
        val c = db.query("Task", null, "source = ?", arrayOf("mt"), null, null, null, null)
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    fun getAllEventBetweenDaysToStart(strDate1: String, strDate2: String): ArrayList<Task> {
        // The AllEvent queries merge plain tasks (source "") and meetings ("mt") into one list,
        // leaving leaves out.
        val c = db.query(
            "Task", null,
            "(source = ? or source = ?) and (start_date >= ? and start_date <= ?)",
            arrayOf("mt", "", strDate1, strDate2),
            null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    fun getAllEventBetweenDaysToEnd(strDate1: String, strDate2: String): ArrayList<Task> {
        val c = db.query(
            "Task", null,
            "(source = ? or source = ?) and (finish_date >= ? and finish_date <= ?)",
            arrayOf("mt", "", strDate1, strDate2),
            null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    fun getAllEventNotWithInThisDate(strDate1: String, strDate2: String): ArrayList<Task> {
        val c = db.query(
            "Task", null,
            "(source = ? or source = ?) and (start_date != ? and finish_date != ? and  start_date < ? and finish_date > ?)",
            arrayOf("mt", "", "", "", strDate1, strDate2),
            null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    fun getAllEventBetweenDays(strDate1: String, strDate2: String): ArrayList<Task> {
        // Uses the window and repeat rules of getTaskBetweenDays over both sources. The extra
        // source argument shifts every later bound value one place along.
        val c = db.query(
            "Task", null, "(source = ? or source = ?) and ((start_date >= ? and start_date <= ?) or (finish_date >= ? and " +
                    "finish_date <= ?) or (start_date != ? and finish_date != ? and finish_date <= ? and repeat != ?) " +
                    "or (finish_date = '' and start_date <= ? and repeat != ?) " +
                    "or (start_date = '' and finish_date <= ? and repeat != ?))",
            arrayOf("mt", "", strDate1, strDate2, strDate1, strDate2, "", "", strDate1, "", strDate1, "", strDate1, ""),
            null, null,
            null, null
        )
        val list = toArrayList(c) { Task().apply { bind(it) } }
        c.close()
        return list
    }

    fun getActiveMeeting(): ArrayList<Task> {
        // A meeting is active if it repeats at all, or if its deciding date is after now. That
        // date is start_date when both dates are set or finish is empty, and finish_date when
        // start is empty. Example: a one-off meeting with both dates set that began an hour ago
        // and ends tomorrow is not returned.
        val now = Util.LocalToGmt(Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val c = db.query(
            "Task", null,
            "source = ? and (repeat != ? or (start_date != ? and finish_date != ? and start_date > ?) " +
                    "or (start_date = ? and finish_date > ?) or (finish_date = ? and start_date > ?))",
            arrayOf("mt", "", "", "", now, "", now, "", now), null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(it) } }
        c.close()
        return list
    }

    fun deleteMeetingBeforeTheDate(strDate1: String) {
        // Deletes non-repeating meetings whose last set date is before strDate1, choosing that
        // date as getRepeatMeeting does; repeating meetings are kept whatever their dates.
        db.delete(
            "Task",
            "source = ? and repeat = ? and ((start_date != ? and finish_date != ? and finish_date < ?) " +
                    "or (start_date = ? and finish_date < ?) or (finish_date = ? and " +
                    "start_date < ?))",
            arrayOf("mt", "", "", "", strDate1, "", strDate1, "", strDate1)
        )
    }

    private fun getClosedTask(source: String, remoteServerId: String): Cursor {
        // The closed status id is looked up for the same source and server first. When none
        // exists, -1 becomes the filter value, so only rows with task_status_id -1 could match.
        val id = getClosedTaskStatusId(source, remoteServerId)
        return db.query(
            "Task",
            null,
            "task_status_id = ? and source = ? and remoteserverid = ?",
            arrayOf("$id", source, remoteServerId),
            null, null, null, null
        )
    }

    fun filterTask(name: String): Cursor {
        // Matches name as a substring through LIKE, ordered by name. Any % or _ inside name acts
        // as a LIKE wildcard, and SQLite's LIKE ignores case for ASCII letters.
        val selection = "name like ?"
        return db.query("Task", null, selection, arrayOf("%$name%"), null, null, "name")
    }

    fun getTaskEditProperties(taskid: Long, source: String, remoteServerId: String = ""): TaskEditProperties? {
        // Binds the first row matching task_id, source and server into a TaskEditProperties;
        // remoteServerId defaults to "" for local rows.
        val c = db.query(
            "Task",
            null,
            "task_id = ? and source = ? and remoteserverid = ?",
            arrayOf("$taskid", source, remoteServerId),
            null, null, null
        )
        var t: TaskEditProperties? = null
        if (c.moveToFirst()) {
            t = TaskEditProperties().apply { bind(c) }
        }
        c.close()
        return t
    }

    fun getTaskEditProperties(localTaskId: String): TaskEditProperties? {
        // Same lookup by local_task_id alone, ignoring source and server.
        val c = db.query(
            "Task",
            null,
            "local_task_id = ?",
            arrayOf(localTaskId),
            null, null, null
        )
        var t: TaskEditProperties? = null
        if (c.moveToFirst()) {
            t = TaskEditProperties().apply { bind(c) }
        }
        c.close()
        return t
    }

    fun getTaskMaxModifiedDate(remoteServerId: String = ""): String {
        var maxmodifieddate = ""
        // Finds the newest last_updated_date across plain tasks, meetings and leaves of one
        // server, or "" when there are none, picked by text order with limit 1.
        val c = db.query(
            "Task",
            arrayOf("last_updated_date"),
            "(source = ? or source = ? or source = ?) and remoteserverid = ?",
            arrayOf("", "mt", "le", remoteServerId),
            null, null, "last_updated_date desc", "1"
        )
        if (c.moveToFirst()) {
            maxmodifieddate = c.getString(0)
        }
        c.close()
        return maxmodifieddate
    }

    fun deleteTask(where: String, args: Array<String>): Int {
        // Both where and args are non-null, so every call must supply an explicit condition to
        // delete anything.
        return db.delete("Task", where, args)
    }

    fun deleteTask(localtaskid: String): Int {
        return db.delete("Task", "local_task_id = ? ", arrayOf(localtaskid))
    }

    fun deleteTask(source: String, serverTaskId: Long, remoteServerId: String): Int {
        // Removes the row with this task_id in one source and server and returns how many rows
        // were deleted.
        return db.delete(
            "Task",
            "source = ? and  task_id = ? and remoteserverid = ?",
            arrayOf(source, "$serverTaskId", remoteServerId)
        )
    }

    /**
     * Followers
     */
    fun saveFollowers(values: ContentValues): Long {
        // Chooses the update key from what values carries. A nonzero user_id and task_id match on
        // task_id and user_id. A nonzero user_id with task_id 0 matches on local_task_id and
        // user_id, and user_id 0 matches on task_id and key. Every key also includes source and
        // remoteserverid, and an insert follows only when the chosen update changed no row.
        val userId = values.getAsLong("user_id")
        val r = if (userId != 0L) {
            val taskId = values.getAsLong("task_id")
            if (taskId != 0L) {
                updateFollowers(values, taskId!!, userId!!, values.getAsString("source"), values.getAsString("remoteserverid"))
            } else {
                updateFollowers(
                    values, "source = ? and local_task_id = ? and user_id = ? and remoteserverid = ?",
                    arrayOf(values.getAsString("source"), values.getAsString("local_task_id"), userId.toString(), values.getAsString("remoteserverid"))
                )
            }
        } else {
            updateFollowers(values, values.getAsLong("task_id"), values.getAsString("key"), values.getAsString("source"), values.getAsString("remoteserverid"))
        }
        if (r == 0) {
            return db.insert("Followers", null, values)

        }
        return 0
    }

    fun updateFollowers(values: ContentValues, taskid: Long, userid: Long, source: String, remoteServerId: String): Int {
        // Each updateFollowers overload returns the number of rows changed, which saveFollowers
        // uses to decide whether to insert.
        return db.update("Followers", values, "task_id = ? and user_id = ? and source = ? and remoteserverid = ?", arrayOf("$taskid", "$userid", source, remoteServerId))
    }

    fun updateFollowers(values: ContentValues, taskid: Long, key: String, source: String, remoteServerId: String): Int {
        return db.update("Followers", values, "task_id = ? and key = ? and source = ? and remoteserverid = ?", arrayOf("$taskid", key, source, remoteServerId))
    }

    fun updateFollowers(values: ContentValues, where: String, args: Array<String>): Int {
        return db.update("Followers", values, where, args)
    }

    fun getFollowerUserids(taskid: Long, source: String): ArrayList<String> {
        // Collects the user_id of every follower of the task in that source, across all servers;
        // the list is empty when there are none.
        val c = db.query("Followers", arrayOf("user_id"), "task_id = ? and source = ?", arrayOf("$taskid", source), null, null, null)
        val userids = arrayListOf<String>()
        if (c.moveToFirst()) {
            do {
                userids.add(c.getString(0))
            } while (c.moveToNext())
        }
        c.close()
        return userids
    }

    fun getFollowers(taskid: Long, source: String, remoteServerId: String): Cursor {
        return db.query(
            "Followers",
            null,
            "task_id = ? and source = ? and remoteserverid = ?",
            arrayOf("$taskid", source, remoteServerId),
            null, null, null
        )
    }

    fun getFollowers(localtaskid: String, source: String): Cursor {
        return db.query(
            "Followers",
            null,
            "local_task_id = ? and source = ?",
            arrayOf(localtaskid, source),
            null, null, null
        )
    }

    fun deleteFollowers(where: String, args: Array<String>): Int {
        return db.delete("Followers", where, args)
    }

    fun deleteFollower(taskid: Long, userid: String): Int {
        // Deletes by task_id and user_id alone, so matching followers of every source and server
        // are removed.
        return db.delete("Followers", "task_id = ? and user_id = ?", arrayOf("$taskid", userid))
    }

    /**
     * TimeSheet
     */
    fun saveTimeSheet(values: ContentValues): Long {
        // Upsert keyed on time_sheet_id alone; every row with that id is updated, and an insert
        // follows only when no row has it.
        val id = values.getAsLong("time_sheet_id")
        val r = updateTimeSheet(values, id)
        if (r == 0) {
            return db.insert("TimeSheet", null, values)
        }
        return 0
    }

    fun forceInsertTimeSheet(values: ContentValues): Long {
        return db.insert("TimeSheet", null, values)
    }

    private fun updateTimeSheet(values: ContentValues, timeSheetId: Long): Int {
        return db.update("TimeSheet", values, "time_sheet_id = ?", arrayOf("$timeSheetId"))
    }

    fun getTimeSheet(entryDate: String): Cursor {
        // Returns the entries of one date sorted by sortorder; the column overload below returns
        // them unsorted.
        return db.query(
            "TimeSheet",
            null,
            "entry_date = ?",
            arrayOf(entryDate),
            null, null, "sortorder"
        )
    }

    fun getTimeSheet(entryDate: String, columns: Array<String>): Cursor {
        return db.query(
            "TimeSheet",
            columns,
            "entry_date = ?",
            arrayOf(entryDate),
            null, null, null
        )
    }

    fun getActiveTimeSheet(): TimeSheet? {
        // Finds today's entry flagged is_progress = 1, comparing entry_date as yyyy-MM-dd text; if
        // several are flagged, the first row wins.
        val todayDate = formatDate(Date(), "yyyy-MM-dd")
        val c = db.query("TimeSheet", null, "entry_date = ? and is_progress = ?", arrayOf(todayDate, "1"), null, null, null)
        var ts: TimeSheet? = null
        if (c.moveToFirst()) {
            ts = TimeSheet().apply {
                bind(c)
            }
        }
        c.close()
        return ts
    }

    fun getTimeSheetEdit(timeSheetId: Long): TimeSheetEdit? {
        // Looks up by time_sheet_id, whereas getTimeSheetEditFromRowId below looks up by the local
        // _id.
        val c = db.query(
            "TimeSheet",
            null,
            "time_sheet_id = ?",
            arrayOf("$timeSheetId"),
            null, null, null
        )
        var ts: TimeSheetEdit? = null
        if (c.moveToFirst()) {
            ts = TimeSheetEdit().apply {
                bind(c)
            }
        }
        c.close()
        return ts
    }

    fun getTimeSheetEditFromRowId(rowId: Long): TimeSheetEdit? {
        val c = db.query(
            "TimeSheet", null,
            "_id = ?",
            arrayOf("$rowId"), null, null, null
        )
        var ts: TimeSheetEdit? = null
        if (c.moveToFirst()) {
            ts = TimeSheetEdit().apply {
                bind(c)
            }
        }
        c.close()
        return ts
    }

    fun deleteTimeSheetSuggestion(entryDate: String): Int {
        // Removes a date's rows whose time_sheet_id is 0 and keeps the entries with a nonzero id.
        return db.delete("TimeSheet", "time_sheet_id = 0 and entry_date = ?", arrayOf(entryDate))
    }

    internal fun deleteTimeSheet(where: String, whereargs: Array<String>): Int {
        return db.delete("TimeSheet", where, whereargs)
    }

    internal fun deleteTimeSheet(timeSheetId: Long): Int {
        return db.delete("TimeSheet", "time_sheet_id = ? ", arrayOf("$timeSheetId"))
    }

    internal fun deleteTimeSheetForRowId(rowId: Long): Int {
        return db.delete(
            "TimeSheet",
            "_id = ?", arrayOf("$rowId")
        )
    }
    ///////////////////////////TaskType////////////////////////////////
    internal fun saveTaskType(values: ContentValues): Long {
        // Upsert for task types keyed on source and task_type_id, returning the new row id after
        // an insert or 0 after an update.
        val source = values.getAsString("source")
        val taskTypeId = values.getAsLong("task_type_id")
        val r = updateTaskType(values, source, taskTypeId)
        if (r == 0) {
            return db.insert(TaskType.TABLE_NAME, null, values)
        }
        return 0
    }

    private fun updateTaskType(values: ContentValues, source: String, taskTypeId: Long): Int {
        return db.update(
            TaskType.TABLE_NAME,
            values,
            "source = ? and task_type_id = ?",
            arrayOf(source, taskTypeId.toString())
        )
    }

    internal fun getTaskType(source: String, columns: Array<String>): Cursor {
        return db.query(TaskType.TABLE_NAME,
                columns,
                "source = ?",
                arrayOf(source),
                null,
                null,
                null
        )
    }

    internal fun getTaskTypeFromTheList(source: String, taskTypeIds: Array<String>): Cursor {
        // Source is bound first and the ids after it, matching the order of the ? marks. Example:
        // source "x" with ids ["4","7"] gives "source = ? and task_type_id in (?,?)" bound to x,
        // 4, 7.
        val params = placeHolder(taskTypeIds.size)
        val list = mutableListOf<String>()
        list.add(source)
        list.addAll(taskTypeIds)
        return db.query(TaskType.TABLE_NAME,
                null,
                "source = ? and task_type_id in $params",
                list.toTypedArray(),
                null,
                null,
                null
        )
    }

    internal fun deleteTaskType(where: String, whereArgs: Array<String>): Int {
        return db.delete(TaskType.TABLE_NAME, where, whereArgs)
    }

    internal fun getTaskBetweenDaysValidateStartDate(source: String, strDate1: String, strDate2: String): ArrayList<Task> {
        val c = db.query(
            "Task", null, "source = ? and (start_date >= ? and start_date <= ?)",
            arrayOf(source, strDate1, strDate2), null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    internal fun getTaskBetweenDaysValidateEndDate(source: String, strDate1: String, strDate2: String): ArrayList<Task> {
        // Works like the start-date query but on finish_date, leaving out rows whose start and
        // finish are equal. An item with identical dates is therefore found only by the start-date
        // query.
        val c = db.query(
            "Task", null, "source = ? and  start_date != finish_date and (finish_date >= ? and finish_date <= ?)",
            arrayOf(source, strDate1, strDate2), null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }

    internal fun getTaskCrossThisDate(source: String, strDate1: String, strDate2: String): ArrayList<Task> {
        // Rows of the given source whose set start and finish dates enclose the whole window.
        val c = db.query(
            "Task", null, "source = ? and (start_date != ? and finish_date != ? and  start_date < ? and finish_date > ?)",
            arrayOf(source, "", "", strDate1, strDate2), null, null, null, null
        )
        val list = toArrayList(c) { Task().apply { bind(c) } }
        c.close()
        return list
    }
    /////////////////////leave/////////////////////////


    internal fun getLastLeave(): Task? {
        var t: Task? = null
        // Returns the leave created by the current user with the highest local _id, or null when
        // there is none.
        val c = db.query(
            "Task", null,
            "source = ? and created_by = ?",
            arrayOf("le", OutputTask.getInstance().myUserId()), null, null, "_id desc", "1"
        )
        if (c.moveToFirst()) {
            t = Task().apply { bind(c) }
        }
        c.close()
        return t
    }
    internal fun getLastOriginatedLeave(): Task? {
        var t: Task? = null
        // Same lookup, for leaves whose originated_by is the current user.
        val c = db.query(
            "Task", null,
            "source = ? and originated_by = ?",
            arrayOf("le", OutputTask.getInstance().myUserId()), null, null, "_id desc", "1"
        )
        if (c.moveToFirst()) {
            t = Task().apply { bind(c) }
        }
        c.close()
        return t
    }

    internal fun getLeaveForAssigneeId(assigneeId: String): ArrayList<Leave> {
        // only leaves still pending approval
        val c = db.query(
            "Task", null,
            "source = ? and assignee_id = ? and percentage_complete = ? and remoteserverid = ?",
            arrayOf("le", assigneeId, LeaveApproval.Pending.userValue().toString(), ""),
            null, null, "_id desc"
        )
        val list = toArrayList(c) { Leave().apply { bind(it) } }
        c.close()
        return list
    }

    internal fun getLeaveForAssigneeName(assigneeName: String): ArrayList<Leave> {
        // only leaves still pending approval
        val c = db.query(
            "Task", null,
            "source = ? and assignee_name = ? and percentage_complete = ? and remoteserverid != ?",
            arrayOf("le", assigneeName, LeaveApproval.Pending.userValue().toString(), ""),
            null, null, "_id desc"
        )
        val list = toArrayList(c) { Leave().apply { bind(it) } }
        c.close()
        return list
    }

    internal fun isLeaveForApproval(assigneeId: String): Boolean {
        // True when any local leave is assigned to this id, whatever its approval state; limit 1
        // stops after the first row.
        val c = db.query(
            "Task", arrayOf("_id"),
            "source = ? and assignee_id = ? and remoteserverid = ?",
            arrayOf("le", assigneeId, ""), null, null, null, "1"
        )
        val res = c.count != 0
        c.close()
        return res
    }

    internal fun isLeaveForApporvalFromName(assigneeName: String): Boolean {
        // Same check by assignee_name over leaves of remote servers.
        val c = db.query(
            "Task", arrayOf("_id"),
            "source = ? and assignee_name = ? and remoteserverid != ?",
            arrayOf("le", assigneeName, ""), null, null, null, "1"
        )
        val res = c.count != 0
        c.close()
        return res
    }
    /**
     * @return latest 20 unique leave reason/descrition/comment
     */
    internal fun lastLeaveReasons(): ArrayList<String> {
        // Reads the 20 newest local leaves of the current user, then trims each description and
        // skips blank or already-seen ones. The result holds at most 20 reasons and fewer when
        // rows repeat. Example: "Sick", " sick" and "Sick " yield "Sick" and "sick".
        val c = db.query(
            "Task", null,
            "source = ? and created_by = ? and remoteserverid = ?",
            arrayOf("le", OutputTask.getInstance().myUserId(), ""),
            null,
            null,
            "_id desc",
            "20"     /*Limit*/
        )
        val list = arrayListOf<String>()
        if (c.moveToFirst()) {
            do {
                val st = extStringValue(c, "description").trim()
                if (st.isNotEmpty()) {
                    if (!list.contains(st))
                        list.add(st)
                }
            } while (c.moveToNext())
        }
        c.close()
        return list
    }
    /**
     * @return latest 20 unique leave reason/descrition/comment
     */
    internal fun lastOriginatedLeaveReasons(): ArrayList<String> {
        // Same as lastLeaveReasons, but for leaves whose originated_by is the current user.
        val c = db.query(
            "Task", null,
            "source = ? and originated_by = ? and remoteserverid = ?",
            arrayOf("le", OutputTask.getInstance().myUserId(), ""),
            null,
            null,
            "_id desc",
            "20"     /*Limit*/
        )
        val list = arrayListOf<String>()
        if (c.moveToFirst()) {
            do {
                val st = extStringValue(c, "description").trim()
                if (st.isNotEmpty()) {
                    if (!list.contains(st))
                        list.add(st)
                }
            } while (c.moveToNext())
        }
        c.close()
        return list
    }

    internal fun isLeaveAlreadyAvailable(leave: Leave): Boolean {
        // True when a leave with the same task_id and remoteServerId is already stored.
        val c = db.query(
            "Task", arrayOf("_id"),
            "source = ? and task_id = ? and remoteserverid = ?",
            arrayOf("le", leave.task_id.toString(), leave.remoteServerId), null, null, null, "1"
        )
        val res = c.count != 0
        c.close()
        return res
    }

}
