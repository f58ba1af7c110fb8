/*
 * Fixed string values for JSON fields, naming task and project kinds and the add, status-update,
 * delete and sort-order actions.
 */
package com.privalia.outputtaskkotlinlib.util

object TaskJsonValues {
    const val TASK = "task"
    const val PROJECT = "project"
    const val ADDTASK = "addtask"
    const val UPDATETASKTATUS = "updatetaskstatus"
    const val DELETETASK = "deletetask"
    const val DELETEDTASK = "deletedtask"
    const val UPDATESORTORDER = "updatesortorder"

}
