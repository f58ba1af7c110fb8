/*
 * Reads typed values from the cursor's current row by column name, looking up the column index on
 * every call. The plain getters pass that index straight to the Cursor. The NullValueCheck
 * variants test isNull first and return "" or 0 for a SQL NULL.
 */
package com.privalia.outputtaskkotlinlib.util

import android.database.Cursor

fun Cursor.extStringValue(columnName: String): String {
    return getString(getColumnIndex(columnName))
}
fun Cursor.extLongValue(columnName: String): Long {
    return getLong(getColumnIndex(columnName))
}
/**
 * Index overload skips the name lookup, for callers that cached the index.
 */
fun Cursor.extLongValue(index: Int): Long {
    return getLong(index)
}
fun Cursor.extFloatValue(columnName: String): Float {
    return getFloat(getColumnIndex(columnName))
}
fun Cursor.extIntValue(columnName: String): Int {
    return getInt(getColumnIndex(columnName))
}
fun Cursor.extBoolValue(columnName: String): Boolean {
    // Only a stored integer of exactly 1 is true; 0, 2 or -1 all give false.
    return extIntValue(columnName) == 1
}

fun Cursor.extStringNullValueCheck(columnName: String): String {
    val columnIndex = getColumnIndex(columnName)
    val isNull = isNull(columnIndex)
    // A NULL column yields null here, which the elvis operator turns into "".
    val result = if (isNull) null else getString(columnIndex)
    return result ?: ""
}

fun Cursor.extLongNullValueCheck(columnName: String): Long {
    val columnIndex = getColumnIndex(columnName)
    val isNull = isNull(columnIndex)
    val result = if (isNull) null else getLong(columnIndex)
    return result ?: 0
}
