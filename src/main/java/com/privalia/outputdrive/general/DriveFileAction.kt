/*
 * Groups the string keys that name drive actions: renaming, folder creation, restore, version
 * restore, sharing, and the choices offered when a duplicate name is met.
 */
package com.privalia.outputdrive.general

object DriveFileAction {

    const val RENAME_FILE = "renamefile"
    const val RENAME_FOLDER = "renamefolder"

    const val CREATE_FOLDER = "createfolder"

    //-- File operation
    const val RESTORE = "restore"

    //-- Version actions
    const val VERSION_RESTORE = "versionrestore"

    // -- Share actions
    const val SHARED_USERS = "sharedusers"
    const val ADD_SHARED_USERS = "addsharedusers"
    const val ADD_NEW_SHARED_USERS = "addnewsharedusers"

    // -- Duplicate actions
    const val KEEP = "keep"
    const val REPLACE = "replace"
    const val CANCEL = "cancel"
}
