package com.privalia.outputtaskkotlinlib.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

import com.privalia.outputtaskkotlinlib.database.model.Followers
import com.privalia.outputtaskkotlinlib.database.model.Project
import com.privalia.outputtaskkotlinlib.database.model.Task
import com.privalia.outputtaskkotlinlib.database.model.TaskStatus
import com.privalia.outputtaskkotlinlib.database.model.TaskType
import com.privalia.outputtaskkotlinlib.database.model.TimeSheet

/**
 * The task module's own database: tasks (also meetings and leave), their followers, projects,
 * statuses, task types and OT time entries. Each model creates its own table.
 */
class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        Task().createTable(db)
        Followers().createTable(db)
        Project().createTable(db)
        TaskStatus().createTable(db)
        TaskType().createTable(db)
        TimeSheet().createTable(db)
        Log.v("TaskDatabaseHelper", "Tables created")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Version 1 is the first schema of this database, so there is no older one to migrate.
        Log.v("TaskDatabaseHelper", "No migration from $oldVersion to $newVersion")
    }

    companion object {
        private const val DATABASE_NAME = "OutputTask.db"
        private const val DATABASE_VERSION = 1
    }
}
