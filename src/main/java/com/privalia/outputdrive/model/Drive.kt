/*
 * Holds the state of one drive: the loaded page of files, the trash listing, the folder path being
 * browsed and a history of earlier folder listings. Drives are kept in a companion map keyed by
 * jabberId. load, loadSubDirectory and loadMoreFiles clear or extend listFiles, broadcast a status
 * tagged with the drive's jid and active path, and hand the drive to OutputDriveHandler, whose
 * results come back through addToFiles or addToTrashFiles. Paging depends on pages of 15 files. A
 * trailing placeholder marked emptyFile may end either list and is dropped by setLoaded or
 * trashFileLoaded.
 */
package com.privalia.outputdrive.model

import android.content.Intent
import com.privalia.outputdrive.general.DriveSortBy
import com.privalia.outputdrive.general.DriveSortType
import com.privalia.outputdrive.general.DriveType
import com.privalia.outputdrive.general.OutputDrive
import com.privalia.outputdrive.general.OutputDriveHandler
import com.privalia.outputdrive.util.arrayValueForKey
import com.privalia.outputdrive.viewholder.PathViewHolder
import com.privalia.srimaxutility.FileCache
import com.privalia.srimaxutility.Util
import java.io.File
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * driveType decides the fileCache folder and which jid validJabberId reports; jabberId is also the
 * key in mapDrive.
 */
class Drive(
        val driveType: DriveType,
        val name: String,
        val jabberId: String) {

    companion object {
        const val KEY_DRIVE_FILES = "DriveFiles"
        const val ROOT_PATH = ""
        /**
         * A single backslash, used to join server folder paths and the parts of drivePath.
         */
        const val FOLDER_SEPARATOR = "\\"
        /**
         * Page size: loadMoreFiles asks for more only when the count is an exact multiple, e.g. 30
         * files starts a request, 31 does not.
         */
        const val  NUMBER_OF_FILES = 15

        /**
         * Keyed by jabberId, so addDrive replaces any drive already stored under the same jid.
         */
        private var mapDrive = hashMapOf<String, Drive>()

        internal fun getDrive(key: String) = synchronized(mapDrive) {
            return@synchronized mapDrive[key]
        }

        internal fun addDrive(drive: Drive) = synchronized(mapDrive) {
            mapDrive[drive.jabberId] = drive
        }

        internal fun clearAll() {
            mapDrive.clear()
        }

        /**
         * "Root\\Docs" gives "Docs"; any path without the "Root\\" prefix, including "Root" alone,
         * gives ROOT_PATH.
         */
        fun trimRoot(path: String): String {
            if (path.startsWith("Root$FOLDER_SEPARATOR"))
                return path.replaceFirst("Root$FOLDER_SEPARATOR", "")
            return ROOT_PATH
        }

        /**
         * A "-1" user on the own server, which validJabberId reports for SharedToMe drives.
         */
        fun sharedToMeJid() = "-1@${OutputDrive.instance.getMyServerAddress()}"

        enum class Status {
            None,
            Requested,
            Received,
            Failed
        }
    }

    private val outputDrive = com.privalia.outputdrive.general.OutputDrive.instance

    /**
     * Copy-on-write lists let the UI iterate a snapshot while handler callbacks append or remove
     * entries.
     */
    private val listFiles = CopyOnWriteArrayList<DriveFile>()
    private val trashFiles = CopyOnWriteArrayList<DriveFile>()

    /**
     * Empty means the root folder; appendDirectory adds segments joined by FOLDER_SEPARATOR.
     */
    private var activePath: String = ""

    /**
     * Insertion order matters: popPath takes the most recently inserted path and popToLast the
     * first.
     */
    private val mapHistory = LinkedHashMap<String, HistoryFileStack>()
    private var searchName: String = ""

    internal var driveStatus = Status.None

    internal var listPathView = arrayListOf<PathViewHolder>()

    /**
     * Blocks overlapping loadMoreFiles requests until setLoaded clears it.
     */
    private var loading = false

    private var trashLoading = false
    internal var trashYearMonth = ""

    private var lastAccessedTime: Date? = null

    // Files are reloaded at most every 10 seconds unless a reload is forced.
    private fun isTimeExpired(): Boolean {
        // A null time, never set or cleared by resetLastAccessedTime, counts as expired so the
        // next load sends a request.
        val timeElapsedSeconds = lastAccessedTime?.let {
            val diff = System.currentTimeMillis() - it.time
            TimeUnit.MILLISECONDS.toSeconds(diff)
        } ?: return true

        return timeElapsedSeconds >= 10
    }

    private fun addToFiles(dFile: DriveFile) {
        listFiles.add(dFile)
    }

    internal fun indexOfFiles(dFile: DriveFile) = listFiles.indexOf(dFile)

    internal fun addToFiles(list: ArrayList<DriveFile>) {
        listFiles.addAll(list)
    }

    /**
     * Adds a placeholder at the end of the list; removeEmptyFile and the last-key methods look for
     * it only in the last position.
     */
    internal fun addEmptyToFiles() {
        val dFile = DriveFile(fileCache)
        dFile.emptyFile = true
        listFiles.add(dFile)
    }

    internal fun removeFromFiles(dFile: DriveFile) {
        listFiles.remove(dFile)
    }

    /**
     * Only the last entry is checked, so a placeholder elsewhere in the list stays.
     */
    private fun removeEmptyFile() {
        val driveFile = listFiles.lastOrNull()
        if (driveFile?.emptyFile == true)
            listFiles.remove(driveFile)
    }

    private fun refreshFile() {
        val intent = Intent("drive_refresh_files")
        intent.putExtra("com.privalia.outputdrive.driveJid", jabberId)
    }

    /**
     * At root the name alone is the new path; otherwise e.g. activePath "Root\\A" and name "B"
     * give "A\\B".
     */
    private fun newFolderPath(newFolderName: String): String {
        return if (isRootDirectory()) newFolderName
        else trimRoot(activePath) + FOLDER_SEPARATOR + newFolderName
    }

    /**
     * Linear scan that returns the first file with a matching key, or null.
     */
    internal fun getFile(fileKey: String): DriveFile? {
        for (driveFile in listFiles)
            if (driveFile.fileKey == fileKey)
                return driveFile

        return null
    }

    internal fun getFolder(folderPath: String): DriveFile? {
        for (driveFile in listFiles)
            if (driveFile.directoryPathInServer() == folderPath)
                return driveFile
        return null
    }

    internal fun clearFiles() = listFiles.clear()

    internal fun getFilesCount() = listFiles.size

    internal fun getFile(position: Int) = listFiles[position]

    internal fun resetLastAccessedTime() {
        lastAccessedTime = null
    }

    internal fun load(forceLoad: Boolean = false) {
        // Within 10 seconds of the last request the current list is kept and only a None status is
        // broadcast.
        if (forceLoad.not() && isTimeExpired().not()) {
            setStatus(Status.None)
            return
        }
        // The list is cleared and the loading flag reset before the request, so results from the
        // request start from an empty list; Requested is set first, so a quick answer's Received follows it.
        clearFiles()
        setLoaded()
        lastAccessedTime = Date()
        setStatus(Status.Requested)
        OutputDriveHandler.instance.request(this)
    }

    /**
     * Unlike load, this neither checks nor updates lastAccessedTime, and the request is posted
     * after 200 ms.
     */
    internal fun loadSubDirectory() {
        clearFiles()
        setLoaded()

        setStatus(Status.Requested)

        Util.postRunnable({
            OutputDriveHandler.instance.request(this)
        }, 200)
    }

    /**
     * Listeners receive the jid and active path with the status so they can tell which drive and
     * folder it belongs to.
     */
    internal fun setStatus(status: Status) {
        driveStatus = status
        val intent = Intent("drive_status_changed")
        intent.putExtra("com.privalia.outputdrive.driveJid", jabberId)
        intent.putExtra("com.privalia.outputdrive.drivePath", activePath)
        OutputDrive.instance.sendBroadCast(intent)
    }

    /**
     * Skips a trailing placeholder and returns the key of the last real file, or an empty string
     * when the list is empty.
     */
    internal fun driveLastFileKey(): String {
        val driveFile = listFiles.lastOrNull()
        val fileKey = driveFile?.let {
            if (it.emptyFile) listFiles[listFiles.size - 2].fileKey else it.fileKey
        }
        return fileKey ?: ""
    }

    internal fun driveLastFileModifiedDate(): String {
        val driveFile = listFiles.lastOrNull()
        val date = driveFile?.let {
            if (it.emptyFile) listFiles[listFiles.size - 2].modifiedDate else it.modifiedDate
        }
        return date ?: ""
    }

    /**
     * My gives an empty string, All gives null, SharedToMe gives sharedToMeJid, and any other type
     * its own jabberId.
     */
    internal fun validJabberId(): String? {
        return when (driveType) {
            DriveType.My -> ""
            DriveType.All -> null
            DriveType.SharedToMe -> sharedToMeJid()
            else -> jabberId
        }
    }

    /**
     * Each entry of the DriveFiles array becomes a DriveFile bound to this drive's cache and
     * remoteServerId, appended in array order.
     */
    internal fun addToFiles(jsonObject: JSONObject) {
        val array = jsonObject.arrayValueForKey(KEY_DRIVE_FILES)
        for (i in 0 until array.length()) {
            val fileJson = DriveFile(fileCache, remoteServerId)
            fileJson.bind(array.getJSONObject(i))
            addToFiles(fileJson)
        }
    }

    internal fun isRootDirectory() = activePath.isEmpty()

    internal fun addPathView(pView: PathViewHolder) {
        listPathView.add(pView)
    }

    internal fun indexOfPathView(pView: PathViewHolder) = listPathView.indexOf(pView)

    internal fun pathViewCount() = listPathView.size

    internal fun clearPaths() {
        listPathView.clear()
        mapHistory.clear()
    }

    internal fun allPaths() = listPathView

    /**
     * Starting empty, "Root" gives "Root", then "Docs" gives "Root\\Docs".
     */
    internal fun appendDirectory(directory: String) {
        if (activePath.isEmpty())
            activePath = directory
        else
            activePath += FOLDER_SEPARATOR + directory
    }

    internal fun updateActivePath(path: String) {
        activePath = path
    }

    internal fun activePath() = activePath

    internal fun isMy() = driveType == DriveType.My

    internal fun isShared() = driveType == DriveType.SharedToMe

    internal fun isRoom() = driveType == DriveType.Room

    internal fun isAll() = driveType == DriveType.All

    /**
     * The files are copied, so clearing listFiles later leaves the snapshot intact; a second push
     * for the same path replaces its entry.
     */
    internal fun pushPath(scrollIndex: Int = 0) {
        val list = arrayListOf<DriveFile>()
        list.addAll(listFiles)
        mapHistory[activePath] = HistoryFileStack(list, scrollIndex)
    }

    internal fun addEmptyHistoryStackAtPath(path: String) {
        val list = arrayListOf<DriveFile>()
        mapHistory[path] = HistoryFileStack(list, 0)
    }

    /**
     * Removes the last entry and returns null both when there is no history and when that snapshot
     * holds no files, as one made by addEmptyHistoryStackAtPath does.
     */
    internal fun popPath(): HistoryFileStack? {
        if (mapHistory.size == 0) return null

        val historyList = ArrayList(mapHistory.entries).get(mapHistory.size - 1)
        val keySet = mapHistory.keys
        mapHistory.remove(keySet.last())
        if (historyList.value.list.size == 0) return null
        return historyList.value
    }

    /**
     * Returns the first stored snapshot and drops the whole history.
     */
    internal fun popToLast(): HistoryFileStack? {
        return if (mapHistory.size != 0) {
            val historyList = ArrayList(mapHistory.entries).get(0)
            mapHistory.clear()
            historyList.value
        } else null
    }

    internal fun removeHistoryFile(path: String) {
        mapHistory.remove(path)
    }

    /**
     * Returns true only when a request is scheduled: nothing loading, list not empty and count a
     * multiple of 15; the request runs after 1000 ms and loading stays set until setLoaded.
     */
    internal fun loadMoreFiles(): Boolean {
        if (loading) return false

        if (getFilesCount() == 0) return false

        if (getFilesCount() % NUMBER_OF_FILES == 0) {
            setLoading()
            Util.postRunnable({
                OutputDriveHandler.instance.requestMore(this)
            }, 1000)
            return true
        }
        return false
    }

    private fun setLoading() {
        loading = true
    }

    /**
     * Also drops a trailing placeholder, so it serves both before a fresh request and after
     * results arrive.
     */
    internal fun setLoaded() {
        loading = false
        removeEmptyFile()
    }

    /**
     * At root the reload bypasses the 10-second check; in a subfolder loadSubDirectory always
     * requests.
     */
    internal fun forceReload() {
        if (isRootDirectory())
            load(true)
        else
            loadSubDirectory()
    }

    /**
     * Checks run in order and the first match wins: drive type, then admin role, then room rights,
     * then admin-only chat.
     */
    internal fun isPermissionEnabled(): Boolean {
        return when {
            isMy() -> true
            isShared() -> false
            isAll() -> true
            outputDrive.isRoleAdmin() -> true
            outputDrive.haveRightsInRoom(jabberId) -> true
            outputDrive.isAdminOnlyChat(jabberId) -> false
            else -> true
        }
    }

    /**
     * Without permission a failure is returned and the handler is not called.
     */
    internal fun createFolder(newFolderName: String): Result<String> {
        return if (isPermissionEnabled()) OutputDriveHandler.instance.createFolder(this, newFolderPath(newFolderName))
        else Result.failure(Exception("Not allowed to create folder."))
    }

    internal fun sortBy(): String {
        return DriveSortBy.sortByFromInt(outputDrive.getIntValue("pref_drive_sortby_category)", DriveSortBy.Name.typeValue())).readableValue()
    }

    /**
     * The stored integer preference is mapped to its readable sort name, with ascending as the
     * default.
     */
    internal fun sortType(): String {
        return DriveSortType.sortTypeFromValue(outputDrive.getIntValue("pref_drive_sortby_type", DriveSortType.Ascending.typeValue())).readableValue()
    }

    internal fun requestTrashFile(): Result<String> {
        return OutputDriveHandler.instance.requestTrashFile(this)
    }

    private fun addToTrashFile(driveFile: DriveFile) {
        trashFiles.add(driveFile)
    }

    internal fun removeFromTrashFile(driveFile: DriveFile) {
        trashFiles.remove(driveFile)
    }

    internal fun trashFilesCount() = trashFiles.size

    internal fun resetTrash() {
        clearTrashFiles()
        trashYearMonth = ""
        trashLoading = false
    }

    private fun clearTrashFiles() = trashFiles.clear()

    internal fun trashFilesAtIndex(index: Int) = trashFiles[index]

    internal fun addToTrashFiles(jsonObject: JSONObject) {
        val array = jsonObject.arrayValueForKey(KEY_DRIVE_FILES)
        for (i in 0 until array.length()) {
            // Trash entries are flagged before bind, so binding already sees them as trash files.
            val fileJson = DriveFile(fileCache, remoteServerId)
            fileJson.trashFile = true
            fileJson.bind(array.getJSONObject(i))
            addToTrashFile(fileJson)
        }
    }

    internal fun indexOfTrashFile(dFile: DriveFile) = trashFiles.indexOf(dFile)

    internal fun restoreFromTrash(dFile: DriveFile): Result<String> {
        return OutputDriveHandler.instance.restoreDriveTrashFile(this, dFile)
    }

    /**
     * Owner id, file key and name joined by backslashes; the My drive uses the own user id, e.g.
     * "room@x\\k1\\a.pdf" for a room.
     */
    internal fun drivePath(fileKey: String, fileName: String) = "${if (isMy()) OutputDrive.instance.myUserid else jabberId}\\$fileKey\\$fileName"

    internal fun addEmptyToTrashFiles() {
        val dFile = DriveFile(fileCache)
        dFile.emptyFile = true
        trashFiles.add(dFile)
    }

    private fun removeEmptyFromTrashFile() {
        val driveFile = trashFiles.lastOrNull()
        // Only a placeholder in the last position is removed.
        if (driveFile?.emptyFile == true && trashFiles.isNotEmpty())
            trashFiles.removeAt(trashFiles.lastIndex)
    }

    internal fun trashLastFileKey(): String {
        val driveFile = trashFiles.lastOrNull()
        val fileKey = driveFile?.let {
            if (it.emptyFile) trashFiles[trashFiles.size - 2].fileKey else it.fileKey
        }
        return fileKey ?: ""
    }

    /**
     * Same page test as loadMoreFiles but schedules nothing; it only sets trashLoading, which
     * trashFileLoaded clears.
     */
    internal fun loadMoreTrashFiles(): Boolean {
        if (trashLoading) return false

        if (trashFilesCount() == 0) return false

        if (trashFilesCount() % NUMBER_OF_FILES == 0) {
            trashLoading = true
            return true
        }
        return false
    }

    internal fun trashFileLoaded() {
        trashLoading = false
        removeEmptyFromTrashFile()
    }

    internal fun searchValue(value: String) {
        searchName = value
    }

    internal fun searchValue() = searchName

    internal fun clearSearch() {
        searchValue("")
    }

    /**
     * Passed to every DriveFile built from JSON, so it must be set before addToFiles or
     * addToTrashFiles runs.
     */
    internal var remoteServerId = ""

    /**
     * All uses the base path, My and SharedToMe a subfolder named after the type, Room a subfolder
     * named after the jabberId.
     */
    internal val fileCache = FileCache(outputDrive.myContext, when (driveType) {
        DriveType.All -> outputDrive.getPath()
        DriveType.My -> outputDrive.getPath() + File.separator + DriveType.My.readableName()
        DriveType.Room -> outputDrive.getPath() + File.separator + jabberId
        DriveType.SharedToMe -> outputDrive.getPath() + File.separator + DriveType.SharedToMe.readableName()
    }, true)

    /**
     * A saved folder listing with the scroll position to restore when going back.
     */
    data class HistoryFileStack(val list: ArrayList<DriveFile>, val lastScrollIndex: Int = 0)
}
