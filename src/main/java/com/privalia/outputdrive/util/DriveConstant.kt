/*
 * Gathers shared string constants for the drive module: tags, two separator symbols, a date-time
 * pattern and keys for passing drive file and user details.
 */
package com.privalia.outputdrive.util

object DriveConstant {
    /**
     * Each TAG_ value equals its own constant name.
     */
    const val TAG_DRIVE = "TAG_DRIVE"
    const val TAG_DRIVE_RECENT = "TAG_DRIVE_RECENT"
    const val TAG_DRIVE_SHARED_USERS = "TAG_DRIVE_SHARED_USERS"
    const val TAG_DRIVE_TRASH = "TAG_DRIVE_TRASH"
    const val TAG_DRIVE_CACHE = "TAG_DRIVE_CACHE"
    const val TAG_DRIVE_FILE_VIEWER = "TAG_DRIVE_FILE_VIEWER"
    const val TAG_DRIVE_FILE_VERSIONS = "TAG_DRIVE_FILE_VERSIONS"
    /**
     * Holds two pipe characters, not one; if used as a regular expression, each pipe must be
     * escaped, since a bare pipe means alternation.
     */
    const val VERTICAL_BAR = "||"
    const val SYMBOL_ONE = "<<"
    /**
     * In the usual Java date-format letters, HH is a 24-hour clock, MM is months and mm is
     * minutes, so swapping their case changes the field.
     */
    const val PATTERN_1 = "yyyy-MM-dd HH:mm:ss"
    /**
     * Every KEY_ value below shares one package-style prefix followed by a distinct suffix.
     */
    const val KEY_DRIVE_FILE_KEY = "com.privalia.outputdrive.driveFileKey"
    const val KEY_DRIVE_FILE_MODIFIED_DATE = "com.privalia.outputdrive.modifiedDate"
    const val KEY_DRIVE_FILE_NAME = "com.privalia.outputdrive.driveFileName"
    const val KEY_DRIVE_VERSION_FILE_NAME = "com.privalia.outputdrive.versionFileName"
    const val KEY_DRIVE_FILE_CREATED_NAME = "com.privalia.outputdrive.driveFileCreatedName"
    const val KEY_DRIVE_FILE_ROLE = "com.privalia.outputdrive.driveFileRole"
    const val KEY_DRIVE_VERSION_KEY = "com.privalia.outputdrive.driveVersionKey"
    const val KEY_DRIVE_MSG = "com.privalia.outputdrive.message"
    const val KEY_DRIVE_NAME = "com.privalia.outputdrive.driveName"
    const val KEY_DRIVE_FILE_REMOTE_SERVER_ID = "com.privalia.outputdrive.driveFileRemoteServerId"
    const val KEY_DRIVE_DISPLAY_NAME = "com.privalia.outputdrive.displayName"
    const val KEY_DRIVE_CREATED_BY = "com.privalia.outputdrive.driveCreatedBy"
    const val KEY_DRIVE_PATH = "com.privalia.outputdrive.drivePath"
    const val KEY_DRIVE_JID = "com.privalia.outputdrive.driveJid"
    const val KEY_DRIVE_LOCAL_FILE_PATH = "com.privalia.outputdrive.localFilePath"
    const val KEY_SHOW_FILE_PICKER = "com.privalia.outputdrive.showFilePicker"
    const val KEY_DRIVE_PICKER = "com.privalia.outputdrive.drivePicker"
}
