/*
 * Collects constant string keys that name task-related broadcast events; as const val, each is
 * inlined at every use site.
 */
package com.privalia.outputtaskkotlinlib.util

object TaskBroadCastReceiver {
    const val TASK_BROADCAST_UPDATE_SYNCSTATUS = "task_broadcast_update_syncstatus"
    const val TASK_BROADCAST_REFRESH_TASK_LIST = "task_broadcast_refresh_tasklist"
    const val TASK_BROADCAST_OPENTASK_CHAT = "task_broadcast_opentask_chat"
    const val TASK_BROADCAST_ATTACHMENT_REFRESH = "task_broadcast_attachment_refresh"
    const val TASK_BROADCAST_ATTACHMENT_DOWNLOAD_FAILED =
        "task_broadcast_attachment_download_failed"
    const val TASK_BROADCAST_LEAVE_CANCELLED = "task_broadcast_leave_cancelled"

}
