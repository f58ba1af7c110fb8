/*
 * Shows the files queued for upload to a drive and, on request, lets the user pick files to add to
 * that queue. open() starts the activity with a picker flag and an optional drive jid. onCreate
 * hosts a single FragmentDriveRecent and, in picker mode, turns the picked URIs into
 * DriveFileLocal entries handed to OutputDriveHandler. The fragment keeps its own copy of the
 * handler's upload collection, refreshed through two local broadcast actions, and each row binds
 * one entry's status to its icons and progress bar. The back key is held off while the handler
 * reports a file in progress.
 */
package com.privalia.outputdrive

import android.animation.Animator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupMenu
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privalia.outputdrive.callbacks.DriveFileExistsCallback
import com.privalia.outputdrive.database.DatabaseAdapter
import com.privalia.outputdrive.database.model.DriveFileLocal
import com.privalia.outputdrive.general.DriveFileStatus
import com.privalia.outputdrive.general.OutputDrive
import com.privalia.outputdrive.general.OutputDriveHandler
import com.privalia.outputdrive.model.Drive
import com.privalia.outputdrive.viewholder.DriveRecentItemHolder
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.BaseActivity
import com.privalia.srimaxutility.FileUtil
import com.privalia.srimaxutility.MyAnimationAdapter
import com.privalia.srimaxutility.Util
import java.io.File

class ActivityDriveRecent : BaseActivity() {

    companion object {
        /**
         * Callers that pass showFilePicker true also need a driveJid that Drive.getDrive resolves,
         * because the picker callback in onCreate dereferences both with !!.
         */
        internal fun open(
            activity: Activity,
            showFilePicker: Boolean = false,
            driveJid: String? = null
        ) {
            val intent =
                Intent(activity, ActivityDriveRecent::class.java).apply {
                    putExtra(
                        EXTRA_SHOW_FILE_PICKER,
                        showFilePicker
                    )
                    // The jid extra is only written when non-null, so getStringExtra returns null
                    // when it was omitted.
                    driveJid?.let { putExtra(EXTRA_DRIVE_JID, it) }
                }
            activity.startActivity(intent)
        }


        /**
         * These extra keys are read both by onCreate and by the fragment's onViewCreated, which
         * skips its modified-file scan in picker mode.
         */
        internal const val EXTRA_SHOW_FILE_PICKER =
            "com.privalia.outputdrive.showFilePicker"
        internal const val EXTRA_DRIVE_JID =
            "com.privalia.outputdrive.driveJid"

    }

    /**
     * Set on both branches of onCreate before the picker can return, so picked files can use it as
     * their exists-callback.
     */
    private lateinit var fragmentDriveRecent: FragmentDriveRecent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The container is built in code with a fixed id so the fragment manager can put a
        // restored fragment back into it after recreation.
        FrameLayout(this).apply {
            id = R.id.util_id_2
            setContentView(this)
        }

        val fm = supportFragmentManager
        val tag = "TAG_DRIVE_RECENT"
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so adding another would show two lists; the existing one is reused.
        if (fm.findFragmentByTag(tag) == null) {
            FragmentDriveRecent().apply {
                fm.beginTransaction()
                    .add(R.id.util_id_2, this, tag)
                    .commit()
                fragmentDriveRecent = this
            }
        } else {
            fragmentDriveRecent = fm.findFragmentByTag(tag) as FragmentDriveRecent
        }

        if (intent.getBooleanExtra(EXTRA_SHOW_FILE_PICKER, false)) {
            // Registration runs on every onCreate, since a result launcher has to be registered
            // before the activity is started to receive results after recreation.
            val getContent =
                registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { list ->
                    if (list.size == 0) {
                        finish()
                    } else {
                        val jabberId = intent.getStringExtra(EXTRA_DRIVE_JID)!!
                        val drive = Drive.getDrive(jabberId)!!
                        // Every picked file goes into the drive's active path with its root
                        // trimmed off.
                        val absolutePath = Drive.trimRoot(drive.activePath())
                        val list1 = ArrayList<DriveFileLocal>()
                        // Queue every picked file for upload into the drive's active folder
                        list.forEachIndexed { _, uri ->
                            list1.add(DriveFileLocal().apply {
                                fileName = FileUtil.queryName(contentResolver, uri)
                                folder = absolutePath
                                isNewFile = true
                                this.uri = uri.toString()
                                // Each entry starts as a new file waiting for upload; room drives
                                // tag it with the room's jabberId, other drives with the current
                                // user id as an Int.
                                driveFileStatus = (DriveFileStatus.UploadWaiting)
                                setExistsCallback(fragmentDriveRecent)
                                remoteServerId = (drive.remoteServerId)
                                if (drive.isRoom()) {
                                    roomKey = (drive.jabberId)
                                } else {
                                    userId =
                                        (OutputDrive.getInstance().myUserid.toInt())
                                }
                            })
                        }

                        // Only the first entry's upload is started here; the whole list, that
                        // first entry included, is then passed to OutputDriveHandler.
                        if (!list1.isEmpty()) {
                            list1[0].upload(true)
                        }

                        OutputDriveHandler.getInstance().addUploadFiles(list1)

                    }

                }
            // The picker opens only on first creation; after a configuration change the
            // re-registered launcher still receives the pending result.
            if (savedInstanceState == null) {
                getContent.launch("*/*")
            }

        }

    }


    /**
     * While the handler reports a file in progress, a toast is shown and super is not called, so
     * the activity does not act on the back key; otherwise the entire upload queue is cleared
     * before normal back handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val driveHandler = OutputDriveHandler.getInstance()
            if (driveHandler.isFileInProgress()) {
                ActivityUtil.showToastMessage(
                    this,
                    "Please wait, File is uploading. . ."
                )
                return false
            } else {
                driveHandler.clearAllUploadFile()
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Lists the upload queue and answers name-clash prompts for files that were given it through
     * setExistsCallback.
     */
    class FragmentDriveRecent : Fragment(),
        DriveFileExistsCallback {

        /**
         * The same string is the menu title and the value matched on click, so both must stay
         * equal.
         */
        private val txtRemove = "Remove"
        private lateinit var inflater: LayoutInflater
        private lateinit var recyclerView: RecyclerView
        private lateinit var toolbar: Toolbar
        private lateinit var adapter: RecentItemAdapter

        private val driveHandler: OutputDriveHandler by lazy {
            OutputDriveHandler.getInstance()
        }

        private lateinit var myActivity: Activity
        /**
         * Starts empty and is filled only by reload(); the adapter reads it directly and each
         * bound item's position is its index here.
         */
        private val listUpload = ArrayList<DriveFileLocal>()
        /**
         * One action replaces the list from the handler, the other only redraws the rows already
         * held.
         */
        private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null) {
                    when (intent.action) {
                        "drive_reload_upload_list" ->
                            reload()
                        "drive_refresh_upload_list" ->
                            refresh()

                    }
                }
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The inflater is reused by the adapter for rows, and the activity is kept so
            // callbacks from other threads can post to its UI thread.
            inflater = LayoutInflater.from(activity)
            myActivity = activity as Activity
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val view = inflater.inflate(
                R.layout.layout_drive_recent, container,
                false
            )
            toolbar = view.findViewById(
                R.id.layout_drive_recent_toolbar
            )

            toolbar.title =
                resources.getString(R.string.drive_upload)

            recyclerView =
                view.findViewById(R.id.layout_drive_recent_recyclerview)

            recyclerView.apply {
                this.setHasFixedSize(true)
                layoutManager =
                    LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            }

            // The receiver is registered here and unregistered in onDestroyView, so the list only
            // follows broadcasts while a view exists.
            IntentFilter().apply {
                addAction("drive_reload_upload_list")
                addAction("drive_refresh_upload_list")
                Util.registerMyReceiver(
                    myActivity,
                    receiver, this
                )
            }

            return view
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            adapter = RecentItemAdapter()
            recyclerView.adapter = adapter

            // Outside picker mode, the local database is scanned on a plain background thread for
            // files changed on disk.
            if (!myActivity.intent.getBooleanExtra(
                    EXTRA_SHOW_FILE_PICKER,
                    false
                )
            ) {

                // Re-upload local files that changed since they were last synced
                Thread {
                    DatabaseAdapter.getInstance().apply {
                        val localList = getAllDriveFileLocal()
                        val listModified = ArrayList<DriveFileLocal>()
                        localList.forEach { it1 ->
                            val file = File(it1.filePathLocal)
                            // File.lastModified returns 0 for a missing file, so a missing file is
                            // not picked up while its stored date is 0 or later.
                            if (file.lastModified() >
                                it1.modifiedDateLocal
                            ) {
                                listModified.add(it1)
                            }
                        }


                        // Changed files go to the handler from this background thread; the list on
                        // screen changes only when a reload broadcast arrives.
                        if (listModified.size > 0) {
                            driveHandler.addUploadFiles(
                                listModified
                            )
                        }
                    }
                }.start()
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // The catch covers a receiver that is no longer registered, and the safe call covers a
            // detached fragment.
            try {
                activity?.unregisterReceiver(receiver)
            } catch (ex: Exception) {
            }
        }

        /**
         * Takes a fresh snapshot of the handler's collection, then redraws every row.
         */
        private fun reload() {
            listUpload.clear()
            listUpload.addAll(
                driveHandler.uploadFilesCollection()
            )
            refresh()
        }

        private fun refresh() {
            adapter.notifyDataSetChanged()
        }

        /**
         * May be called from a non-UI thread, so the dialog is posted to the activity's UI thread.
         */
        override fun showExistsAlert(driveFileLocal: DriveFileLocal) {
            myActivity.runOnUiThread {
                showFileExistsAlert(driveFileLocal)
            }
        }

        /**
         * The three listeners report keep, cancel or replace through setFileAction; which button
         * fires which follows the parameter order of ActivityUtil.showDialog.
         */
        private fun showFileExistsAlert(driveFileLocal: DriveFileLocal) {
            ActivityUtil.showDialog(
                myActivity,
                "A file with this name already exists.\nWhat would you like to do?",
                driveFileLocal.fileName,
                "Keep Both",
                "Replace", "Cancel",
                { _, _ -> driveFileLocal.setFileAction("keep") },
                { _, _ ->
                    driveFileLocal.setFileAction("cancel")
                },
                { _, _ ->
                    driveFileLocal.setFileAction("replace")
                }
            )
        }

        /**
         * Inner class, so it reads the fragment's listUpload and inflater directly.
         */
        inner class RecentItemAdapter :
            RecyclerView.Adapter<RecentItemAdapter.ViewHolder>() {

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): ViewHolder {
                val view = inflater
                    .inflate(
                        R.layout
                            .layout_drive_recent_item, parent,
                        false
                    )
                return ViewHolder(view)
            }

            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                holder.bind(position)
            }

            override fun getItemCount() = listUpload.size

            /**
             * Click listeners are set once in init; bind swaps driveFileLocal, so a click acts on
             * whichever item the row currently shows.
             */
            inner class ViewHolder(view: View) :
                RecyclerView.ViewHolder(view) {

                internal var position: Int = 0
                internal val itemHolder: DriveRecentItemHolder

                private lateinit var driveFileLocal: DriveFileLocal

                init {
                    itemHolder = DriveRecentItemHolder(view)

                    // Tapping upload animates the icon first, and the progress bar appears only
                    // when that animation ends.
                    itemHolder.imgViewUpload.setOnClickListener {
                        ActivityUtil.showViewAnimation(it, false,
                            object : MyAnimationAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    super.onAnimationEnd(animation)
                                    showProgressBar()
                                }

                            }, 500
                        )
                    }

                    itemHolder.imgViewOption
                        .setOnClickListener { showOptions(it) }
                }

                /**
                 * Shows title and drive path, picks the icon and bar state from the item's status,
                 * then hands this holder to the item.
                 */
                fun bind(position: Int) {
                    val driveFileLocal = listUpload.get(position)
                    this.position = position
                    this.driveFileLocal = driveFileLocal
                    // The item also records its list index, kept in step with this holder's
                    // position.
                    driveFileLocal.position = position
                    itemHolder.txtViewTitle
                        .text = driveFileLocal.fileName

                    itemHolder.txtViewDetail
                        .text = driveFileLocal.drivePath()


                    when (driveFileLocal.driveFileStatus) {
                        DriveFileStatus.UploadWaiting -> {
                            itemHolder.imgViewUpload.visibility =
                                View.INVISIBLE
                            itemHolder.imgViewUploadStatus.visibility =
                                View.INVISIBLE
                            // Waiting items show an indeterminate bar with both icons hidden.
                            changeToIndeterminate(true)
                        }

                        DriveFileStatus.Uploading -> {
                            itemHolder.imgViewUpload.visibility =
                                View.INVISIBLE
                            itemHolder.imgViewUploadStatus.visibility =
                                View.INVISIBLE
                            // Uploading switches the bar to determinate so it can show real
                            // progress.
                            itemHolder.pBar.isIndeterminate = false
                            itemHolder.pBar.visibility = View.VISIBLE
                        }

                        DriveFileStatus.UploadDone -> {
                            uploadDone()
                        }

                        // An idle item shows the thumbnail and a fully opaque upload icon, with no
                        // status icon or bar.
                        DriveFileStatus.None -> {
                            itemHolder.imgViewThumb.visibility =
                                View.VISIBLE
                            itemHolder.imgViewUpload.visibility =
                                View.VISIBLE
                            itemHolder.imgViewUpload.alpha = 1f
                            itemHolder.imgViewUploadStatus.visibility =
                                View.INVISIBLE
                            itemHolder.pBar.visibility = View.INVISIBLE
                        }

                        DriveFileStatus.UploadFailed -> {
                            uploadFailed()
                        }
                    }

                    driveFileLocal.setItemHolder(this)
                }

                /**
                 * Marks the item waiting, shows an indeterminate bar and fades it in; the upload
                 * starts only when that animation finishes, not on the tap itself.
                 */
                fun showProgressBar() {
                    driveFileLocal
                        .updateStatus(
                            DriveFileStatus.UploadWaiting,
                            false,
                            false
                        )




                    itemHolder.pBar.apply {
                        isIndeterminate = true
                        visibility = View.VISIBLE
                    }

                    ActivityUtil.showViewAnimation(
                        itemHolder.pBar,
                        true,
                        object : MyAnimationAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                upload()
                            }

                        },
                        500
                    )
                }

                /**
                 * A bar that is already indeterminate is only made visible; a determinate one is
                 * hidden while its mode changes, then shown again.
                 */
                private fun changeToIndeterminate(value: Boolean) {
                    itemHolder.pBar.apply {
                        if (!isIndeterminate) {
                            visibility = View.INVISIBLE
                            isIndeterminate = true
                        }
                        visibility = View.VISIBLE
                    }
                }


                fun upload() {
                    driveFileLocal.upload(true)
                }

                /**
                 * Items still uploading stay; others leave the local list, the view and the
                 * handler's queue, otherwise a dialog explains why.
                 */
                private fun removeItem() {

                    if (driveFileLocal
                            .driveFileStatus != DriveFileStatus.Uploading
                    ) {

                        // The index is read before removal, because afterwards indexOf would
                        // return -1 and the wrong row would be animated out.
                        val index = listUpload.indexOf(driveFileLocal)
                        listUpload.remove(driveFileLocal)
                        notifyItemRemoved(index)
                        driveHandler.removeUploadFile(driveFileLocal)

                    } else {
                        ActivityUtil.showDialog(
                            requireActivity(),
                            "File is in progress. So can not remove file.",
                            "Info"
                        )
                    }
                }

                /**
                 * A one-entry menu; the listener returns true for any item, so each click counts
                 * as handled.
                 */
                private fun showOptions(view: View) {
                    PopupMenu(requireActivity(), view).apply {
                        this.menu.add(txtRemove)
                        setOnMenuItemClickListener {
                            if (it.title == txtRemove) {
                                removeItem()
                            }

                            return@setOnMenuItemClickListener true
                        }
                        show()
                    }
                }

                /**
                 * Upload finished: the done icon replaces the upload button and the bar is hidden.
                 */
                private fun uploadDone() {
                    itemHolder.apply {
                        imgViewUpload.visibility = View.INVISIBLE
                        imgViewUploadStatus.apply {
                            setImageResource(R.drawable.icon_drive_upload_done)
                            visibility = View.VISIBLE
                        }

                        pBar.visibility = View.INVISIBLE

                    }

                }

                /**
                 * Upload failed: the error icon takes the same slot as the done icon and the bar
                 * is hidden.
                 */
                private fun uploadFailed() {
                    itemHolder.apply {
                        imgViewUpload.visibility = View.INVISIBLE
                        imgViewUploadStatus.apply {
                            setImageResource(R.drawable.icon_drive_upload_error)
                            visibility = View.VISIBLE
                        }

                        pBar.visibility = View.INVISIBLE

                    }
                }


            }
        }
    }
}
