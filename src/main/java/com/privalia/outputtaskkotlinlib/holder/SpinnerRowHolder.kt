package com.privalia.outputtaskkotlinlib.holder

import android.view.View
import android.widget.TextView

import com.privalia.outputtaskkotlinlib.R

/**
 * Row of the leave type spinner (layout_spinner_dropdown): a colour dot and the type name.
 */
class SpinnerRowHolder(view: View) {
    /**
     * Dot showing the leave type's colour
     */
    val viewColor: View = view.findViewById(R.id.layout_spinner_dropdown_view_color)

    /**
     * Leave type name
     */
    val txtViewName: TextView = view.findViewById(R.id.layout_spinner_dropdown_txtView_name)
}
