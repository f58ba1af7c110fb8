package com.privalia.outputdrive.util

import com.privalia.outputdrive.R
import com.privalia.srimaxutility.AttachmentType

/*
Check file is a picture if so get respective thumbnail img for displaying with use of extension
*/
fun miniThumb(ext: String): Int {
    return when {
        AttachmentType.isPhoto(ext) -> R.drawable.icon_drive_mini_thumb_pic
        else -> R.drawable.icon_drive_mini_thumb_txt
    }
}

/*
Remove last directory from the give path
*/
fun removeLastDirectoryFromDrivePath(drivePath: String): String {
    // Drive paths use a backslash separator: "a\b\c" gives "a\b", and a path without one gives "".
    val lastDirIndex = drivePath.lastIndexOf("\\")
    return if (lastDirIndex == -1) ""
    else drivePath.substring(0, lastDirIndex)
}

/*
Check whether folder name for creating new folder is valid or not
*/
fun String.isFolderNameValid(maxLength: Int): Boolean {
    // The length must be strictly below maxLength, so with 20 a name of up to 19 characters
    // passes. An empty name passes too.
    return if (length < maxLength) {
        val invalidCharacters =
            charArrayOf('/', '\n', '\r', '\t', '\u0000', '`', '?', '*', '\\', '<', '>', '|', '\"', ':')
        // x counts how many distinct forbidden characters occur, and any count above zero rejects
        // the name.
        val x = invalidCharacters.filter {
            contains(it)
        }.size
        x == 0
    } else false
}
