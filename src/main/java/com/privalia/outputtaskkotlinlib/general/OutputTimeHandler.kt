/*
 * Acts as the client for a time-tracking server: it logs in, loads projects and task metadata,
 * syncs time entries into the local database, and saves, starts, stops and deletes entries.
 * Outcomes are reported by broadcast intents whose action strings and extras receivers must match
 * exactly. Most public operations are posted to a DispatchQueue started in init, while login with
 * explicit credentials and the avatar request each run on their own new Thread. Network calls
 * block until the response arrives. Every request except login carries the "Authorization-ot"
 * token from OutputTask, and each server reply is bound into a fresh model object and saved.
 */
package com.privalia.outputtaskkotlinlib.general

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANResponse
import com.androidnetworking.error.ANError
import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.R
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.database.model.ProTaskType
import com.privalia.outputtaskkotlinlib.database.model.Project
import com.privalia.outputtaskkotlinlib.database.model.TaskStatus
import com.privalia.outputtaskkotlinlib.database.model.TaskType
import com.privalia.outputtaskkotlinlib.database.model.TimeSheet
import com.privalia.outputtaskkotlinlib.timeclassmodel.OTAccount
import com.privalia.outputtaskkotlinlib.util.extLongValue
import com.privalia.outputtaskkotlinlib.util.arrayValueForKey
import com.privalia.outputtaskkotlinlib.util.stringValueForKey
import com.privalia.outputtaskkotlinlib.util.extIsJsonObject
import com.privalia.outputtaskkotlinlib.util.extToDate
import com.privalia.outputtaskkotlinlib.util.toArrayList
import com.privalia.outputtaskkotlinlib.util.formatDate
import com.privalia.srimaxutility.DispatchQueue
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so callers cannot build instances directly and must go through the
 * companion. The Context is kept for sending broadcasts and reading string resources.
 */
class OutputTimeHandler private constructor(private val myContext: Context){

    /**
     * The companion is handed the constructor reference together with the Context type, so it is
     * the only place that creates this class.
     */
    companion object : SingletonHolder<OutputTimeHandler, Context>(::OutputTimeHandler)

    /**
     * Set true after a successful login and false after a failed one; isAuthenticated only reads
     * it.
     */
    private var authenticated = false
    /**
     * Becomes true only after the project request succeeds in requestBasicDetail; nothing in this
     * class sets it back to false.
     */
    private var basicLoaded = false

    /**
     * Each path is joined to the base URL by OutputTask.urlWithPathSegments; the start, stop and
     * delete calls also append "/<timeSheetId>".
     */
    private val path = "auth/authorize"

    private val pathProjects = "time_entries/projects"
    private val pathCommonData = "tasks/common_data"
    private val pathTimeEntries = "time_entries/list"

    private val pathTimeSheetSave = "time_entries/save"
    private val pathTimeSheetStart = "time_entries/start"
    private val pathTimeSheetStop = "time_entries/stop"
    private val pathTimeSheetDelete = "time_entries/delete"
    private val pathProfileAvatar = "entity/avatar/200"


    private var dispatchQueue: DispatchQueue = DispatchQueue()

    /**
     * The queue is started once, when the singleton is built, so runnables added by the queued
     * operations below have a started queue to go to.
     */
    init {
        dispatchQueue.start()
    }

    /**
     * Synchronized on this instance, so threads that enqueue at the same moment add their
     * runnables one at a time.
     */
    @Synchronized private fun addToQueue(runnable: Runnable) {
        dispatchQueue.add(runnable)
    }


    /*
    ------------------------------------------------------------------------------------
    Intent related things
    ------------------------------------------------------------------------------------
     */


    private fun refreshTimeSheet(entryDate: String){
        // Receivers select on the action string and read the date from the "ot_date" extra to know
        // which day's sheet to reload.
        val intent = Intent("time_broadcast_refresh_time_sheet")
        intent.putExtra("com.privalia.outputtaskkotlinlib.ot_date", entryDate)
        myContext.sendBroadcast(intent)
    }

    private fun refreshTimeSheetList(entryDate: String){
        val intent = Intent("time_broadcast_refresh_time_sheet_list")
        intent.putExtra("com.privalia.outputtaskkotlinlib.ot_date", entryDate)
        myContext.sendBroadcast(intent)
    }

    /**
     * The error extra is added only when a message exists, so receivers can treat its absence as a
     * successful save.
     */
    private fun timeSheetSaved(errorMSg: String? = null){
        val intent = Intent("time_broadcast_time_sheet_saved")
        if (errorMSg != null) {
            intent.putExtra("com.privalia.outputtaskkotlinlib.ot_error_msg", errorMSg)
        }
        myContext.sendBroadcast(intent)
    }

    private fun timeSheetDeleted(errorMSg: String? = null){
        val intent = Intent("time_broadcast_time_sheet_deleted")
        if (errorMSg != null) {
            intent.putExtra("com.privalia.outputtaskkotlinlib.ot_error_msg", errorMSg)
        }
        myContext.sendBroadcast(intent)
    }

    /**
     * Always carries the entry's date; the error extra is present only when the stop failed.
     */
    private fun timeSheetStopped(entryDate: String, errorMsg: String? = null){
        val intent = Intent("time_broadcast_time_sheet_stop")
        intent.putExtra("com.privalia.outputtaskkotlinlib.ot_date", entryDate)
        if (errorMsg != null) {
            intent.putExtra("com.privalia.outputtaskkotlinlib.ot_error_msg", errorMsg)
        }
        myContext.sendBroadcast(intent)
    }

    /**
     * The action is a parameter so the same payload serves both "time_broadcast_time_sheet_start"
     * and "time_broadcast_time_sheet_force_reload".
     */
    private fun timeSheetStarted(action: String, entryDate: String, errorMsg: String? = null){
        val intent = Intent(action)
        intent.putExtra("com.privalia.outputtaskkotlinlib.ot_date", entryDate)
        if (errorMsg != null) {
            intent.putExtra("com.privalia.outputtaskkotlinlib.ot_error_msg", errorMsg)
        }
        myContext.sendBroadcast(intent)
    }


    /**
     * Sends a message to show for the given date, for example when a started entry belongs to
     * another day.
     */
    private fun timeSheetMessage(entryDate: String, msg: String){
        val intent = Intent("time_broadcast_time_sheet_show_msg")
        intent.putExtra("com.privalia.outputtaskkotlinlib.ot_msg", msg)
        intent.putExtra("com.privalia.outputtaskkotlinlib.ot_date", entryDate)
        myContext.sendBroadcast(intent)
    }

    private fun timeSheetError(entryDate: String, msg: String){
        val intent = Intent("time_broadcast_show_error_msg")
        intent.putExtra("com.privalia.outputtaskkotlinlib.ot_error_msg", msg)
        intent.putExtra("com.privalia.outputtaskkotlinlib.ot_date", entryDate)
        myContext.sendBroadcast(intent)
    }

    /**
     * Builds a POST and runs it synchronously with the networking library, so it must be called
     * off the main thread. Null headers or a null body are simply not added. The three POST
     * helpers differ only in how the reply body is parsed.
     */
    private  fun sendPost(url: String, headers: Map<String, String>?, jsonObject: JSONObject?): ANResponse<JSONObject>{
        val builder = AndroidNetworking.post(url)
        if (headers != null) {
            builder.addHeaders(headers)
        }
        if (jsonObject != null){
            builder.addJSONObjectBody(jsonObject)
        }
        return builder.build().executeForJSONObject()
    }


    private  fun sendPostWithArrayResponse(url: String, headers: Map<String, String>?, jsonObject: JSONObject?): ANResponse<JSONArray>{
        val builder = AndroidNetworking.post(url)
        if (headers != null) {
            builder.addHeaders(headers)
        }
        if (jsonObject != null){
            builder.addJSONObjectBody(jsonObject)
        }
        return builder.build().executeForJSONArray()
    }


    private  fun sendPostWithStringResponse(url: String, headers: Map<String, String>?, jsonObject: JSONObject?): ANResponse<String>{
        val builder = AndroidNetworking.post(url)
        if (headers != null) {
            builder.addHeaders(headers)
        }
        if (jsonObject != null){
            builder.addJSONObjectBody(jsonObject)
        }
        return builder.build().executeForString()
    }

    /**
     * Takes headers explicitly; the JSONArray and String GET variants below default them to
     * getDefaultHeaders.
     */
    private fun sendGet(url: String, headers: Map<String, String>?): ANResponse<JSONObject>{
        val builder = AndroidNetworking.get(url)
        if (headers != null) {
            builder.addHeaders(headers)
        }

        return builder.build().executeForJSONObject()
    }


    /**
     * The default argument is evaluated at each call, so the current token is read every time.
     */
    private fun sendGetJsonArray(url: String, headers: Map<String, String>? = getDefaultHeaders()): ANResponse<JSONArray>{
        val builder = AndroidNetworking.get(url)
        if (headers != null) {
            builder.addHeaders(headers)
        }

        return builder.build().executeForJSONArray()
    }


    private fun sendGetString(url: String, headers: Map<String, String>? = getDefaultHeaders()): ANResponse<String>{
        val builder = AndroidNetworking.get(url)
        if (headers != null) {
            builder.addHeaders(headers)
        }

        return builder.build().executeForString()
    }



    private fun errorMessage(error: ANError): String{
        // The error body is parsed only when it is a JSON object. If it has no
        // "error" value, the text falls back to the code and detail, for example "code
        // 500,<detail>".
        var msg = if (error.errorBody != null && error.errorBody.extIsJsonObject()) JSONObject(error.errorBody).stringValueForKey("error") else ""
        if (msg.isEmpty()){
            msg = "code ${error.errorCode},${error.errorDetail}"
        }
        return msg
    }


    /*
    ------------------------------------------------------------------------------------
    Authentication related things
    ------------------------------------------------------------------------------------
     */

    internal fun authenticate(){
        // Loads the stored credentials and logs in on the queue. autoStart is true, so a success
        // sends no "authentication_success" broadcast, while a failure is still broadcast.
        addToQueue{
            val account = OTAccount()
            account.load()
            auth(account.username, account.password, true)
        }
    }

    /**
     * Runs on a new Thread rather than the queue, so this login can overlap with queued work.
     */
    internal fun authenticate(username: String, password: String, autoStart: Boolean = false){
        object: Thread(){
            override fun run() {
                super.run()
                auth(username, password, autoStart)
            }
        }.start()
    }

    /**
     * Runs synchronously on the calling background thread. On success it marks the session
     * authenticated, hands the response to OutputTask, and then loads basic data on this same
     * thread. On failure it broadcasts the readable error under the "ot_message" extra.
     */
    private fun auth(username: String, password: String, autoStart: Boolean) {
        val url = OutputTask.instance.urlWithPathSegments(path)
        val jsonObject = JSONObject()
        jsonObject.put("email", username)
        jsonObject.put("password", password)

        val headers: MutableMap<String, String> = mutableMapOf()
        // Login sends only these two headers and no "Authorization-ot" token.
        headers["Cache-Control"] = "no-cache"
        headers["Access-Control-Allow-Origin"] = "*"

        val response = sendPost(url, headers, jsonObject)
        if (response.isSuccess){
            setAuthenticated(true)
            // Runs before requestBasicDetail, which builds its headers from
            // OutputTask.instance.otToken().
            OutputTask.instance.updateMyDetail(response.result)
            if (!autoStart) {
                myContext.sendBroadcast(Intent("time_broadcast_authentication_success"))
            }
            // Blocks this thread until projects and task metadata are stored, so the success
            // broadcast above is sent before that data is loaded.
            requestBasicDetail()
        }
        else{
            setAuthenticated(false)
            val intent = Intent("time_broadcast_authentication_failed")
            intent.putExtra("com.privalia.outputtaskkotlinlib.ot_message", errorMessage(response.error))
            myContext.sendBroadcast(intent)
        }
    }


    private fun setAuthenticated(value: Boolean){
        authenticated = value
    }

    internal fun isAuthenticated(): Boolean{
        return authenticated
    }

    internal fun isBasicDetailLoaded(): Boolean{
        return basicLoaded
    }

    /*
    ------------------------------------------------------------------------------------
    Network Request
    ------------------------------------------------------------------------------------
     */

    private fun requestBasicDetail(){
        // The project request is synchronous, but requestProfilePhotoUrl starts its own thread and
        // returns at once. A failed avatar request therefore never prevents basicLoaded or the
        // broadcast below.
        val projectResult = requestProject()
        requestProfilePhotoUrl()
        if (!projectResult.isSuccess) {
            return
        }
        basicLoaded = true
        // Receivers must listen for this exact action string.
        myContext.sendBroadcast(Intent("time_brodcast_basic_detail_loaded"))
    }

    /**
     * Get the default headers every time added to all requests
     * @return Map<String, String>
     */

    //Authorization-ot
    private fun getDefaultHeaders(): Map<String, String>{
        val map: MutableMap<String, String> = mutableMapOf()
        // The token is read from OutputTask at each call rather than cached here.
        map["Authorization-ot"] = OutputTask.instance.otToken()
        return map
    }

    /**
     * Make call to get all projects allocated to the user including common data for creating a task
     * @return Result<*>
     */

    private fun requestProject(): Result<*>{
        // One response feeds all four parsers, each reading its own key. On success the Result
        // carries true; on failure it carries the ANError itself, not a message.
        val url = OutputTask.instance.urlWithPathSegments(pathProjects)
        val response = sendGet(url, getDefaultHeaders())
        if (response.isSuccess){
            parseProject(response.result)
            parseProTaskTypes(response.result)
            parseTaskType(response.result)
            parseTaskStatus(response.result)
            return Result.Success(true)
        }
        return Result.Failure(response.error)
    }


    /**
     * Request the time entries
     * @param date
     * @param today
     */

    internal fun requestTimeEntries(date: String, today: Boolean = false){
        // Queued, so it runs after any earlier save, start or stop has finished.
        addToQueue {

            val path = OutputTask.instance.urlWithPathSegments(pathTimeEntries)
            // With today true the bare list path is requested and the date is not sent. The date
            // is still used for the local sync and the broadcast, so the caller must pass today's
            // date in that case.
            val url = if (today) path else "$path/$date"

            val response = sendGet(url, getDefaultHeaders())
            if (response.isSuccess) {
                parseTimeSheet(response.result, date)
                val intent = Intent("time_broadcast_refresh_time_sheet")
                intent.putExtra("com.privalia.outputtaskkotlinlib.ot_date", date)
                myContext.sendBroadcast(intent)
            }
            else {
                // On failure the local rows for that date are left as they were.
                timeSheetError(date, errorMessage(response.error))
            }
        }
    }


    /**
     * Each project is bound and saved; projects missing from the response are not removed here,
     * unlike task types and time sheets.
     */
    private fun parseProject(jsonObject: JSONObject){
        val projects = jsonObject.arrayValueForKey("projects")
        for (index in 0 until projects.length()){
            val project = Project("ot")
            val jsonObject = projects.getJSONObject(index)
            project.bind(jsonObject)
            project.save()
        }
    }

    private fun parseProTaskTypes(jsonObject: JSONObject){
        // The in-memory list is cleared first, so afterwards it holds only the task types from
        // this response.
        ProTaskType.clear()
        val projectTaskTypes = jsonObject.arrayValueForKey("pro_task_types")
        for (index in 0 until projectTaskTypes.length()){
            val proTaskType = ProTaskType()
            val jsonObject = projectTaskTypes.getJSONObject(index)
            proTaskType.bind(jsonObject)
            ProTaskType.add(proTaskType)
        }
    }


    private fun parseTaskType(jsonObject: JSONObject){
        val databaseAdapter = DatabaseAdapter.instance
        // Keeps the local table in step with the server by difference. The local ids are
        // collected, each id the server returns is removed from that list after its row is saved,
        // and the ids left over are deleted. For example, local 1,2,3 and server 2,3,4 save 2, 3
        // and 4 and delete 1.
        val taskTypes = databaseAdapter.getTaskType("ot", arrayOf("task_type_id")).toArrayList { extLongValue(0) }
        val serverTaskType = jsonObject.arrayValueForKey("task_types")
        for (index in 0 until serverTaskType.length()){
            val taskType = TaskType("ot")
            val jsonObject = serverTaskType.getJSONObject(index)
            taskType.bind(jsonObject)
            taskType.save()
            taskTypes.remove(taskType.taskTypeId)
        }

        if (taskTypes.size != 0){
            // Builds an "in" clause with one argument per leftover id, passed as strings.
            val selection = "task_type_id in ${databaseAdapter.placeHolder(taskTypes.size)}"
            val selectionArgs = Array(taskTypes.size) { index ->
                taskTypes[index].toString()
            }
            // Runs only when some local ids were absent from the response.
            databaseAdapter.deleteTaskType(selection, selectionArgs)
        }
    }


    private fun parseTaskStatus(jsonObject: JSONObject){
        // Statuses are saved as they come, with no removal of local rows missing from the
        // response.
        val taskStatus = jsonObject.arrayValueForKey("task_status")
        for (index in 0 until taskStatus.length()) {
            val status = TaskStatus("ot")
            val jsonObject = taskStatus.getJSONObject(index)
            status.bind(jsonObject)
            status.save()
        }
    }


    private fun parseTimeSheet(jsonObject: JSONObject, entryDate: String){
        val databaseAdapter = DatabaseAdapter.instance
        // Same difference sync as parseTaskType, but limited to the entries of entryDate, so rows
        // of other days are untouched.
        val timeSheets = databaseAdapter.getTimeSheet(entryDate, arrayOf("time_sheet_id")).toArrayList { extLongValue(0) }
        val serverTimeSheets = jsonObject.arrayValueForKey("items")
        for (index in 0 until serverTimeSheets.length()){
            // The sort order follows the server's order and starts at 1: the first item gets 1,
            // the third gets 3.
            val timeSheet = TimeSheet("ot", index + 1)
            val jsonObject = serverTimeSheets.getJSONObject(index)
            timeSheet.bind(jsonObject)
            // The id comes from bind, so removal must follow bind for the right id to be taken out
            // of the delete list.
            timeSheets.remove(timeSheet.timeSheetId)
            timeSheet.save()
        }

        val oldTimeSheetIdCount = timeSheets.size
        if (oldTimeSheetIdCount != 0){

            val selection = "time_sheet_id in ${databaseAdapter.placeHolder(oldTimeSheetIdCount)}"
            val selectionArgs = Array(oldTimeSheetIdCount) {index -> timeSheets[index].toString() }
            databaseAdapter.deleteTimeSheet(selection, selectionArgs)
        }

        // Called after the sync, even when the response held no items.
        TimeSheet.CONSTANTS.requestFinished(entryDate)
    }



    /**
     * Update time sheet in server
     * @param timeSheet
     * @param autoStart
     */

    internal fun sendTimeSheet(timeSheet: TimeSheet, autoStart: Boolean = false){
        // A successful HTTP reply is read as a string because it can take two shapes. A JSON
        // object means the server refused the save, and its "error" value is broadcast as the save
        // error. Otherwise the reply is an array whose first element is the saved record.
        addToQueue {
            val url = OutputTask.instance.urlWithPathSegments(pathTimeSheetSave)
            val response = sendPostWithStringResponse(url, getDefaultHeaders(), timeSheet.toJsonObject())
            if (response.isSuccess) {
                val serverTimeSheet = TimeSheet(timeSheet.source, timeSheet.sortOrder)
                val result = response.result
                if (result.extIsJsonObject()) {
                    timeSheetSaved(JSONObject(response.result).stringValueForKey("error"))
                    return@addToQueue
                }
                val jsonObject = JSONArray(response.result).getJSONObject(0)
                serverTimeSheet.bind(jsonObject)
                serverTimeSheet.save()

                // A suggestion's local row is removed, since the server's copy was just saved as
                // its own row.
                if (timeSheet.isSuggestionTimeSheet()) {
                    timeSheet.deleteInLocal()
                }

                // When starting fails, the failure is broadcast on the start action with today's
                // date, and the save itself is still reported as successful below.
                if (autoStart) {
                    val startResult = startTimeSheet(serverTimeSheet)
                    if (!startResult.isSuccess) {
                        timeSheetStarted("time_broadcast_time_sheet_start", Date().formatDate("yyyy-MM-dd"), "${startResult.data}")
                    }
                }
                timeSheetSaved()
            }
            else {
                timeSheetSaved(errorMessage(response.error))
            }
        }
    }


    /**
     * Start time sheet
     * @param timeSheet
     */

    internal fun start(timeSheet: TimeSheet){
        // On success, result.data is the entry date of the started sheet. If that date is not
        // today, receivers get a force-reload for today's date plus a message tagged with the
        // entry's own date. For example, an entry dated yesterday triggers a reload of today and a
        // message for yesterday. On failure, result.data is the error text.
        addToQueue{
            val result = startTimeSheet(timeSheet)
            if (result.isSuccess){
                val entryDate = "${result.data}"
                val isToday = DateUtils.isToday(entryDate.extToDate("yyyy-MM-dd").time)
                if (!isToday){
                    timeSheetStarted("time_broadcast_time_sheet_force_reload", Date().formatDate("yyyy-MM-dd"))
                    val message = myContext.resources.getString(R.string.time_the_entry_added_and_started_in_the_today_list)
                    timeSheetMessage(entryDate, message)
                    return@addToQueue
                }
                timeSheetStarted("time_broadcast_time_sheet_start", Date().formatDate("yyyy-MM-dd"))
            }
            else{
                timeSheetStarted("time_broadcast_time_sheet_start", Date().formatDate("yyyy-MM-dd"), "${result.data}")
            }
        }
    }


    /**
     * Any active entry is stopped first, and the outcome of that stop is not checked, so the start
     * request is sent either way. Returns the saved entry's date on success or a readable error
     * message on failure.
     */
    private fun startTimeSheet(timeSheet: TimeSheet): Result<*>{

        val activeTimeSheet = TimeSheet.CONSTANTS.activeTimeSheet
        if (activeTimeSheet != null){
            stopTimeSheet(activeTimeSheet)
        }

        val url = "${OutputTask.instance.urlWithPathSegments(pathTimeSheetStart)}/${timeSheet.timeSheetId}"
        val response = sendGetJsonArray(url)
        if (response.isSuccess) {
            val result = response.result
            val serverTimeSheet = TimeSheet(timeSheet.source, timeSheet.sortOrder)
            val jsonObject = result.getJSONObject(0)
            serverTimeSheet.bind(jsonObject)
            serverTimeSheet.save()
            // start() compares this date against today to pick its broadcast.
            return Result.Success(serverTimeSheet.entryDate)
        }
        else{
            return Result.Failure(errorMessage(response.error))
        }
    }


    /**
     * Stop time sheet
     * @param timeSheet
     */

    internal fun stop(timeSheet: TimeSheet){
        // Both outcomes broadcast the entry's own date; the error text is attached only on
        // failure.
        addToQueue {
            val result = stopTimeSheet(timeSheet)
            if (result.isSuccess){
                timeSheetStopped(timeSheet.entryDate)
            }
            else{
                timeSheetStopped(timeSheet.entryDate, "${result.data}")
            }
        }
    }

    /**
     * Used by stop() and, before every start, by startTimeSheet. The server's updated record is
     * bound into a new object and saved locally.
     */
    private fun stopTimeSheet(timeSheet: TimeSheet): Result<*>{
        val url = "${OutputTask.instance.urlWithPathSegments(pathTimeSheetStop)}/${timeSheet.timeSheetId}"
        val response = sendGetJsonArray(url)
        if (response.isSuccess) {
            val result = response.result
            val serverTimeSheet = TimeSheet(timeSheet.source, timeSheet.sortOrder)
            val jsonObject = result.getJSONObject(0)
            serverTimeSheet.bind(jsonObject)
            serverTimeSheet.save()
            return Result.Success(true)
        }
        else{
            return Result.Failure(errorMessage(response.error))
        }
    }



    /**
     * Delete time sheet from server
     * @param timeSheet
     */

    internal fun delete(timeSheet: TimeSheet){
        // The local row is deleted only after the server confirms. The "deleted" broadcast is sent
        // before the local delete, and the list refresh for the entry's date follows it.
        addToQueue{
            val url = "${OutputTask.instance.urlWithPathSegments(pathTimeSheetDelete)}/${timeSheet.timeSheetId}"
            val response = sendGetString(url)
            if (response.isSuccess) {
                timeSheetDeleted()
                timeSheet.deleteInLocal()
                refreshTimeSheetList(timeSheet.entryDate)
            }
            else {
                timeSheetDeleted(errorMessage(response.error))
            }
        }
    }



    /**
     * Get profile photo URL
     */

    private fun requestProfilePhotoUrl(){
        // Runs on its own Thread, off the queue. The string reply is parsed as a JSON object and
        // its "profile_image" value is broadcast. A failed request sends nothing.
        object: Thread(){
            override fun run() {
                super.run()
                val url = OutputTask.instance.urlWithPathSegments(pathProfileAvatar)
                val response = sendGetString(url)
                if (response.isSuccess){
                    val photoUrl = JSONObject(response.result).stringValueForKey("profile_image")
                    val intent = Intent("time_broadcast_photo_url_received")
                    intent.putExtra("com.privalia.outputtaskkotlinlib.ot_photo_url", photoUrl)
                    myContext.sendBroadcast(intent)
                }
            }
        }.start()
    }

}
