/*
 * Reads typed values from the cursor's current row by column name, and the infix forms allow calls
 * such as cursor extIntValue "col". toArrayList goes through every row and maps each one with a
 * caller-supplied block.
 */
package com.privalia.outputdrive.util

import android.database.Cursor

/**
 * getColumnIndex gives -1 for an unknown column, and that -1 is passed straight to the getter.
 */
infix fun Cursor.extStringValue(columnName: String): String = this.getString(this.getColumnIndex(columnName))
infix fun Cursor.extLongValue(columnName: String): Long = this.getLong(this.getColumnIndex(columnName))
fun Cursor.extLongValue(index: Int): Long = this.getLong(index)
fun Cursor.extFloatValue(columnName: String): Float = this.getFloat(this.getColumnIndex(columnName))
infix fun Cursor.extIntValue(columnName: String) : Int = this.getInt(this.getColumnIndex(columnName))
/**
 * Only a stored 1 gives true; 0, 2 or -1 all give false.
 */
infix fun Cursor.extBoolValue(columnName: String) : Boolean = this.extIntValue(columnName) == 1

/**
 * A NULL column comes back as an empty string, so callers cannot tell NULL apart from stored empty
 * text.
 */
infix fun Cursor.extStringNullValueCheck(columnName: String): String {
    val columnIndex = getColumnIndex(columnName)
    return (if (this.isNull(columnIndex)) {
        null
    } else {
        getString(columnIndex)
    }) ?: ""
}

/**
 * Starts from the first row whatever the current position and ends past the last row. An empty
 * cursor yields an empty list, and the cursor is not closed here.
 */
fun<T> Cursor.toArrayList(block : (cursor: Cursor) -> T) : ArrayList<T> {
    var list = arrayListOf<T>()
    if(this.moveToFirst()) {
        do {
            list.add(block(this))
        } while (this.moveToNext())
    }
    return list
}
