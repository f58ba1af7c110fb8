/*
 * Keeps a path entry's name text and exposes the row view itself as view.
 */
package com.privalia.outputdrive.viewholder

import android.view.View
import android.widget.TextView
import com.privalia.outputdrive.R

open class PathViewHolder(val view: View) {
    internal val txtViewName: TextView = view.findViewById<TextView>(R.id.layout_drive_pathview_txtview_name)
}
