/*
 * Pulls projects, task statuses, deleted-task ids and tasks for one remote server into the local
 * database, then pushes local tasks that are still unsynced back to that server. A sync run goes
 * loadPendingTask, requestProjectList, requestDeletedTask, requestTaskList and parseTask, then
 * sendLocalTaskToServer. Each step calls the next only on success and otherwise reports failure to
 * OutputTaskHandler. The deletedTask field carries the deleted-id list from requestDeletedTask
 * into parseTask, and mapPendingSyncTask holds pending local rows that parseTask prunes when the
 * server returns them. socketSyncEnabled picks the transport: OutputTask.sendTaskDetail, or
 * AndroidNetworking GET requests.
 */
package com.privalia.outputtaskkotlinlib.general

import android.content.ContentValues
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANResponse
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.classmodel.DeletedTask
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.database.model.Project
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.database.model.TaskStatus
import com.privalia.outputtaskkotlinlib.util.boolValueForKey
import com.privalia.outputtaskkotlinlib.util.extToInt
import com.privalia.outputtaskkotlinlib.util.extValidKey
import com.privalia.srimaxutility.DispatchQueue
import java.util.ArrayList
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * Each instance serves one remoteServerId, and an empty id is used as it stands in where clauses,
 * preference keys and reminder ids.
 */
class TaskSync(private val remoteServerId: String = "") {
    private val outputTask: OutputTask by lazy { OutputTask.instance }
    private val dbAdapter : DatabaseAdapter by lazy { DatabaseAdapter.instance }
    private val outputTaskHandler: OutputTaskHandler by lazy { OutputTaskHandler.instance }
    /**
     * Read by every request method: true sends JSON through sendTaskDetail, false sends query
     * parameters through AndroidNetworking.
     */
    private var socketSyncEnabled = true
    /**
     * Local-only tasks are keyed by local_task_id and server tasks by task_id as a string;
     * parseTask removes entries the server returned, and sendLocalTaskToServer sends the rest and
     * clears the map.
     */
    private val mapPendingSyncTask = HashMap<String, Task>()
    /**
     * Set by parseDeletedTask, required non-null by parseTask through !!, and reset to null when
     * parseTask finishes, so requestDeletedTask must succeed before requestTaskList parses.
     */
    private var deletedTask: DeletedTask? = null
    /**
     * Set when a local task gets its server id while it has a reminder; parseTask then clears it
     * and calls outputTask.syncReminder once.
     */
    private var syncReminder = false

    /**
     * The server reports success as the string "1"; any other value, such as "0" or an empty
     * string, counts as failure.
     */
    private fun isSuccess(resultCode:String) :Boolean  {
        return resultCode == "1"
    }

    /**
     * Synchronized on this instance because queued sendTask callbacks write the flag from the
     * dispatch queue thread.
     */
    @Synchronized
    private fun setReminderSync( value:Boolean ) {
        syncReminder = value
    }

    private fun isTaskSyncing()  : Boolean {
        return outputTaskHandler.isTaskSyncing()
    }

    private fun syncFailed() {
        outputTaskHandler.syncFailed()
    }

    private fun syncSuccessful() {
        outputTaskHandler.syncSuccessful()
    }

    /**
     * A new Timer runs sync on its own thread 500 ms later, so a second pass can pull back the
     * server copies of tasks that were just pushed.
     */
    private fun scheduleSync() {
        Timer().schedule(object : TimerTask() {
            override fun run() {
                sync()
            }
        }, 500)
    }

    /**
     * Pending rows are loaded first so that parseTask can drop the ones the server returns before
     * sendLocalTaskToServer pushes the remainder.
     */
    internal fun sync() {
        loadPendingTask()
        requestProjectList()
    }

    private fun loadPendingTask() {
        // The arguments fill the three ? in order: NotSync ordinal, excluded source "ot", then
        // this server id.
        val cursor = dbAdapter.getAllTask("syncstate = ? and source != ? and remoteserverid = ?", arrayOf( TaskSyncState.NotSync.ordinal.toString(), "ot", remoteServerId))
        // moveToFirst returns false on an empty result, so takeIf skips the loop and the cursor is
        // only closed.
        cursor.moveToFirst().takeIf { it }?.let {
            do {
                val task = Task()
                task.bind(cursor)
                // A local task with a null local_task_id is not queued at all.
                if (task.isLocalTask()) {
                    task.local_task_id?.let {
                        mapPendingSyncTask[it] = task
                    }
                } else {
                    // When the same task_id appears twice, the later row replaces the earlier one
                    // in the map.
                    mapPendingSyncTask[task.task_id.toString()] = task
                }
            } while (cursor.moveToNext())
        }
        cursor.close()
    }

    private fun requestProjectList() {
        if (socketSyncEnabled) {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("userid", outputTask.userid)
                jsonObject.put("source", "")
                // The newest stored project modification date for this server, so the server
                // returns only projects changed since then.
                jsonObject.put("syncdate", dbAdapter.getProjectMaxModifiedDate(remoteServerId))
                val hashMap = outputTask.sendTaskDetail("project", jsonObject.toString(), remoteServerId)
                // The !! throws if the response map has no "success" entry, and that exception is
                // rethrown below wrapped in RuntimeException.
                val success = hashMap["success"]!!
                if (isSuccess(success)) {
                    // Projects and statuses come in one response; the chain continues to deleted
                    // tasks only after both are parsed.
                    val json = JSONObject(hashMap["result"])
                    parseProject(json)
                    parseTaskStatus(json)
                    requestDeletedTask()
                } else {
                    syncFailed()
                }
            } catch (e: JSONException) {
                // Malformed JSON ends the run as a failed sync, and requestDeletedTask is not
                // called.
                e.printStackTrace()
                syncFailed()
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        } else {
            // Asynchronous: the request runs on a new single-thread executor and the listener
            // continues the chain from there.
            AndroidNetworking.get(outputTask.apiUrl)
                    .addQueryParameter("type", "project")
                    .addQueryParameter("userid", outputTask.userid)
                    .setExecutor(Executors.newSingleThreadExecutor()).build()
                    .getAsJSONObject(object : JSONObjectRequestListener {
                        override fun onResponse(response: JSONObject) {
                            parseProject(response)
                            parseTaskStatus(response)
                            requestDeletedTask()
                        }

                        override fun onError(anError: ANError) {
                            syncFailed()
                        }
                    })
        }
    }

    /**
     * remoteServerId is set before bind and save, so each saved project is tagged with this
     * server.
     */
    private fun parseProject(response: JSONObject) {
        val jsonArray = response.getJSONArray("projects")
        val max = jsonArray.length()
        for (i in 0 until max) {
            val project = Project()
            project.remoteServerId = remoteServerId
            project.bind(jsonArray.getJSONObject(i))
            project.save()
        }
    }

    private fun parseTaskStatus(response: JSONObject) {
        val jsonArray = response.getJSONArray("task_status")
        val taskStatusCollection = TaskStatus.Collection
        // The in-memory collection is cleared before the loop, so after this call it holds only
        // statuses from this response.
        taskStatusCollection.clearAllStatus()
        val max = jsonArray.length()
        for (i in 0 until max) {
            val taskStatus = TaskStatus()
            taskStatus.remoteServerId = remoteServerId
            taskStatus.bind(jsonArray.getJSONObject(i))
            taskStatus.save()
            taskStatusCollection.addTaskStatus(remoteServerId, taskStatus)
        }
    }

    private fun requestDeletedTask() {
        if (socketSyncEnabled) {
            val jsonObject = JSONObject()
            jsonObject.put("userid", outputTask.userid)
            jsonObject.put("source", "")
            // The last deleted-task sync date is read from preferences; deletedTaskSyncKey("",
            // "7") gives "sync_date__7", and an empty server id gives "sync_date_".
            jsonObject.put("syncdate", outputTask.getStringValue(deletedTaskSyncKey("", remoteServerId)))
            val hashMap = outputTask.sendTaskDetail("deletedtask", jsonObject.toString(), remoteServerId)
            val success = hashMap["success"]!!
            if (isSuccess(success)) {
                parseDeletedTask(JSONObject(hashMap["result"]))
                requestTaskList()
            } else {
                syncFailed()
            }
        } else {
            val deletedTasksBuilder = AndroidNetworking.get(outputTask.apiUrl)
            deletedTasksBuilder.addQueryParameter("type", "deletedtask")
            deletedTasksBuilder.addQueryParameter("userid", outputTask.userid)
            // This branch reads the key built with default arguments, "sync_date_", whatever the
            // remoteServerId is.
            deletedTasksBuilder.addQueryParameter("syncdate", outputTask.getStringValue(deletedTaskSyncKey()))
            deletedTasksBuilder.setExecutor(Executors.newSingleThreadExecutor())
            deletedTasksBuilder.build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    parseDeletedTask(response)
                    requestTaskList()
                }

                override fun onError(anError: ANError) {

                }
            })
        }
    }

    /**
     * Must run before parseTask, which reads the stored DeletedTask and then clears it.
     */
    fun parseDeletedTask(jsonObject: JSONObject ) {
        deletedTask = DeletedTask().also {
            it.bind(jsonObject)
        }
    }

    private fun requestTaskList() {
        // Read once before branching so that both transports ask for tasks modified after the same
        // local maximum date.
        val syncDate = dbAdapter.getTaskMaxModifiedDate(remoteServerId)
        if (socketSyncEnabled) {
            val jsonObject = JSONObject()
            jsonObject.put("userid", outputTask.userid)
            jsonObject.put("syncdate", syncDate)
            jsonObject.put("source", "")
            val hashMap = outputTask.sendTaskDetail("task", jsonObject.toString(), remoteServerId)
            val success = hashMap["success"]!!
            if (isSuccess(success)) {
                parseTask(JSONObject(hashMap["result"]))
            } else {
                syncFailed()
            }
        } else {
            val builder = AndroidNetworking.get(outputTask.apiUrl)
            builder.addQueryParameter("type", "task")
            builder.addQueryParameter("userid", outputTask.userid)
            builder.addQueryParameter("syncdate", syncDate)
            builder.setExecutor(Executors.newSingleThreadExecutor())
            builder.build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    parseTask(response)
                }

                override fun onError(anError: ANError) {
                    syncFailed()
                }
            })
        }
    }

    private fun parseTask(response: JSONObject) {
        val deletedTask = deletedTask!!
        var task_Id: Long = 0
        val updatedTaskList = ArrayList<Long>()
        if (response.extValidKey("tasks")) {
            val jsonArray = response.getJSONArray("tasks")
            val max = jsonArray.length()
            for (i in 0 until max) {
                val jsonObject = jsonArray.getJSONObject(i)
                if (jsonObject.extValidKey("task_id")) task_Id = jsonObject.getLong("task_id")
                // A task id in the deleted list is neither saved nor pushed back, because it is
                // removed from the pending map.
                if (deletedTask.containsTaskid(task_Id)) {
                    mapPendingSyncTask.remove(task_Id.toString())
                } else {
                    val source = jsonObject.getString("source")
                    val task = Task.create(jsonObject,source, remoteServerId)
                    // The server copy replaces any pending local edit: it leaves the pending map,
                    // is marked synced and saved, and only then are attachments and reminders
                    // refreshed.
                    task.fireNotification()
                    mapPendingSyncTask.remove(task.task_id.toString())
                    task.syncDone()
                    task.save()
                    // Collected ids, together with the deleted ids added below, are passed to
                    // notifyUpdateTaskChatInOUM.
                    updatedTaskList.add(task.task_id)
                    task.updateAttachmentFiles()
                    task.registerRemindMe()
                }
            }
            // The task list and calendar are refreshed only when the response held at least one
            // task.
            if (jsonArray.length() > 0) {
                outputTask.refreshTaskList()
                outputTask.refreshCalendar()
            }
        }

        if (deletedTask.arraylist_tasids.isNotEmpty()) {
            // placeHolder sizes the IN list to the id count, and the where adds one more ? for the
            // server id, so 3 ids need 4 arguments.
            val placeHolder = dbAdapter.placeHolder(deletedTask.arraylist_tasids.size)
            val taskIdWhere = "task_id in $placeHolder and source != 'ot' and remoteserverid = ?"
            val vaues = Array(deletedTask.arraylist_tasids.size) { "" }
            // Each id goes through toLong and back to a string, so a non-numeric entry throws
            // NumberFormatException before anything is deleted.
            for (j in vaues.indices) vaues[j] = deletedTask.arraylist_tasids[j].toLong().toString()
            for (j in vaues.indices) {
                val taskID = vaues[j].toLong()
                // Only the main reminder id gets the "_<remoteServerId>" suffix when a server id
                // is set; the due-date and start-date reminder ids are used without it.
                outputTask.deleteReminder(if (remoteServerId.isEmpty()) Task.taskReminderId(taskID) else "${Task.taskReminderId(taskID)}_$remoteServerId")
                outputTask.deleteReminder(Task.taskDueDateReminderId(taskID))
                outputTask.deleteReminder(Task.taskStatDateReminderId(taskID))
                updatedTaskList.add(taskID)
            }
            // task ids followed by the remote server id for the trailing placeholder
            val whereArgs = vaues + remoteServerId

            // Rows are read before deleteTask so that attachments and related data are removed
            // while the rows still exist.
            val cursor = dbAdapter.getAllTaskWithOutOrder(taskIdWhere, whereArgs)
            cursor.moveToFirst().takeIf { it }?.let {
                do {
                    val task = Task()
                    task.bind(cursor)
                    task.deleteAttachmentsAndOthers()
                } while (cursor.moveToNext())
            }
            cursor.close()
            // deleteTask returns the number of rows removed; the list is refreshed only if at
            // least one went.
            if (dbAdapter.deleteTask(taskIdWhere, whereArgs) != 0) {
                outputTask.refreshTaskList()
            }
            dbAdapter.deleteFollowers(taskIdWhere, whereArgs)
        }
        outputTask.notifyUpdateTaskChatInOUM(updatedTaskList)
        val syncDateKey = deletedTaskSyncKey("", remoteServerId)
        // The server's sync date from the deleted-task response becomes the syncdate of the next
        // requestDeletedTask.
        outputTask.saveToPreference(syncDateKey, deletedTask.syncDate)
        this.deletedTask = null
        // Pending local tasks are pushed before success is reported and before the reminder resync
        // runs.
        sendLocalTaskToServer()
        syncSuccessful()
        if (syncReminder) {
            setReminderSync(false)
            outputTask.syncReminder()
        }
    }

    /**
     * The size is taken before clear; another sync is scheduled only if at least one task was
     * sent.
     */
    private fun sendLocalTaskToServer() {
        val size = mapPendingSyncTask.count()
        mapPendingSyncTask.forEach {
            sendTask(it.value)
        }
        mapPendingSyncTask.clear()
        if(size != 0)
            scheduleSync()
    }

    /**
     * With enableSync true the socket send is queued on the shared dispatch queue; otherwise it
     * blocks the calling thread. postExecute runs only after a successful socket send.
     */
    internal fun sendTask(task: Task, enableSync : Boolean = false, postExecute:(()->Unit)? = null) {
        if (socketSyncEnabled) {
            val jsonObject = JSONObject()
            jsonObject.put("taskid", task.task_id)
            jsonObject.put("userid", outputTask.userid.toLong())
            jsonObject.put("taskname", task.name)
            jsonObject.put("startdate", task.start_date)
            jsonObject.put("enddate", task.finish_date)
            jsonObject.put("assigneeid", task.assignee_id)
            jsonObject.put("taskstatusid", task.task_status_id)
            jsonObject.put("percentagecomplete", task.percentage_complete)
            jsonObject.put("projectid", task.project_id)
            jsonObject.put("projectname", task.projectName)
            jsonObject.put("taskpriority", task.task_priority)
            jsonObject.put("description", task.description)
            jsonObject.put("isclosed", task.is_closed.extToInt())
            jsonObject.put("source", task.source)
            jsonObject.put("followers", task.followersToSend())
            jsonObject.put("attachmentfiles",task.attachmentNames())
            jsonObject.put("repeat", task.repeat)
            jsonObject.put("duration", task.duration)
            jsonObject.put("notifymsg",task.notifyMessage)
            // A task_id of 0 marks a task the server has not created yet, and only such a task
            // sends its group chat key.
            if (task.task_id == 0L) {
                jsonObject.put("groupchatkey", task.groupchat_key)
            }
            // createdby is sent only for a leave request that isOriginatedLeave accepts.
            if (task.isLeaveRequest() && task.isOriginatedLeave()) {
                jsonObject.put("createdby", task.created_by)
            }

            // On success a local task takes the returned server id, and any other task is marked
            // sync done; a failed response changes nothing.
            val postExecuteCallBack: (HashMap<String, String>) -> Unit = {hashMap->
                val success = hashMap["success"]!!
                if (isSuccess(success)) {
                    val jsonResult = JSONObject(hashMap["result"])
                    if (task.isLocalTask()) {
                        if (jsonResult.extValidKey("task_id")) {
                            val reminderDate = task.reminderDate
                            if (reminderDate.isNotEmpty()) {
                                // Reminder ids are built from the task id, so the reminder is
                                // removed under the old id before updateTaskid and registered
                                // again under the new one.
                                task.unregisterReminder()
                            }
                            task.updateTaskid(jsonResult.getString("task_id").toLong())
                            if (reminderDate.isNotEmpty()) {
                                setReminderSync(true)
                                task.registerReminder(reminderDate)
                            }
                        }
                    } else {
                        task.updateSyncDone()
                    }
                    postExecute?.invoke()
                }
            }
            if (enableSync){
                // The preValidate step runs inside the queued job just before sending, and the
                // taskid it writes replaces the value put above.
                sendViaSocket("addtask",jsonObject,{ json ->
                    // a local task may have received its server id while queued
                    if (task.isLocalTask()) {
                        // If the local row already has a non-zero server task id, for example from
                        // an earlier queued send, that id is sent so the server does not create
                        // the task again; the !! throws if local_task_id is null.
                        dbAdapter.getTaskid(task.local_task_id!!).takeIf {
                            it != 0.toLong()
                        }?.let {
                            json.put("taskid", it.toString())
                        }
                    }
                },postExecuteCallBack)
            }else{
                val hashMap = outputTask.sendTaskDetail("addtask", jsonObject.toString(), remoteServerId)
                postExecuteCallBack(hashMap)
            }

        } else {
            // The query parameters carry fewer fields than the socket payload: no attachments,
            // repeat, duration or notify message.
            val ss = HashMap<String, String>()
            ss["type"] = "addtask"
            ss["taskid"] = task.task_id.toString()
            ss["userid"] = outputTask.userid
            ss["taskname"] = task.name
            ss["startdate"] = task.start_date
            ss["enddate"] = task.finish_date
            ss["assigneeid"] = task.assignee_id.toString()
            ss["taskstatusid"] = task.task_status_id.toString()
            ss["percentagecomplete"] = task.percentage_complete.toString()
            ss["projectid"] = task.project_id.toString()
            ss["projectname"] = task.projectName
            ss["taskpriority"] = task.task_priority.toString()
            ss["description"] = task.description
            ss["isclosed"] = task.is_closed.extToInt().toString()
            ss["source"] = task.source
            ss["followers"] = task.followersToSend()
            val postExecuteCallBack: (ANResponse<*>) -> Unit = {anResponse ->
                if (anResponse.isSuccess) {
                    val result = anResponse.result as JSONObject
                    if (task.isLocalTask()) {
                        if (result.extValidKey("task_id")) {
                            val reminderDate = task.reminderDate
                            if (reminderDate.isNotEmpty()) task.unregisterReminder()
                            task.updateTaskid(result.getString("task_id").toLong())
                            if (reminderDate.isNotEmpty()) {
                                setReminderSync(true)
                                task.registerReminder(reminderDate)
                            }
                        }
                    } else {
                        task.updateSyncDone()
                    }
                }
            }
            if (!enableSync) {
                // executeForJSONObject blocks until the response arrives, so the callback runs on
                // the calling thread.
                val anResponse = AndroidNetworking.get(outputTask.apiUrl).addQueryParameter(ss).build().executeForJSONObject()
                postExecuteCallBack(anResponse)
            }
        }
    }

    /**
     * Jobs run in the order they were added to the shared queue; each marks the handler Syncing,
     * lets preValidate change the JSON, sends it, then passes the response map to completed.
     */
    private fun sendViaSocket( type:String,jsonObject: JSONObject, preValidate:((JSONObject)->Unit)?,completed:(HashMap<String ,String>)->Unit ) {
        addToQueue{
            outputTaskHandler.setTaskSyncState(OutputTaskHandler.SyncState.Syncing)
            preValidate?.invoke(jsonObject)
            val hashMap = outputTask.sendTaskDetail(type, jsonObject.toString(), remoteServerId)
            completed(hashMap)
        }
    }

    /**
     * Sends isclosed 1 with the task's status and project; on success the local row, found by _id,
     * is set to Synced.
     */
    internal fun closeTask(task: Task) {
        if (socketSyncEnabled) {
            val jsonObject = JSONObject()
            jsonObject.put("userid", outputTask.userid.toLong())
            jsonObject.put("taskid", task.task_id)
            jsonObject.put("taskstatusid", task.task_status_id)
            jsonObject.put("isclosed", 1)
            jsonObject.put("source", task.source)
            jsonObject.put("projectid", task.project_id)
            sendViaSocket("updatetaskstatus",jsonObject, null){hashMap ->
                val success = hashMap["success"]!!
                if (isSuccess(success)) {
                    val contentValues = ContentValues()
                    contentValues.put("syncstate", TaskSyncState.Synced.ordinal)
                    dbAdapter.updateTask(contentValues, task._id)
                }
            }
        } else {
            val ss = HashMap<String, String>()
            ss["type"] = "updatetaskstatus"
            ss["userid"] = outputTask.userid
            ss["taskid"] = task.task_id.toString()
            ss["taskstatusid"] = task.task_status_id.toString()
            ss["isclosed"] = 1.toString()
        }


    }

    /**
     * Same as closeTask but sends isclosed 0 to reopen the task, and on success also marks the row
     * Synced.
     */
    fun openTask(task: Task) {
        if (socketSyncEnabled) {
            val jsonObject = JSONObject()
            jsonObject.put("userid", outputTask.userid.toLong())
            jsonObject.put("taskid", task.task_id)
            jsonObject.put("taskstatusid", task.task_status_id)
            jsonObject.put("isclosed", 0)
            jsonObject.put("source", task.source)
            jsonObject.put("projectid", task.project_id)
            sendViaSocket("updatetaskstatus",jsonObject, null){hashMap ->
                val success = hashMap["success"]!!
                if (isSuccess(success)) {
                    val contentValues = ContentValues()
                    contentValues.put("syncstate", TaskSyncState.Synced.ordinal)
                    dbAdapter.updateTask(contentValues, task._id)
                }
            }
        } else {
            val ss = HashMap<String, String>()
            ss["type"] = "updatetaskstatus"
            ss["userid"] = outputTask.userid
            ss["taskid"] = task.task_id.toString()
            ss["taskstatusid"] = task.task_status_id.toString()
            ss["isclosed"] = 0.toString()
        }
    }

    /**
     * Queues a deletetask request; the local copy is force-deleted only when the transport reports
     * success and the result's own "success" key is false.
     */
    internal fun deleteTask(task: Task) {
        if ( socketSyncEnabled ) {
            val jsonObject = JSONObject()
            jsonObject.put("userid", outputTask.userid.toLong())
            jsonObject.put("taskid", task.task_id)
            jsonObject.put("source", task.source)
            jsonObject.put("projectid", task.project_id)
            jsonObject.put("groupchatKey",outputTask.groupChatid(task.groupchat_key))
            sendViaSocket("deletetask",jsonObject, null){hashMap ->
                val success = hashMap["success"]!!
                if (isSuccess(success)) {
                    val messageJSON = JSONObject(hashMap["result"])
                    if (!messageJSON.boolValueForKey("success") ) {
                        task.forceDelete()
                        outputTask.refreshCalendar()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Builds "sync_date_" + source, plus "_" + server id when that is non-empty; source "a"
         * and server "7" give "sync_date_a_7".
         */
        internal fun deletedTaskSyncKey(source: String = "", remoteServerId: String = "" ) : String = "sync_date_$source" + (if (remoteServerId.isEmpty()) "" else "_$remoteServerId")
        /**
         * Held in the companion object, so every TaskSync instance queues its jobs on this one
         * DispatchQueue.
         */
        private val dispatchQueue = DispatchQueue()

        internal fun addToQueue( runnable: Runnable ) { dispatchQueue.add(runnable) }
        internal fun startQueue() { dispatchQueue.start() }
        internal fun clearQueue() { dispatchQueue.clear() }
    }
}
