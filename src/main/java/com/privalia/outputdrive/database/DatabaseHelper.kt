/*
 * Creates and migrates the OutputDrive.db schema and leaves the table definitions to
 * DriveFileLocal.
 */
package com.privalia.outputdrive.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.privalia.outputdrive.database.model.DriveFileLocal

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase?) {
        val driveFileLocal = DriveFileLocal()
        driveFileLocal.createTable(db!!)

        Log.v("DriveDatabaseHelper", "Table Created")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // Databases below version 2 gain the remote server id and CreatedName columns. Fresh
        // installs go through onCreate instead.
        if(oldVersion < 2) {
            val driveFileLocal = DriveFileLocal()
            driveFileLocal.addRemoteServerIdField(db!!)
            driveFileLocal.addCreatedName(db)
        }
    }

    companion object {
        private const val DATABASE_NAME = "OutputDrive.db"
        /**
         * Raising this number makes existing installs run onUpgrade with their older version
         * number.
         */
        private const val DATABASE_VERSION = 2
    }
}
