/*
 * Shared constants for the task library: identifiers named TAG_, the All/Me/My labels,
 * package-prefixed keys for passing task, project, chat, reminder and source values between
 * components, and date patterns. The object only holds values. No code here reads or writes them.
 */
package com.privalia.outputtaskkotlinlib.util

object TaskConstant {
    /**
     * This is an Int count of minutes, so a caller that needs milliseconds has to multiply it by
     * 60,000.
     */
    const val MINIMUM_PERMISSION_INTERVAL_MINUTES = 15
    const val TAG_TASK_OUTPUT_TASK = "TAG_TASK_OUTPUT_TASK"
    const val TAG_TASK_MEETING = "TAG_TASK_MEETING"
    const val TAG_TASK_LEAVE = "TAG_TASK_LEAVE"

    const val ALL = "All"
    const val ME = "Me"
    const val MY = "My"


    /**
     * Each KEY_ value starts with the library package name, which keeps it apart from keys that
     * other packages put in the same container.
     */
    const val KEY_TASK_NAME = "com.privalia.outputtaskkotlinlib.taskname"
    const val KEY_LOCALTASKSID = "com.privalia.outputtaskkotlinlib.localtaskid"
    const val KEY_TASKID = "com.privalia.outputtaskkotlinlib.taskid"
    const val KEY_TASK_REMINDERID = "com.privalia.outputtaskkotlinlib.taskreminderid"
    const val KEY_PROJECT_ID = "com.privalia.outputtaskkotlinlib.projectid"
    /**
     * KEY_MEETING_PROJECT_ID, KEY_TASK_PROJECT_ID and KEY_PROJECT_ID are three different strings,
     * so a value stored under one of them is not found under the others.
     */
    const val KEY_MEETING_PROJECT_ID = "com.privalia.outputtaskkotlinlib.meetingProjectId"
    const val KEY_PROJECT_DISPLAYNAME = "com.privalia.outputtaskkotlinlib.projectdisplayname"
    const val KEY_PROJECTKEY = "com.privalia.outputtaskkotlinlib.projectkey"
    const val KEY_TASK_ASSIGNEE = "com.privalia.outputtaskkotlinlib.assignee"
    const val KEY_TASK_FOLLOWER = "com.privalia.outputtaskkotlinlib.follower"
    const val KEY_TASK_GROUPCHATKEY = "com.privalia.outputtaskkotlinlib.taskgroupchatkey"
    const val KEY_SHOWCHATICON = "com.privalia.outputtaskkotlinlib.showchaticon"
    const val KEY_TASK_FROM_REMINDER_NOTIFICATION = "com.privalia.outputtaskkotlinlib.taskfromremindernotification"
    const val KEY_TASK_ATTACHMENT_GC_KEY = "com.privalia.outputtaskkotlinlib.taskAttachmentGcKey"
    const val KEY_TASK_ATTACHMENT_MSG = "com.privalia.outputtaskkotlinlib.taskAttachmentMsg"
    const val KEY_SOURCE = "com.privalia.outputtaskkotlinlib.source"
    const val KEY_REMOTE_SERVER_ID = "com.privalia.outputtaskkotlinlib.remoteServerId"
    const val KEY_REQUEST_FROM_SERVER = "com.privalia.outputtaskkotlinlib.requestFromServer"
    const val KEY_ORIGINATE_LEAVE = "com.privalia.outputtaskkotlinlib.originateLeave"

    const val KEY_TASK_PROJECT_ID = "com.privalia.outputtaskkotlinlib.taskProjectId"

    const val TAG_OTLOGIN = "TAG_OTLOGIN"

    const val TAG_TS_DETAIL = "TAG_TS_DETAIL"
    /**
     * The Z is quoted, so SimpleDateFormat writes and expects it as a literal letter and applies
     * no zone from it. The text is UTC only if the formatter's own zone is UTC.
     */
    const val UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    /**
     * This is the same layout without the milliseconds and without the trailing Z.
     */
    const val UTC_REMINDER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

    /**
     * The result is digits only, from year through second with no separators. In SimpleDateFormat
     * a year field written with three letters still prints the full year.
     */
    const val GROUP_CHAT_KEY_FORMAT = "yyyMMddHHmmss"

    const val TAG_TASKEDIT = "TAG_TASKEDIT"
}
