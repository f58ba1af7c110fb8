/*
 * Defines string identifiers for drive events: status changes, list reloads and refreshes, file,
 * trash and version results and errors, deletions and renames. The object holds only constants,
 * with no receiver logic, and every value is distinct.
 */
package com.privalia.outputdrive.util

object DriveBroadCastReceiver {
    const val DRIVE_STATUS_CHANGED = "drive_status_changed"
    const val DRIVE_RELOAD_LIST = "drive_reload_list"
    const val DRIVE_REFRESH_FILES = "drive_refresh_files"
    const val DRIVE_FILE_RECEIVED = "drive_file_received"
    const val DRIVE_FORCE_RELOAD = "drive_force_reload"
    const val DRIVE_FILE_SHARED_USERS_RECEIVED = "drive_file_shared_users_received"
    const val DRIVE_TRASH_FILE_RECEIVED = "drive_trash_file_received"
    const val DRIVE_VERSION_FILE_RECEIVED = "drive_version_file_received"
    const val DRIVE_FILE_ERROR = "drive_file_error"
    const val DRIVE_TRASH_FILE_ERROR = "drive_trash_file_error"
    const val DRIVE_VERSION_FILE_ERROR = "drive_version_file_error"
    /**
     * Unlike the other values here, this one carries the package prefix, so matching code must use
     * the constant rather than a bare name.
     */
    const val DRIVE_FILE_MODIFIED = "com.privalia.outputdrive.drive_file_modified"
    const val DRIVE_REFRESH_UPLOAD_LIST = "drive_refresh_upload_list"
    const val DRIVE_RELOAD_UPLOAD_LIST = "drive_reload_upload_list"
    const val DRIVE_FILE_DELETED = "drive_file_deleted"
    const val DRIVE_FOLDER_RENAMED = "drive_folder_renamed"
    const val DRIVE_FILE_RENAMED = "drive_file_renamed"
}
