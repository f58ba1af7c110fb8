/*
 * Wraps one writable SQLite database for the DriveFileLocal table and shares it as a singleton
 * through SingletonHolder. Writes update by FileKey and insert only when nothing matched. Reads
 * filter by FileKey or FilePathLocal, and each one closes its cursor before returning. When no row
 * matches, lookups return an empty string, 0 or a blank DriveFileLocal rather than null. Deleting
 * the table also unregisters the DriveFileWatcher.
 */
package com.privalia.outputdrive.database

import android.content.ContentValues
import android.content.Context

import com.privalia.outputdrive.database.model.DriveFileLocal
import com.privalia.outputdrive.general.DriveFileWatcher
import com.privalia.outputdrive.general.SingletonHolder
import com.privalia.outputdrive.util.extIntValue
import com.privalia.outputdrive.util.extStringValue
import com.privalia.outputdrive.util.toArrayList

class DatabaseAdapter(context: Context) {
    private val dbHelper = DatabaseHelper(context)
    /**
     * Opening the writable database in the constructor runs DatabaseHelper's onCreate or onUpgrade
     * on first use if the schema needs it.
     */
    private val db = dbHelper.writableDatabase

    /**
     * The JvmName annotation makes Java callers see this getter as currentInstance().
     */
    companion object : SingletonHolder<DatabaseAdapter, Context>(::DatabaseAdapter) { val instance: DatabaseAdapter @JvmName("currentInstance") get() = getInstance() }

    internal fun deleteAll() {
        deleteTable()
    }

    internal fun deleteTable() {
        db.delete("DriveFileLocal", null, null)
        // The rows are cleared before the watcher is unregistered.
        DriveFileWatcher.getInstance().unregisterWatcher()
    }

    // Updates the row with the same file key; inserts only when no row was updated.
    internal fun saveDriveFileLocal(values: ContentValues): Long {
        val fileKey = values.getAsString("FileKey")

        val rowsAffected = updateDriveFileLocal(values, fileKey)
        if (rowsAffected == 0)
            return db.insert("DriveFileLocal", null, values)

        // A result of 0 means an existing row was updated. For example, if FileKey "A" already
        // exists, update returns 1 and this returns 0. Otherwise the caller gets the insert's row
        // id, or -1 if the insert failed.
        return 0
    }

    internal fun updateDriveFileLocal(contentValues: ContentValues, fileKey: String): Int {
        val whereArgs = arrayOf(fileKey)
        // The key is bound as a ? argument, so it is never spliced into the SQL.
        return db.update("DriveFileLocal", contentValues, "FileKey = ?", whereArgs)
    }

    internal fun getDriveFileLocal(filePath: String): DriveFileLocal {
        val driveFileLocal = DriveFileLocal()

        val cursor = db.query(
            "DriveFileLocal",
            null,
            "FilePathLocal = ?",
            arrayOf(filePath),
            null,
            null,
            null)

        // Only the first matching row is bound. If none matches, the caller gets the default,
        // unbound DriveFileLocal.
        if(cursor.moveToFirst())
            driveFileLocal.bind(cursor)

        cursor.close()

        return driveFileLocal
    }

    internal fun versionKeyForFileKey(fKey: String): String {
        val cursor = db.query(
            "DriveFileLocal",
            arrayOf("VersionKey"),
            "FileKey = ?",
            arrayOf(fKey),
            null,
            null,
            null)
        // If the key is unknown, this returns "", not null.
        val vKey = if(cursor.moveToFirst())
            cursor.extStringValue("VersionKey")
        else
            ""
        cursor.close()
        return vKey
    }

    internal fun createdByForFileKey(fKey: String): Int {
        val cursor = db.query(
            "DriveFileLocal",
            arrayOf("CreatedBy"),
            "FileKey = ?",
            arrayOf(fKey),
            null,
            null,
            null)

        // If the key is unknown, this returns 0, so a stored 0 looks the same as a missing row.
        val cBy = if(cursor.moveToFirst())
            cursor.extIntValue("CreatedBy")
        else
            0

        cursor.close()
        return cBy
    }

    internal fun createdNameForFileKey(fKey: String): String {
        val cursor = db.query(
            "DriveFileLocal",
            arrayOf("CreatedName"),
            "FileKey = ?",
            arrayOf(fKey),
            null,
            null,
            null)

        // If the key is unknown, this returns "".
        val cName = if(cursor.moveToFirst())
            cursor.extStringValue("CreatedName")
        else
            ""

        cursor.close()
        return cName
    }

    /**
     * orderBY is passed straight in as the SQL ORDER BY clause, for example "FileKey ASC". Null
     * leaves the row order unspecified.
     */
    internal fun getAllDriveFileLocal(orderBY: String? = null): ArrayList<DriveFileLocal> {
        val cursor = db.query(
            "DriveFileLocal",
            null,
            null,
            null,
            null,
            null,
            orderBY)

        // Each row becomes its own new DriveFileLocal, filled from the cursor's current position.
        val driveFileLocalList = cursor.toArrayList {
            val driveFileLocal = DriveFileLocal()
            driveFileLocal.bind(it)
            driveFileLocal
        }

        cursor.close()

        return driveFileLocalList
    }
}
