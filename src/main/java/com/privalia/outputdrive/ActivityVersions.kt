/*
 * Lists the stored versions of one drive file and lets the user open a version, restore it, or
 * save it to downloads. The activity hosts a single FragmentVersions, which reads the drive id,
 * file key and file name from the launching intent. When its view is created, AsyncRequest loads
 * the versions in the background and fills a RecyclerView. Tapping a row or choosing Download
 * records the version in selectedVersion and, if its file is not on disk, asks OutputDrive to
 * download it. A broadcast receiver then matches the reported file name against selectedVersion
 * and either opens the file or saves it to downloads.
 */
package com.privalia.outputdrive

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privalia.outputdrive.callbacks.FragmentCallback
import com.privalia.outputdrive.general.OutputDrive
import com.privalia.outputdrive.model.Drive
import com.privalia.outputdrive.model.DriveFile
import com.privalia.outputdrive.util.CoroutineAsyncTask
import com.privalia.outputdrive.viewholder.DriveFileHolder
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.BaseActivity
import com.privalia.srimaxutility.FileUtil
import com.privalia.srimaxutility.Util

class ActivityVersions : BaseActivity() {

    /**
     * Assigned in onCreate in both branches, either to the restored fragment or to a new one, so
     * onKeyDown can always reach it.
     */
    private lateinit var fragmentVersion: FragmentVersions

    companion object {
        /**
         * The three extras must use the same keys that FragmentVersions reads. doInBackground
         * reads driveJid and driveFileKey with !!, and the toolbar title comes from driveFileName.
         */
        internal fun open(
            activity: Activity,
            driveJid: String,
            fileKey: String,
            fileName: String
        ) {
            val intent = Intent(activity, ActivityVersions::class.java)
            intent.putExtra("com.privalia.outputdrive.driveJid", driveJid)
            intent.putExtra("com.privalia.outputdrive.driveFileKey", fileKey)
            intent.putExtra("com.privalia.outputdrive.driveFileName", fileName)
            activity.startActivity(intent)

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added into this plain FrameLayout, which gets the id util_id_2 so the
        // transaction below can target it.
        val rootView = FrameLayout(this)
        rootView.id = R.id.util_id_2
        setContentView(rootView)
        val fm = supportFragmentManager
        // After recreation the FragmentManager restores the earlier fragment by itself. Looking it
        // up by tag first stops a second copy from being added on top.
        val oldFragment = fm.findFragmentByTag("TAG_DRIVE_FILE_VERSIONS")
        if (oldFragment != null) {
            // Fragment restored after recreation; keep a reference for key handling
            fragmentVersion = oldFragment as FragmentVersions
            return
        }
        val fragment = FragmentVersions()
        val ft = fm.beginTransaction()
        ft.add(R.id.util_id_2, fragment, "TAG_DRIVE_FILE_VERSIONS")
        ft.commit()
        fragmentVersion = fragment
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // The back key goes to the default handling only when the fragment reports true.
                // Otherwise onKeyDown returns false without calling super.
                if (fragmentVersion.fragmentKeyDown(keyCode, event)) {
                    return super.onKeyDown(keyCode, event)
                }
                return false
            }
            else -> {
                return super.onKeyDown(keyCode, event)
            }
        }
    }

    class FragmentVersions : ParentFragment(), FragmentCallback {
        private lateinit var rootView: RelativeLayout
        private lateinit var toolbar: Toolbar
        private lateinit var recyclerView: RecyclerView
        private lateinit var txtViewNoVersion: TextView
        private lateinit var driveFile: DriveFile
        private lateinit var versionAdapter: VersionAdapter
        private lateinit var myResources: Resources
        private lateinit var myInflater: LayoutInflater
        private lateinit var fileKey: String
        /**
         * Non-null only while a Download request waits for its file. When the broadcast arrives,
         * this tells openVersionFile to save the file rather than open it.
         */
        private var downloadVersionName: String? = null
        /**
         * The version the user last tapped or chose Download for. Broadcasts about any other file
         * name are ignored.
         */
        private var selectedVersion: DriveFile.Version? = null
        /**
         * Replaced as a whole after a successful request. The adapter reads this field on every
         * call, so a reassignment must be followed by notifyDataSetChanged.
         */
        private var versions = ArrayList<DriveFile.Version>()

        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Both actions carry the version file name, and the error action also carries a
                // message. The !! calls throw if an extra is missing.
                intent ?: return
                when (intent.action ?: return) {
                    "drive_version_file_received" -> {
                        val versionFileName =
                            intent.getStringExtra("com.privalia.outputdrive.versionFileName")!!
                        openVersionFile(versionFileName)
                    }
                    "drive_version_file_error" -> {
                        val versionFileName =
                            intent.getStringExtra("com.privalia.outputdrive.versionFileName")!!
                        val message =
                            intent.getStringExtra("com.privalia.outputdrive.message")!!
                        showError(versionFileName, message)
                    }
                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Assigned here so that it is ready before onCreateView and before any background task
            // uses it.
            myActivity = requireActivity()
            myResources = myActivity.resources
            myInflater = LayoutInflater.from(myActivity)
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            rootView =
                inflater.inflate(R.layout.layout_drive_file_versions, container, false) as RelativeLayout
            toolbar = rootView.findViewById(R.id.layout_drive_header_toolbar)
            val contentView =
                rootView.findViewById<RelativeLayout>(R.id.layout_drive_file_versions_content)
            recyclerView =
                contentView.findViewById(R.id.layout_drive_file_versions_recyclerView)
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(myActivity)
            txtViewNoVersion =
                contentView.findViewById(R.id.layout_drive_file_versions_txtView)
            txtViewNoVersion.visibility = View.GONE
            setRootView(rootView)
            val intentFilter = IntentFilter()
            with(intentFilter) {
                addAction("drive_version_file_received")
                addAction("drive_version_file_error")
            }
            // Registered with each new view and unregistered in onDestroyView, so registration
            // follows the view lifecycle rather than the fragment's.
            Util.registerMyReceiver(myActivity, receiver, intentFilter)
            return rootView
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val intent = myActivity.intent
            toolbar.title = intent.getStringExtra("com.privalia.outputdrive.driveFileName")
            toolbar.subtitle = myActivity.resources.getString(R.string.drive_versions)
            versionAdapter = VersionAdapter()
            recyclerView.adapter = versionAdapter
            // The version list is requested again each time the view is created, for example after
            // recreation.
            AsyncRequest().execute()
        }

        override fun onDestroyView() {
            super.onDestroyView()
            try {
                // The exception is swallowed because unregisterReceiver throws
                // IllegalArgumentException when the receiver is not registered.
                myActivity.unregisterReceiver(receiver)
            } catch (e: Exception) {
            }
        }

        private fun closeMyActivity() {
            myActivity.finish()
        }

        /**
         * Example: the user chooses Download on "v2.pdf" while the file is absent. selectedVersion
         * becomes v2 and downloadVersionName becomes "v2.pdf". The "v2.pdf" broadcast then calls
         * saveToDownload and clears the pending name. If the user tapped the row instead,
         * downloadVersionName is null and the file is opened. A pending name that differs from the
         * broadcast name does nothing.
         */
        private fun openVersionFile(versionFileName: String) {
            val selectedVersion = selectedVersion
            if (selectedVersion == null || selectedVersion.fileName != versionFileName) return
            if (downloadVersionName != null) {
                val downloadVersionName = downloadVersionName
                if (downloadVersionName == versionFileName) {
                    saveToDownload()
                    this.downloadVersionName = null
                }
            } else {
                open()
            }
        }

        /**
         * Errors for versions other than the selected one are dropped, so a failed download of an
         * earlier pick shows no dialog.
         */
        private fun showError(versionFileName: String, message: String) {
            val selectedVersion = selectedVersion
            if (selectedVersion == null || selectedVersion.fileName != versionFileName) return
            ActivityUtil.showDialog(myActivity, message, "Info")
        }

        private fun saveToDownload() {
            AsyncSave().execute()
        }

        /**
         * Called only once the file for selectedVersion exists locally. Photos go to the
         * OutputDrive viewer. Other files use an intent from FileUtil, and a dialog is shown if no
         * installed app can handle it.
         */
        private fun open() {
            val file = driveFile.versionFile(selectedVersion!!.fileName)
            if (driveFile.isPhoto()) {
                OutputDrive.getInstance().openPhoto(myActivity, file.absolutePath)
                return
            }
            try {
                val intent = FileUtil.openFile(myActivity, file, false)
                myActivity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                ActivityUtil.showDialog(
                    myActivity,
                    "Please Install necessary application to Open the file.",
                    "Info",
                    "Ok"
                )
            }
        }

        /**
         * Always true, so the back key is never held by this fragment.
         */
        override fun fragmentKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
            return true
        }

        /**
         * Initializes the lateinit fields fileKey and driveFile on the background thread. Rows,
         * and so every open, save or restore path, appear only after this request succeeds.
         */
        private inner class AsyncRequest : CoroutineAsyncTask<String, Int, Result<String>>() {
            override fun onPreExecute() {
                super.onPreExecute()
                showLoadingTransparentView(myActivity)
            }

            override fun doInBackground(vararg params: String?): Result<String>? {
                val driveJid =
                    myActivity.intent.getStringExtra("com.privalia.outputdrive.driveJid")!!
                val drive = Drive.getDrive(driveJid)
                if (drive != null) {
                    fileKey =
                        myActivity.intent.getStringExtra("com.privalia.outputdrive.driveFileKey")!!
                    driveFile = drive.getFile(fileKey)!!
                    return driveFile.requestVersion()
                }
                // No drive matches the id. onPostExecute then only dismisses the loading view and
                // shows nothing.
                return null
            }

            override fun onPostExecute(result: Result<String>?) {
                super.onPostExecute(result)
                dismissLoadingTransparentView()
                result ?: return
                if (result.isSuccess) {
                    // allVersions is read only after requestVersion has succeeded. The empty-text
                    // view is toggled to match the new count.
                    versions = driveFile.allVersions()
                    versionAdapter.notifyDataSetChanged()
                    if (versions.size == 0) txtViewNoVersion.visibility = View.VISIBLE
                    else txtViewNoVersion.visibility = View.GONE
                } else {
                    val localizedMessage =
                        result.exceptionOrNull()?.localizedMessage ?: "Something went wrong"
                    // The failure toast is skipped when the activity is already going away.
                    if (myActivity.isFinishing || myActivity.isDestroyed) return
                    ActivityUtil.showToastMessage(myActivity, localizedMessage)
                }
            }
        }

        /**
         * Restores the version passed to execute. This is the row's own version, not
         * selectedVersion.
         */
        private inner class AsyncRestore :
            CoroutineAsyncTask<DriveFile.Version, Int, Result<String>>() {
            override fun onPreExecute() {
                super.onPreExecute()
                showLoadingTransparentView(myActivity)
            }

            override fun doInBackground(vararg params: DriveFile.Version?): Result<String> {
                return driveFile.restore(params[0]!!)
            }

            override fun onPostExecute(result: Result<String>?) {
                super.onPostExecute(result)
                dismissLoadingTransparentView()
                result ?: return
                // A non-null success value finishes the activity and becomes the toast text. Any
                // other outcome shows the exception's localized message. The toast is still shown
                // through myActivity after finish is called.
                val message = if (result.getOrNull() != null) {
                    closeMyActivity()
                    result.getOrNull() ?: result.exceptionOrNull()!!.localizedMessage
                } else {
                    result.exceptionOrNull()!!.localizedMessage
                }
                ActivityUtil.showToastMessage(myActivity, message)
            }
        }

        /**
         * Uses the utility library's Result type. On success the data's toString is the toast
         * text. On failure the data is cast to Exception for its message.
         */
        private inner class AsyncSave :
            CoroutineAsyncTask<String, Int, com.privalia.srimaxutility.Result>() {
            override fun onPreExecute() {
                super.onPreExecute()
                showLoadingTransparentView(myActivity)
            }

            override fun doInBackground(vararg params: String?): com.privalia.srimaxutility.Result {
                // Relies on selectedVersion, which downloadClicked sets before this task is
                // started.
                return driveFile.saveVersionToDownloads(selectedVersion!!)
            }

            override fun onPostExecute(result: com.privalia.srimaxutility.Result?) {
                super.onPostExecute(result)
                dismissLoadingTransparentView()
                val message = if (result!!.isSuccess()) {
                    result.getData().toString()
                } else {
                    (result.getData() as Exception).localizedMessage
                }
                ActivityUtil.showToastMessage(myActivity, message)
            }
        }

        /**
         * Reads the outer versions field directly, so it always shows the most recently assigned
         * list.
         */
        private inner class VersionAdapter : RecyclerView.Adapter<ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return ViewHolder(
                    myInflater.inflate(
                        R.layout.layout_drive_file,
                        parent,
                        false
                    )
                )
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                holder.bind(versions[position])
            }

            override fun getItemCount(): Int {
                return versions.size
            }
        }

        private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val holder: DriveFileHolder = DriveFileHolder(itemView)
            /**
             * Set in bind. The click listeners from init read it when clicked, so they act on
             * whichever version is currently bound to the recycled row.
             */
            private lateinit var version: DriveFile.Version

            init {
                itemView.setOnClickListener {
                    itemClicked()
                }
                holder.imgViewOption.setOnClickListener { view ->
                    showOptions(view)
                }
            }

            fun bind(version: DriveFile.Version) {
                this.version = version
                holder.txtViewName.text = version.readableName
                holder.txtViewDetail.text = version.detailText
            }

            private fun showOptions(view: View) {
                val popupMenu = PopupMenu(myActivity, view)
                val resources = myResources
                val txtRestore = resources.getString(R.string.drive_restore)
                val txtDownload = resources.getString(R.string.drive_download)
                popupMenu.menu.add(txtRestore)
                popupMenu.menu.add(txtDownload)
                // The items are added without ids, so the click is matched by title text. This
                // works only while the restore and download strings differ.
                popupMenu.setOnMenuItemClickListener { menuItem ->
                    val title = menuItem.title
                    if (title == txtRestore) {
                        AsyncRestore().execute(version)
                    } else if (title == txtDownload) {
                        downloadClicked()
                    }
                    return@setOnMenuItemClickListener true
                }
                popupMenu.show()
            }

            /**
             * If the version file is already on disk, it is saved at once. Otherwise the name is
             * recorded and a download starts, and the receiver finishes the save when the file
             * arrives.
             */
            private fun downloadClicked() {
                selectedVersion = version
                if (driveFile.isVersionFileExists(version.fileName)) {
                    saveToDownload()
                } else {
                    downloadVersionName = version.fileName
                    OutputDrive.getInstance().downloadDriveFile(driveFile, version)
                }
            }

            private fun itemClicked() {
                selectedVersion = version
                // Clearing the pending name means that tapping a row whose Download is still
                // waiting makes the broadcast open the file instead of saving it.
                downloadVersionName = null
                if (driveFile.isVersionFileExists(version.fileName)) {
                    open()
                } else {
                    OutputDrive.getInstance().downloadDriveFile(driveFile, version)
                }
            }
        }
    }
}
