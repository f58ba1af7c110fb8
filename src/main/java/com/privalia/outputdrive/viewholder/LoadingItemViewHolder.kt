/*
 * Keeps the progress bar of a loading row, found once at construction.
 */
package com.privalia.outputdrive.viewholder

import android.view.View
import android.widget.ProgressBar
import com.privalia.outputdrive.R

class LoadingItemViewHolder(view: View) {
    internal val progressBar: ProgressBar = view.findViewById<ProgressBar>(R.id.layout_drive_loading_item_pbar)
}
