/*
 * Acts as the entry point of the drive module. It owns a private preferences file, builds local
 * storage paths under an "OutputDrive" folder and opens drive files for viewing or editing. It
 * forwards every server, room and user query to a provider class supplied by the host through
 * reflection. Construction initializes the database, upload handler, file watcher and broadcast
 * helpers with the same context, and later calls reach them through their getInstance().
 * setDataProvider must run before any reflective call, because each call loads the class by that
 * stored name, creates a new instance and invokes a method by name and exact parameter types.
 */
package com.privalia.outputdrive.general

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import com.privalia.outputdrive.ActivityDriveFileViewer
import com.privalia.outputdrive.database.DatabaseAdapter
import com.privalia.outputdrive.database.model.DriveFileLocal
import com.privalia.outputdrive.model.Drive
import com.privalia.outputdrive.model.DriveFile
import com.privalia.outputdrive.model.DriveSharedUser
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.FileCache
import com.privalia.srimaxutility.FileUtil
import java.io.File
import java.lang.reflect.InvocationTargetException
import org.json.JSONArray

/**
 * Holds the application-facing context that every helper, preference and path below is built from.
 */
class OutputDrive(internal val myContext: Context) {

    /**
     * The companion inherits from SingletonHolder with the constructor reference, so getInstance()
     * is what creates an OutputDrive from a Context; `instance` just forwards to it and is exposed
     * to Java as currentInstance().
     */
    companion object : SingletonHolder<OutputDrive,Context>(::OutputDrive) { val instance: OutputDrive @JvmName("currentInstance") get() = getInstance() }

    /**
     * Every saveToPreference, getXValue and removeFromPreference call reads or writes this one
     * MODE_PRIVATE file.
     */
    private val sharedPreference = myContext.getSharedPreferences("OutputDrivePref", Context.MODE_PRIVATE)
    /**
     * lateinit: reading it before setReceivedFilePath has run throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var receivedFilePath: String

    /**
     * Folder name appended by tempPath(); files whose owner is another user are placed here by
     * createDriveFile.
     */
    private var tempFolder = "temp"

    // Class name of the host app's data provider, called through reflection
    private lateinit var oumClassName : String

    /**
     * The four helpers are initialized with this context at construction, before any method here
     * calls their getInstance().
     */
    init {
        DatabaseAdapter.initialize(myContext)
        OutputDriveHandler.initialize(myContext)
        DriveFileWatcher.initialize(myContext)
        ModifiedBroadCast.initialize(myContext)
    }

    /**
     * Drive.clearAll() runs on the caller's thread, while the database wipe, upload list, cached
     * files and selected-project preference are cleared on a background thread that nobody waits
     * for, so the call returns before the disk work ends.
     */
    fun deleteAll(){
        Drive.clearAll()
        Thread {
            DatabaseAdapter.getInstance().deleteAll()
            OutputDriveHandler.getInstance().clearAllUploadFile()
            clearDriveCacheDocuments()
            removeFromPreference("pref_drive_selected_project")
        }.start()
    }

    fun setReceivedFilePath(rPath: String){
        receivedFilePath = rPath
    }

    /**
     * Must be called before any reflective method; until then oumClassName is uninitialized and
     * those calls throw.
     */
    fun setDataProvider(name: String){
        oumClassName = name
    }

    fun registerFileWatcher(){
        DriveFileWatcher.getInstance().registerWatcher()
    }

    /**
     * Returns a relative path, for example "OutputDrive/temp"; getRootPath() is the variant
     * anchored under filesDir.
     */
    fun tempPath(): String{
        return "${getPath()}${File.separator}$tempFolder"
    }
    fun myPath(): String{
        return "${getPath()}${File.separator}${DriveType.My.readableName()}"
    }

    /**
     * The jid is used verbatim as a folder name, so "OutputDrive/<jid>" is one folder per room.
     */
    fun getRoomPath(jabberId: String): String{
        return "${getPath()}${File.separator}$jabberId"
    }

    fun unregisterFileWatcher(){
        DriveFileWatcher.getInstance().unregisterWatcher()
    }

    /**
     * Photos open in the module's own viewer; all other files are handed to an external app
     * through an intent.
     */
    fun openDriveFile(activity: Activity, driveFile: DriveFile, driveJid: String?){
        if(driveFile.isPhoto()){
            // With a room jid the viewer is looked up by jid and file key; without one it receives
            // the file's path, creator and version key.
            if (driveJid != null) {
                ActivityDriveFileViewer.open(activity, driveJid, driveFile.fileKey)
            } else {
                ActivityDriveFileViewer.open(
                    activity,
                    drivePath = driveFile.path(),
                    createdBy = driveFile.createdBy,
                    versionKey = driveFile.versionKey
                )
            }
        }else {
            // The role is refreshed before the permission is read, so canWrite reflects the
            // current role rather than a cached one.
            driveFile.updateRole()
            val canWrite = driveFile.isPermissionEnabled()
            try {
                // Watching starts before the external app is launched, so the watcher is already
                // registered when the file is opened for writing.
                if(canWrite) {
                    DriveFileWatcher.getInstance().startWatching(driveFile.storageFile())
                }else{
                    // A read-only file is still opened, only with canWrite = false passed to
                    // FileUtil.openFile.
                    ActivityUtil.showToastMessage(activity,"Read only")
                }
                activity.startActivity(FileUtil.openFile(activity, driveFile.storageFile(), canWrite))
            } catch (e: ActivityNotFoundException) {
                ActivityUtil.showDialog(
                    activity, "Please Install necessary application to Open the file.",
                    "Info", "Ok"
                )
            }
        }
    }

    /**
     * Expects exactly three backslash-separated segments: "42\k1\doc.pdf" yields "doc.pdf", while
     * "a\b" or a four-part path yields an empty string.
     */
    fun fileNameFromDrivePath(drivePath: String): String{
        // Kotlin's String.split(String) splits on the literal text, and "\\" here is a single
        // backslash, not a regex.
        val pathMaterials = drivePath.split("\\")
        if(pathMaterials.size == 3){
            return pathMaterials[2]
        }
        return ""
    }

    /**
     * Same three-segment rule as fileNameFromDrivePath but returns the middle segment:
     * "42\k1\doc.pdf" gives "k1".
     */
    fun fileKeyFromDrivePath(drivePath: String): String{
        val pathMaterials = drivePath.split("\\")
        if(pathMaterials.size == 3){
            return pathMaterials[1]
        }
        return ""
    }

    /**
     * Requires at least three segments, or the index access throws. A first segment containing
     * "conference" is a room: path "OutputDrive/<jid>", roomKey kept, userid 0. Otherwise it must
     * parse as an Int, or toInt throws NumberFormatException.
     */
    fun createDriveFile(drivePath: String): DriveFile{
        val pathMaterials = drivePath.split("\\")
        var roomKyOrTempOrUserId = pathMaterials[0]
        val fileKey = pathMaterials[1]
        val fileName = pathMaterials[2]
        var userId = 0
        val path = if(roomKyOrTempOrUserId.contains("conference")){
            getRoomPath(roomKyOrTempOrUserId)
        }else{
            // For "42\k1\doc.pdf", userid becomes 42. The file goes to myPath() when "42" equals
            // the provider's user id and to tempPath() otherwise, and roomKey is reset to "".
            userId = roomKyOrTempOrUserId.toInt()
            // myUserid is a reflective call made on every access; it is only reached in this
            // non-room branch.
            val userPath = if(roomKyOrTempOrUserId == myUserid) myPath() else tempPath()
            roomKyOrTempOrUserId = ""
            userPath
        }
        // The folder chosen above is passed relative to FileCache, together with the true flag.
        val driveFile = DriveFile(FileCache(myContext, path, true))
        driveFile.userid = userId
        driveFile.roomKey = roomKyOrTempOrUserId
        driveFile.fileKey = fileKey
        driveFile.fileName = fileName
        return driveFile
    }

    fun stopWatching(path: String){
        DriveFileWatcher.getInstance().stopWatching(path)
    }

    internal fun sendBroadCast(intent: Intent) {
        myContext.sendBroadcast(intent)
    }

    internal fun getPath(): String = "OutputDrive"

    /**
     * Absolute counterpart of getPath(), e.g. "<filesDir>/OutputDrive"; clearDriveCacheDocuments
     * deletes beneath it.
     */
    internal fun getRootPath(): String {
        return "${myContext.filesDir.absolutePath}${File.separator}${getPath()}"
    }

    /**
     * Fires a plain broadcast with this action string; any receiver registered for it reloads the
     * upload list.
     */
    internal fun refreshUploadList(){
        myContext.sendBroadcast(Intent("drive_reload_upload_list"))
    }

    /**
     * Deletes each direct child of the root folder but keeps the root itself; listFiles() returns
     * null when the folder is missing, and the safe call then skips the loop.
     */
    private fun clearDriveCacheDocuments(){
        val rootDirectory = File(getInstance().getRootPath())
        val listOfRoot = rootDirectory.listFiles()
        listOfRoot?.forEach {
            FileUtil.deleteFile(it.absolutePath)
        }
    }

    /**
     * Runs on the calling thread, unlike deleteAll(); the table is cleared first, then the cached
     * documents.
     */
    internal fun clearDriveCache(){
        DatabaseAdapter.getInstance().deleteTable()
        clearDriveCacheDocuments()
    }

    /**
     * commit() writes synchronously and its success flag is ignored; the Boolean and Int overloads
     * follow the same pattern.
     */
    internal fun saveToPreference(key: String, value: String){
        val editor = sharedPreference.edit()
        editor.putString(key, value)
        editor.commit()
    }

    internal fun saveToPreference(key: String, value: Boolean){
        val editor = sharedPreference.edit()
        editor.putBoolean(key, value)
        editor.commit()
    }

    internal fun saveToPreference(key: String, value: Int){
        val editor = sharedPreference.edit()
        editor.putInt(key, value)
        editor.commit()
    }

    /**
     * A missing key yields the "" default, so the !! only throws if a null was stored under the
     * key.
     */
    internal fun getStringValue(key: String): String{
        return sharedPreference.getString(key, "")!!
    }

    internal fun getIntValue(key: String, defaultValue: Int): Int{
        return sharedPreference.getInt(key, defaultValue)
    }

    internal fun getBooleanValue(key: String): Boolean{
        return sharedPreference.getBoolean(key,false)
    }

    internal fun removeFromPreference(key: String){
        val editor = sharedPreference.edit()
        editor.remove(key)
        editor.commit()
    }

    /**
     * The result is cast unchecked to Map<String, String>; generics are erased, so wrong element
     * types surface only when entries are read.
     */
    internal fun getAllRoomNameAndKey(): Map<String, String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getAllRoomNameAndKey")
        val obj = oumClazz.newInstance()
        return method.invoke(obj) as Map<String, String>
    }

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class, InvocationTargetException::class)
    internal fun requestDriveFiles(jid: String?, folderPath: String, mid: String, orderBy: String, tMsg: Int, modifiedDate: String, sortType: String, sVal: String, remoteServerId: String): HashMap<String, String>{
        val oumClazz = Class.forName(oumClassName)
        // getDeclaredMethod matches exact parameter types: Int::class.java is primitive int, so
        // the provider's method must take an int, not an Integer.
        val method = oumClazz.getDeclaredMethod("requestDriveFiles", String::class.java, String::class.java, String::class.java, String::class.java, Int::class.java, String::class.java, String::class.java, String::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        // jid may be null and is passed through unchanged; any exception thrown inside the
        // provider arrives wrapped in InvocationTargetException.
        return method.invoke(obj, jid, folderPath ,mid, orderBy, tMsg, modifiedDate, sortType, sVal, remoteServerId) as HashMap<String, String>
    }

    /**
     * Three overloads pick distinct provider methods by parameter list: file only, file plus
     * version, or file plus path and trash flag.
     */
    internal fun downloadDriveFile(driveFile: DriveFile){
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("downloadDriveFile", DriveFile::class.java)
        val obj = oumClazz.newInstance()
        method.invoke(obj, driveFile)
    }

    internal fun downloadDriveFile(driveFile: DriveFile, version: DriveFile.Version){
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("downloadDriveFile", DriveFile::class.java, DriveFile.Version::class.java)
        val obj = oumClazz.newInstance()
        method.invoke(obj, driveFile, version)
    }

    internal fun downloadDriveFile(driveFile: DriveFile, drivePath: String, trash: Boolean){
        val oumClazz = Class.forName(oumClassName)
        // Boolean::class.java resolves to primitive boolean, so the provider overload must declare
        // boolean.
        val method = oumClazz.getDeclaredMethod("downloadDriveFile", DriveFile::class.java, String::class.java, Boolean::class.java)
        val obj = oumClazz.newInstance()
        method.invoke(obj, driveFile, drivePath, trash)
    }

    /**
     * Unlike the other Boolean parameters, javaObjectType looks up a java.lang.Boolean parameter,
     * so the provider must declare the boxed type; addToQueue defaults to false.
     */
    internal fun uploadDriveFile(driveFileLocal: DriveFileLocal, addToQueue: Boolean = false){
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("uploadDriveFile", DriveFileLocal::class.java, Boolean::class.javaObjectType)
        val obj = oumClazz.newInstance()
        method.invoke(obj, driveFileLocal, addToQueue)
    }

    /**
     * A computed property: every read reloads the class, creates a new provider instance and
     * invokes getMyUserid, with nothing cached.
     */
    internal val myUserid: String get(){
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getMyUserid")
        val obj = oumClazz.newInstance()
        // A null return fails the non-null cast and throws, so the provider must return a string.
        return method.invoke(obj) as String
    }

    internal fun getMyServerAddress(): String{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getMyServerAddress")
        val obj = oumClazz.newInstance()
        return method.invoke(obj) as String
    }

    internal fun getRoomName(jid: String): String{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getRoomName", String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jid) as String
    }

    /**
     * The folder flag is passed as primitive boolean; the reply map is returned unchecked, like
     * the other request methods.
     */
    internal fun deleteDriveFile(jid: String, fileKey: String, folder: Boolean, remoteServerId: String): HashMap<String, String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("deleteDriveFile", String::class.java, String::class.java, Boolean::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jid, fileKey, folder, remoteServerId) as HashMap<String, String>
    }

    /**
     * Takes no arguments; the provider answers from its own state, and a null result would fail
     * the Boolean cast.
     */
    internal fun isRoleAdmin(): Boolean{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("isRoleAdmin")
        val obj = oumClazz.newInstance()
        return method.invoke(obj) as Boolean
    }

    internal fun haveRightsInRoom(jid: String): Boolean{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("haveRightsInRoom",String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jid) as Boolean
    }

    internal fun isAdminOnlyChat(jid: String): Boolean{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("isAdminOnlyChat",String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jid) as Boolean
    }

    /**
     * jid may be null here, unlike renameFolder and renameFile, which require one.
     */
    internal fun createFolder(jid: String?, folder: String, remoteServerId: String): HashMap<String, String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("createFolder",String::class.java, String::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jid, folder, remoteServerId) as HashMap<String, String>
    }

    internal fun renameFolder(jid: String, folderPath: String, fKey: String, newName: String, remoteServerId: String): HashMap<String, String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("renameFolder",String::class.java, String::class.java, String::class.java, String::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jid, folderPath, fKey, newName, remoteServerId) as HashMap<String, String>
    }

    internal fun renameFile(jid: String, fKey: String, newName: String, remoteServerId: String): HashMap<String, String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("renameFile",String::class.java, String::class.java, String::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jid, fKey, newName, remoteServerId) as HashMap<String, String>
    }

    internal fun requestDriveFileVersion(jid: String, fKey: String, remoteServerId: String): HashMap<String, String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("requestDriveFileVersion",String::class.java, String::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jid, fKey, remoteServerId) as HashMap<String, String>
    }

    internal fun restoreDriveFile(fileKey: String, path: String): HashMap<String, String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("restoreDriveFile", String::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, fileKey, path) as HashMap<String, String>
    }

    /**
     * Returns whatever Context the provider builds from the given one, used as a themed context
     * for dialogs.
     */
    internal fun getMyDialogTheme(context: Context): Context{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getMyDialogTheme", Context::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, context) as Context
    }

    /**
     * Cast unchecked to ArrayList<DriveSharedUser>, so the provider must return that concrete list
     * type; any other List fails the cast.
     */
    internal fun getAllDriveSharedUser(): ArrayList<DriveSharedUser> {
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getAllDriveSharedUser")
        val obj = oumClazz.newInstance()
        return method.invoke(obj) as ArrayList<DriveSharedUser>
    }

    internal fun getRoomSharedUser(roomKey: String): ArrayList<DriveSharedUser> {
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getRoomSharedUser", String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, roomKey) as ArrayList<DriveSharedUser>
    }

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class, InvocationTargetException::class)
    internal fun requestDriveFileSharedUsers(fileKey: String, to: String, remoteServerId: String): HashMap<String, String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("requestDriveFileSharedUsers", String::class.java, String::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, fileKey, to, remoteServerId) as HashMap<String, String>
    }

    internal fun getName(userId: String): String {
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getName",String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, userId) as String
    }

    /**
     * Reads getMyDisplayName on each access, with no caching, like myUserid.
     */
    internal val myName: String get() {
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getMyDisplayName")
        val obj = oumClazz.newInstance()
        return method.invoke(obj) as String
    }

    /**
     * A null return from getAvatar fails the non-null Bitmap cast and throws; commonAvatar below
     * has the same rule.
     */
    internal fun getAvatar(userId: String): Bitmap {
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getAvatar",String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, userId) as Bitmap
    }

    internal val commonAvatar: Bitmap get() {
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getCommonAvatar")
        val obj = oumClazz.newInstance()
        return method.invoke(obj) as Bitmap
    }

    /**
     * The body string is forwarded unchanged; its format is defined by the provider.
     */
    internal fun uploadDriveFileSharedUser(fileKey: String, body: String, to: String, remoteServerId: String): HashMap<String, String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("uploadDriveFileSharedUser", String::class.java, String::class.java, String::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, fileKey, body, to, remoteServerId) as HashMap<String, String>
    }

    internal fun haveRightsInRoomForUserId(jabberId: String, userId: String): Boolean{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("haveRightsInRoomForUserId",String::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jabberId, userId) as Boolean
    }

    /**
     * The list element type is not checked at the cast and only fails when an element is used as a
     * String.
     */
    internal fun getAllAdminAndOwnerForRoom(jabberId: String): ArrayList<String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getAllAdminAndOwnerForRoom",String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jabberId) as ArrayList<String>
    }

    /**
     * Each element is expected to be an org.json JSONArray; this is checked only when elements are
     * read.
     */
    internal fun getAllAdminAndOwnerDetails(jabberId: String): ArrayList<JSONArray>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getAllAdminAndOwnerDetails",String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jabberId) as ArrayList<JSONArray>
    }

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class, InvocationTargetException::class)
    internal fun getNameForUserIdInRoom(userId: String, jabberId: String): String{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getNameForUserIdInRoom", String::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, userId, jabberId) as String
    }

    /**
     * Invokes getServerVersion; the result is returned as-is without parsing.
     */
    internal fun serverVersion(): String {
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getServerVersion")
        val obj = oumClazz.newInstance()
        return method.invoke(obj) as String
    }

    internal fun isHubCake(): Boolean{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("isHubCake")
        val obj = oumClazz.newInstance()
        return method.invoke(obj) as Boolean
    }

    /**
     * Delegates photo opening entirely to the provider with the given activity and path.
     */
    internal fun openPhoto(activity: Activity, path: String){
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("openPhoto", Activity::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        method.invoke(obj, activity, path)
    }

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class, InvocationTargetException::class)
    internal fun requestDriveTrashFiles(jid: String, mid: String, yearMonth: String, tMsg: Int, remoteServerId: String): HashMap<String, String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("requestDriveTrashFiles",String::class.java, String::class.java, String::class.java, Int::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, jid, mid, yearMonth, tMsg, remoteServerId) as HashMap<String, String>
    }

    /**
     * All four arguments are Strings, matched in this order against the provider's
     * restoreDriveTrashFile.
     */
    internal fun restoreDriveTrashFile(yearMonth: String, path: String, folder: String, remoteServerId: String): HashMap<String, String>{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("restoreDriveTrashFile",String::class.java, String::class.java, String::class.java, String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, yearMonth, path, folder, remoteServerId) as HashMap<String, String>
    }

    /**
     * The Kotlin name differs from the provider method it calls, getRemoteServerIdForRoomKey,
     * which is looked up by that name.
     */
    internal fun remoteServerId(roomKey: String): String{
        val oumClazz = Class.forName(oumClassName)
        val method = oumClazz.getDeclaredMethod("getRemoteServerIdForRoomKey", String::class.java)
        val obj = oumClazz.newInstance()
        return method.invoke(obj, roomKey) as String
    }
}
