/*
 * Looks up the name, detail, thumbnail and option views of a drive file row once at construction,
 * so callers reuse them without repeated findViewById calls.
 */
package com.privalia.outputdrive.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.privalia.outputdrive.R

open class DriveFileHolder(view: View) {
    internal val txtViewName: TextView = view.findViewById<TextView>(R.id.layout_drive_file_txtview_name)
    internal val txtViewDetail: TextView = view.findViewById<TextView>(R.id.layout_drive_file_txtview_detail)
    internal val imgViewThumb: ImageView = view.findViewById<ImageView>(R.id.layout_drive_file_imgview_thumb)
    internal val imgViewOption: ImageView = view.findViewById<ImageView>(R.id.layout_drive_file_imgview_option)
}
