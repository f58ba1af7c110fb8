/*
 * Base class for the database models: subclasses implement JSON binding, cursor binding, saving
 * and table creation, and share an _id, a source and a remote server id. The JSON helpers return a
 * default value (an empty string, 0, false or an empty array) when a key is missing or null
 * instead of throwing, so bind implementations can read partial payloads.
 */
package com.privalia.outputtaskkotlinlib.database.model

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.privalia.outputtaskkotlinlib.util.extLongValue
import com.privalia.outputtaskkotlinlib.util.extStringValue

import org.json.JSONArray
import org.json.JSONObject

abstract class Model {

    /**
     * The JVM names of the generated accessors are renamed so they do not clash with the explicit
     * getRemoteServerId/setRemoteServerId and getSource/setSource functions declared below.
     */
    @get:JvmName("remoteServerIdValue") @set:JvmName("remoteServerIdValue")
    var remoteServerId: String = ""
    @get:JvmName("sourceValue") @set:JvmName("sourceValue")
    var source:String=""

    fun getRemoteServerId(): String = remoteServerId
    fun setRemoteServerId(value: String) { remoteServerId = value }
    fun getSource(): String = source
    fun setSource(value: String) { source = value }

    /**
     * Stays 0 until a subclass binds it from a cursor or stores the id returned on save.
     */
    var _id:Long=0

    abstract fun bind(jsonObject: JSONObject)
    abstract fun bind(cursor: Cursor)
    abstract fun save()
    abstract fun createTable(db: SQLiteDatabase)

    protected fun bindBasic(cursor: Cursor) {
        _id = cursor.extLongValue(CONSTANTS.COLUMN__ID)
        source = cursor.extStringValue(CONSTANTS.COLUMN_SOURCE)
    }

    fun getString(jsonObject: JSONObject, jsonkey:String): String {
        return if (   jsonObject.has(jsonkey)
                &&  !jsonObject.isNull(jsonkey)
        )
            jsonObject.getString(jsonkey)
        else
            ""
    }

    fun getLong(jsonObject: JSONObject, jsonkey:String): Long {

        return if (   jsonObject.has(jsonkey)
                && !jsonObject.isNull(jsonkey)
        )
            jsonObject.getLong(jsonkey)
        else
            0
    }

    fun getInt(jsonObject: JSONObject, jsonkey:String): Int {

        return if (   jsonObject.has(jsonkey)
                && !jsonObject.isNull(jsonkey)
        )
            jsonObject.getInt(jsonkey)
        else
            0
    }

    fun getBool(jsonObject: JSONObject, jsonkey:String): Boolean {

        return (   jsonObject.has(jsonkey)
                && !jsonObject.isNull(jsonkey)
                && jsonObject.getBoolean(jsonkey))
    }

    fun getJsonArray(jsonObject: JSONObject, jsonkey:String): JSONArray {
        return if (   jsonObject.has(jsonkey)
                && !jsonObject.isNull(jsonkey)
        )
            jsonObject.getJSONArray(jsonkey)
        else
            JSONArray()
    }

    /**
     * Treats the first four characters as a year and accepts only years after 1900: "2021-03-05"
     * gives 2021 and passes, "1900-01-01" fails, and a string shorter than four characters uses
     * "0" and fails. Non-numeric leading characters make parseInt throw NumberFormatException.
     */
    fun isValidDate(str:String):Boolean{
        val yearStr =  if(str.length >= 4) str.substring(0, 4) else "0"
        val year = Integer.parseInt(yearStr)
        if(year > 1900){
            return true
        }
        return false
    }

    fun getValidDate(str:String):String{
        return if(isValidDate(str)) str else ""
    }


    object CONSTANTS {
        const val COLUMN__ID = "_id"
        const val COLUMN_SOURCE = "source"
        const val COLUMN_REMOTE_SERVER_ID = "remoteserverid"
    }
}
