package com.privalia.outputtaskkotlinlib.holder

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.privalia.outputtaskkotlinlib.R

/**
 * Holder for task attachment list item
 */
class TaskAttachmentHolder(view: View) {

    /**
     * Holds [TextView][android.widget.TextView] showing File name
     */
    var txtViewName : TextView = view.findViewById(R.id.layout_task_attachment_txtview_name)

    /**
     * [ProgressBar][android.widget.ProgressBar] for progress of the attachment
     */
    var pBarProgress : ProgressBar = view.findViewById(R.id.layout_task_attachment_pbar_progress)

    /**
     * ImageView for other content of the attachment item
     */
    var imgViewOthers : ImageView = view.findViewById(R.id.layout_task_attachment_imgview_others)

}
