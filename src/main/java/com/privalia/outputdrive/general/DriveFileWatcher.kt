/*
 * Watches local copies of drive files for changes and broadcasts "drive_file_modified" with the
 * local path whenever a file's timestamp moves. One observer per absolute path is kept in
 * mapFiles, which both blocks duplicate observers and holds a reference so each observer keeps
 * firing. registerWatcher starts observers for every local drive file listed in the database, and
 * unregisterWatcher stops them for the same list.
 */
package com.privalia.outputdrive.general

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.FileObserver
import androidx.annotation.RequiresApi
import com.privalia.outputdrive.database.DatabaseAdapter
import com.privalia.srimaxutility.Util
import java.io.File

class DriveFileWatcher(private val myContext: Context) {

    /**
     * The companion supplies the single shared instance, built from a Context through the
     * constructor reference.
     */
    companion object: SingletonHolder<DriveFileWatcher, Context>(::DriveFileWatcher)

    //-- key: local file path
    private val mapFiles = hashMapOf<String, SingleFileObserver>()

    private inner class SingleFileObserver: FileObserver {

        private val myFile: File
        /**
         * Timestamp of the last broadcast change; starting at 0 lets the first real change
         * through.
         */
        private var modified = 0L

        @Suppress("DEPRECATION")
        constructor(absolutePath: String): super(absolutePath) {
            myFile = File(absolutePath)
        }

        @RequiresApi(Build.VERSION_CODES.Q)
        constructor(path: File, mask: Int): super(path, mask) {
            myFile = path
        }

        override fun onEvent(event: Int, path: String?) {
            if(event != FileObserver.MODIFY) {
                return
            }

            // one save gives one or more MODIFY events (unread ones are merged): one broadcast per new file time
            val time = myFile.lastModified()
            if(time == modified) return
            modified = time

            val intent = Intent().apply {
                action = "com.privalia.outputdrive.drive_file_modified"
                putExtra("com.privalia.outputdrive.localFilePath", myFile.absolutePath)
            }
            OutputDrive.getInstance().sendBroadCast(intent)
        }
    }

    internal fun startWatching(file: File) {
        // Keyed by absolute path, so a second call for the same file does nothing.
        if(mapFiles[file.absolutePath] != null) return

        val observer = if(Util.isAndroid10AndAbove()) {
            @SuppressLint("NewApi")
            SingleFileObserver(file, 2)
        }
        else {
            @Suppress("DEPRECATION")
            SingleFileObserver(file.absolutePath)
        }

        observer.startWatching()
        mapFiles[file.absolutePath] = observer
    }

    /**
     * path must match the absolute path used as the key in startWatching; any other form is not
     * found and nothing happens.
     */
    internal fun stopWatching(path: String) {
        mapFiles[path]?.let {
            it.stopWatching()
            mapFiles.remove(path)
        }
    }

    //----- Lifecycle ------------------------------------------------

    internal fun registerWatcher() {
        DatabaseAdapter.getInstance().getAllDriveFileLocal().forEach {
            val file = File(it.filePathLocal)
            val lastModified = file.lastModified()
            val modifiedDateLocal = it.modifiedDateLocal

            startWatching(file)
        }
    }

    internal fun unregisterWatcher() {
        DatabaseAdapter.getInstance().getAllDriveFileLocal().forEach {
            stopWatching(it.filePathLocal)
        }
    }

}
