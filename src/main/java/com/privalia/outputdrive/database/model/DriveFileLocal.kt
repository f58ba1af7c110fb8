/*
 * Keeps one local drive file as a row of the DriveFileLocal table and tracks its upload.
 * createTable, bind and save map the fields to and from SQLite, and setUpData fills them from a
 * DriveFile before saving. upload() creates a main-thread Handler and passes the object to
 * OutputDrive. The progress, result and alert methods first go to a registered
 * DriveFileStatusCallback or DriveFileExistsCallback when one is set. Without a callback, they set
 * the status, move on to the next queued file and ask the lists to refresh by broadcast.
 */
package com.privalia.outputdrive.database.model

import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.privalia.outputdrive.ActivityDriveRecent
import com.privalia.outputdrive.callbacks.DriveFileExistsCallback
import com.privalia.outputdrive.callbacks.DriveFileStatusCallback
import com.privalia.outputdrive.database.DatabaseAdapter
import com.privalia.outputdrive.database.model.Model.CONSTANTS.COLUMN_REMOTE_SERVER_ID
import com.privalia.outputdrive.database.model.Model.CONSTANTS.COLUMN__ID
import com.privalia.outputdrive.general.DriveFileStatus
import com.privalia.outputdrive.general.DriveType
import com.privalia.outputdrive.general.OutputDrive
import com.privalia.outputdrive.general.OutputDriveHandler
import com.privalia.outputdrive.model.DriveFile
import com.privalia.outputdrive.util.extBoolValue
import com.privalia.outputdrive.util.extIntValue
import com.privalia.outputdrive.util.extLongValue
import com.privalia.outputdrive.util.extStringNullValueCheck
import com.privalia.outputdrive.util.extStringValue
import com.privalia.srimaxutility.Util
import java.io.File
import java.util.concurrent.ArrayBlockingQueue

class DriveFileLocal : Model() {
    var userId = 0
    var fileSize = 0
    var createdBy = 0
    var roomKey = ""
    var fileKey = ""
    var fileName = ""
    var versionKey = ""
    var filePathLocal = ""
    var folder = ""
    var uri = ""
    var modifiedDateLocal: Long = 0
    var lastAccessDate: Long = 0
    var isNewFile = false
    var driveFileStatus = DriveFileStatus.None
    var remoteServerId = ""
    var createdName = ""

    //Upload Progress
    internal var position = 0

    private var callback: DriveFileStatusCallback? = null
    private var existsCallback: DriveFileExistsCallback? = null
    /**
     * Created on the main looper by upload(); until then it is null, and updateProgress draws
     * nothing on the item holder.
     */
    private var handler: Handler? = null


    /**
     * Builds the base schema, then adds remoteserverid and CreatedName with the same ALTER
     * statements as addRemoteServerIdField and addCreatedName, so a new table gets the same
     * columns as one extended by those methods. Running either ALTER twice on one table fails in
     * SQLite because the column already exists.
     */
    override fun createTable(db: SQLiteDatabase) {
        db.execSQL("create table $TABLE_NAME (_id integer primary key autoincrement," +
                USER_ID + " integer," +
                ROOM_KEY + " text," +
                FILE_KEY + " text," +
                FILE_NAME + " text," +
                FILE_SIZE + " integer," +
                VERSION_KEY + " text," +
                CREATED_BY + " integer," +
                FILE_PATH_LOCAL + " text," +
                MODIFIED_DATE_LOCAL + " datetime," +
                LAST_ACCESS_DATE + " datetime," +
                FOLDER + " text," +
                NEW_FILE + " boolean," +
                URI + " text," +
                STATUS + " integer" +
                ")")
        addRemoteServerIdField(db)
        addCreatedName(db)
    }

    /**
     * The column name is written out here and must stay equal to
     * Model.CONSTANTS.COLUMN_REMOTE_SERVER_ID, which bind and save use.
     */
    internal fun addRemoteServerIdField(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN remoteserverid text default ''")
    }

    internal fun addCreatedName(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN $CREATED_NAME text default ''")
    }

    override fun bind(cursor: Cursor) {
        _id = cursor extLongValue COLUMN__ID
        userId = cursor extIntValue USER_ID
        fileSize = cursor extIntValue FILE_SIZE
        roomKey = cursor extStringValue ROOM_KEY
        fileKey = cursor extStringValue FILE_KEY
        fileName = cursor extStringValue FILE_NAME
        versionKey = cursor extStringValue VERSION_KEY
        filePathLocal = cursor extStringValue FILE_PATH_LOCAL
        folder = cursor extStringValue FOLDER
        uri = cursor extStringValue URI
        createdBy = cursor extIntValue CREATED_BY
        remoteServerId = cursor extStringValue COLUMN_REMOTE_SERVER_ID
        createdName = cursor extStringNullValueCheck CREATED_NAME
        modifiedDateLocal = cursor extLongValue MODIFIED_DATE_LOCAL
        lastAccessDate = cursor extLongValue LAST_ACCESS_DATE
        isNewFile = cursor extBoolValue NEW_FILE
        // Status is stored as the enum ordinal by save and updateStatus, so reordering
        // DriveFileStatus changes the meaning of rows already stored.
        driveFileStatus = DriveFileStatus.fromInt(cursor extIntValue STATUS)
    }

    /**
     * Puts every field except _id into the values passed to saveDriveFileLocal and logs what that
     * call returns.
     */
    override fun save() {
        val values = ContentValues()
        values.put(USER_ID, userId)
        values.put(ROOM_KEY, roomKey)
        values.put(FILE_KEY, fileKey)
        values.put(FILE_NAME, fileName)
        values.put(FILE_SIZE, fileSize)
        values.put(VERSION_KEY, versionKey)
        values.put(CREATED_BY, createdBy)
        values.put(FILE_PATH_LOCAL, filePathLocal)
        values.put(MODIFIED_DATE_LOCAL, modifiedDateLocal)
        values.put(LAST_ACCESS_DATE, lastAccessDate)
        values.put(NEW_FILE, isNewFile)
        values.put(FOLDER, folder)
        values.put(URI, uri)
        values.put(STATUS, driveFileStatus.ordinal)
        values.put(COLUMN_REMOTE_SERVER_ID, remoteServerId)
        values.put(CREATED_NAME, createdName)

        Log.v("DriveFileLocal", "Info saved ${DatabaseAdapter.instance.saveDriveFileLocal(values)}")
    }

    /**
     * Copies the identity fields from the DriveFile and takes the local path and last-modified
     * time from its storage file, stamping lastAccessDate with the current time. isNewFile, uri
     * and driveFileStatus keep their current values.
     */
    fun setUpData(driveFile: DriveFile, vKey: String) {
        userId = driveFile.userid
        roomKey = driveFile.roomKey
        fileKey = driveFile.fileKey
        fileName = driveFile.fileName
        fileSize = driveFile.fileSize.toInt()
        versionKey = vKey
        createdBy = driveFile.createdBy
        folder = driveFile.directoryPathInServer()
        remoteServerId = driveFile.remoteServerId
        createdName = driveFile.createdName

        val file = driveFile.storageFile()
        filePathLocal = file.absolutePath
        modifiedDateLocal = file.lastModified()
        lastAccessDate = System.currentTimeMillis()
    }

    /**
     * Prefixes a non-empty folder with a slash and puts the drive name in front. For folder "docs"
     * in My Drive the result is My's readable name followed by "/docs", and an empty folder gives
     * the name alone. Other drives use the room name looked up by roomKey.
     */
    internal fun drivePath(): String {
        var path : String
        if(folder.isEmpty()) {
            path = folder
        }
        else {
            path = "/$folder"
        }
        return if (isMyDrive()) {
            "${DriveType.My.readableName()}$path"
        } else {
            "${OutputDrive.instance.getRoomName(roomKey)}$path"
        }
    }

    /**
     * Hands the override answer to showOverrideAlert, which is waiting on this queue. The queue
     * exists only after showOverrideAlert has created it, so earlier calls do nothing.
     */
    internal fun setOverrideFileInDrive(value: Boolean) {
        overrideQueue?.add(value)
    }
    //BlockingQueue
    private var overrideQueue: ArrayBlockingQueue<Boolean>? = null

    //FileExistsAlert
    private var fileActionQueue: ArrayBlockingQueue<String>? = null

    /**
     * Counterpart of setOverrideFileInDrive for showFileExistsAlert; it does nothing until that
     * method has created the queue.
     */
    internal fun setFileAction(action: String) {
        fileActionQueue?.add(action)
    }

    /**
     * Sets the in-memory status at once. The database write, keyed by fileKey, runs on a new
     * thread and may finish after this returns. When notify is true, a broadcast asks the upload
     * list to refresh.
     */
    internal fun updateStatus(status: DriveFileStatus, updateDb: Boolean = true, notify: Boolean = true) {
        driveFileStatus = status
        if (updateDb) {
            Thread {
                val values = ContentValues()
                values.put(STATUS, driveFileStatus.ordinal)
                DatabaseAdapter.instance.updateDriveFileLocal(values, fileKey)
            }.start()
        }
        if (notify) {
            OutputDrive.instance.sendBroadCast(Intent("drive_refresh_upload_list"))
        }
    }

    /**
     * The Handler must exist before the upload starts because updateProgress posts to it.
     */
    internal fun upload(addToQueue: Boolean = false) {
        handler = Handler(Looper.getMainLooper())
        OutputDrive.instance.uploadDriveFile(this, addToQueue)
    }

    internal fun setItemHolder(holder: ActivityDriveRecent.FragmentDriveRecent.RecentItemAdapter.ViewHolder) {
        itemHolder = holder
    }

    internal fun setCallback(callbackObj: DriveFileStatusCallback) {
        callback = callbackObj
    }

    internal fun setExistsCallback(callbackObj: DriveFileExistsCallback) {
        existsCallback = callbackObj
    }

    private fun driveJabberId(): String {
        return if (isMyDrive()) {
            DriveType.My.readableName()
        } else roomKey
    }

    private var itemHolder : ActivityDriveRecent.FragmentDriveRecent.RecentItemAdapter.ViewHolder? = null

    /**
     * When a callback is set, it receives every progress value and the item holder is skipped.
     */
    fun updateProgress(progress : Int) {
        callback?.let {
            it.updateProgress(progress)
            return
        }

        itemHolder?.let {
            if (it.position == position) {
                handler?.let { handler->
                    handler.removeCallbacksAndMessages(null)
                    handler.post {
                        it.itemHolder.pBar.setProgress(progress)
                    }
                }
            }
        }
    }

    /**
     * With a callback, only the callback is told and the stored dates are refreshed; the status
     * change, queue advance and list reload are skipped.
     */
    fun uploadFinished() {

        this.callback?.let {
            it.successfullyCompleted()
            updateModifiedDateLocal()
            return
        }

        setStatus(DriveFileStatus.UploadDone)
        // Status changes through setStatus, which broadcasts but skips the database write, and
        // then the next queued upload is started.
        OutputDriveHandler.instance.addNextUploadFileToQueue(this)

        Util.postRunnable({
            val intent = Intent()
            intent.action = "drive_reload_list"
            // driveJabberId gives My's readable name for the user's own files and the roomKey
            // otherwise.
            intent.putExtra("com.privalia.outputdrive.driveJid", driveJabberId())
            intent.putExtra("com.privalia.outputdrive.drivePath", folder)
            OutputDrive.instance.sendBroadCast(intent)
        }, 500)
        // New files keep the dates stored by setUpData; existing ones get the file's current
        // modified time and a new access time.
        if (!isNewFile) {
            updateModifiedDateLocal()
        }
    }

    fun uploadFailed(msg: String) {
        this.callback?.let {
            it.failedToComplete(msg)
            return
        }

        // The status guard stops a repeated failure report from advancing the queue a second time.
        if (driveFileStatus != DriveFileStatus.UploadFailed) {
            setStatus(DriveFileStatus.UploadFailed)
            OutputDriveHandler.instance.addNextUploadFileToQueue(this)
        }
    }

    /**
     * take() blocks the calling thread until setOverrideFileInDrive supplies an answer, so the
     * answer must come from another thread. Without a callback it returns false at once.
     */
    fun showOverrideAlert(msg: String): Boolean {
        callback?.let {
            overrideQueue = ArrayBlockingQueue(1)
            it.showOverrideAlert(msg)
            val override = overrideQueue?.take()
            override?.let {
                return it
            }
        }
        return false
    }

    /**
     * Uses the same blocking handoff through fileActionQueue and returns an empty string when no
     * exists callback is set.
     */
    fun showFileExistsAlert(fileName: String): String {
        existsCallback?.let {
            fileActionQueue = ArrayBlockingQueue(1)
            it.showExistsAlert(this)
            val action = fileActionQueue?.take()
            action?.let {
                return it
            }
        }
        return ""
    }

    //UTILS
    fun isMyDrive(): Boolean {
        // True when the row's userId equals OutputDrive's myUserid converted with toInt().
        return userId == OutputDrive.instance.myUserid.toInt()
    }

    fun isShared(): Boolean {
        // True for another user's file that has no room key.
        return userId != OutputDrive.instance.myUserid.toInt() && roomKey.isEmpty()
    }

    fun setStatus(status: DriveFileStatus) {
        updateStatus(status, false)
    }

    /**
     * Unlike updateStatus, this calls the adapter directly on the caller's thread.
     */
    fun updateVersionKey(vKey: String) {
        versionKey = vKey
        val values = ContentValues()
        values.put(VERSION_KEY, vKey)
        DatabaseAdapter.instance.updateDriveFileLocal(values, fileKey)
    }

    /**
     * Reads the modified time from disk again; File.lastModified returns 0 when the file does not
     * exist.
     */
    private fun updateModifiedDateLocal() {
        val file = File(filePathLocal)
        val values = ContentValues()
        values.put(MODIFIED_DATE_LOCAL, file.lastModified())
        values.put(LAST_ACCESS_DATE, System.currentTimeMillis())
        DatabaseAdapter.instance.updateDriveFileLocal(values, fileKey)
    }

    /**
     * These names must match the columns built in createTable and used by bind and save;
     * remoteserverid is kept in Model.CONSTANTS instead.
     */
    companion object CONSTANTS {
        const val TABLE_NAME = "DriveFileLocal"
        const val USER_ID = "UserID"
        const val ROOM_KEY = "RoomKey"
        const val FILE_KEY = "FileKey"
        const val FILE_NAME = "FileName"
        const val FILE_SIZE = "FileSize"
        const val VERSION_KEY = "VersionKey"
        const val CREATED_BY = "CreatedBy"
        const val FILE_PATH_LOCAL = "FilePathLocal"
        const val MODIFIED_DATE_LOCAL = "ModifiedDateLocal"
        const val LAST_ACCESS_DATE = "LastAccessDate"
        const val NEW_FILE = "newFile"
        const val FOLDER = "folder"
        const val URI = "uri"
        const val STATUS = "status"
        const val CREATED_NAME = "CreatedName"
    }
}
