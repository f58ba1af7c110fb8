package com.privalia.outputtaskkotlinlib.callbacks

import com.privalia.outputtaskkotlinlib.database.model.Task

/**
 * Implemented by the host activity that shows the task list: it opens the group chat of a task.
 */
interface OutputTaskCallback {
    fun openTaskChat(task: Task)
}
