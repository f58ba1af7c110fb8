/*
 * Keeps a user row's rounded avatar image and name text, both found once in the constructor.
 */
package com.privalia.outputdrive.viewholder

import android.view.View
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.privalia.outputdrive.R

class DriveUserHolder(view: View) {
    internal val imgView: RoundedImageView = view.findViewById<RoundedImageView>(R.id.layout_drive_user_imgview_avatar)
    internal val txtView: TextView = view.findViewById<TextView>(R.id.layout_drive_user_txtview_name)
}
