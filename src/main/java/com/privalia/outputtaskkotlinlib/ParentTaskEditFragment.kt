package com.privalia.outputtaskkotlinlib

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager

import com.privalia.outputtaskkotlinlib.classmodel.Attachment
import com.privalia.outputtaskkotlinlib.database.model.TaskEditProperties
import com.privalia.outputtaskkotlinlib.general.TaskRepeat
import com.privalia.outputtaskkotlinlib.holder.TaskAttachmentHolder
import com.privalia.outputtaskkotlinlib.util.CoroutineAsyncTask
import com.privalia.outputtaskkotlinlib.util.TaskBroadCastReceiver
import com.privalia.outputtaskkotlinlib.util.TaskConstant
import com.privalia.outputtaskkotlinlib.util.extToBool
import com.privalia.outputtaskkotlinlib.util.extToInt
import com.privalia.outputtaskkotlinlib.util.gmtToLocalDateTime
import com.privalia.outputtaskkotlinlib.util.dateToGMTString
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.FileUtil

import java.io.File
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle

/**
 * Base of the task and meeting editors (layout_task_edit). It owns the edited task, the
 * attachment list (shown, downloaded, picked and uploaded here), and the all-day and repeat
 * choices, which it adds below the due date row.
 */
abstract class ParentTaskEditFragment : ParentFragment() {

    lateinit var task: TaskEditProperties

    /**
     * False until the editor has its task (a stored task may be missing).
     */
    fun isTaskLoaded(): Boolean = ::task.isInitialized

    /**
     * False for a task the user may only look at.
     */
    var editable = true

    var recyclerView: RecyclerView? = null
    var attachmentRecyclerAdapter: AttachmentAdapter? = null

    /**
     * The task's attachments, including files picked but not uploaded yet (fileUpload).
     */
    val listAttachments: ArrayList<Attachment>
        get() = if (::task.isInitialized) task.getAttachments() else ArrayList()

    private var checkBoxAllDay: CheckBox? = null
    private var spinnerRepeat: Spinner? = null
    private var repeatAdapter: ArrayAdapter<String>? = null

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || !::task.isInitialized) return
            val groupChatKey = intent.getStringExtra(TaskConstant.KEY_TASK_ATTACHMENT_GC_KEY)
            if (groupChatKey != task.groupchat_key) return
            when (intent.action) {
                TaskBroadCastReceiver.TASK_BROADCAST_ATTACHMENT_REFRESH -> attachmentRecyclerAdapter?.notifyDataSetChanged()
                TaskBroadCastReceiver.TASK_BROADCAST_ATTACHMENT_DOWNLOAD_FAILED -> {
                    attachmentRecyclerAdapter?.notifyDataSetChanged()
                    ActivityUtil.showToastMessageAsCenter(getMyActivity(),
                        "Download failed: ${intent.getStringExtra(TaskConstant.KEY_TASK_ATTACHMENT_MSG)}")
                }
            }
        }
    }

    /**
     * Stores the task: a new one is inserted and sent, a changed one updated and sent.
     */
    abstract fun saveTask()

    /**
     * Shows the task's start and finish date again (after all-day or repeat changed them).
     */
    abstract fun updateDisplayStartAndFinishDate()

    /**
     * Subclasses call this last, from their own onCreateView: it listens for attachment
     * downloads of the edited task.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val filter = IntentFilter()
        filter.addAction(TaskBroadCastReceiver.TASK_BROADCAST_ATTACHMENT_REFRESH)
        filter.addAction(TaskBroadCastReceiver.TASK_BROADCAST_ATTACHMENT_DOWNLOAD_FAILED)
        com.privalia.srimaxutility.Util.registerMyReceiver(getMyActivity(), receiver, filter)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            getMyActivity().unregisterReceiver(receiver)
        } catch (ignored: IllegalArgumentException) {
        }
    }

    /**
     * Adds the all-day box and the repeat choice under the due date row of layout_task_edit.
     */
    fun setUpOtherView(view: View) {
        val dueDateRow = view.findViewById<View>(R.id.layout_task_edit_view_duedate)
        val parent = dueDateRow.parent as LinearLayout
        var index = parent.indexOfChild(dueDateRow) + 1
        val context = getMyActivity()

        val allDay = CheckBox(context)
        allDay.text = "All day"
        allDay.setOnCheckedChangeListener { _, checked ->
            if (::task.isInitialized && editable && task.duration.extToBool() != checked) {
                task.duration = checked.extToInt()
                updateDisplayStartAndFinishDate()
            }
        }
        parent.addView(allDay, index++, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        checkBoxAllDay = allDay

        val repeat = Spinner(context)
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ArrayList())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        repeat.adapter = adapter
        repeat.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (!::task.isInitialized || !editable) return
                val taskRepeat = TaskRepeat.values()[position]
                if (task.repeat != taskRepeat.repeatValue) {
                    task.repeat = taskRepeat.repeatValue
                    task.finish_date = updateDateForRepeat(task.start_date, task.finish_date)
                    updateDisplayStartAndFinishDate()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        parent.addView(repeat, index, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        spinnerRepeat = repeat
        repeatAdapter = adapter
    }

    /**
     * Fills the parts this class owns; subclasses call it after their own fields.
     */
    open fun fillData() {
        checkBoxAllDay?.let {
            it.isChecked = task.duration.extToBool()
            it.isEnabled = editable
        }
        spinnerRepeat?.isEnabled = editable
        updateRepeatItems()
        attachmentRecyclerAdapter?.notifyDataSetChanged()
    }

    /**
     * The repeat names depend on the start day ("Weekly on Monday", "Monthly on 12").
     */
    fun updateRepeatItems() {
        val adapter = repeatAdapter ?: return
        if (!::task.isInitialized) return
        val start = if (task.start_date.isEmpty()) null
        else gmtToLocalDateTime(task.start_date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        adapter.clear()
        TaskRepeat.values().forEach {
            val day = when {
                start == null -> ""
                it == TaskRepeat.EveryWeek -> start.dayOfWeek.getDisplayName(TextStyle.FULL, java.util.Locale.ENGLISH)
                it == TaskRepeat.EveryMonth -> start.dayOfMonth.toString()
                it == TaskRepeat.EveryYear -> start.format(DateTimeFormatter.ofPattern("dd MMM"))
                else -> ""
            }
            adapter.add(if (day.isEmpty()) it.readableName() else it.readableName(day))
        }
        adapter.notifyDataSetChanged()
        spinnerRepeat?.setSelection(TaskRepeat.repeatFromValue(task.repeat).ordinal)
    }

    /**
     * A repeating event starts and ends on one day: date keeps its time of day but moves to the
     * day of reference. Without repeat, or with either date empty, date comes back unchanged.
     */
    fun updateDateForRepeat(reference: String, date: String): String {
        if (!::task.isInitialized || task.repeat == TaskRepeat.DoesNotRepeat.repeatValue ||
            reference.isEmpty() || date.isEmpty()) return date
        val format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        val referenceDate = gmtToLocalDateTime(reference, format).toLocalDate()
        val time = gmtToLocalDateTime(date, format).toLocalTime()
        return dateToGMTString(referenceDate.atTime(time), format)
    }

    /**
     * Lets the user pick any file; the result comes back to onActivityResult with requestCode.
     */
    fun openFilePicker(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(Intent.createChooser(intent, "Select a file"), requestCode)
    }

    /**
     * A picked file is copied into the task's attachment folder and marked for upload; it is sent
     * when the task is saved.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null || !::task.isInitialized) return
        val context = getMyActivity()
        val name = FileUtil.queryName(context.contentResolver, uri)
        if (listAttachments.any { it.filename == name }) {
            ActivityUtil.showToastMessageAsCenter(context, resources.getString(R.string.task_already_added))
            return
        }
        val folder = File(task.attachmentPath())
        folder.mkdirs()
        val path = FileUtil.parseFile(context, uri, name, folder.absolutePath) ?: return
        val attachment = Attachment(path, task.groupchat_key)
        attachment.fileUpload = true
        task.addAttachment(attachment)
        attachmentRecyclerAdapter?.notifyDataSetChanged()
    }

    /**
     * Attachment chips: name, a progress bar while the file is being downloaded, and a remove
     * icon for editable tasks. A tap opens a file that is on the device.
     */
    inner class AttachmentAdapter : RecyclerView.Adapter<AttachmentAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val holder = TaskAttachmentHolder(view)
        }

        /**
         * One row in code: progress, file name, remove icon, with the ids TaskAttachmentHolder
         * looks up.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val context = parent.context
            val padding = (8 * context.resources.displayMetrics.density).toInt()
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(padding, padding / 2, padding, padding / 2)
            val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleSmall)
            progressBar.id = R.id.layout_task_attachment_pbar_progress
            row.addView(progressBar)
            val name = TextView(context)
            name.id = R.id.layout_task_attachment_txtview_name
            name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_attachment, 0, 0, 0)
            name.compoundDrawablePadding = padding / 2
            name.setPadding(padding / 2, 0, padding / 2, 0)
            row.addView(name)
            val remove = ImageView(context)
            remove.id = R.id.layout_task_attachment_imgview_others
            remove.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            row.addView(remove, LinearLayout.LayoutParams(padding * 3, padding * 3))
            row.layoutParams = FlexboxLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return ViewHolder(row)
        }

        override fun getItemCount(): Int = listAttachments.size

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val attachment = listAttachments[position]
            val holder = viewHolder.holder
            holder.txtViewName.text = attachment.filename
            val downloading = !attachment.isAvailable && OutputTask.getInstance().isPendingAttachment(attachment)
            holder.pBarProgress.visibility = if (downloading) View.VISIBLE else View.GONE
            holder.imgViewOthers.visibility = if (editable) View.VISIBLE else View.GONE
            holder.imgViewOthers.setOnClickListener {
                task.removeAttachment(attachment)
                notifyDataSetChanged()
            }
            viewHolder.itemView.setOnClickListener {
                if (attachment.isAvailable) {
                    try {
                        startActivity(FileUtil.openFile(getMyActivity(), attachment.file, false))
                    } catch (e: android.content.ActivityNotFoundException) {
                        ActivityUtil.showDialog(getMyActivity(), "Please install an application to open the file.", "Info", "Ok")
                    }
                } else if (!OutputTask.getInstance().isPendingAttachment(attachment)) {
                    OutputTask.getInstance().downloadAttachment(attachment)
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Loads the task's attachments and asks the server for those not on the device yet.
     */
    inner class AsyncAttachmentLoader : CoroutineAsyncTask<Any, Any, Boolean>() {
        override fun doInBackground(vararg params: Any?): Boolean {
            val outputTask = OutputTask.getInstance()
            listAttachments.filter { !it.isAvailable && !it.fileUpload && !outputTask.isPendingAttachment(it) }
                .forEach { outputTask.downloadAttachment(it) }
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            attachmentRecyclerAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Uploads the picked files one after the other, then saves the task. When an upload fails
     * the task is not saved and the user is told.
     */
    inner class AttachmentWriter : CoroutineAsyncTask<Any, Any, Boolean>() {
        override fun onPreExecute() {
            showLoadingTransparentView(getMyActivity())
        }

        override fun doInBackground(vararg params: Any?): Boolean {
            val outputTask = OutputTask.getInstance()
            for (attachment in listAttachments.filter { it.fileUpload }) {
                if (!outputTask.uploadAttachment(attachment)) return false
                attachment.fileUpload = false
            }
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            dismissLoadingTransparentView()
            if (result == true) {
                saveTask()
            } else {
                ActivityUtil.showDialog(getMyActivity(), "The attachment could not be sent. Please try again.", "Info", "Ok")
            }
        }
    }
}
