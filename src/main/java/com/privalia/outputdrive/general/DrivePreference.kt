/*
 * Holds preference keys for the drive sort settings and the selected project.
 */
package com.privalia.outputdrive.general

object DrivePreference {
    const val PREF_DRIVE_SORT_BY_CATEGORY = "pref_drive_sortby_category)"
    const val PREF_DRIVE_SORT_BY_TYPE = "pref_drive_sortby_type"
    const val PREF_DRIVE_SELECTED_PROJECT = "pref_drive_selected_project"
}
