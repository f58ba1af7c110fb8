/*
 * String helpers that split an address around its last '@', compare short type codes, and convert
 * blank-tolerant numeric strings. They also parse dates using a pattern supplied by the caller.
 */
package com.privalia.outputtaskkotlinlib.util

import java.text.SimpleDateFormat
import java.util.Date

fun String.parseServer(): String {
    // For "ab@cd/ef" the '@' is at 2 and the slash at 5, giving "cd"; with no '@' the search
    // starts from index 0.
    val atSymbol = lastIndexOf("@")
    val atSymbolIndex = atSymbol + 1
    if (atSymbolIndex > length) {
        return ""
    }
    val slash = indexOf("/")
    // Only the first '/' is examined; if it lies before the '@', everything after the '@' is
    // returned.
    if (slash > 0 && slash > atSymbol) {
        return substring(atSymbolIndex, slash)
    }
    return substring(atSymbolIndex)
}

fun String.parseName(): String {
    val atSymbol = lastIndexOf("@")
    // A leading '@' or no '@' gives ""; "ab@cd/ef" gives "ab".
    return if (atSymbol <= 0)
        ""
    else
        substring(0, atSymbol)
}

fun String.isOUMTask(): Boolean {
    return this == ""
}

fun String.isOTTask(): Boolean {
    return this == "ot"
}

fun String.isMeeting(): Boolean {
    return this == "mt"
}

fun String.isLeave(): Boolean {
    return this == "le"
}
fun String.extToBool(): Boolean {
    return if (this == "1") true else false
}
/**
 * Only the empty string maps to 0; other non-numeric text throws NumberFormatException.
 */
fun String.extToLong(): Long {
    return if (length == 0)
        0
    else
        toLong()
}
fun String.extToFloat(): Float {
    return if (length == 0)
        0f
    else
        toFloat()
}
fun String.extToInt(): Int {
    return if (length == 0)
        0
    else
        toInt()
}

fun String.extIsJsonObject(): Boolean {
    return startsWith("{")
}


fun String.extToDate(format: String): Date {
    // Each call builds a new SimpleDateFormat in the default locale; text that does not match the
    // pattern throws ParseException.
    return SimpleDateFormat(format).parse(this)
}
