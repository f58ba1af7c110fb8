/*
 * Holds a project-to-task-type mapping that is parsed from JSON and kept only in memory.
 * bind(JSONObject) reads the project id, the task type id and the billable flag as strings and
 * converts them with the extension helpers. The companion's add collects instances into one list
 * shared by the whole process, clear empties it, and taskTypeIdForProject filters it by project.
 */
package com.privalia.outputtaskkotlinlib.database.model

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.privalia.outputtaskkotlinlib.util.extToBool
import com.privalia.outputtaskkotlinlib.util.extToLong
import com.privalia.outputtaskkotlinlib.util.stringValueForKey

import org.json.JSONObject

class ProTaskType : Model() {

    internal var projectId: Long = 0
    internal var taskTypeId: Long = 0
    internal var isBillable: Boolean = false

    override fun bind(jsonObject: JSONObject) {
        projectId = jsonObject.stringValueForKey(COLUMN_PROJECT_ID).extToLong()
        taskTypeId = jsonObject.stringValueForKey(COLUMN_TASK_TYPE_ID).extToLong()
        isBillable = jsonObject.stringValueForKey(COLUMN_IS_BILLABLE).extToBool()
    }

    override fun bind(cursor: Cursor) {
    }

    override fun save() {

    }

    override fun createTable(db: SQLiteDatabase) {

    }

    companion object {
        /**
         * There is a single list for the whole process, and entries stay until clear is called, so
         * adding the same mapping twice keeps both copies.
         */
        private var arrayList: MutableList<ProTaskType> = ArrayList()
        const val COLUMN_PROJECT_ID = "project_id"
        const val COLUMN_TASK_TYPE_ID = "task_type_id"
        const val COLUMN_IS_BILLABLE = "is_billable"

        internal fun add(proTaskType: ProTaskType) {
            arrayList.add(proTaskType)
        }

        internal fun clear() {
            arrayList.clear()
        }

        /**
         * Returns the matching task type ids as strings, in insertion order and with duplicates
         * kept, or an empty array when nothing matches; for example, the entries (5,10), (6,11)
         * and (5,12) with projectId 5 give ["10","12"].
         */
        internal fun taskTypeIdForProject(projectId: Long): Array<String?> {

            val taskTypeArrayList :MutableList<String?> = ArrayList()
            for (proTaskType in arrayList) {
                if (proTaskType.projectId == projectId) {
                    taskTypeArrayList.add(proTaskType.taskTypeId.toString())
                }
            }

            return taskTypeArrayList.toTypedArray()

        }
    }


}
