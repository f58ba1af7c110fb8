package com.privalia.outputtaskkotlinlib.holder

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.privalia.outputtaskkotlinlib.R
import com.privalia.outputtaskkotlinlib.database.model.TimeDetail

/**
 * Item holder for time entry list item
 */
open class TimeEntryHolder(view: View) {

    /**
     * [FrameLayout] for from picker
     */
    val viewFrom : FrameLayout = view.findViewById(R.id.layout_ot_time_from)

    /**
     * [FrameLayout] for to picker
     */
    val viewTo : FrameLayout = view.findViewById(R.id.layout_ot_time_to)

    /**
     * [TextView] showing time in from picker
     */
    val txtViewFrom : TextView = view.findViewById(R.id.layout_ot_time_txtView_from)

    /**
     * [TextView] showing time in to picker
     */
    val txtViewTo : TextView = view.findViewById(R.id.layout_ot_time_txtView_to)

    /**
     * [ImageView] to delete entry
     */
    val imgViewClose : ImageView = view.findViewById(R.id.layout_ot_time_imgView_delete)

    /**
     * [TimeDetail] having data in this layout
     */
    internal var timeDetail : TimeDetail? = null

    /**
     * The tag lets code holding only the row View get back this holder and its timeDetail, which
     * stays null until assigned. Setting another tag on the view replaces it.
     */
    init {
        view.tag = this
    }
}
