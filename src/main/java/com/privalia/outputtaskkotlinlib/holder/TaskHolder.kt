package com.privalia.outputtaskkotlinlib.holder

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.privalia.outputtaskkotlinlib.R
import com.privalia.outputtaskkotlinlib.database.model.Task

/**
 * Subclasses supply initializeViews and bindTask. All child views are found once at construction.
 * Task is lateinit, so reading it before it is assigned throws
 * UninitializedPropertyAccessException.
 */
abstract class TaskHolder(view : View) {

    /**
     * Checkbox
     */
    val chxbox : CheckBox = view.findViewById(R.id.layout_task_chkbox)

    /**
     * Task Name
     */
    val txtViewName : TextView = view.findViewById(R.id.layout_task_lbl_name)

    /**
     * Task Due Date
     */
    val txtViewDueDate : TextView = view.findViewById(R.id.layout_task_lbl_duedate)

    /**
     * Progress bar of the checkbox
     */
    val chxbox_pbar : ProgressBar = view.findViewById(R.id.layout_task_pbar)

    /**
     * Assignee avatar in task
     */
    val imgview_assigneeavatar : ImageView = view.findViewById(R.id.layout_task_imgview_assigneeavatar)

    /**
     * Progress bar representing the progress data
     */
    val pbar_progress : ProgressBar = view.findViewById(R.id.layout_task_pbar_view)

    /**
     * TextView showing the progress in text
     */
    val txtview_progress : TextView = view.findViewById(R.id.layout_task_txtview_progress)

    /**
     * Container for progress bar
     */
    val layout_pbarprogressContainer : RelativeLayout = view.findViewById(R.id.layout_task_pbar_container)

    /**
     * Project Name
     */
    val txtview_projectname : TextView = view.findViewById(R.id.layout_task_lbl_projectname)

    /**
     * Task Divider
     */
    val view_divider : View = view.findViewById(R.id.layout_task_divider)

    /**
     * Current Task
     */
    lateinit var task: Task

    /**
     * Runs after every lookup above, in declaration order. The tag lets code holding only the row
     * View get this holder back; setting another tag replaces it.
     */
    init {
        view.tag = this
    }

    /**
     * Initialize default views
     */
    abstract fun initializeViews()

    /**
     * Bind Task data to views
     */
    abstract fun bindTask(task : Task)
}
