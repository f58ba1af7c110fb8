package com.privalia.outputtaskkotlinlib

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.util.TaskConstant
import com.privalia.outputtaskkotlinlib.util.formatDate
import com.privalia.outputtaskkotlinlib.util.isLeave
import com.privalia.outputtaskkotlinlib.util.isMeeting
import com.privalia.srimaxutility.BaseActivity

import java.util.Date

/**
 * Hosts the editor of one task, meeting or leave, chosen by the source extra: Fragment_Meeting
 * for "mt", FragmentLeave for "le", Fragment_TaskEdit otherwise. The editors read their
 * arguments from this activity's intent.
 */
class Activity_TaskEdit : BaseActivity() {

    /**
     * Entry points for the host app (Java callers use Common.INSTANCE).
     */
    object Common {

        /**
         * A new task or meeting. follower is "name||userid" for a user or "name||C" for the chat
         * room; projectDisplayName and projectKey name the chat room the task belongs to (null
         * and "" for none).
         */
        fun newTask(context: Context, name: String, source: String, assigneeId: String, follower: String?,
                    projectDisplayName: String?, projectId: Long, projectKey: String) {
            val intent = Intent(context, Activity_TaskEdit::class.java)
            intent.putExtra(TaskConstant.KEY_SOURCE, source)
            intent.putExtra(TaskConstant.KEY_TASK_NAME, name)
            intent.putExtra(TaskConstant.KEY_TASK_ASSIGNEE, assigneeId.toLongOrNull() ?: 0L)
            intent.putExtra(TaskConstant.KEY_PROJECT_ID, projectId)
            intent.putExtra(TaskConstant.KEY_MEETING_PROJECT_ID, projectId)
            intent.putExtra(TaskConstant.KEY_PROJECTKEY, projectKey)
            if (follower != null) intent.putExtra(TaskConstant.KEY_TASK_FOLLOWER, follower)
            if (projectDisplayName != null) intent.putExtra(TaskConstant.KEY_PROJECT_DISPLAYNAME, projectDisplayName)
            // A new meeting starts on the day it is created.
            intent.putExtra(KEY_CALENDAR_EVENT_DATE, Date().formatDate("yyyy-MM-dd'T'HH:mm:ss"))
            intent.putExtra(TaskConstant.KEY_SHOWCHATICON, false)
            context.startActivity(intent)
        }

        /**
         * A stored task: by server id, or by localTaskId while it is not synced yet.
         * requestFromServer makes a leave load its details from the server (someone else's leave).
         */
        fun editTask(context: Context, taskId: Long, source: String, showChatIcon: Boolean, localTaskId: String?,
                     requestFromServer: Boolean, remoteServerId: String) {
            val intent = Intent(context, Activity_TaskEdit::class.java)
            intent.putExtra(TaskConstant.KEY_TASKID, taskId)
            intent.putExtra(TaskConstant.KEY_SOURCE, source)
            intent.putExtra(TaskConstant.KEY_SHOWCHATICON, showChatIcon)
            if (localTaskId != null) intent.putExtra(TaskConstant.KEY_LOCALTASKSID, localTaskId)
            intent.putExtra(TaskConstant.KEY_REQUEST_FROM_SERVER, requestFromServer)
            intent.putExtra(TaskConstant.KEY_REMOTE_SERVER_ID, remoteServerId)
            context.startActivity(intent)
        }

        /**
         * A leave the current user (userId) records for another user; it starts approved.
         */
        fun originateLeave(context: Context, userId: String) {
            val intent = Intent(context, Activity_TaskEdit::class.java)
            intent.putExtra(TaskConstant.KEY_SOURCE, "le")
            intent.putExtra(TaskConstant.KEY_ORIGINATE_LEAVE, true)
            intent.putExtra(TaskConstant.KEY_TASK_ASSIGNEE, userId.toLongOrNull() ?: 0L)
            context.startActivity(intent)
        }

        private const val KEY_CALENDAR_EVENT_DATE = "privalia.outputmessenger.calendarEventDate"
    }

    private var fragmentCallback: FragmentCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frameLayout = FrameLayout(this)
        frameLayout.id = R.id.util_id_2
        setContentView(frameLayout)

        val source = intent.getStringExtra(TaskConstant.KEY_SOURCE) ?: ""
        val tag = when {
            source.isMeeting() -> TaskConstant.TAG_TASK_MEETING
            source.isLeave() -> TaskConstant.TAG_TASK_LEAVE
            else -> TaskConstant.TAG_TASK_OUTPUT_TASK
        }
        // After recreation the fragment manager restores the editor, so it is looked up first.
        var fragment: Fragment? = supportFragmentManager.findFragmentByTag(tag)
        if (fragment == null) {
            fragment = when (tag) {
                TaskConstant.TAG_TASK_MEETING -> Fragment_Meeting()
                TaskConstant.TAG_TASK_LEAVE -> FragmentLeave()
                else -> Fragment_TaskEdit()
            }
            supportFragmentManager.beginTransaction().add(R.id.util_id_2, fragment, tag).commit()
        }
        fragmentCallback = fragment as FragmentCallback
    }

    /**
     * The editor decides first: true lets the default handling close the screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val callback = fragmentCallback
            if (callback != null && !callback.fragmentKeyDown(keyCode, event)) return false
        }
        return super.onKeyDown(keyCode, event)
    }
}
