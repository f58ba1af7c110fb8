/*
 * Base for table-backed records: each subclass creates its table, fills itself from a Cursor row
 * and saves itself, with _id holding the row key.
 */
package com.privalia.outputdrive.database.model

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

abstract class Model {

    var _id: Long = 0

    object CONSTANTS {
        const val COLUMN__ID = "_id"
        const val COLUMN_REMOTE_SERVER_ID = "remoteserverid"
    }

    abstract fun createTable(db: SQLiteDatabase)

    abstract fun bind(cursor: Cursor)

    abstract fun save()
}
