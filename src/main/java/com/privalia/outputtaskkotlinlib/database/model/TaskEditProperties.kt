/*
 * TaskEditProperties adds change tracking to Task so that only edited fields are written back.
 * Each overridden setter treats its first assignment as the initial load, and only later
 * assignments that change the value set a modified flag. saveToServer runs on a background thread:
 * a new task gets a full row inserted, while an existing task gets only its flagged columns
 * updated. Both paths mark the row NotSync, refresh the task list, and hand the task to
 * OutputTaskHandler.sendTask. The insert thread is kept so that a later update can join it before
 * using _id.
 */
package com.privalia.outputtaskkotlinlib.database.model

import android.content.ContentValues
import android.content.Intent

import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.classmodel.Attachment
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.general.LeaveApproval
import com.privalia.outputtaskkotlinlib.general.OutputTaskHandler
import com.privalia.outputtaskkotlinlib.general.TaskRepeat
import com.privalia.outputtaskkotlinlib.general.TaskSyncState
import com.privalia.outputtaskkotlinlib.util.extToBool
import com.privalia.outputtaskkotlinlib.util.isLeave
import com.privalia.outputtaskkotlinlib.util.isMeeting
import com.privalia.srimaxutility.PrivaliaDateUtils
import com.privalia.srimaxutility.Util

open class TaskEditProperties : Task {

    /**
     * A loaded flag records that its setter has run at least once; until then an assignment counts
     * as loading and never sets a modified flag.
     */
    private var nameLoaded = false
    private var descriptionLoaded = false
    private var percentageLoaded = false
    private var startdateLoaded = false
    private var finishdateLoaded = false
    private var repeatLoaded = false
    private var durationLoaded = false
    private var notifyMessageLoaded = false
    /**
     * The modified flags choose which columns the update branch of saveToServer writes, and any
     * one of them makes isPropertyModified true.
     */
    private var modified_status = false
    private var modified_priority = false
    private var modified_startdate = false
    private var modified_finishdate = false
    private var modified_progress = false
    private var modified_assignee = false
    private var modified_followers = false
    private var modifiedAttachments = false
    private var modifiedRepeat = false
    private var modifiedDuration = false
    private var modifiedNotifyMessage = false

    private var modified_name = false
    private var modified_description = false

    /**
     * Holds the thread started for a new task's insert, so an update thread started afterwards can
     * join it and see the _id assigned by forceInsertTask.
     */
    private var insertThread: Thread? = null

    constructor() : super()
    constructor(source:String) : super(source) {}

    /**
     * Followers have no tracked setter here, so follower changes are flagged only through this
     * call; isPropertyModified and isFollowerModified both read the flag.
     */
    public fun enableModifiedFollowers() {
        modified_followers = true
    }

    override open  var name : String = ""
        set(value) {
            // Unlike the other setters, an empty name never counts as a change, though it is still
            // stored; e.g. after loading "A", setting "" leaves modified_name false.
            if(nameLoaded && value.length != 0) {
                if( field != value) {
                    modified_name = true
                }
            }
            field = value
            nameLoaded = true
        }

    override open  var description : String = ""
        set(value) {
            if(descriptionLoaded && field != value) {
                modified_description = true
            }
            field = value
            descriptionLoaded = true
        }

    override open var percentage_complete = 0
        set(value) {
            if(percentageLoaded && field != value) {
                modified_progress = true
            }
            field = value
            percentageLoaded = true
        }

    override open var start_date : String = ""
        set(value) {
            if(startdateLoaded && field != value) {
                modified_startdate = true
            }
            field = value
            startdateLoaded = true
        }

    override open var finish_date : String = ""
        set(value) {
            if(finishdateLoaded && field != value) {
                modified_finishdate = true
            }
            field = value
            finishdateLoaded = true
        }

    override open var task_status_id = -1
        set(value) {
            // Status, priority and assignee use -1 as "not loaded" instead of a flag. A change
            // counts only when the old value is not -1, so -1→3 is a load while 3→5 sets
            // modified_status.
            if(field != -1 && field != value) {
                modified_status = true
            }
            field = value
        }


    override open var task_priority = -1
        set(value) {
            if(field != -1 && field != value) {
                modified_priority = true
            }
            field = value
        }

    override open var assignee_id :Long = -1
        set(value) {
            if(field != -1L && field != value) {
                modified_assignee = true
            }
            field = value
        }


    override open var repeat = TaskRepeat.DoesNotRepeat.repeatValue
        set(value) {
            if (repeatLoaded && repeat != value) {
                modifiedRepeat = true
            }
            field = value
            repeatLoaded = true
        }

    override open var duration: Int = 0
        set(value) {
            if (durationLoaded && field != value) {
                modifiedDuration = true
            }
            field = value
            durationLoaded = true
        }

    override open var notifyMessage : String = ""
        set(value) {
            if (notifyMessageLoaded && field != value) {
                modifiedNotifyMessage = true
            }
            field = value
            notifyMessageLoaded = true
        }

    fun saveToServer(completed: (() -> Unit)? = null) {
        // newTask is cleared before the thread starts. A second call during the insert therefore
        // never inserts again; if anything is flagged, it takes the update branch, which joins
        // insertThread first.
        if (newTask) {
            // A new task is stored only with a non-empty name or as a leave request with a
            // description; otherwise nothing happens and newTask stays true.
            if (name.length > 0 || isValidLeaveRequest()) {
                newTask = false

                insertThread = Thread(Runnable {
                    val databaseAdapter = DatabaseAdapter.instance
                    val contentValue = ContentValues()
                    // When extToBool on duration is true, the dates are moved to the start of
                    // their day before being written (skipped for leave sources).
                    if (duration.extToBool()) {
                        updateStartAndDueDate()
                    }
                    contentValue.put("name", name)
                    contentValue.put("start_date", start_date)
                    contentValue.put("finish_date", finish_date)
                    contentValue.put("percentage_complete", percentage_complete)
                    contentValue.put("task_status_id", task_status_id)
                    contentValue.put("task_priority", task_priority)
                    contentValue.put("description", description)
                    contentValue.put("assignee_id", assignee_id)
                    contentValue.put(COMMON.COLUMN_SOURCE, source)
                    contentValue.put("project_id", project_id)
                    contentValue.put("is_closed", is_closed)
                    // The chat keys start empty, and a leave request passing isOriginatedLeave
                    // overwrites groupchat_key below, so these puts must come before that block.
                    contentValue.put("chatroom_key", "")
                    contentValue.put("groupchat_key", "")
                    contentValue.put("created_date", created_date)
                    contentValue.put("last_updated_date", "")
                    contentValue.put("repeat", repeat)
                    contentValue.put("duration", duration)
                    contentValue.put("notify_message", notifyMessage)
                    contentValue.put("attachment_files", attachmentNames())
                    if (isLeaveRequest() && isOriginatedLeave()) {
                        contentValue.put("originated_by", originatedBy)
                        contentValue.put("groupchat_key", groupchat_key)
                        contentValue.put("created_by", created_by)
                    }
                    // Both the insert and the update store the NotSync ordinal and the current
                    // local time.
                    contentValue.put("syncstate", TaskSyncState.NotSync.ordinal)
                    contentValue.put("local_modifieddate", System.currentTimeMillis())
                    contentValue.put("local_task_id", local_task_id)
                    contentValue.put("local_chatroomkey", local_chatroomkey)

                    // _id is assigned inside the thread, and sendTask plus the reminder and alarm
                    // registrations run after it, so they see the inserted row id.
                    _id = databaseAdapter.forceInsertTask(contentValue)
                    OutputTask.instance.refreshTaskList()
                    refreshCalendar()
                    OutputTaskHandler.instance.sendTask(this, true, completed)
                    registerRemindMe()
                    registerStartDateAlarm()
                }).apply { start() }
            }
        } else {
            // For an existing task a thread is started only if some flag is set; it builds a
            // partial row from the flags and updates it by _id.
            if (isPropertyModified()) {
                Thread(Runnable {
                    // Waits for a pending insert so _id holds the stored row id.
                    insertThread?.join()
                    val contentValue = ContentValues()

                    // Duration is handled first because updateStartAndDueDate can rewrite both
                    // dates and set their flags, and the date checks below then write them.
                    if (modifiedDuration) {
                        contentValue.put("duration", duration)
                        updateStartAndDueDate()
                    }
                    if (modified_name) {
                        contentValue.put("name", name)
                    }
                    // A changed start date re-registers both the reminder and the start-date
                    // alarm, while a changed finish date re-registers only the reminder.
                    if (modified_startdate) {
                        contentValue.put("start_date", start_date)
                        registerRemindMe()
                        registerStartDateAlarm()
                    }
                    if (modified_finishdate) {
                        contentValue.put("finish_date", finish_date)
                        registerRemindMe()
                    }
                    if (modified_progress) {
                        contentValue.put("percentage_complete", percentage_complete)
                    }
                    if (modified_status) {
                        // is_closed has no flag of its own and is written only together with a
                        // status change.
                        contentValue.put("task_status_id", task_status_id)
                        contentValue.put("is_closed", is_closed)
                    }
                    if (modified_priority) {
                        contentValue.put("task_priority", task_priority)
                    }
                    if (modified_description) {
                        contentValue.put("description", description)
                    }
                    if (modified_assignee) {
                        contentValue.put("assignee_id", assignee_id)
                    }
                    if (modifiedAttachments) {
                        contentValue.put("attachment_files", attachmentNames())
                    }
                    if (modifiedRepeat) {
                        contentValue.put("repeat", repeat)
                    }
                    if (modifiedDuration) {
                        contentValue.put("duration", duration)
                    }
                    if (modifiedNotifyMessage) {
                        contentValue.put("notify_message", notifyMessage)
                    }
                    contentValue.put("syncstate", TaskSyncState.NotSync.ordinal)
                    contentValue.put("local_modifieddate", System.currentTimeMillis())

                    DatabaseAdapter.instance.updateTask(contentValue, _id)
                    OutputTask.instance.refreshTaskList()
                    OutputTaskHandler.instance.sendTask(this, true, completed)
                    refreshCalendar()
                }).start()
            }
        }
    }

    private fun isValidLeaveRequest():Boolean {
        // A leave request may have an empty name; a non-empty description alone lets it be
        // inserted.
        if(source.isLeave() && description.length > 0) {
            return true
        }
        return false
    }

    private fun refreshCalendar() {
        // Only meeting and leave sources trigger a calendar refresh; all other tasks only refresh
        // the task list.
        if (source.isMeeting() || source.isLeave()) {
            OutputTask.instance.refreshCalendar()
        }
    }

    private fun updateStartAndDueDate() {
        // Both date flags are set even when the conversion leaves the strings unchanged, so a
        // modified duration always sends both dates and re-registers reminders.
        if (!source.isLeave() && duration.extToBool()) {
            start_date = convertToStartUpDate(start_date)
            finish_date = convertToStartUpDate(finish_date)

            modified_startdate = true
            modified_finishdate = true
        }
    }

    // Moves the date to the start of its day and returns it as a GMT string
    private fun convertToStartUpDate(strDate: String): String {
        // The string is parsed with the same pattern it is written with, so the stored columns
        // keep one format.
        return Util.LocalToGmt(
            PrivaliaDateUtils.getStart(Util.millisFromString(strDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")),
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        )
    }

    internal fun addAttachment(attachmentFile: Attachment) {
        // The attachment takes the task's remoteServerId before it is added, and
        // attachmentFileList must be non-null or !! throws NullPointerException.
        attachmentFile.remoteServerId = remoteServerId
        modifiedAttachments = true
        attachmentFileList!!.add(attachmentFile)
    }

    internal fun removeAttachment(attachmentFile: Attachment) {
        // The flag makes the next update rewrite attachment_files from attachmentNames(), and the
        // attachment's own delete() runs after it leaves the list.
        modifiedAttachments = true
        attachmentFileList!!.remove(attachmentFile)
        attachmentFile.delete()
    }

    internal fun isPropertyModified() : Boolean{
        // Followers count as a modification here even though the update branch writes no follower
        // column; isFollowerModified tells that case apart.
        return modified_name || modified_description || modified_status || modified_priority || modified_startdate || modified_finishdate ||
                modified_progress || modified_assignee || modified_followers || modifiedAttachments || modifiedRepeat || modifiedDuration || modifiedNotifyMessage
    }

    internal fun isFollowerModified() : Boolean {
        return modified_followers
    }

    internal fun cancelLeaveRequest() {
        // The Cancelled value flags modified_progress only if percentage was already loaded and
        // differs. The completion that broadcasts task_broadcast_leave_cancelled with task_id is
        // handed to sendTask as completed.
        percentage_complete = LeaveApproval.Cancelled.userValue()
        saveToServer(completed = {
            val intent = Intent("task_broadcast_leave_cancelled")
            intent.putExtra("com.privalia.outputtaskkotlinlib.taskid", task_id)
            OutputTask.instance.sendBroadcast(intent)
        })
    }
}
