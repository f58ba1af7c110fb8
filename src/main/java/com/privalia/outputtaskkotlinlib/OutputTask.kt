package com.privalia.outputtaskkotlinlib

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap

import com.privalia.outputtaskkotlinlib.classmodel.Approver
import com.privalia.outputtaskkotlinlib.classmodel.Attachment
import com.privalia.outputtaskkotlinlib.classmodel.TaskUser
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.database.model.Leave
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.general.OutputTaskHandler
import com.privalia.outputtaskkotlinlib.general.OutputTaskNotification
import com.privalia.outputtaskkotlinlib.general.OutputTimeHandler
import com.privalia.outputtaskkotlinlib.general.SingletonHolder
import com.privalia.outputtaskkotlinlib.timeclassmodel.OTAccount
import com.privalia.outputtaskkotlinlib.ui.calendar.Holiday
import com.privalia.outputtaskkotlinlib.util.TaskBroadCastReceiver
import com.privalia.outputtaskkotlinlib.util.TaskConstant
import com.privalia.outputtaskkotlinlib.util.TimeBroadCastReceiver
import com.privalia.outputtaskkotlinlib.util.TimeJsonKeys
import com.privalia.outputtaskkotlinlib.util.parseName
import com.privalia.outputtaskkotlinlib.util.stringValueForKey
import com.privalia.srimaxutility.Result

import java.util.Date

import org.json.JSONObject

/**
 * Prefix of the preference keys that hold the OT login reply.
 */
private const val KEY_OT_PREFIX = "ot_"

/**
 * Process-wide entry point of the task module: its configuration (task host, own JID, OT url),
 * preferences, task sync start and stop, queries for the host's calendar, and calls into the
 * host app's data provider. Like the drive module, the provider is reached by reflection through
 * the class name given to setDataProvider.
 */
class OutputTask(private val myContext: Context) {

    /**
     * initialize(context) must run once (the host does it when it binds the task plugin) before
     * getInstance() or instance is used.
     */
    companion object : SingletonHolder<OutputTask, Context>(::OutputTask) {
        val instance: OutputTask
            @JvmName("currentInstance") get() = getInstance()
    }

    private val sharedPreference: SharedPreferences =
        myContext.getSharedPreferences("OutputTaskPref", Context.MODE_PRIVATE)

    // Class name of the host app's data provider, called through reflection
    private lateinit var oumClassName: String

    /**
     * XMPP host the task service runs on, and the port of its web API.
     */
    var connectedHost: String = ""
    var PORT: Int = 0

    /**
     * The user's own JID; its local part is the task user id.
     */
    var jabberid: String = ""

    /**
     * Base URL of the OT time-sheet service; "" when the task plugin brings none.
     */
    var url: String = ""

    /**
     * Small icon of reminder notifications.
     */
    var bmpNotifySmall: Int = R.drawable.icon_task_notify_small

    init {
        DatabaseAdapter.initialize(myContext)
        OutputTaskHandler.initialize(myContext)
        OutputTaskNotification.initialize(myContext)
        OutputTimeHandler.initialize(myContext)
    }

    fun setDataProvider(name: String) {
        oumClassName = name
    }

    fun setNotificationSmallIcon(icon: Int) {
        bmpNotifySmall = icon
    }

    fun getMyContext(): Context = myContext

    /**
     * Local part of jabberid, e.g. "12" for "12@server/om".
     */
    val userid: String
        @JvmName("userIdValue") get() = jabberid.parseName()

    fun getUserid(): String = userid

    /**
     * Web API of the task host (only used when task sync runs over HTTP instead of XMPP).
     */
    val apiUrl: String
        get() = "http://$connectedHost:$PORT/"

    fun getFilesPath(): String = myContext.filesDir.absolutePath

    /*
    ------------------------------------------------------------------------------------
    Sync
    ------------------------------------------------------------------------------------
     */

    /**
     * Starts the sync of the own server's tasks (run after every plugin list the server sends),
     * and logs in to the OT service again when an account was stored.
     */
    fun autoStartTask() {
        syncTask()
        if (url.isNotEmpty()) {
            val account = OTAccount()
            account.load()
            if (account.username.isNotEmpty()) {
                OutputTimeHandler.getInstance().authenticate()
            }
        }
    }

    fun syncTask() {
        OutputTaskHandler.instance.sync("")
    }

    /**
     * Sync of the tasks of a remote server the user is linked to.
     */
    fun syncTask(remoteServerId: String) {
        OutputTaskHandler.instance.sync(remoteServerId)
    }

    /**
     * Drops the sends still queued (sign-out, exit).
     */
    fun shutDownTask() {
        OutputTaskHandler.instance.shutDown()
    }

    /**
     * Removes every task, meeting, leave and time entry of this device (the user signed out).
     */
    fun clearAll() {
        shutDownTask()
        DatabaseAdapter.getInstance().deleteAll()
        OutputTaskNotification.getInstance().clearReminderNotification()
    }

    /**
     * Closed tasks older than a week are dropped from the local table, off the caller's thread.
     */
    fun deleteClosedEvent() {
        Thread { DatabaseAdapter.getInstance().deleteExpiredClosedTask() }.start()
    }

    /*
    ------------------------------------------------------------------------------------
    Tasks for the host (chats, calendar, leave approval)
    ------------------------------------------------------------------------------------
     */

    /**
     * The task whose group chat key is groupChatKey, or null.
     */
    fun getTask(groupChatKey: String): Task? =
        DatabaseAdapter.getInstance().getTask("${Task.COLUMN_GROUPCHAT_KEY} = ?", arrayOf(groupChatKey))

    fun getTask(taskId: Long, source: String, remoteServerId: String): Task? =
        DatabaseAdapter.getInstance().getTask(taskId, source, remoteServerId)

    /**
     * Room JID of a task's group chat: "task_" before the task's group chat key (itself a JID on
     * "conference.com"), so the host reads the key back after the "_" (GroupChat.getTaskGroupChatKey).
     */
    fun groupChatid(groupChatKey: String): String = "task_$groupChatKey"

    fun getProjectid(projectName: String, remoteServerId: String): Long =
        DatabaseAdapter.getInstance().getProjectId(projectName, "", remoteServerId)

    fun getTaskStartDateBetweenDays(source: String, strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getTaskBetweenDaysValidateStartDate(source, strDate1, strDate2)

    fun getTaskEndDateBetweenDays(source: String, strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getTaskBetweenDaysValidateEndDate(source, strDate1, strDate2)

    fun getTaskCrossThisDate(source: String, strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getTaskCrossThisDate(source, strDate1, strDate2)

    fun getTaskBetweenDays(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getTaskBetweenDays(strDate1, strDate2)

    fun getTaskBetweenDaysToStart(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getTaskBetweenDaysToStart(strDate1, strDate2)

    fun getTaskBetweenDaysToEnd(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getTaskBetweenDaysToEnd(strDate1, strDate2)

    fun getTaskNotWithInThisDate(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getTaskNotWithInThisDate(strDate1, strDate2)

    fun getMeetingBetweenDays(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getMeetingBetweenDays(strDate1, strDate2)

    fun getMeetingBetweenDaysToStart(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getMeetingBetweenDaysToStart(strDate1, strDate2)

    fun getMeetingBetweenDaysToEnd(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getMeetingBetweenDaysToEnd(strDate1, strDate2)

    fun getMeetingNotWithInThisDate(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getMeetingNotWithInThisDate(strDate1, strDate2)

    fun getRepeatMeeting(strDate1: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getRepeatMeeting(strDate1)

    fun getAllEventBetweenDays(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getAllEventBetweenDays(strDate1, strDate2)

    fun getAllEventBetweenDaysToStart(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getAllEventBetweenDaysToStart(strDate1, strDate2)

    fun getAllEventBetweenDaysToEnd(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getAllEventBetweenDaysToEnd(strDate1, strDate2)

    fun getAllEventNotWithInThisDate(strDate1: String, strDate2: String): ArrayList<Task> =
        DatabaseAdapter.getInstance().getAllEventNotWithInThisDate(strDate1, strDate2)

    /**
     * Leave requests waiting for this approver, found by the approver's user id (own server) ...
     */
    fun pendingApprovalLeave(assigneeId: String): ArrayList<Leave> =
        DatabaseAdapter.getInstance().getLeaveForAssigneeId(assigneeId)

    /**
     * ... or by the approver's name (remote servers only know the name).
     */
    fun pendingApprovalLeaveFromRemoteServer(assigneeName: String): ArrayList<Leave> =
        DatabaseAdapter.getInstance().getLeaveForAssigneeName(assigneeName)

    /**
     * True when some leave request was ever addressed to this user id as approver.
     */
    fun isUserIdApprover(userId: String): Boolean = DatabaseAdapter.getInstance().isLeaveForApproval(userId)

    fun isNameApprover(name: String): Boolean = DatabaseAdapter.getInstance().isLeaveForApporvalFromName(name)

    /*
    ------------------------------------------------------------------------------------
    Broadcasts
    ------------------------------------------------------------------------------------
     */

    internal fun sendBroadcast(intent: Intent) {
        myContext.sendBroadcast(intent)
    }

    internal fun refreshTaskList() {
        sendBroadcast(Intent(TaskBroadCastReceiver.TASK_BROADCAST_REFRESH_TASK_LIST))
    }

    /**
     * The host's calendar day and week views reload on this action.
     */
    internal fun refreshCalendar() {
        sendBroadcast(Intent("CalendarForceRefresh"))
    }

    /**
     * A task attachment finished downloading; open editors of that task reload their list.
     */
    fun refreshAttachment(groupChatKey: String) {
        val intent = Intent(TaskBroadCastReceiver.TASK_BROADCAST_ATTACHMENT_REFRESH)
        intent.putExtra(TaskConstant.KEY_TASK_ATTACHMENT_GC_KEY, groupChatKey)
        sendBroadcast(intent)
    }

    fun downloadFailed(attachment: Attachment, message: String) {
        downloadFailed(attachment.groupChatKey, message)
    }

    /**
     * The server could not send a file (message: the file name or the reason).
     */
    fun downloadFailed(groupChatKey: String, message: String) {
        val intent = Intent(TaskBroadCastReceiver.TASK_BROADCAST_ATTACHMENT_DOWNLOAD_FAILED)
        intent.putExtra(TaskConstant.KEY_TASK_ATTACHMENT_GC_KEY, groupChatKey)
        intent.putExtra(TaskConstant.KEY_TASK_ATTACHMENT_MSG, message)
        sendBroadcast(intent)
    }

    /*
    ------------------------------------------------------------------------------------
    Preferences
    ------------------------------------------------------------------------------------
     */

    internal fun saveToPreference(key: String, value: String) {
        sharedPreference.edit().putString(key, value).commit()
    }

    /**
     * Returns "" when the key is absent.
     */
    internal fun getStringValue(key: String): String = sharedPreference.getString(key, "") ?: ""

    internal fun removeFromPreference(key: String) {
        sharedPreference.edit().remove(key).commit()
    }

    /*
    ------------------------------------------------------------------------------------
    OT time-sheet service
    ------------------------------------------------------------------------------------
     */

    /**
     * OT url with path appended, e.g. "https://ot.example/api" + "auth/authorize".
     */
    internal fun urlWithPathSegments(path: String): String = "${url.trimEnd('/')}/$path"

    internal fun otToken(): String = getStringValue(KEY_OT_PREFIX + TimeJsonKeys.TOKEN)

    /**
     * Keeps the OT login reply (token and the user's OT profile) and tells open screens.
     */
    internal fun updateMyDetail(jsonObject: JSONObject) {
        arrayOf(
            TimeJsonKeys.TOKEN, TimeJsonKeys.USERID, TimeJsonKeys.FIRSTNAME, TimeJsonKeys.LASTNAME,
            TimeJsonKeys.USERIMAGE, TimeJsonKeys.EMAIL, TimeJsonKeys.USERROLE, TimeJsonKeys.ISACTIVE,
            TimeJsonKeys.LASTLOGIN, TimeJsonKeys.TIMEZONECODE, TimeJsonKeys.USERSELECTEDZONE,
            TimeJsonKeys.DEPARTMENT, TimeJsonKeys.OT_DOMAIN, TimeJsonKeys.USER_NAME
        ).forEach { key ->
            saveToPreference(KEY_OT_PREFIX + key, jsonObject.stringValueForKey(key))
        }
        sendBroadcast(Intent(TimeBroadCastReceiver.TIME_BROADCAST_UPDATE_MY_DETAIL))
    }

    /*
    ------------------------------------------------------------------------------------
    Host data provider
    ------------------------------------------------------------------------------------
     */

    /**
     * Calls methodName, declared on the provider class itself, on a fresh provider instance.
     * Int, Long and Boolean parameter types are the primitive ones.
     */
    private fun provider(methodName: String, types: Array<Class<*>>, vararg args: Any?): Any? {
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod(methodName, *types)
        return method.invoke(oumClazz.newInstance(), *args)
    }

    private val noTypes = arrayOf<Class<*>>()
    private val string = arrayOf<Class<*>>(String::class.java)
    private val twoStrings = arrayOf<Class<*>>(String::class.java, String::class.java)

    /**
     * Sends a task request (cmd 118) and waits for the reply: "success" is "1" on success, and
     * "result" holds the reply body.
     */
    @Suppress("UNCHECKED_CAST")
    internal fun sendTaskDetail(type: String, taskDetail: String, remoteServerId: String): HashMap<String, String> =
        provider("sendTaskDetail", arrayOf(String::class.java, String::class.java, String::class.java),
            type, taskDetail, remoteServerId) as HashMap<String, String>

    /**
     * The host renames and refreshes the group chats of these tasks.
     */
    internal fun notifyUpdateTaskChatInOUM(taskIds: ArrayList<Long>) {
        provider("updateTaskChat", arrayOf(ArrayList::class.java), taskIds)
    }

    /**
     * The messenger's own user id.
     */
    fun myUserId(): String = provider("getMyUserid", noTypes) as String

    val myDisplayName: String
        get() = provider("getMyDisplayName", noTypes) as String

    fun myDisplayName(): String = myDisplayName

    val myAvatar: Bitmap
        get() = provider("getMyAvatar", noTypes) as Bitmap

    val myAsTaskUser: TaskUser
        get() = provider("getMyAsTaskUser", noTypes) as TaskUser

    val commonAvatar: Bitmap
        @JvmName("commonAvatarValue") get() = provider("getCommonAvatar", noTypes) as Bitmap

    fun getCommonAvatar(): Bitmap = commonAvatar

    val departmentAvatar: Bitmap
        get() = provider("getDepartmentAvatar", noTypes) as Bitmap

    fun getAvatar(userId: String): Bitmap = provider("getAvatar", string, userId) as Bitmap

    fun getRoomAvatar(roomKey: String): Bitmap = provider("getRoomAvatar", string, roomKey) as Bitmap

    fun getNameForUserid(userId: String): String = provider("getName", string, userId) as String

    fun getRoomName(roomKey: String): String = provider("getRoomName", string, roomKey) as String

    @Suppress("UNCHECKED_CAST")
    fun getRoomUser(roomKey: String): ArrayList<TaskUser> =
        provider("getRoomUser", string, roomKey) as ArrayList<TaskUser>

    @Suppress("UNCHECKED_CAST")
    fun getAllTaskUser(includeMe: Boolean): ArrayList<TaskUser> =
        provider("getAllTaskUser", arrayOf(Boolean::class.java), includeMe) as ArrayList<TaskUser>

    val allTaskUser: ArrayList<TaskUser>
        get() = getAllTaskUser(true)

    @Suppress("UNCHECKED_CAST")
    val allDepartment: ArrayList<TaskUser>
        get() = provider("getAllDepartment", noTypes) as ArrayList<TaskUser>

    @Suppress("UNCHECKED_CAST")
    fun getAllNameFromDepartment(department: String): ArrayList<String> =
        provider("getAllNameFromDepartment", string, department) as ArrayList<String>

    internal fun removeFollowerFromChat(roomName: String, userInfo: String) {
        provider("removeFollowerFromChat", twoStrings, roomName, userInfo)
    }

    internal fun isRoleMember(): Boolean = provider("isRoleMember", noTypes) as Boolean

    val serverVersion: String
        get() = provider("getServerVersion", noTypes) as String

    fun serverVersion(): String = serverVersion

    @Suppress("UNCHECKED_CAST")
    fun allRemoteServerIdAsList(): ArrayList<String> =
        provider("allRemoteServerIdAsList", noTypes) as ArrayList<String>

    // Reminders of tasks and meetings live in the host's notes/reminder store.

    internal fun getReminderDate(reminderId: String): String =
        provider("getReminderDate", string, reminderId) as String

    internal fun saveReminder(reminderId: String, owner: String, reminderDate: String, title: String,
                              messageId: String, source: String, taskId: Long) {
        provider("saveReminder", arrayOf(String::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, Long::class.java),
            reminderId, owner, reminderDate, title, messageId, source, taskId)
    }

    internal fun deleteReminder(reminderId: String) {
        provider("deleteReminder", string, reminderId)
    }

    internal fun syncReminder() {
        provider("syncReminder", noTypes)
    }

    internal fun sendSeenReminder(reminderId: String) {
        provider("sendSeenReminder", string, reminderId)
    }

    internal fun registerRemindMe(taskId: Long, reminderDate: Date, title: String, description: String,
                                  source: String, messageId: String, repeat: String, eventDate: Date) {
        provider("registerRemindMe", arrayOf(Long::class.java, Date::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java, Date::class.java),
            taskId, reminderDate, title, description, source, messageId, repeat, eventDate)
    }

    internal fun unregisterRemindMe(taskId: Long, title: String, description: String, source: String,
                                    messageId: String, repeat: String) {
        provider("unregisterRemindMe", arrayOf(Long::class.java, String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java),
            taskId, title, description, source, messageId, repeat)
    }

    // Attachments of meetings go through the host's XMPP file transfers.

    internal fun downloadAttachment(attachment: Attachment) {
        provider("downloadAttachment", arrayOf(Attachment::class.java), attachment)
    }

    internal fun isPendingAttachment(attachment: Attachment): Boolean =
        provider("isPendingAttachment", arrayOf(Attachment::class.java), attachment) as Boolean

    /**
     * Blocks until the upload ended; true when it succeeded.
     */
    internal fun uploadAttachment(attachment: Attachment): Boolean =
        provider("uploadAttachment", arrayOf(Attachment::class.java), attachment) as Boolean

    // Leave settings of a server (remoteServerId "" is the own server).

    @Suppress("UNCHECKED_CAST")
    fun getAllLeaveTypes(remoteServerId: String): Array<String> =
        provider("getAllLeaveTypes", string, remoteServerId) as Array<String>

    fun getDefaultLeaveTypeId(remoteServerId: String): Int =
        provider("getDefaultLeaveTypeId", string, remoteServerId) as Int

    // DataProvider hands its two strings on to LeaveSettingsHandler as (type, server), whatever its
    // parameter names say: the type name goes first.
    fun getLeaveTypeId(leaveTypeName: String, remoteServerId: String): Int =
        provider("getLeaveTypeId", twoStrings, leaveTypeName, remoteServerId) as Int

    fun getLeaveTypeName(leaveTypeId: Int, remoteServerId: String): String =
        provider("getLeaveTypeName", arrayOf(Int::class.java, String::class.java), leaveTypeId, remoteServerId) as String

    fun getLeaveTypeColorFromName(leaveTypeName: String, remoteServerId: String): String =
        provider("getLeaveTypeColorFromName", twoStrings, leaveTypeName, remoteServerId) as String

    @Suppress("UNCHECKED_CAST")
    fun getNonWorkingDays(remoteServerId: String): ArrayList<String> =
        provider("getNonWorkingDays", string, remoteServerId) as ArrayList<String>

    @Suppress("UNCHECKED_CAST")
    fun getAllHoliday(remoteServerId: String): ArrayList<Holiday> =
        provider("getAllHoliday", string, remoteServerId) as ArrayList<Holiday>

    @Suppress("UNCHECKED_CAST")
    fun getAllApprover(remoteServerId: String): ArrayList<Approver> =
        provider("getAllApprover", string, remoteServerId) as ArrayList<Approver>

    @Suppress("UNCHECKED_CAST")
    fun getAllApprovedUsers(remoteServerId: String): ArrayList<Approver> =
        provider("getAllApprovedUsers", string, remoteServerId) as ArrayList<Approver>

    fun getDefaultApprover(remoteServerId: String): Approver? =
        provider("getDefaultApprover", string, remoteServerId) as Approver?

    /**
     * Users to notify of a leave by default, per the leave settings.
     */
    @Suppress("UNCHECKED_CAST")
    fun getNotifyUsers(assigneeId: String, remoteServerId: String): ArrayList<TaskUser> =
        provider("getNotifyUsers", twoStrings, assigneeId, remoteServerId) as ArrayList<TaskUser>

    val isLeaveNotifyMessageSupport: Boolean
        @JvmName("leaveNotifyMessageSupported") get() = provider("isLeaveNotifyMessageSupport", noTypes) as Boolean

    fun isLeaveNotifyMessageSupport(): Boolean = isLeaveNotifyMessageSupport

    /**
     * True when leave notifications are shown already before the request is accepted.
     */
    fun notifyBeforeAccept(): Boolean = provider("showLeaveNotificationBeforeAccept", noTypes) as Boolean

    /**
     * Asks the server for one leave (cmd 134 USERLEAVE); the Success data is the leave JSON text.
     */
    fun requestLeaveDetail(leaveId: Long): Result =
        provider("requestLeaveDetail", arrayOf(Long::class.java), leaveId) as Result
}
