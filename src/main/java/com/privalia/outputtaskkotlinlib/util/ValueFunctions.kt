package com.privalia.outputtaskkotlinlib.util

import android.database.Cursor

/*
 * Plain-call forms of the receiver helpers in StringExtenstion.kt and Util.kt, for callers that
 * write isOTTask(source) or extToBool(value). Kept in their own file: on the JVM they have the same
 * signatures as the receiver forms.
 */

fun isOUMTask(source: String): Boolean = source.isOUMTask()

fun isOTTask(source: String): Boolean = source.isOTTask()

fun extToBool(value: Int): Boolean = value.extToBool()

fun extToInt(value: Boolean): Int = value.extToInt()

fun <T : Any> toArrayList(cursor: Cursor, block: (Cursor) -> T): ArrayList<T> = cursor.toArrayList { block(this) }

fun extStringValue(cursor: Cursor, columnName: String): String = cursor.extStringValue(columnName)
