package com.privalia.outputtaskkotlinlib.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.privalia.outputtaskkotlinlib.R

/**
 * Row of the approver / user spinner (layout_spinner_dropdown_user): avatar and name.
 */
class SpinnerUserHolder(view: View) {
    val imgViewAvatar: ImageView = view.findViewById(R.id.layout_spinner_dropdown_user_imgView_avatar)

    val txtViewName: TextView = view.findViewById(R.id.layout_spinner_dropdown_user_txtView_name)
}
