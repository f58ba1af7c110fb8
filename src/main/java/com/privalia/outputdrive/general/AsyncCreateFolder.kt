/*
 * Creates a folder on a Drive off the main thread while a loading view shows, then reports the
 * outcome as a toast. On success it broadcasts "drive_reload_list" with the drive's jabber id and
 * trimmed active path so list pages can refresh. The loading view is built in onPreExecute and
 * dismissed in onPostExecute, so the pre-execute step must run first.
 */
package com.privalia.outputdrive.general

import android.app.Activity
import android.content.Intent
import com.privalia.outputdrive.model.Drive
import com.privalia.outputdrive.util.CoroutineAsyncTask
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.LoadingAlertView

class AsyncCreateFolder(val activity: Activity, val folderName: String): CoroutineAsyncTask<Drive, Unit, Result<String>>() {

    private lateinit var loadingAlertView: LoadingAlertView
    private lateinit var drive: Drive

    override fun onPreExecute() {
        super.onPreExecute()
        loadingAlertView = LoadingAlertView(activity)
        loadingAlertView.show()
    }

    override fun doInBackground(vararg params: Drive?): Result<String>? {
        if (params[0] != null) {
            // drive is set only here, and onPostExecute reads it only for a non-null result, which
            // only this branch can return.
            drive = params[0] as Drive
            return drive.createFolder(folderName)
        }

        return null
    }

    override fun onPostExecute(result: Result<String>?) {
        super.onPostExecute(result)
        loadingAlertView.dismiss()

        // A null result, from a missing Drive parameter, skips both the broadcast and the toast.
        result?.let {
            val msg = if(it.isSuccess)  {
                val jid = drive.jabberId
                val path = drive.activePath()

                //-- To update the status in My,All,Room page
                val intent = Intent("drive_reload_list")
                intent.putExtra("com.privalia.outputdrive.driveJid", jid)
                intent.putExtra("com.privalia.outputdrive.drivePath", Drive.trimRoot(path))

                activity.sendBroadcast(intent)

                it.getOrNull() as String
            } else {
                it.exceptionOrNull()!!.localizedMessage
            }

            ActivityUtil.showToastMessage(activity, msg)
        }
    }
}
