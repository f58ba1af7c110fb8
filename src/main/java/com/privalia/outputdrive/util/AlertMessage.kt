/*
 * Holds the fixed user-facing texts for dialogs and toasts as top-level constants, so every screen
 * shows the same wording. The values are plain English literals with no formatting placeholders,
 * so callers show them as they are.
 */
package com.privalia.outputdrive.util

const val RENAME = "Rename"
const val NEW_FOLDER = "New folder"
const val FOLDER_RENAMED = "Folder renamed."
const val FILE_RENAMED = "File renamed."
const val ENTER_THE_NAME = "Enter the name"
const val FOLDER_CREATED = "Folder created."
const val SUCCESS = "Success"
const val READ_ONLY = "Read only"
const val NOT_SAVED_TO_RECEIVED_FILES = "Not Saved to received files."
const val SAVED_TO_RECEIVED_FILES = "Saved to received files."
const val NOT_ALLOWED_TO_CREATE_FOLDER = "Not allowed to create folder."
const val ALREADY_ADDED = "Already added."
const val DELETED_SUCCESSFULLY = "Deleted Successfully."
const val DRIVE_FILE_NOT_EXISTS = "Drive file not exists"
const val FILE_NOT_FOUND = "File not found"
const val FOLDER_NAME_NOT_VALID = "Name not valid!"
const val PERMISSION_DENIED = "Permission denied."
const val PLEASE_WAIT_FILE_IS_UPLOADING = "Please wait, File is uploading. . ."
const val CAN_NOT_REMOVE_FILE = "File is in progress. So can not remove file."
const val NO_CACHE_DOCUMENTS = "No Cache Documents"
const val CLEAR_CACHE = "Clear Cache"
const val DOCUMENT_CACHE_WILL_BE_CLEARED = "Document cache will be cleared."
const val RESTORED = "Restored"
const val DOCUMENT_CACHE_CLEARED = "Document cache cleared."
