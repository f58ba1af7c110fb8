/*
 * Field names used when building and reading task and project JSON, written exactly as the
 * payloads spell them.
 */
package com.privalia.outputtaskkotlinlib.util

object TaskJsonKeys {
    const val TASKS = "tasks"
    const val PROJECTS = "projects"
    const val TASK_STATUS = "task_status"
    const val TASK_IDS = "task_ids"
    const val SOURCE = "source"
    const val USERID = "userid"
    const val SYNCDATE = "syncdate"
    const val TASKPRIORITY = "taskpriority"
    const val PERCENTAGECOMPLETE = "percentagecomplete"
    const val STARTDATE = "startdate"
    const val ENDDATE = "enddate"
    const val DESCRIPTION = "description"
    const val ASSIGNEEID = "assigneeid"
    const val FOLLOWERS = "followers"
    const val TASKSTATUSID = "taskstatusid"
    const val TASKNAME = "taskname"
    const val PROJECTNAME = "projectname"
    const val TASKID = "taskid"
    const val ISCLOSED = "isclosed"
    const val SUCCESS = "success"
    const val ATTACHMENTFILES = "attachmentfiles"
    /**
     * GROUPCHATKEY and SEND_GROUPCHATKEY differ only in letter case. JSON lookups are
     * case-sensitive, so they address two separate fields.
     */
    const val GROUPCHATKEY = "groupchatKey"
    const val TASK_TYPES = "task_types"
    const val ARG1 = "arg1"
    const val PROJECTID = "projectid"
    const val CREATED_BY = "createdby"
    const val TYPE = "type"
    /**
     * SYNC_DATE ("sync_date") is a different field from SYNCDATE ("syncdate").
     */
    const val SYNC_DATE = "sync_date"
    const val NOTIFY_MSG = "notifymsg"
    const val SEND_GROUPCHATKEY = "groupchatkey"
    const val PRO_TASK_TYPES = "pro_task_types"
}
