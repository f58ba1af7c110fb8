/*
 * Lists the locally cached drive files that are not shared and lets the user open a file or copy
 * it to the download directory. Once the view exists, a background task reads every local drive
 * file from the database and drops the shared ones. On completion it either shows an info dialog
 * that closes the host activity, or fills driveFileLocalList and attaches the adapter. The adapter
 * and each row read that same fragment-level list by position, and each row keeps its own bound
 * item for its click handlers.
 */
package com.privalia.outputdrive

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privalia.outputdrive.database.DatabaseAdapter
import com.privalia.outputdrive.database.model.DriveFileLocal
import com.privalia.outputdrive.util.CoroutineAsyncTask
import com.privalia.outputdrive.viewholder.DriveFileHolder
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.FileUtil
import java.io.File

class FragmentDriveCache: Fragment() {
    private lateinit var myActivity: Activity
    private lateinit var recyclerView: RecyclerView
    private lateinit var inflater: LayoutInflater
    /**
     * Backing list for CacheFilesAdapter, which reads its size and items directly; it is filled
     * only in AsyncLoadCache.onPostExecute, right before the adapter is attached.
     */
    private var driveFileLocalList = arrayListOf<DriveFileLocal>()
    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captured once here so the adapter, the row handlers and the load task can use the
        // activity and this inflater without going through the onCreateView parameters.
        this.myActivity = requireActivity()
        this.inflater = LayoutInflater.from(this.myActivity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View? = inflater.inflate(R.layout.layout_drive_cache, container, false)
        this.toolbar = view!!.findViewById(R.id.layout_drive_cache_toolbar)
        this.toolbar.title = this.myActivity.resources.getString(R.string.drive_cache_documents)
        this.recyclerView = view.findViewById(R.id.layout_drive_cache_recyclerview)
        // Item changes are declared not to change the RecyclerView's own size, so it can skip a
        // full relayout when content changes.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Started here rather than in onCreate because onPostExecute assigns recyclerView.adapter,
        // and recyclerView is only initialised in onCreateView.
        AsyncLoadCache().execute()
    }

    private inner class CacheFilesAdapter: RecyclerView.Adapter<CacheFilesAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflater.inflate(R.layout.layout_drive_file, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun getItemCount(): Int {
            return driveFileLocalList.size
        }

        /**
         * Click listeners are attached once per holder in init but read driveFileLocal at click
         * time, so after recycling they act on whatever item bind last assigned.
         */
        inner class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
            /**
             * Set by bind; bind runs before a row is shown, so it is assigned before any click on
             * that row.
             */
            private lateinit var driveFileLocal: DriveFileLocal
            private val itemHolder: DriveFileHolder = DriveFileHolder(view)
            init {
                // Cache rows show only the file name, so the detail line is hidden for every row.
                this.itemHolder.txtViewDetail.visibility = View.GONE
                view.setBackgroundResource(R.drawable.util_ripple_listitem_effect)
                view.setOnClickListener { openFile() }
                this.itemHolder.imgViewOption.setOnClickListener { showOptions(it) }
            }

            fun bind(position: Int) {
                this.driveFileLocal = driveFileLocalList[position]
                this.itemHolder.txtViewName.text = this.driveFileLocal.fileName
            }

            private fun openFile() {
                val file = File(this.driveFileLocal.filePathLocal)
                val intent = FileUtil.openFile(myActivity, file, false)
                myActivity.startActivity(intent)
            }

            private fun showOptions(view: View) {
                val popupMenu = PopupMenu(this@FragmentDriveCache.myActivity, view)

                val downloadText = myActivity.resources.getString(R.string.drive_download)

                popupMenu.menu.add(downloadText)

                // The menu item is added without an id, so it is matched by its title text; the
                // listener returns true to consume every click.
                popupMenu.setOnMenuItemClickListener { item ->
                    val text = item.title
                    if (text == downloadText)
                        download()
                    true
                }
                popupMenu.show()
            }

            private fun download() {
                var toastMessage: String
                // The result carries a success flag and a data value: on success data is turned
                // into the toast text, on failure it is cast to Exception and its localized
                // message is shown.
                val result = FileUtil.copyToDownloadDirectory(myActivity, this.driveFileLocal.filePathLocal, this.driveFileLocal.fileName)
                if (result.isSuccess) {
                    // The local source path is scanned after a successful copy; the copied file's
                    // path is not used here.
                    FileUtil.scanFile(myActivity, this.driveFileLocal.filePathLocal)
                    toastMessage = result.data.toString()
                } else {
                    toastMessage = (result.data as Exception).localizedMessage
                }
                ActivityUtil.showToastMessage(myActivity, toastMessage)
            }
        }
    }

    private inner class AsyncLoadCache: CoroutineAsyncTask<String, Int, Boolean>() {
        private lateinit var list: ArrayList<DriveFileLocal>
        override fun doInBackground(vararg params: String?): Boolean {
            // The database's full set of local drive files is loaded here and the string FileName
            // is passed to that query.
            list = DatabaseAdapter.getInstance().getAllDriveFileLocal("FileName")
            // Shared files are removed from list while looping over this copy, so list is never
            // modified while it is being iterated; three loaded files with one shared leave two.
            val newList = arrayListOf<DriveFileLocal>()
            newList.addAll(list)
            for (dFile in newList) {
                if (dFile.isShared())
                    list.remove(dFile)
            }
            return true
        }
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            // With no unshared files, a dialog is shown and pressing its button finishes the host
            // activity instead of leaving an empty list.
            if (list.size == 0) {
                ActivityUtil.showDialog(myActivity, "No Cache Documents", "Info", "Ok") { _, _ ->
                    myActivity.finish()
                }
            } else {
                driveFileLocalList.addAll(list)
                recyclerView.adapter = CacheFilesAdapter()
            }
        }
    }
}
