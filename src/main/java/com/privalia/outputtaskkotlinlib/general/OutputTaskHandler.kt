package com.privalia.outputtaskkotlinlib.general

import android.content.ContentValues
import android.content.Context
import android.content.Intent

import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.util.TaskBroadCastReceiver
import com.privalia.outputtaskkotlinlib.util.TaskJsonKeys
import com.privalia.outputtaskkotlinlib.util.TaskJsonValues
import com.privalia.outputtaskkotlinlib.util.TaskResultConstants

import org.json.JSONObject

/**
 * Sends task changes to the server and runs the task sync, through one TaskSync per server
 * (remoteServerId "" is the own server). All sends go through TaskSync's single dispatch queue,
 * so they reach the server in the order they were made.
 */
class OutputTaskHandler private constructor(private val myContext: Context) {

    companion object : SingletonHolder<OutputTaskHandler, Context>(::OutputTaskHandler) {
        val instance: OutputTaskHandler
            @JvmName("currentInstance") get() = getInstance()
    }

    enum class SyncState {
        None,
        Syncing,
        Synced,
        Failed
    }

    @Volatile
    private var syncState = SyncState.None

    private val taskSyncs = HashMap<String, TaskSync>()

    @Synchronized
    private fun taskSync(remoteServerId: String): TaskSync =
        taskSyncs.getOrPut(remoteServerId) { TaskSync(remoteServerId) }

    /**
     * Queues a full sync of one server: projects, deleted tasks, changed tasks, then the local
     * changes not yet sent.
     */
    internal fun sync(remoteServerId: String) {
        val taskSync = taskSync(remoteServerId)
        TaskSync.startQueue()
        TaskSync.addToQueue {
            setTaskSyncState(SyncState.Syncing)
            taskSync.sync()
        }
    }

    /**
     * Drops the sends and syncs still waiting.
     */
    internal fun shutDown() {
        TaskSync.clearQueue()
        setTaskSyncState(SyncState.None)
    }

    /**
     * With enableSync the send is queued; completed runs once the server accepted it.
     */
    internal fun sendTask(task: Task, enableSync: Boolean, completed: (() -> Unit)?) {
        taskSync(task.remoteServerId).sendTask(task, enableSync, completed)
        // A sync queued after the send brings back the server's copy (its task id) and ends the
        // Syncing state the send set.
        if (enableSync) sync(task.remoteServerId)
    }

    internal fun deleteTask(task: Task) {
        taskSync(task.remoteServerId).deleteTask(task)
        sync(task.remoteServerId)
    }

    internal fun closeTask(task: Task) {
        taskSync(task.remoteServerId).closeTask(task)
        sync(task.remoteServerId)
    }

    internal fun openTask(task: Task) {
        taskSync(task.remoteServerId).openTask(task)
        sync(task.remoteServerId)
    }

    /**
     * Moves a task to a new place in the list ("updatesortorder", the order in arg1). Once the
     * server accepted it, the local row takes the new order and the list reloads.
     */
    internal fun sendSortOrder(task: Task, newOrder: String) {
        TaskSync.addToQueue {
            val outputTask = OutputTask.instance
            val jsonObject = JSONObject()
            jsonObject.put(TaskJsonKeys.USERID, outputTask.userid.toLong())
            jsonObject.put(TaskJsonKeys.TASKID, task.task_id)
            jsonObject.put(TaskJsonKeys.SOURCE, task.source)
            jsonObject.put(TaskJsonKeys.PROJECTID, task.project_id)
            jsonObject.put(TaskJsonKeys.ARG1, newOrder)
            val hashMap = outputTask.sendTaskDetail(TaskJsonValues.UPDATESORTORDER, jsonObject.toString(), task.remoteServerId)
            if (hashMap[TaskResultConstants.KEY_RESULTCODE] == TaskResultConstants.SUCCESS_CODE) {
                newOrder.toLongOrNull()?.let {
                    task.order_id = it
                    val values = ContentValues()
                    values.put(Task.COLUMN_ORDER_ID, it)
                    DatabaseAdapter.getInstance().updateTask(values, task._id)
                }
                outputTask.refreshTaskList()
            }
        }
    }

    /**
     * The task list shows the state; it listens for TASK_BROADCAST_UPDATE_SYNCSTATUS.
     */
    internal fun setTaskSyncState(state: SyncState) {
        syncState = state
        myContext.sendBroadcast(Intent(TaskBroadCastReceiver.TASK_BROADCAST_UPDATE_SYNCSTATUS))
    }

    internal fun isTaskSyncing(): Boolean = syncState == SyncState.Syncing

    internal fun syncState(): SyncState = syncState

    internal fun syncFailed() {
        setTaskSyncState(SyncState.Failed)
    }

    internal fun syncSuccessful() {
        setTaskSyncState(SyncState.Synced)
    }
}
