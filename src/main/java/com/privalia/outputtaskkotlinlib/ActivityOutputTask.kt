package com.privalia.outputtaskkotlinlib

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout

import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.callbacks.OutputTaskCallback
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.util.TaskBroadCastReceiver
import com.privalia.outputtaskkotlinlib.util.TaskConstant
import com.privalia.srimaxutility.BaseActivity

/**
 * The task list as a screen of its own (opened from the host's "More" menu when the Task tab does
 * not fit in the bottom bar).
 */
class ActivityOutputTask : BaseActivity(), OutputTaskCallback {

    private lateinit var fragmentCallback: FragmentCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frameLayout = FrameLayout(this)
        frameLayout.id = R.id.util_id_2
        setContentView(frameLayout)
        // After recreation the fragment manager restores the list, so it is looked up first.
        var fragment = supportFragmentManager.findFragmentByTag(TaskConstant.TAG_TASK_OUTPUT_TASK)
        if (fragment == null) {
            fragment = Fragment_OutputTask()
            supportFragmentManager.beginTransaction()
                .add(R.id.util_id_2, fragment, TaskConstant.TAG_TASK_OUTPUT_TASK).commit()
        }
        fragmentCallback = fragment as FragmentCallback
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && !fragmentCallback.fragmentKeyDown(keyCode, event)) {
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The host's main screen, still running underneath, opens task chats on this broadcast.
     */
    override fun openTaskChat(task: Task) {
        val intent = Intent(TaskBroadCastReceiver.TASK_BROADCAST_OPENTASK_CHAT)
        intent.setPackage(packageName)
        intent.putExtra(TaskConstant.KEY_TASK_GROUPCHATKEY, task.groupchat_key)
        intent.putExtra(TaskConstant.KEY_TASK_NAME, task.name)
        sendBroadcast(intent)
    }
}
