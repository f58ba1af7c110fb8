/*
 * Relative folder names; attachment is built from task and reads task/attachments.
 */
package com.privalia.outputtaskkotlinlib.util

object TaskFolderNames{
    const val task = "task"
    const val attachment = "$task/attachments"
}
