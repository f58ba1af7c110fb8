/*
 * Shows the trashed files of one drive, lets the user switch to another drive, and restores or
 * downloads and opens a chosen file. The activity hosts a single fragment, which reads a drive id
 * and name from the launching intent, resolves or creates a matching Drive, and loads its trash
 * list page by page through background tasks into an adapter that reads straight from that Drive.
 * Tapping a row asks OutputDrive to download the file, and the outcome comes back as a broadcast
 * that is matched against the selected file, then opened, saved or reported. Restoring removes the
 * row locally and broadcasts a reload request.
 */
package com.privalia.outputdrive

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privalia.outputdrive.general.AsyncSave
import com.privalia.outputdrive.general.DriveType
import com.privalia.outputdrive.general.OutputDrive
import com.privalia.outputdrive.model.Drive
import com.privalia.outputdrive.model.DriveFile
import com.privalia.outputdrive.util.CoroutineAsyncTask
import com.privalia.outputdrive.viewholder.DriveFileHolder
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.BaseActivity
import com.privalia.srimaxutility.FileUtil
import com.privalia.srimaxutility.LoadingAlertView
import com.privalia.srimaxutility.Util

/**
 * Hosts FragmentTrash in a FrameLayout built in code; it is started through open, which supplies
 * the intent extras the fragment requires.
 */
internal class ActivityTrash : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        // The container needs this id because the fragment transaction below adds the fragment to
        // the view with that id.
        container.id = R.id.util_id_2
        setContentView(container)

        val fm = supportFragmentManager

        val tag = "TAG_DRIVE_TRASH"
        // After a configuration change the fragment manager restores the fragment by itself, so
        // looking it up by tag first keeps a second copy from being added.
        var fragment = fm.findFragmentByTag(tag)
        if (fragment == null) {
            fragment = FragmentTrash()
            val ft = fm.beginTransaction()
            ft.add(R.id.util_id_2, fragment, tag)
            ft.commit()
        }
    }

    /**
     * Holds the toolbar, the trash list and the current Drive. setupDrive must run before anything
     * reads drive, since the adapter, scroll listener and tasks all read it directly.
     */
    internal class FragmentTrash : ParentFragment() {

        private lateinit var myResources: Resources
        private lateinit var inflater: LayoutInflater
        private lateinit var toolbar: Toolbar

        private lateinit var recyclerView: RecyclerView
        private lateinit var layoutManager: LinearLayoutManager
        private lateinit var trashAdapter: TrashAdapter
        private lateinit var txtViewInfo: TextView

        private lateinit var drive: Drive

        /**
         * The file whose download outcome the receiver will act on; broadcasts carrying any other
         * file key are ignored.
         */
        private var selectedDriveFile: DriveFile? = null
        /**
         * Set only by the Download menu item and cleared by openFile or showError, so it affects
         * only the next download result.
         */
        private var downloadFileKey: String? = null

        /**
         * Room name to room jid, filled on a background thread by AsyncProject and read only in
         * its dialog callback afterwards.
         */
        private lateinit var mapRooms: Map<String, String>
        private var selectedProjectName = ""

        /**
         * Both actions are expected to carry the file key extra, and the error action also a
         * message; anything else is dropped.
         */
        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) return
                val action = intent.action ?: return
                if (action == "drive_trash_file_received") {
                    val driveFileKey = intent.getStringExtra("com.privalia.outputdrive.driveFileKey")!!
                    openFile(driveFileKey)
                } else if (action == "drive_trash_file_error") {
                    val driveFileKey = intent.getStringExtra("com.privalia.outputdrive.driveFileKey")!!
                    val message = intent.getStringExtra("com.privalia.outputdrive.message")!!
                    showError(driveFileKey, message)
                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The host activity, its resources and an inflater are cached once here for later use
            // by the adapter, the view holders and the tasks.
            myActivity = requireActivity()
            myResources = myActivity.resources
            inflater = LayoutInflater.from(myActivity)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val rootView = inflater.inflate(R.layout.layout_drive_trash, container, false)

            toolbar = rootView.findViewById(R.id.layout_drive_header_toolbar)
            toolbar.setSubtitleTextColor(Color.WHITE)
            // Tapping the toolbar lets the user pick another drive
            toolbar.setOnClickListener { AsyncProject().execute() }

            val layoutContent = rootView.findViewById<RelativeLayout>(R.id.layout_drive_trash_content)

            layoutManager = LinearLayoutManager(myActivity, RecyclerView.VERTICAL, false)

            recyclerView = layoutContent.findViewById(R.id.layout_drive_trash_recyclerView)
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = layoutManager

            // Endless scrolling: when the last row becomes visible, scrollToEnd is posted rather
            // than called, which moves the adapter change out of the scroll callback into a later
            // frame.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // With 10 rows lastIndex is 9, so showing row 9 triggers the next page. With
                    // no rows both this value and the layout manager's position are -1, so the
                    // check also passes and loadMoreTrashFiles decides.
                    val lastIndex = drive.trashFilesCount() - 1
                    if (layoutManager.findLastVisibleItemPosition() == lastIndex) {
                        recyclerView.post { scrollToEnd() }
                    }
                }
            })

            txtViewInfo = layoutContent.findViewById(R.id.layout_drive_trash_txtView_info)

            super.setRootView(rootView as RelativeLayout)

            val filter = IntentFilter()
            filter.addAction("drive_trash_file_received")
            filter.addAction("drive_trash_file_error")
            // The receiver lives as long as the view: it is registered here and unregistered in
            // onDestroyView.
            Util.registerMyReceiver(myActivity, receiver, filter)

            return rootView
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            toolbar.setTitle(myResources.getString(R.string.drive_trash))

            trashAdapter = TrashAdapter()
            recyclerView.adapter = trashAdapter

            // Both extras are required; open is the one place shown that sets them.
            val driveJid = myActivity.intent.getStringExtra("com.privalia.outputdrive.driveJid")!!
            val driveName = myActivity.intent.getStringExtra("com.privalia.outputdrive.driveName")!!
            setupDrive(driveJid, driveName)
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // Any exception from unregistering, for example when the receiver is not registered,
            // is ignored so that view teardown goes on.
            try {
                myActivity.unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
        }

        private fun setToolbarSubtitle(subTitle: String) {
            toolbar.setSubtitle(subTitle)
        }

        /**
         * A cached drive is reused when present. Otherwise an id equal to the My drive's readable
         * name builds the personal drive, with that name used as name and id, and any other id
         * builds a room drive with its remote server id. The new drive is cached so that later
         * lookups return the same object.
         */
        private fun setupDrive(driveJid: String, driveName: String) {
            this.drive = Drive.getDrive(driveJid) ?: run {
                val drv = if (driveJid == DriveType.My.readableName()) {
                    Drive(DriveType.My, DriveType.My.readableName(), DriveType.My.readableName())
                } else {
                    Drive(DriveType.Room, driveName, driveJid).also {
                        it.remoteServerId = OutputDrive.getInstance().remoteServerId(driveJid)
                    }
                }
                Drive.addDrive(drv)
                drv
            }
            drive.resetTrash()
            // The adapter has no copy of the list, so it must be told at once that the reset
            // drive's trash changed, before the first page loads.
            trashAdapter.notifyDataSetChanged()
            AsyncLoadTrashFiles().execute()
            setToolbarSubtitle(drive.name)
        }

        /**
         * Redraws all rows and shows the info text only when the drive's trash has no entries.
         */
        private fun refresh() {
            trashAdapter.notifyDataSetChanged()
            if (drive.trashFilesCount() == 0) {
                txtViewInfo.visibility = View.VISIBLE
            } else {
                txtViewInfo.visibility = View.GONE
            }
        }

        /**
         * Does nothing when the drive reports no more pages. Otherwise it appends the placeholder
         * row and loads without the overlay, since that row already shows progress.
         */
        private fun scrollToEnd() {
            if (drive.loadMoreTrashFiles()) {
                // Placeholder entry rendered as the loading row while the next page loads
                drive.addEmptyToTrashFiles()
                trashAdapter.notifyItemInserted(drive.trashFilesCount() - 1)
                AsyncLoadTrashFiles(false).execute()
            }
        }

        /**
         * Ignores results for files other than the selected one, and hides the overlay shown by
         * itemClicked. Photos go to OutputDrive's viewer by absolute path; other files go to an
         * intent from FileUtil, and if no app can handle it nothing happens.
         */
        private fun openFile(driveFileKey: String) {
            val driveFile = selectedDriveFile
            if (driveFile != null && driveFile.fileKey == driveFileKey) {
                dismissLoadingTransparentView()
                val key = downloadFileKey
                downloadFileKey = null
                // A pending download key for this file routes it to AsyncSave instead of opening
                // it. The key is cleared first so the next tap opens normally.
                if (key == driveFileKey) {
                    AsyncSave(myActivity).execute(driveFile)
                } else if (driveFile.isPhoto()) {
                    OutputDrive.getInstance().openPhoto(myActivity, driveFile.storageFile().absolutePath)
                } else {
                    try {
                        myActivity.startActivity(FileUtil.openFile(myActivity, driveFile.storageFile(), false))
                    } catch (_: ActivityNotFoundException) {
                    }
                }
            }
        }

        /**
         * Errors use the same key check. Clearing downloadFileKey means a later tap on the file
         * opens it instead of saving it.
         */
        private fun showError(driveFileKey: String, message: String) {
            val driveFile = selectedDriveFile
            if (driveFile?.fileKey == driveFileKey) {
                dismissLoadingTransparentView()
                downloadFileKey = null
                ActivityUtil.showDialog(myActivity, message, "Info")
            }
        }

        /**
         * Loads the next page of trash through drive.requestTrashFile off the main thread.
         * showAlert is true for the first load and false for paging. Success redraws the list,
         * failure shows the exception's message as a toast, and a null result does nothing.
         */
        private inner class AsyncLoadTrashFiles(private val showAlert: Boolean = true) : CoroutineAsyncTask<String, Int, Result<String>>() {

            override fun doInBackground(vararg params: String?): Result<String> {
                return drive.requestTrashFile()
            }

            override fun onPreExecute() {
                super.onPreExecute()
                if (showAlert) {
                    showLoadingTransparentView(myActivity)
                }
            }

            override fun onPostExecute(result: Result<String>?) {
                super.onPostExecute(result)
                if (showAlert) {
                    dismissLoadingTransparentView()
                }
                result?.let {
                    if (result.isSuccess) {
                        refresh()
                    } else {
                        ActivityUtil.showToastMessage(myActivity, result.exceptionOrNull()!!.localizedMessage)
                    }
                }
            }
        }

        /**
         * Builds the list of drives to pick from. The personal drive is put at index 0, ahead of
         * all room names, and the background step pauses for half a second before the dialog
         * shows. Example: rooms {"Alpha" to "a@x"} gives [personal name, "Alpha"]; picking index 1
         * calls setupDrive("a@x", "Alpha").
         */
        @SuppressLint("StaticFieldLeak")
        private inner class AsyncProject : CoroutineAsyncTask<String, Int, Boolean>() {
            private lateinit var loadingAlertView: LoadingAlertView
            private val outputDrive = OutputDrive.getInstance()
            /**
             * Filled in doInBackground and read in onPostExecute, which runs after it.
             */
            private lateinit var arrayNames: Array<String?>

            override fun onPreExecute() {
                super.onPreExecute()
                loadingAlertView = LoadingAlertView(activity)
                loadingAlertView.show()
            }

            override fun doInBackground(vararg params: String?): Boolean? {
                mapRooms = outputDrive.getAllRoomNameAndKey()
                val list = ArrayList(mapRooms.keys)
                list.add(0, DriveType.My.readableName())
                val array = arrayOfNulls<String>(list.size)
                arrayNames = list.toArray(array)
                try {
                    Thread.sleep(500)
                } catch (_: Exception) {
                }
                return true
            }

            override fun onPostExecute(aBoolean: Boolean?) {
                super.onPostExecute(aBoolean)
                loadingAlertView.dismiss()

                val builder = AlertDialog.Builder(activity as Activity)
                builder.setSingleChoiceItems(arrayNames, -1) { dialog, item ->
                    dialog.dismiss()
                    selectedProjectName = arrayNames[item]!!
                    val driveJid = if (selectedProjectName == DriveType.My.readableName()) {
                        DriveType.My.readableName()
                    } else {
                        // A room name maps back to its jid through the map loaded in
                        // doInBackground.
                        mapRooms[selectedProjectName]
                    }
                    setupDrive(driveJid!!, selectedProjectName)
                }
                builder.create().show()
            }
        }

        /**
         * Restores one file through drive.restoreFromTrash and keeps the file for onPostExecute. A
         * non-null value counts as success and its text becomes the toast; otherwise the
         * exception's message is shown.
         */
        @SuppressLint("StaticFieldLeak")
        private inner class AsyncRestore : CoroutineAsyncTask<DriveFile, Int, Result<String>>() {
            private lateinit var driveFile: DriveFile

            override fun doInBackground(vararg params: DriveFile?): Result<String> {
                this.driveFile = params[0]!!
                return drive.restoreFromTrash(driveFile)
            }

            override fun onPreExecute() {
                super.onPreExecute()
                showLoadingTransparentView(myActivity)
            }

            override fun onPostExecute(result: Result<String>?) {
                super.onPostExecute(result)
                dismissLoadingTransparentView()
                result?.let {
                    var msg = result.getOrNull()
                    if (msg != null) {
                        // The position is taken before removal because notifyItemRemoved needs the
                        // old index. With -1 the file is no longer listed, for example after
                        // switching drives, so nothing is removed or broadcast.
                        val position = drive.indexOfTrashFile(driveFile)
                        if (position != -1) {
                            drive.removeFromTrashFile(driveFile)
                            trashAdapter.notifyItemRemoved(position)
                            // Asks other screens listening for this action to reload, since the
                            // file is no longer in the trash.
                            val i = Intent("drive_force_reload")
                            myActivity.sendBroadcast(i)
                        }
                    } else {
                        msg = result.exceptionOrNull()!!.localizedMessage
                    }
                    ActivityUtil.showToastMessage(myActivity, msg)
                }
            }
        }

        /**
         * Has no list of its own: the count, view type and bound item all come from drive at call
         * time, so every change to drive's trash needs a matching notify call.
         */
        private inner class TrashAdapter : RecyclerView.Adapter<ViewHolder>() {
            private val viewTypeItem = 0
            private val viewTypeLoading = 1

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
                return if (viewType == viewTypeLoading) {
                    LoadingViewHolder(inflater.inflate(R.layout.layout_drive_loading_item, parent, false))
                } else {
                    FileViewHolder(inflater.inflate(R.layout.layout_drive_file, parent, false))
                }
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                holder.bind(drive.trashFilesAtIndex(position))
            }

            /**
             * Placeholder entries, marked with emptyFile, use the loading layout and all other
             * entries use the file layout.
             */
            override fun getItemViewType(position: Int): Int {
                return if (drive.trashFilesAtIndex(position).emptyFile) {
                    viewTypeLoading
                } else {
                    viewTypeItem
                }
            }

            override fun getItemCount(): Int {
                return drive.trashFilesCount()
            }
        }

        /**
         * Listeners are set once, in init, and read the driveFile field that bind replaces, so a
         * recycled holder always acts on the file it currently shows.
         */
        private inner class FileViewHolder(view: View) : ViewHolder(view) {
            private val driveFileHolder: DriveFileHolder = DriveFileHolder(view)
            private lateinit var driveFile: DriveFile

            init {
                view.setOnClickListener { itemClicked() }
                driveFileHolder.imgViewOption.setOnClickListener { showOptions(it) }
            }

            override fun bind(driveFile: DriveFile) {
                this.driveFile = driveFile
                driveFileHolder.txtViewName.text = driveFile.fileName
                driveFileHolder.txtViewDetail.text = driveFile.sizeToString()
            }

            /**
             * Menu items are added without ids, so the click is matched by comparing the item
             * title with the same two resource strings.
             */
            private fun showOptions(anchorView: View) {
                val menu = PopupMenu(myActivity, anchorView)
                val txtRestore = myResources.getString(R.string.drive_restore)
                val txtDownload = myResources.getString(R.string.drive_download)
                menu.menu.add(txtRestore)
                menu.menu.add(txtDownload)

                menu.setOnMenuItemClickListener {
                    val title = it.title
                    if (title == txtRestore) {
                        restore()
                    } else if (title == txtDownload) {
                        download()
                    }
                    true
                }
                menu.show()
            }

            /**
             * Passes this holder's current file to a new AsyncRestore, which takes it from
             * params[0] in the background.
             */
            private fun restore() {
                AsyncRestore().execute(this.driveFile)
            }

            /**
             * Uses the same download path as a tap; setting the key first is what makes openFile
             * save the file instead of opening it.
             */
            private fun download() {
                downloadFileKey = driveFile.fileKey
                itemClicked()
            }

            /**
             * Records the selection before the download starts, so the returning broadcast can be
             * matched. The target path comes from the drive and the file's trash file name, and
             * the overlay stays up until openFile or showError hides it.
             */
            private fun itemClicked() {
                selectedDriveFile = driveFile
                val destinationFile = drive.drivePath(driveFile.fileKey, driveFile.trashFileName(drive))
                OutputDrive.getInstance().downloadDriveFile(driveFile, destinationFile, true)
                showLoadingTransparentView(myActivity)
            }
        }

        /**
         * The loading row has nothing to bind.
         */
        private inner class LoadingViewHolder(view: View) : ViewHolder(view) {
            override fun bind(driveFile: DriveFile) {}
        }

        /**
         * Common base so the adapter can bind file rows and loading rows with the same call.
         */
        private abstract inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            abstract fun bind(driveFile: DriveFile)
        }
    }

    companion object {
        /**
         * Puts the drive id and name into the exact extras that the fragment reads in
         * onViewCreated.
         */
        internal fun open(activity: Activity, driveJid: String, driveName: String) {
            val intent = Intent(activity, ActivityTrash::class.java)
            intent.putExtra("com.privalia.outputdrive.driveJid", driveJid)
            intent.putExtra("com.privalia.outputdrive.driveName", driveName)
            activity.startActivity(intent)
        }
    }
}
