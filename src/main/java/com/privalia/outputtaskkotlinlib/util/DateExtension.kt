package com.privalia.outputtaskkotlinlib.util

import java.time.LocalDateTime
import java.util.Date

/*
 * Receiver forms of the date helpers. They sit in their own file because the same names exist as
 * plain functions (Util.kt, DateUtil.kt) and would clash there on the JVM.
 */

fun Date.formatDate(format: String): String = formatDate(this, format)

fun LocalDateTime.dateToGMTString(format: String): String = dateToGMTString(this, format)
