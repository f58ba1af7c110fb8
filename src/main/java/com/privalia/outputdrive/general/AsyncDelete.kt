/*
 * Deletes one DriveFile in the background behind a loading view, then shows the message from the
 * returned Result as a toast. On success it also broadcasts "drive_file_deleted" with the file key
 * so listeners can drop that entry. onPreExecute must run before onPostExecute, which dismisses
 * the view it built.
 */
package com.privalia.outputdrive.general

import android.app.Activity
import android.content.Intent
import com.privalia.outputdrive.model.DriveFile
import com.privalia.outputdrive.util.CoroutineAsyncTask
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.LoadingAlertView

class AsyncDelete(val activity: Activity): CoroutineAsyncTask<DriveFile, Unit, Result<String>>() {

    private lateinit var loadingAlertView: LoadingAlertView
    private lateinit var driveFile: DriveFile

    override fun onPreExecute() {
        super.onPreExecute()
        loadingAlertView = LoadingAlertView(activity)
        loadingAlertView.show()
    }

    override fun doInBackground(vararg params: DriveFile?): Result<String>? {
        if (params[0] != null) {
            // Kept in a field because onPostExecute needs the file key, and it is always assigned
            // when a non-null result comes back.
            driveFile = params[0] as DriveFile
            return driveFile.delete()
        }

        return null
    }

    override fun onPostExecute(result: Result<String>?) {
        super.onPostExecute(result)
        loadingAlertView.dismiss()

        result?.let {
            val msg = if(it.isSuccess) {
                val intent = Intent("drive_file_deleted")
                intent.putExtra("com.privalia.outputdrive.driveFileKey", driveFile.fileKey)
                activity.sendBroadcast(intent)

                it.getOrNull() as String
            } else {
                it.exceptionOrNull()!!.localizedMessage
            }

            ActivityUtil.showToastMessage(activity, msg)
        }
    }
}
