/*
 * Renames a DriveFile to newName in the background with a loading view up, then shows the returned
 * message or the error's text as a toast. On success it broadcasts a rename event whose shape
 * depends on whether the item is a folder, so open lists can update in place. The view and file
 * fields are set in onPreExecute and doInBackground, and onPostExecute depends on both.
 */
package com.privalia.outputdrive.general

import android.app.Activity
import android.content.Intent
import com.privalia.outputdrive.model.DriveFile
import com.privalia.outputdrive.util.CoroutineAsyncTask
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.LoadingAlertView

class AsyncRename(val activity: Activity, val newName: String): CoroutineAsyncTask<DriveFile, Unit, Result<String>>() {
    private lateinit var loadingAlertView: LoadingAlertView
    private lateinit var driveFile: DriveFile

    override fun onPreExecute() {
        super.onPreExecute()
        loadingAlertView = LoadingAlertView(activity)
        loadingAlertView.show()
    }

    override fun doInBackground(vararg params: DriveFile?): Result<String>? {
        if (params[0] != null) {
            driveFile = params[0] as DriveFile
            return driveFile.rename(newName)
        }

        return null
    }

    override fun onPostExecute(result: Result<String>?) {
        super.onPostExecute(result)
        loadingAlertView.dismiss()

        result?.let {
            val msg = if(it.isSuccess) {
                // Folders are identified by their server directory path and files by their key;
                // both intents then get the new name added below.
                val intent = if(driveFile.isFolder()) {
                    Intent("drive_folder_renamed").apply {
                        putExtra("com.privalia.outputdrive.drivePath", driveFile.directoryPathInServer())
                    }
                }
                else {
                    Intent("drive_file_renamed").apply {
                        putExtra("com.privalia.outputdrive.driveFileKey", driveFile.fileKey)
                    }
                }

                intent.putExtra("com.privalia.outputdrive.driveFileName", newName)
                activity.sendBroadcast(intent)

                it.getOrNull() as String
            } else {
                it.exceptionOrNull()!!.localizedMessage
            }

            ActivityUtil.showToastMessage(activity, msg)
        }
    }

}
