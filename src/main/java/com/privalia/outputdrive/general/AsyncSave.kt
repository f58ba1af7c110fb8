/*
 * Saves a DriveFile into the device downloads in the background, showing a loading view until
 * done. Unlike the sibling tasks it uses the utility library's Result, whose data this code reads
 * as the message on success and as an Exception on failure.
 */
package com.privalia.outputdrive.general

import android.app.Activity
import com.privalia.outputdrive.model.DriveFile
import com.privalia.outputdrive.util.CoroutineAsyncTask
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.FileUtil
import com.privalia.srimaxutility.LoadingAlertView
import com.privalia.srimaxutility.Result

class AsyncSave(activity: Activity): CoroutineAsyncTask<DriveFile, Int, Result>() {

    private val myActivity: Activity = activity
    private lateinit var loadingAlertView: LoadingAlertView
    private lateinit var driveFile: DriveFile

    override fun onPreExecute() {
        super.onPreExecute()
        loadingAlertView = LoadingAlertView(myActivity)
        loadingAlertView.show()
    }

    override fun doInBackground(vararg params: DriveFile?): Result {
        if(params[0] != null) {
            driveFile = params[0] as DriveFile
            // A null from saveToDownloads, like a null parameter, falls through to the error
            // result below.
            driveFile.saveToDownloads()?.let { return it }
        }
        return Result.Error(Exception("Drive file not exists"))
    }

    override fun onPostExecute(result: Result?) {
        super.onPostExecute(result)

        loadingAlertView.dismiss()

        val msg = if(result!!.isSuccess()) {
            // Passes the saved file's external path to FileUtil.scanFile; driveFile is initialised
            // here because a success result only comes from the branch that assigned it.
            FileUtil.scanFile(myActivity, driveFile.externalFilePath())
            result.data.toString()
        } else {
            (result.data as Exception).localizedMessage
        }

        ActivityUtil.showToastMessage(myActivity, msg)
    }
}
