/*
 * Project maps one row of the Project table to fields. It can be filled from JSON or from a
 * database Cursor, and save writes it back through DatabaseAdapter.saveProject. createTable builds
 * the table and then adds the remoteserverid column in a separate ALTER, which bind(Cursor) and
 * save both depend on. bind(JSONObject) needs source set first, either from the constructor or
 * from the JSON itself, because source decides how project_id is parsed.
 */
package com.privalia.outputtaskkotlinlib.database.model

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter
import com.privalia.outputtaskkotlinlib.util.extStringValue
import com.privalia.outputtaskkotlinlib.util.extToLong
import com.privalia.outputtaskkotlinlib.util.isOTTask
import com.privalia.outputtaskkotlinlib.util.stringValueForKey

import org.json.JSONObject

class Project: Model {

    companion object CONSTANTS {
        val COMMON = Model.CONSTANTS

        const val TABLE_NAME = "Project"
        const val COLUMN_PROJECT_ID = "project_id"
        const val COLUMN_PROJECT_NAME = "project_name"
        const val COLUMN_MODIFIED_DATE = "modified_date"
    }

    var project_id : Long = 0
    var project_name = ""
    var modified_date = ""


    constructor() : super(){}

    constructor(_source: String) : this() {
        source = _source
    }

    /**
     * The remoteserverid column is not part of the CREATE statement; it only exists once
     * addRemoteServerIdFiled runs, so both statements must execute for bind(Cursor) and save to
     * work.
     */
    override fun createTable(db: SQLiteDatabase) {
        db.execSQL(
            "create table $TABLE_NAME (" +
                    "_id integer primary key autoincrement," +
                    "${COMMON.COLUMN_SOURCE} text," +
                    "$COLUMN_PROJECT_ID integer," +
                    "$COLUMN_PROJECT_NAME text," +
                    "$COLUMN_MODIFIED_DATE datetime)"
        )

        addRemoteServerIdFiled(db)
    }

    internal fun addRemoteServerIdFiled(db: SQLiteDatabase) {
        // The default '' gives rows inserted without this column an empty string; SQLite rejects
        // the ALTER if the column already exists.
        db.execSQL("ALTER TABLE $TABLE_NAME ADD COLUMN remoteserverid text default ''")
    }

    override fun bind(jsonObject: JSONObject) {
        // A source passed to the constructor wins, and the JSON value is read only when source is
        // still empty. It must be settled here because the next branch depends on it.
        if(source.length == 0) {
            source = jsonObject.stringValueForKey(COMMON.COLUMN_SOURCE)
        }
        // For sources matching isOTTask the id goes through stringValueForKey and extToLong;
        // otherwise getLong is used, which throws JSONException when the key is missing or not
        // numeric.
        if(source.isOTTask()) {
            project_id = jsonObject.stringValueForKey(COLUMN_PROJECT_ID).extToLong()
        } else {
            project_id = jsonObject.getLong(COLUMN_PROJECT_ID)
        }
        // getString throws JSONException when project_name is absent, so a JSON object without it
        // aborts the bind part way.
        project_name = jsonObject.getString(COLUMN_PROJECT_NAME)
        modified_date = jsonObject.stringValueForKey(COLUMN_MODIFIED_DATE)
    }

    override fun bind(cursor: Cursor) {
        // getColumnIndex returns -1 for a column the cursor lacks, and reading index -1 fails, so
        // the cursor must include every column read here, remoteserverid among them.
        _id = cursor.getLong(cursor.getColumnIndex("_id"))
        source = cursor.getString(cursor.getColumnIndex(COMMON.COLUMN_SOURCE))
        project_id = cursor.getLong(cursor.getColumnIndex(COLUMN_PROJECT_ID))
        project_name = cursor.getString(cursor.getColumnIndex(COLUMN_PROJECT_NAME))
        modified_date = cursor.extStringValue(COLUMN_MODIFIED_DATE)
        remoteServerId = cursor.extStringValue("remoteserverid")
    }

    override fun save() {
        val contentValues = ContentValues()
        contentValues.put(COMMON.COLUMN_SOURCE, source)
        contentValues.put(COLUMN_PROJECT_ID, project_id)
        contentValues.put(COLUMN_PROJECT_NAME, project_name)
        contentValues.put(COLUMN_MODIFIED_DATE, modified_date)
        contentValues.put("remoteserverid", remoteServerId)
        // The value saveProject returns replaces _id, so after a save the object carries whatever
        // row id the adapter reports.
        _id =  DatabaseAdapter.instance.saveProject(contentValues)
    }

}
