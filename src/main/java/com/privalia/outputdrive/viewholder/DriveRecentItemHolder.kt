/*
 * Caches the views of a recent-item row: thumbnail, title, detail and option, plus an upload icon,
 * a CircularProgressIndicator and an upload-status icon. All of them are resolved once in the
 * constructor.
 */
package com.privalia.outputdrive.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.privalia.outputdrive.R

open class DriveRecentItemHolder(view: View) {
    internal val imgViewThumb: ImageView = view.findViewById<ImageView>(R.id.layout_drive_recent_item_imgview_thumb)
    internal val txtViewTitle: TextView = view.findViewById<TextView>(R.id.layout_drive_recent_item_txtview_name)
    internal val txtViewDetail: TextView = view.findViewById<TextView>(R.id.layout_drive_recent_item_txtview_detail)
    internal val imgViewOption: ImageView = view.findViewById<ImageView>(R.id.layout_drive_recent_item_imgview_option)
    internal val imgViewUpload: ImageView = view.findViewById<ImageView>(R.id.layout_drive_recent_item_imgview_upload)
    /**
     * The fields are declared non-null, so if the inflated layout lacks any of these ids,
     * construction throws a NullPointerException rather than storing null.
     */
    internal val pBar: CircularProgressIndicator = view.findViewById<CircularProgressIndicator>(R.id.layout_drive_recent_item_pbar)
    internal val imgViewUploadStatus: ImageView = view.findViewById<ImageView>(R.id.layout_drive_recent_item_imgview_uploadstatus)
}
