/*
 * Declares hooks that report progress, success, override prompts and failure messages.
 */
package com.privalia.outputdrive.callbacks

interface DriveFileStatusCallback {
    fun updateProgress(progress: Int)
    fun successfullyCompleted()
    fun showOverrideAlert(msg: String)
    fun failedToComplete(msg: String)
}
