package com.privalia.outputtaskkotlinlib.classmodel

import com.privalia.outputtaskkotlinlib.util.TaskJsonKeys
import com.privalia.outputtaskkotlinlib.util.arrayValueForKey
import com.privalia.outputtaskkotlinlib.util.stringValueForKey
import org.json.JSONObject

/**
 * Reply of the "deletedtask" sync request: the ids of tasks deleted on the server since the last
 * sync, and the sync date to send next time.
 */
class DeletedTask {

    val arraylist_tasids = ArrayList<String>()
    var syncDate: String = ""

    /**
     * Reads {"task_ids":[...], "sync_date":"..."}; ids may come as numbers or strings. Missing
     * keys leave the list empty and the date "".
     */
    fun bind(jsonObject: JSONObject) {
        arraylist_tasids.clear()
        val ids = jsonObject.arrayValueForKey(TaskJsonKeys.TASK_IDS)
        for (i in 0 until ids.length()) {
            val id = ids.optString(i)
            if (id.isNotEmpty()) arraylist_tasids.add(id)
        }
        syncDate = jsonObject.stringValueForKey(TaskJsonKeys.SYNC_DATE)
    }

    fun containsTaskid(taskId: Long): Boolean = arraylist_tasids.any { it.toLongOrNull() == taskId }
}
