/*
 * Delimiter strings for joining and splitting stored values; DOUBLE_VERTICALBAR is two characters
 * long.
 */
package com.privalia.outputtaskkotlinlib.util

object TaskSeparators {
    const val CAP = "^"
    const val COMMA = ","
    const val COLON = ":"
    const val SEMICOLON = ";"
    const val DOUBLE_VERTICALBAR = "||"
}
