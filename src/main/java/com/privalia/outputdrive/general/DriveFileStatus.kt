/*
 * Tracks a drive file's upload progress, from none to done or failed.
 */
package com.privalia.outputdrive.general

enum class DriveFileStatus {
    None,
    UploadWaiting,
    Uploading,
    UploadDone,
    UploadFailed;

    companion object {
        /**
         * Maps by ordinal, so 2 gives Uploading; values outside 0 to 4 throw.
         */
        fun fromInt( value: Int): DriveFileStatus {
            return values()[value]
        }
    }
}
