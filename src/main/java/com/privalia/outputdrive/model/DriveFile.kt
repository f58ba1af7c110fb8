/*
 * Models one drive entry, a file or a folder, built from a server JSON object and extended with
 * local cache, database and permission helpers. bind fills the fields first; most other checks
 * then compare userid, createdBy, roomKey and role with the current user, admin state and room
 * rights held by the OutputDrive singleton. Rename, delete, sharing and version requests are
 * handed to OutputDriveHandler with this object as the argument. Downloaded content lives in the
 * FileCache under a folder named by fileKey, and saveToLocal writes the record through
 * DriveFileLocal. The nested Version class turns one version's detail list into display text.
 */
package com.privalia.outputdrive.model

import com.privalia.outputdrive.R
import com.privalia.outputdrive.database.DatabaseAdapter
import com.privalia.outputdrive.database.model.DriveFileLocal
import com.privalia.outputdrive.general.OutputDrive
import com.privalia.outputdrive.general.OutputDriveHandler
import com.privalia.outputdrive.general.Role
import com.privalia.outputdrive.util.boolValueForKey
import com.privalia.outputdrive.util.intValueForKey
import com.privalia.outputdrive.util.miniThumb
import com.privalia.outputdrive.util.stringValueForKey
import com.privalia.outputdrive.util.unsignedLongValueForKey
import com.privalia.srimaxutility.AttachmentType
import com.privalia.srimaxutility.FileCache
import com.privalia.srimaxutility.FileUtil
import com.privalia.srimaxutility.Result
import com.privalia.srimaxutility.PrivaliaDateUtils
import com.privalia.srimaxutility.PrivaliaStringUtils
import com.privalia.srimaxutility.Util
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

@Suppress("unused")
class DriveFile(fileCache: FileCache, _remoteServerId : String = "") {

    private val myFileCache = fileCache
    var userid = 0 // The userId to which this file belongs to.
    var roomKey = "" // If the file is shared in room than it will be valid
    var fileKey = ""
    var fileName = ""
    var versionKey = ""
    internal var modifiedDate = ""
    internal var subFolder = ""
    internal var newVersionKey = ""
    internal var fileSize = 0UL
    internal var isSharedAll = false
    var createdBy = 0
    var createdName = ""
    internal var modifiedBy = 0
    var role = Role.Read
    internal var trashFile = false // true for files in the trash
    internal var emptyFile = false // marks the file as empty
    /**
     * Keyed by user id and kept in insertion order, so each user appears at most once and
     * allSharedUser lists users in the order they were added.
     */
    private val mapSharedUser = LinkedHashMap<Int, DriveSharedUser>()
    private var versions = ArrayList<Version>()

    var sharedUserCount = 0
    var remoteServerId = _remoteServerId

    /**
     * Reads every key listed in the companion object. trashFile is not read from JSON, so it must
     * be set before bind is called if it is to affect the role derivation below.
     */
    internal fun bind(jsonObj : JSONObject) {
        userid = jsonObj.intValueForKey(USER_ID)
        modifiedBy = jsonObj.intValueForKey(MODIFIED_BY)
        createdBy = jsonObj.intValueForKey(CREATED_BY)
        fileSize = jsonObj.unsignedLongValueForKey(FILE_SIZE)
        isSharedAll = jsonObj.boolValueForKey(IS_SHARED_ALL)
        roomKey = jsonObj.stringValueForKey(ROOM_KEY)
        fileKey = jsonObj.stringValueForKey(FILE_KEY)
        fileName = jsonObj.stringValueForKey(FILE_NAME)
        modifiedDate = jsonObj.stringValueForKey(MODIFIED_DATE)
        subFolder = jsonObj.stringValueForKey(SUBFOLDER)
        versionKey = jsonObj.stringValueForKey(VERSION_KEY)
        createdName = jsonObj.stringValueForKey(CREATED_NAME)
        role = Role.roleFromString(jsonObj.stringValueForKey(ROLE))
        sharedUserCount = jsonObj.intValueForKey(SHARED_USER_COUNT)

        // True when the server returned no usable role, not when one is present.
        val hasRole = role.isNone()

        if(!trashFile && remoteServerId.isNotEmpty() && hasRole) { // remote server, not trash and no role returned: derive the role here
            val od = OutputDrive.instance
            if (od.myName == createdName || od.isRoleAdmin() || od.haveRightsInRoom(roomKey())) {
                // Created by you or |
                // Having role admin then |
                // joined room, then Consider this file as owned file
                role = Role.Owner
            } else {
                role = Role.Read
            }
        }
    }

    /**
     * An empty fileName marks a folder entry, and its name then comes from subFolder.
     */
    internal fun isFolder() = fileName.isEmpty()

    internal fun sizeToString() = Util.fileSizeStringFormat(fileSize.toLong())

    internal val miniThumb : Int
        get() {
            if(isFolder()) {
                return R.drawable.icon_drive_mini_thumb_folder
            }

            val ext = Util.getExtension(fileName)
            return miniThumb(ext)
        }

    internal val folderName: String
        get() {
            return FileUtil.getLastDirectoryFromPath(subFolder)
        }

    internal fun setNewFileName(value : String) {
        fileName = value
    }

    /**
     * Keeps the parent path and swaps only the last backslash-separated segment. For example,
     * subFolder "A\B" with value "C" becomes "A\C". With no backslash, the whole subFolder becomes
     * value.
     */
    internal fun setNewFolderName(value: String) {
        var name = value
        val dirIndex = subFolder.lastIndexOf("\\")
        if(dirIndex != -1) { // The folder is within some directory
            name = subFolder.substring(0, dirIndex) + "\\" + name
        }
        subFolder = name
    }

    internal fun isPhoto() = AttachmentType.isPhoto(Util.getExtension(fileName))

    internal fun externalFilePath(): String {
        return OutputDrive.instance.receivedFilePath + File.separator + storageFileName()
    }

    /**
     * The branch is chosen by ownership. For own files the user must also be the creator. For
     * shared files only a write role counts. For room files, creation, an owner or write role,
     * admin status, or room rights with no role each grant access.
     */
    internal fun isPermissionEnabled(): Boolean {
        val od = OutputDrive.instance
        val myUserId = od.myUserid.toInt()
        if(isMyFile()) {
            return myUserId == createdBy
        } else if(isSharedFile()) {
            return role.isWrite()
        } else { // Room File
            return isCreatedByMe() || role.isOwner() || role.isWrite() || od.isRoleAdmin() || (role.isNone() && od.haveRightsInRoom(roomKey))
        }
    }

    /**
     * Follows the same branching as isPermissionEnabled, but a shared file needs the owner role
     * rather than write, and room files do not accept a write role.
     */
    internal fun isPermissionToDelete(): Boolean {

        if(isMyFile()) {
            return OutputDrive.instance.myUserid.toInt() == createdBy
        } else if(isSharedFile()) {
            return role.isOwner()
        } else {
            val od = OutputDrive.instance
            return isCreatedByMe() || role.isOwner() || od.isRoleAdmin() || (role.isNone() && od.haveRightsInRoom(roomKey))
        }
    }

    /**
     * Returns kotlin.Result, unlike saveToDownloads, which returns the srimaxutility Result. The
     * handler is not called when permission is missing.
     */
    internal fun delete() = if(isPermissionToDelete()) OutputDriveHandler.instance.deleteFile(this) else kotlin.Result.failure(Exception("Read only"))

    companion object {
        const val USER_ID = "UserID"
        const val ROOM_KEY = "RoomKey"
        const val FILE_KEY = "FileKey"
        const val FILE_NAME = "FileName"
        const val VERSION_KEY = "VersionKey"
        const val MODIFIED_DATE = "ModifiedDate"
        const val MODIFIED_BY = "ModifiedBy"
        const val SUBFOLDER = "SubFolder"
        const val FILE_SIZE = "FileSize"
        const val IS_SHARED_ALL = "isSharedAll"
        const val CREATED_BY = "CreatedBy"
        const val CREATED_NAME = "CreatedName"
        const val ROLE = "Role"
        const val SHARED_USER_COUNT = "SharedUserCount"
    }

    /**
     * Own files pass an empty id, and shared and room files pass their roomKey, which is empty for
     * shared files.
     */
    internal fun validJabberId(): String {
        return if(isMyFile()) "" else roomKey()
    }

    /**
     * Copies only content already in the FileCache and fails without trying a download.
     */
    fun saveToDownloads() : Result {
        val file = storageFile()
        return if(file.exists()) { // We got the file in local storage
            FileUtil.copyToDownloadDirectory(OutputDrive.instance.myContext, file.absolutePath, storageFileName())
        } else { //File has not been downloaded yet
            Result.Error(Exception("File not found"))
        }
    }

    fun directoryPathInServer(): String {
        return subFolder
    }

    fun isMyFile() : Boolean {
        return userid == OutputDrive.instance.myUserid.toInt()
    }

    fun isSharedFile() : Boolean {
        // A file owned by another user that has no room is treated as shared directly with the
        // current user.
        return userid != OutputDrive.instance.myUserid.toInt() && roomKey.isEmpty()
    }

    fun isRoomFile(): Boolean {
        return roomKey.isNotEmpty()
    }

    fun storageFileName() = fileName

    fun storageFolder() = fileKey

    fun isFileExits() = myFileCache.isFileExist(storageFolder(), storageFileName())

    fun storageFile() : File {
        return myFileCache.getFile(storageFolder(), storageFileName())
    }

    fun roomKey() = roomKey

    fun versionKey() = versionKey

    /**
     * Own and shared files are prefixed by the owner's user id, and room files by roomKey. For
     * example, userid 5, fileKey "k" and fileName "a.txt" give "5\k\a.txt". A file whose userid
     * matches the current user takes the user-id form even if roomKey is set.
     */
    fun path() : String {
        // In Case of shared file, Version file key should be userId + File key + FileName
        return if(isMyFile() || isSharedFile()) "$userid\\$fileKey\\$fileName" else "$roomKey\\$fileKey\\$fileName"
    }

    fun versionPath(versionName : String) : String {
        // In Case of shared file, Version file key should be userId + File key + FileName
        return if(isMyFile() || isSharedFile()) "$userid\\$fileKey\\$versionName" else "$roomKey\\$fileKey\\$versionName"
    }

    fun setFileNewVersionKey(vKey : String) {
        newVersionKey = vKey
    }

    /**
     * The pending newVersionKey, not versionKey, is what gets stored with the record.
     */
    fun saveToLocal() {
        val driveFileLocal = DriveFileLocal()
        driveFileLocal.setUpData(this, newVersionKey)
        driveFileLocal.save()
    }

    /**
     * These three look up values stored by saveToLocal for the same fileKey, so they reflect the
     * last saved record rather than the fields of this object.
     */
    fun localVersionKey() = DatabaseAdapter.instance.versionKeyForFileKey(fileKey)

    fun localCreatedBy() = DatabaseAdapter.instance.createdByForFileKey(fileKey)

    fun localCreatedName() = DatabaseAdapter.instance.createdNameForFileKey(fileKey)

    fun setLongFileSize(size: Long) {
        fileSize = size.toULong()
    }

    /**
     * Shared Users
     */
    internal fun isCreatedByMe() = createdBy == OutputDrive.instance.myUserid.toInt()

    /**
     * Returns false and keeps the existing entry when a user with the same id is already present.
     */
    internal fun addSharedUser(sharedUser: DriveSharedUser) : Boolean {
        return if(!mapSharedUser.containsKey(sharedUser.userId)) {
            mapSharedUser[sharedUser.userId] = sharedUser
            true
        } else {
            false
        }
    }

    internal fun removeSharedUser(sharedUser: DriveSharedUser) {
        mapSharedUser.remove(sharedUser.userId)
    }

    internal fun clearAllSharedUser() {
        mapSharedUser.clear()
    }

    internal fun haveSharedUsers() = mapSharedUser.size != 0

    /**
     * Returns a new list each time, so callers can change it without touching the map.
     */
    internal fun allSharedUser(): ArrayList<DriveSharedUser> {
        return ArrayList(mapSharedUser.values )
    }

    internal fun requestSharedUsers() = OutputDriveHandler.instance.requestSharedUser(this)

    internal fun uploadSharedUsers() = OutputDriveHandler.instance.uploadSharedUser(this)

    /**
     * Uses the server's count from bind, not the size of mapSharedUser.
     */
    internal fun sharedWithOthers() = sharedUserCount > 0

    /**
     * When no role is set, the label is derived with the same owner-or-read rule used in bind.
     * Here the creator is matched by id, whereas bind matches by name.
     */
    internal fun readableRole(): String {

        return if(role.isNone()) {
            val od = OutputDrive.instance
            if(isCreatedByMe() || od.isRoleAdmin() || od.haveRightsInRoom(roomKey())) {
                Role.Owner.userReadable()
            } else {
                Role.Read.userReadable()
            }
        } else {
            role.userReadable()
        }

    }

    /**
     * File History
     */

    internal fun rename(newName: String) = if(isFolder()) renameFolder(newName) else renameFile(newName)

    private fun renameFolder(newName: String) = OutputDriveHandler.instance.renameFolder(this, newName)

    private fun renameFile(newName: String) = OutputDriveHandler.instance.renameFile(this, newName)

    /**
     * Clears the list before the request so versions from an earlier request are not mixed with
     * any added afterwards through add.
     */
    internal fun requestVersion() = run {
        clearAllVersion()
        OutputDriveHandler.instance.requestDriveFileVersion(this)
    }

    internal fun add(version: Version) {
        versions.add(version)
    }

    private fun clearAllVersion() {
        versions.clear()
    }

    internal fun allVersions() = ArrayList(versions)

    internal fun restore(version: Version) = OutputDriveHandler.instance.restoreDriveFileVersion(this, version)

    /**
     * Version files share the folder named by fileKey with the main file and are told apart only
     * by file name.
     */
    fun isVersionFileExists(versionName: String): Boolean {
        return myFileCache.isFileExist(storageFolder(), versionName)
    }

    fun versionFile(versionFileName: String): File {
        return myFileCache.getFile(storageFolder(), versionFileName)
    }

    fun saveVersionToDownloads(version: Version) : Result {
        val file = versionFile(version.fileName)
        return if(file.exists()) { // We got the file in local storage
            FileUtil.copyToDownloadDirectory(OutputDrive.instance.myContext, file.absolutePath, version.fileName)
        } else { //File has not been downloaded yet
            Result.Error(java.lang.Exception("File not found"))
        }
    }

    /**
     * Expects modifiedDate to contain at least one dash. A value shaped like yyyy-MM-dd yields
     * yyyy-MM.
     */
    fun modifiedDateYearMonth() : String {
        val splitDate = modifiedDate.split("-")
        return splitDate[0] + "-" + splitDate[1]
    }

    /**
     * Version
     */
    class Version(private val versionStr: String) {
        var fileName = ""
        internal var fileSize = 0UL
        /**
         * Reading this before bind throws UninitializedPropertyAccessException.
         */
        internal lateinit var modifiedDate: LocalDateTime
        internal var modifiedBy = 0
        internal var modifierName = ""

        internal var readableName = ""
        internal var detailText = ""

        private fun sizeToString() = Util.fileSizeStringFormat(fileSize.toLong())

        /**
         * Expects at least four entries in order: file name, timestamp in yyyy-MM-dd HH:mm:ss,
         * modifier id, and size. A bad timestamp or non-numeric id or size makes parsing throw,
         * leaving the fields assigned so far set.
         */
        internal fun bind(vDetail: List<String>) {
            fileName = vDetail[0]
            modifiedDate = LocalDateTime.parse(vDetail[1], DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            modifiedBy = vDetail[2].toInt()
            fileSize = vDetail[3].toULong()

            val od = OutputDrive.instance
            // Compares the modifier with the current user as strings, so the label is "Me" only
            // when the two match exactly.
            modifierName = if(od.myUserid == modifiedBy.toString()) {
                "Me"
            } else {
                od.getName(modifiedBy.toString())
            }

            readableName = "$versionStr - $modifierName"
            detailText = sizeToString() + ",  " + PrivaliaDateUtils.userReadableFormat(OutputDrive.instance.myContext, modifiedDate, false)
        }
    }

    /**
     * Names in the user's own drive stay unchanged. Elsewhere the creator id is prefixed, so
     * createdBy 12 and "a.txt" give "12_a.txt".
     */
    internal fun trashFileName(drive: Drive): String {
        return if(drive.isMy()) fileName else "${this.createdBy}_$fileName"
    }

    /**
     * Only ever promotes the role to Owner, and only for a remote server when the creator name
     * matches the current user's name. Otherwise the role is left untouched.
     */
    internal fun updateRole() {
        if(remoteServerId.isNotEmpty()) { // Check for remote server
            val od = OutputDrive.instance
            if (od.myName == createdName) {
                role = Role.Owner
            }
        }
    }

    /**
     * Checks the id's validity through PrivaliaStringUtils, while bind and updateRole only test
     * that remoteServerId is non-empty.
     */
    internal fun isRemoteServer() =  PrivaliaStringUtils.isRemoteServerIdValid(remoteServerId)
}
