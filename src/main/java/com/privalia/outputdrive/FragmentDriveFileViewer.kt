/*
 * Shows one drive file as an image in a zoomable PhotoView and offers a toolbar action that saves
 * it to downloads. onViewCreated resolves the file from the activity's intent extras, either by
 * looking it up by drive jid and file key or by building it from a path, creator and version key.
 * setUpDriveFile stores the file, titles the toolbar and starts a background bitmap decode. The
 * download action runs AsyncSave, which shows a loading view, calls saveToDownloads off the main
 * thread, then scans the saved path and reports the outcome in a toast.
 */
package com.privalia.outputdrive

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.github.chrisbanes.photoview.PhotoView
import com.privalia.outputdrive.general.OutputDrive
import com.privalia.outputdrive.model.Drive
import com.privalia.outputdrive.model.DriveFile
import com.privalia.outputdrive.util.CoroutineAsyncTask
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.FileUtil
import com.privalia.srimaxutility.LoadingAlertView
import com.privalia.srimaxutility.Result

class FragmentDriveFileViewer: Fragment() {
    /**
     * Stays null until setUpDriveFile runs, so AsyncSave substitutes an error result when it is
     * still null.
     */
    private var driveFile: DriveFile? = null
    private lateinit var myActivity: Activity
    private lateinit var toolbar: Toolbar
    private lateinit var photoView: PhotoView

    /**
     * Resolved on first use.
     */
    private val outputDrive: OutputDrive by lazy {
        OutputDrive.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.myActivity = requireActivity()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.layout_drive_file_viewer, container, false)
        this.toolbar = view.findViewById(R.id.layout_drive_file_viewer_toolbar)

        toolbar.inflateMenu(R.menu.menu_drive_fileviewer)
        // The handler returns true for every item, so all toolbar menu clicks are consumed even
        // though only the download item acts.
        toolbar.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == R.id.menu_drive_fileviewer_download) {
                saveToReceivedFile()
            }
            true
        }

        this.photoView = view.findViewById(R.id.layout_drive_file_viewer_photoview)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val driveJid = myActivity.intent.getStringExtra("com.privalia.outputdrive.driveJid")
        val fileKey = myActivity.intent.getStringExtra("com.privalia.outputdrive.driveFileKey")

        // A jid extra selects a lookup of an existing file; the drive and the file key extra are
        // then required, and the !! operators throw if either is absent.
        if (driveJid != null) {
            val drive = Drive.getDrive(driveJid)!!
            val dFile = drive.getFile(fileKey!!)
            // If the key matches no file, nothing is set up: the toolbar keeps no title and no
            // image is loaded.
            if (dFile != null)
                setUpDriveFile(dFile)
        } else {
            val fileName = this.myActivity.intent.getStringExtra("com.privalia.outputdrive.drivePath")!!
            val dFile = OutputDrive.getInstance().createDriveFile(fileName)
            // A missing creator extra defaults to 0, while the path and version key extras are
            // required by !!.
            dFile.createdBy = this.myActivity.intent.getIntExtra("com.privalia.outputdrive.driveCreatedBy", 0)
            dFile.versionKey = this.myActivity.intent.getStringExtra("com.privalia.outputdrive.driveVersionKey")!!
            setUpDriveFile(dFile)
        }
    }

    private fun setUpDriveFile(dFile: DriveFile) {
        this.driveFile = dFile
        this.toolbar.title = this.driveFile!!.fileName
        AsyncPhotoLoader().execute(this.driveFile!!.storageFile().absolutePath)
    }

    private inner class AsyncPhotoLoader: CoroutineAsyncTask<String, Int, Bitmap>() {
        override fun doInBackground(vararg params: String?): Bitmap? {
            // decodeFile returns null for a missing or undecodable file, and onPostExecute then
            // leaves the PhotoView unchanged.
            return BitmapFactory.decodeFile(params[0]!!)
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            result?.let {
                this@FragmentDriveFileViewer.photoView.setImageBitmap(it)
            }
        }
    }

    private inner class AsyncSave: CoroutineAsyncTask<String, Int, Result>() {
        private lateinit var loadingAlertView: LoadingAlertView
        override fun onPreExecute() {
            super.onPreExecute()
            // The loading view is shown on the main thread before the background save begins and
            // is dismissed in onPostExecute whatever the outcome.
            this.loadingAlertView = LoadingAlertView(activity)
            this.loadingAlertView.show()
        }

        override fun doInBackground(vararg params: String?): Result? {
            return driveFile?.saveToDownloads() ?: Result.Error(Exception("Drive file not exists"))
        }

        override fun onPostExecute(result: Result?) {
            super.onPostExecute(result)

            loadingAlertView.dismiss()

            var toastMessage: String
            // The result is handled as in the cache list: on success the external path is scanned
            // and data becomes the toast text; on failure data is cast to Exception.
            if (result!!.isSuccess) {
                FileUtil.scanFile(myActivity, driveFile!!.externalFilePath())
                toastMessage = result.data.toString()
            } else {
                toastMessage = (result.data as Exception).localizedMessage
            }
            ActivityUtil.showToastMessage(myActivity, toastMessage)
        }
    }

    private fun deleteFile() {

    }

    private fun saveToReceivedFile() {
        AsyncSave().execute()
    }
}
