/*
 * Declares one hook for showing an alert about an existing local file record.
 */
package com.privalia.outputdrive.callbacks

import com.privalia.outputdrive.database.model.DriveFileLocal

interface DriveFileExistsCallback {
    fun showExistsAlert(driveFileLocal: DriveFileLocal)
}
