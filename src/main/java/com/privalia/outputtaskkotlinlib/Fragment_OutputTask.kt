package com.privalia.outputtaskkotlinlib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privalia.outputtaskkotlinlib.callbacks.FragmentCallback
import com.privalia.outputtaskkotlinlib.callbacks.OutputTaskCallback
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.general.OutputTaskHandler
import com.privalia.outputtaskkotlinlib.holder.TaskHolder
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask
import com.privalia.outputtaskkotlinlib.util.TaskBroadCastReceiver
import com.privalia.outputtaskkotlinlib.util.TaskConstant
import com.privalia.outputtaskkotlinlib.util.taskDueDateFutureFormat
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.BitmapUtil

/**
 * The Task tab: the user's tasks (source ""), filtered to all, assigned to me or created by me.
 * A tap edits a task, the box closes or reopens it, a long press offers its chat and delete.
 * The list reloads whenever the task data changes (TASK_BROADCAST_REFRESH_TASK_LIST); the toolbar
 * shows the sync state.
 */
class Fragment_OutputTask : Fragment(), FragmentCallback {

    private lateinit var toolbar: Toolbar
    private lateinit var txtViewEmpty: TextView
    private val adapter = TaskAdapter()
    private val tasks = ArrayList<Task>()
    private var filter = TaskConstant.ALL

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                TaskBroadCastReceiver.TASK_BROADCAST_REFRESH_TASK_LIST -> loadTasks()
                TaskBroadCastReceiver.TASK_BROADCAST_UPDATE_SYNCSTATUS -> updateSyncState()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL

        toolbar = Toolbar(context)
        toolbar.title = "Task"
        setUpMenu(toolbar.menu)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_ADD -> Activity_TaskEdit.Common.newTask(context, "", "",
                    OutputTask.getInstance().myUserId(), null, null, 0, "")
                MENU_SYNC -> OutputTask.getInstance().syncTask()
                MENU_ALL -> changeFilter(TaskConstant.ALL)
                MENU_ME -> changeFilter(TaskConstant.ME)
                MENU_MY -> changeFilter(TaskConstant.MY)
            }
            true
        }
        root.addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val frame = RelativeLayout(context)
        val recyclerView = RecyclerView(context)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        frame.addView(recyclerView, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        txtViewEmpty = TextView(context)
        txtViewEmpty.text = "No tasks"
        txtViewEmpty.gravity = Gravity.CENTER
        frame.addView(txtViewEmpty, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root.addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val intentFilter = IntentFilter()
        intentFilter.addAction(TaskBroadCastReceiver.TASK_BROADCAST_REFRESH_TASK_LIST)
        intentFilter.addAction(TaskBroadCastReceiver.TASK_BROADCAST_UPDATE_SYNCSTATUS)
        com.privalia.srimaxutility.Util.registerMyReceiver(context, receiver, intentFilter)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateSyncState()
        loadTasks()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            requireContext().unregisterReceiver(receiver)
        } catch (ignored: IllegalArgumentException) {
        }
    }

    /**
     * Back first returns from a filtered list to all tasks; only then the host handles it.
     */
    override fun fragmentKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && filter != TaskConstant.ALL) {
            changeFilter(TaskConstant.ALL)
            return false
        }
        return true
    }

    private fun setUpMenu(menu: Menu) {
        menu.add(Menu.NONE, MENU_ADD, 0, "Add").setIcon(R.drawable.icon_task_menu_add)
            .setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, MENU_SYNC, 1, "Sync")
        menu.add(Menu.NONE, MENU_ALL, 2, "All tasks")
        menu.add(Menu.NONE, MENU_ME, 3, "Assigned to me")
        menu.add(Menu.NONE, MENU_MY, 4, "Created by me")
    }

    private fun changeFilter(value: String) {
        filter = value
        toolbar.title = when (value) {
            TaskConstant.ME -> "Task - Assigned to me"
            TaskConstant.MY -> "Task - Created by me"
            else -> "Task"
        }
        loadTasks()
    }

    private fun updateSyncState() {
        toolbar.subtitle = when (OutputTaskHandler.instance.syncState()) {
            OutputTaskHandler.SyncState.Syncing -> "Syncing..."
            OutputTaskHandler.SyncState.Failed -> "Sync failed"
            else -> null
        }
    }

    private fun loadTasks() {
        AsyncLoadTasks(filter).execute()
    }

    private fun openTask(task: Task) {
        Activity_TaskEdit.Common.editTask(requireContext(), task.task_id, task.source, true, task.local_task_id,
            false, task.remoteServerId)
    }

    /**
     * A task not synced yet has no group chat on the server.
     */
    private fun openChat(task: Task) {
        if (task.isLocalTask()) {
            ActivityUtil.showDialog(requireContext(), "Chat Support enabled after task Synced with Server", "Info", "Ok")
            return
        }
        (activity as? OutputTaskCallback)?.openTaskChat(task)
    }

    private fun showTaskMenu(view: View, task: Task) {
        val popup = PopupMenu(requireContext(), view)
        popup.menu.add(Menu.NONE, MENU_CHAT, 0, "Chat")
        if (task.isEditable()) popup.menu.add(Menu.NONE, MENU_DELETE, 1, "Delete")
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_CHAT -> openChat(task)
                MENU_DELETE -> ActivityUtil.showConfirmationDialog(requireContext(), null, "Delete Task?",
                    "Delete", "Cancel") { _, _ -> Thread { task.delete() }.start() }
            }
            true
        }
        popup.show()
    }

    /**
     * Reads the tasks of the filter off the UI thread.
     */
    private inner class AsyncLoadTasks(private val filter: String) : CoroutineAsyncTask<Any, Any, ArrayList<Task>>() {
        override fun doInBackground(vararg params: Any?): ArrayList<Task> {
            val myUserId = OutputTask.getInstance().myUserId()
            val (where, args) = when (filter) {
                TaskConstant.ME -> "source = ? and assignee_id = ?" to arrayOf("", myUserId)
                TaskConstant.MY -> "source = ? and created_by = ?" to arrayOf("", myUserId)
                else -> "source = ?" to arrayOf("")
            }
            val list = ArrayList<Task>()
            val cursor = DatabaseAdapter.getInstance().getAllTask(where, args)
            if (cursor.moveToFirst()) {
                do {
                    list.add(Task().apply { bind(cursor) })
                } while (cursor.moveToNext())
            }
            cursor.close()
            return list
        }

        override fun onPostExecute(result: ArrayList<Task>?) {
            if (!isAdded || result == null) return
            tasks.clear()
            tasks.addAll(result)
            adapter.notifyDataSetChanged()
            txtViewEmpty.visibility = if (tasks.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private inner class TaskRowHolder(view: View) : TaskHolder(view) {

        val viewHolder = object : RecyclerView.ViewHolder(view) {}

        init {
            initializeViews()
        }

        override fun initializeViews() {
            chxbox_pbar.visibility = View.GONE
            chxbox.setOnClickListener {
                val closing = chxbox.isChecked
                chxbox.visibility = View.INVISIBLE
                chxbox_pbar.visibility = View.VISIBLE
                task.closeTask(closing) { }
            }
            viewHolder.itemView.setOnClickListener { openTask(task) }
            viewHolder.itemView.setOnLongClickListener {
                showTaskMenu(it, task)
                true
            }
        }

        override fun bindTask(task: Task) {
            this.task = task
            txtViewName.text = task.name
            chxbox.isChecked = task.is_closed
            chxbox.visibility = View.VISIBLE
            chxbox_pbar.visibility = View.GONE
            if (task.finish_date.isEmpty()) {
                txtViewDueDate.visibility = View.GONE
            } else {
                txtViewDueDate.visibility = View.VISIBLE
                txtViewDueDate.text = taskDueDateFutureFormat(task.localFinishDateMillis())
            }
            val projectName = if (task.isProjectTask()) task.getProjectDisplayName() else ""
            txtview_projectname.text = projectName
            txtview_projectname.visibility = if (projectName.isEmpty()) View.GONE else View.VISIBLE
            if (task.percentage_complete > 0) {
                layout_pbarprogressContainer.visibility = View.VISIBLE
                pbar_progress.progress = task.percentage_complete
                txtview_progress.text = "${task.percentage_complete}%"
            } else {
                layout_pbarprogressContainer.visibility = View.GONE
            }
            val avatar = if (task.assignee_id == 0L) null
            else OutputTask.getInstance().getAvatar(task.assignee_id.toString())
            imgview_assigneeavatar.setImageBitmap(if (avatar != null) BitmapUtil.getCroppedBitmap(avatar) else null)
        }
    }

    private inner class TaskAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = tasks.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            TaskRowHolder(createRow(parent.context)).viewHolder

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView.tag as TaskRowHolder).bindTask(tasks[position])
        }

        /**
         * One task row in code, with the ids TaskHolder looks up: close box (with its progress),
         * name, project, due date, progress bar and text, assignee avatar, divider.
         */
        private fun createRow(context: Context): View {
            val dp = context.resources.displayMetrics.density
            val pad = (8 * dp).toInt()
            val row = LinearLayout(context)
            row.orientation = LinearLayout.VERTICAL
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val line = LinearLayout(context)
            line.orientation = LinearLayout.HORIZONTAL
            line.gravity = Gravity.CENTER_VERTICAL
            line.setPadding(pad, pad, pad, pad)

            val boxFrame = RelativeLayout(context)
            val box = CheckBox(context)
            box.id = R.id.layout_task_chkbox
            boxFrame.addView(box)
            val boxProgress = ProgressBar(context, null, android.R.attr.progressBarStyleSmall)
            boxProgress.id = R.id.layout_task_pbar
            boxFrame.addView(boxProgress)
            line.addView(boxFrame)

            val texts = LinearLayout(context)
            texts.orientation = LinearLayout.VERTICAL
            texts.setPadding(pad, 0, pad, 0)
            val name = TextView(context)
            name.id = R.id.layout_task_lbl_name
            texts.addView(name)
            val project = TextView(context)
            project.id = R.id.layout_task_lbl_projectname
            texts.addView(project)
            val dueDate = TextView(context)
            dueDate.id = R.id.layout_task_lbl_duedate
            texts.addView(dueDate)
            val progressContainer = RelativeLayout(context)
            progressContainer.id = R.id.layout_task_pbar_container
            val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            progress.id = R.id.layout_task_pbar_view
            progress.max = 100
            progressContainer.addView(progress, RelativeLayout.LayoutParams((120 * dp).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
            val progressText = TextView(context)
            progressText.id = R.id.layout_task_txtview_progress
            val progressTextParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            progressTextParams.addRule(RelativeLayout.RIGHT_OF, R.id.layout_task_pbar_view)
            progressTextParams.leftMargin = pad
            progressContainer.addView(progressText, progressTextParams)
            texts.addView(progressContainer)
            line.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            val avatar = ImageView(context)
            avatar.id = R.id.layout_task_imgview_assigneeavatar
            line.addView(avatar, LinearLayout.LayoutParams((36 * dp).toInt(), (36 * dp).toInt()))
            row.addView(line)

            val divider = View(context)
            divider.id = R.id.layout_task_divider
            divider.setBackgroundColor(0x1F000000)
            row.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
            return row
        }
    }

    private companion object {
        const val MENU_ADD = 1
        const val MENU_SYNC = 2
        const val MENU_ALL = 3
        const val MENU_ME = 4
        const val MENU_MY = 5
        const val MENU_CHAT = 6
        const val MENU_DELETE = 7
    }
}
