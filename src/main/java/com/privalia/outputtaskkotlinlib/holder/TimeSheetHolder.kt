package com.privalia.outputtaskkotlinlib.holder

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.privalia.outputtaskkotlinlib.R

/**
 * Holder for time sheet list item
 */
abstract class TimeSheetHolder(view : View) {

    /**
     * Vertical bar [View] of the entry
     */
    val vBarView : View = view.findViewById(R.id.layout_ot_timeSheet_vBar)

    /**
     * [TextView] showing the name
     */
    val txtViewName : TextView = view.findViewById(R.id.layout_ot_timeSheet_txtView_name)

    /**
     * [TextView] showing the number to be displayed in list item
     */
    val txtViewNumber : TextView = view.findViewById(R.id.layout_ot_timeSheet_txtView_code)

    /**
     * Name of the project for this time entry
     */
    val txtViewProject : TextView = view.findViewById(R.id.layout_ot_timeSheet_txtView_project)

    /**
     * [TextView] to hold the type of this time entry
     */
    val txtViewType : TextView = view.findViewById(R.id.layout_ot_timeSheet_txtView_type)

    /**
     * [TextView] to hold the notes for this time entry
     */
    val txtViewNotes : TextView = view.findViewById(R.id.layout_ot_timeSheet_txtView_notes)

    /**
     * [ProgressBar] showing the percentage for time
     */
    val progressBar : ProgressBar = view.findViewById(R.id.layout_ot_timeSheet_pBar)

    /**
     * [TextView] showing progress percentage
     */
    val progressText : TextView = view.findViewById(R.id.layout_ot_timeSheet_txtView_progress)
    /**
     * [ImageView] represent clock for time
     */
    val imgViewClock : ImageView = view.findViewById(R.id.layout_ot_timeSheet_imgView_clock)
    /**
     * [android.widget.FrameLayout] Container for [progressBar]
     */
    val pBarView : FrameLayout = view.findViewById(R.id.layout_ot_timeSheet_pBarView)

    /**
     * [android.widget.LinearLayout] Container for time
     */
    val viewTime : LinearLayout = view.findViewById(R.id.layout_ot_timeSheet_viewTime)
    /**
     * [TextView] showing time
     */
    val txtViewTime : TextView = view.findViewById(R.id.layout_ot_timeSheet_txtView_time)

    /**
     * Runs after all the lookups above, since Kotlin runs initializers and init blocks in
     * declaration order. The tag lets code holding only the row View get this holder back instead
     * of searching for the views again. This runs in the base constructor, so a subclass holder
     * can be reached through the tag before its own properties are set. Another tag set on the
     * view replaces it.
     */
    init {
        view.tag = this
    }
}
