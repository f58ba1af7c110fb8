package com.privalia.outputtaskkotlinlib.util

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import kotlin.math.roundToInt

/**
 * Task dates are stored as GMT text, e.g. "2024-05-01T04:30:00.000Z" for
 * "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". This reads such text as the device's local date and time.
 */
fun gmtToLocalDateTime(strDate: String, format: String): LocalDateTime {
    val gmt = LocalDateTime.parse(strDate, DateTimeFormatter.ofPattern(format, myDefaultLocale()))
    return gmt.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
}

/**
 * The reverse of gmtToLocalDateTime: a local date and time written as GMT text in format.
 */
fun dateToGMTString(localDateTime: LocalDateTime, format: String): String {
    return localDateTime.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
        .format(DateTimeFormatter.ofPattern(format, myDefaultLocale()))
}

/**
 * The days from startDate up to, not including, endDate; empty when endDate is null or not after
 * startDate. Callers add the end date themselves.
 */
fun getDatesBetween(startDate: LocalDate, endDate: LocalDate?): List<LocalDate> {
    val dates = ArrayList<LocalDate>()
    if (endDate == null) return dates
    var date = startDate
    while (date.isBefore(endDate)) {
        dates.add(date)
        date = date.plusDays(1)
    }
    return dates
}

/**
 * Maps an English day name from the leave settings ("Monday", also "Mon") to its DayOfWeek,
 * ignoring case; null for anything else.
 */
fun getDayOfWeakForString(dayName: String): DayOfWeek? {
    val name = dayName.trim()
    return DayOfWeek.values().firstOrNull {
        it.getDisplayName(TextStyle.FULL, myDefaultLocale()).equals(name, true) ||
                it.getDisplayName(TextStyle.SHORT, myDefaultLocale()).equals(name, true)
    }
}

/**
 * A duration in hours with two decimals: 5,400,000 ms gives 1.5.
 */
fun millisecondsToDecimal(milliseconds: Long): Float {
    return (milliseconds / 36_000f).roundToInt() / 100f
}
