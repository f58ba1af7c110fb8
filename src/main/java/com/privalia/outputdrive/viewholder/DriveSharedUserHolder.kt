/*
 * Holds the avatar, delete icon, name and role views of a shared-user row, each looked up once
 * from the given view.
 */
package com.privalia.outputdrive.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.privalia.outputdrive.R

open class DriveSharedUserHolder(view: View) {
    /**
     * The avatar and delete views are var, so a caller may replace them after construction; the
     * name and role views stay fixed.
     */
    internal var imgViewAvatar: RoundedImageView = view.findViewById<RoundedImageView>(R.id.layout_drive_sharedusers_row_imgview_avatar)
    internal var imgViewDelete: ImageView = view.findViewById<ImageView>(R.id.layout_drive_sharedusers_row_imgview_delete)
    internal val txtViewName: TextView = view.findViewById<TextView>(R.id.layout_drive_sharedusers_row_txtview_name)
    internal val txtViewRole: TextView = view.findViewById<TextView>(R.id.layout_drive_sharedusers_row_txtview_role)
}
