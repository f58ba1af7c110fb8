/*
 * Wraps OutputDrive server calls for the drive screens and turns each reply map into either
 * updates on Drive/DriveFile objects or a kotlin Result. The listing calls, request and
 * requestMore, read the drive's query state on the caller's thread and run the network call on a
 * DispatchQueue, writing results back only if the drive is still on the same path. The other calls
 * run on the calling thread; success means the map's success entry is "1", and otherwise the map's
 * result text becomes the Exception message. An in-memory upload list, locked on the list itself,
 * holds pending uploads and starts them one after another.
 */
package com.privalia.outputdrive.general

import android.content.Context
import com.privalia.outputdrive.database.model.DriveFileLocal
import com.privalia.outputdrive.model.Drive
import com.privalia.outputdrive.model.DriveFile
import com.privalia.outputdrive.model.DriveSharedUser
import com.privalia.srimaxutility.DispatchQueue
import org.json.JSONArray
import org.json.JSONObject
import kotlin.Result
import kotlin.collections.ArrayList

/**
 * The constructor is private; instances come only through the companion SingletonHolder, which
 * builds one from a Context.
 */
class OutputDriveHandler private constructor(private val myContext: Context) {

    /**
     * Fetched on first use, so OutputDrive.getInstance() is not called while the handler is being
     * constructed.
     */
    private val outputDrive : OutputDrive by lazy { OutputDrive.getInstance() }

    /**
     * Pending uploads in insertion order; the mutating methods lock on this list, and
     * addNextUploadFileToQueue relies on the order to pick the next file.
     */
    private val listUpload = arrayListOf<DriveFileLocal>()

    /**
     * Started at construction; request and requestMore enqueue their server work here instead of
     * running it on the caller's thread.
     */
    private val dispatchQueue = DispatchQueue().apply { start() }

    private fun addToQueue(runnable: Runnable){
        dispatchQueue.add(runnable)
    }

    /**
     * A missing success key or any value other than "1" counts as failure.
     */
    private fun isSuccess(map: Map<String, String>): Boolean{
        return map["success"] == "1"
    }

    /**
     * All query values are read before queuing, so the request uses the drive's state at call time
     * even if it changes before the queued block runs.
     */
    internal fun request(drive: Drive){
        val validJabberId = drive.validJabberId()
        val activePath = drive.activePath()
        val sortBy = drive.sortBy()
        val sortType = drive.sortType()
        val searchValue = drive.searchValue()
        val remoteServerId = drive.remoteServerId
        addToQueue {
            // mid and modifiedDate are empty here, whereas requestMore passes the last loaded
            // file's key and modified date to continue after it.
            val map = outputDrive.requestDriveFiles(
                    jid = validJabberId,
                    folderPath = Drive.trimRoot(activePath),
                    mid = "",
                    orderBy = sortBy,
                    tMsg = 15,
                    modifiedDate = "",
                    sortType = sortType,
                    sVal = searchValue,
                    remoteServerId = remoteServerId
            )
            if(isSuccess(map)){
                // If the active path changed while the call ran, for example from /a to /b, the
                // reply is dropped and the status stays as it is.
                if(drive.activePath() == activePath){
                    val json = JSONObject(map["result"])
                    drive.addToFiles(json)
                    drive.setStatus(Drive.Companion.Status.Received)
                }
            }
            else{
                // Failure is reported whatever the current path, unlike the success branch.
                drive.setStatus(Drive.Companion.Status.Failed)
            }
        }
    }

    internal fun requestMore(drive: Drive){
        val validJabberId = drive.validJabberId()
        val activePath = drive.activePath()
        val lastFileKey = drive.driveLastFileKey()
        val lastModifiedDate = drive.driveLastFileModifiedDate()
        val sortBy = drive.sortBy()
        val sortType = drive.sortType()
        val searchValue = drive.searchValue()
        val remoteServerId = drive.remoteServerId
        addToQueue {
            val map = outputDrive.requestDriveFiles(
                    jid = validJabberId,
                    folderPath = Drive.trimRoot(activePath),
                    mid = lastFileKey,
                    orderBy = sortBy,
                    tMsg = 15,
                    modifiedDate = lastModifiedDate,
                    sortType = sortType,
                    sVal = searchValue,
                    remoteServerId = remoteServerId
            )
            if(isSuccess(map)){
                if(drive.activePath() == activePath){
                    // setLoaded runs before the new page is added, and only when the reply still
                    // matches the active path.
                    drive.setLoaded()
                    val json = JSONObject(map["result"])
                    drive.addToFiles(json)
                    drive.setStatus(Drive.Companion.Status.Received)
                }
            }
            else{
                drive.setStatus(Drive.Companion.Status.Failed)
            }
        }
    }

    internal fun addUploadFile(driveFileLocal: DriveFileLocal){
        synchronized(listUpload) { listUpload.add(driveFileLocal) }
    }

    /**
     * Unlike addUploadFile, this also asks OutputDrive to refresh its upload list, after the lock
     * is released.
     */
    internal fun addUploadFiles(list: ArrayList<DriveFileLocal>){
        synchronized(listUpload) { listUpload.addAll(list) }
        outputDrive.refreshUploadList()
    }

    internal fun removeUploadFile(driveFileLocal: DriveFileLocal){
        synchronized(listUpload) { listUpload.remove(driveFileLocal) }
    }

    internal fun clearAllUploadFile(){
        synchronized(listUpload) { listUpload.clear() }
    }

    internal fun uploadFilesCollection(): ArrayList<DriveFileLocal>{
        // Returns the list object itself rather than a copy, so later additions and removals show
        // through to the caller.
        return listUpload
    }

    /**
     * Starts the file right after previousFile. With [A, B, C] and previous B, index 1 gives
     * C.upload(true); with previous C, index 3 is not below size 3, so nothing starts; an absent
     * file gives -1 and also starts nothing.
     */
    internal fun addNextUploadFileToQueue(previousFile: DriveFileLocal){
        synchronized(listUpload) {
            val indexOf = listUpload.indexOf(previousFile)
            if (indexOf >= 0 && (indexOf + 1) < listUpload.size) {
                val driveFileLocal = listUpload[indexOf + 1]
                driveFileLocal.upload(true)
            }
        }
    }

    /**
     * An empty list gives false.
     */
    internal fun isFileInProgress(): Boolean{
        synchronized(listUpload) {
            return listUpload.any { it.driveFileStatus == DriveFileStatus.UploadWaiting || it.driveFileStatus == DriveFileStatus.Uploading }
        }
    }

    internal fun deleteFile(driveFile: DriveFile): Result<String>{
        // Folders are identified by subFolder and files by fileKey, and the folder flag is sent
        // along.
        val key = if (driveFile.isFolder()) driveFile.subFolder else driveFile.fileKey
        val map = outputDrive.deleteDriveFile(driveFile.validJabberId(), key, driveFile.isFolder(), driveFile.remoteServerId)
        return if (isSuccess(map)){
            Result.success("Deleted Successfully.")
        }
        else{
            Result.failure(Exception(map["result"]))
        }
    }

    internal fun createFolder(drive: Drive, folder: String): Result<String>{
        val map = outputDrive.createFolder(drive.validJabberId(), folder, drive.remoteServerId)
        return if (isSuccess(map)){
            Result.success("Folder created.")
        }
        else{
            Result.failure(Exception(map["result"]))
        }
    }

    internal fun requestSharedUser(driveFile: DriveFile): Result<Boolean>{
        // The shared users are cleared before the request, so after a failure the file has none.
        // Each array element becomes one DriveSharedUser bound to this file.
        driveFile.clearAllSharedUser()
        val map = outputDrive.requestDriveFileSharedUsers(driveFile.fileKey, driveFile.validJabberId(), driveFile.remoteServerId)
        return if (isSuccess(map)){
            val result = map["result"]
            val jsonArray = JSONArray(result)
            for (i in 0 until jsonArray.length()){
                val driveSharedUser = DriveSharedUser(driveFile)
                val jsonObject = jsonArray.getJSONObject(i)
                driveSharedUser.bind(jsonObject)
                driveFile.addSharedUser(driveSharedUser)
            }
            Result.success(true)
        }
        else{
            Result.failure(Exception(map["result"]))
        }
    }

    /**
     * Sends the file's whole current shared-user list as one JSON array string.
     */
    internal fun uploadSharedUser(driveFile: DriveFile): Result<Boolean>{
        val jsonArray = JSONArray()
        for (driveSharedUser in driveFile.allSharedUser()){
            jsonArray.put(driveSharedUser.toJsonObject())
        }
        val map = outputDrive.uploadDriveFileSharedUser(driveFile.fileKey, jsonArray.toString(), driveFile.validJabberId(), driveFile.remoteServerId)

        return if (isSuccess(map)){
            Result.success(true)
        }
        else{
            Result.failure(Exception(map["result"]))
        }
    }

    internal fun renameFolder(driveFile: DriveFile, newName: String): Result<String>{
        val map = outputDrive.renameFolder(driveFile.validJabberId(), driveFile.subFolder, driveFile.fileKey, newName, driveFile.remoteServerId)
        return if (isSuccess(map)){
            Result.success("Folder renamed.")
        }
        else{
            Result.failure(Exception(map["result"]))
        }
    }

    internal fun renameFile(driveFile: DriveFile, newName: String): Result<String>{
        val map = outputDrive.renameFile(driveFile.validJabberId(), driveFile.fileKey, newName, driveFile.remoteServerId)
        return if (isSuccess(map)){
            Result.success("File renamed.")
        }
        else{
            Result.failure(Exception(map["result"]))
        }
    }

    internal fun requestDriveFileVersion(driveFile: DriveFile): Result<String>{
        val map = outputDrive.requestDriveFileVersion(driveFile.validJabberId(), driveFile.fileKey, driveFile.remoteServerId)
        return if (isSuccess(map)){
            val result = map["result"]
            if (result != null && result.isNotEmpty()){
                // Versions are separated by || and their fields by <<. Labels count down from the
                // entry count: three entries become Version 3, Version 2 and Version 1 in that
                // order. A null or empty result still returns success with nothing added.
                val splitFiles = result.split("||")
                var index = splitFiles.size
                for (splitFile in splitFiles){
                    val split = splitFile.split("<<")
                    val version = DriveFile.Version("Version $index")
                    version.bind(split)
                    driveFile.add(version)
                    --index
                }
            }
            Result.success("Success")
        }
        else{
            Result.failure(Exception(map["result"]))
        }
    }

    internal fun restoreDriveFileVersion(driveFile: DriveFile, version: DriveFile.Version): Result<String>{
        val map = outputDrive.restoreDriveFile(driveFile.fileKey, driveFile.versionPath(version.fileName))
        return if (isSuccess(map)){
            Result.success("Restored")
        }
        else{
            Result.failure(Exception(map["result"]))
        }
    }

    internal fun requestTrashFile(drive: Drive): Result<String>{
        // Pages through trash using the last trash file key and the year-month cursor, with the
        // same 15 that the listing calls pass.
        val map = outputDrive.requestDriveTrashFiles(drive.validJabberId()!!, drive.trashLastFileKey(), drive.trashYearMonth, 15, drive.remoteServerId)
        return if (isSuccess(map)){
            drive.trashFileLoaded()
            val json = JSONObject(map["result"])
            drive.addToTrashFiles(json)
            // The reply's value1 becomes the cursor for the next page, or an empty string if the
            // reply has none.
            drive.trashYearMonth = map["value1"] ?: ""
            Result.success("Success")
        }
        else{
            Result.failure(Exception(map["result"]))
        }
    }

    internal fun restoreDriveTrashFile(drive: Drive, driveFile: DriveFile): Result<String>{
        // The link path is built from the file key and its trash name, and the restore request
        // also carries the file's modified year-month and its directory on the server.
        val linkPath = drive.drivePath(driveFile.fileKey, driveFile.trashFileName(drive))
        val map = outputDrive.restoreDriveTrashFile(driveFile.modifiedDateYearMonth(), linkPath, driveFile.directoryPathInServer(), drive.remoteServerId)
        return if (isSuccess(map)){
            Result.success("Restored")
        }
        else{
            Result.failure(Exception(map["result"]))
        }
    }

    /**
     * instance calls getInstance() without a Context and is exposed to Java under the name
     * currentInstance.
     */
    companion object : SingletonHolder<OutputDriveHandler, Context>(::OutputDriveHandler) { val instance: OutputDriveHandler @JvmName("currentInstance") get() = getInstance() }
}
