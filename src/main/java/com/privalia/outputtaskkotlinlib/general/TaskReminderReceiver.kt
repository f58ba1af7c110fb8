/*
 * Turns a fired reminder broadcast into a grouped reminder notification, then removes the
 * reminder's stored entry on a background thread.
 */
package com.privalia.outputtaskkotlinlib.general

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.privalia.outputtaskkotlinlib.OutputTask

class TaskReminderReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Every string extra is required, and a missing one throws NullPointerException before
        // anything is posted; taskid falls back to 0.
        val taskname = intent!!.getStringExtra("com.privalia.outputtaskkotlinlib.taskname")!!
        val local_taskid = intent.getStringExtra("com.privalia.outputtaskkotlinlib.localtaskid")!!
        val source = intent.getStringExtra("com.privalia.outputtaskkotlinlib.source")!!
        val taskreminderid = intent.getStringExtra("com.privalia.outputtaskkotlinlib.taskreminderid")!!
        val taskid = intent.getLongExtra("com.privalia.outputtaskkotlinlib.taskid",0)
        // getInstance() needs OutputTaskNotification to have been initialized earlier in the
        // process.
        OutputTaskNotification.getInstance().notifyReminder(taskname,"Task Reminder",taskreminderid,local_taskid,source,taskid,OutputTask.getInstance().bmpNotifySmall)
        Thread{
            OutputTask.getInstance().removeFromPreference(taskreminderid)
        }.start()
    }
}
