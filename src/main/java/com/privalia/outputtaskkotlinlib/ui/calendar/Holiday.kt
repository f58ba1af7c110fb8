package com.privalia.outputtaskkotlinlib.ui.calendar

/**
 * A holiday of the leave calendar (month 1-12). A yearly holiday falls on the same day and month
 * every year; others only in their year. The host converts its leave settings into these
 * (leave.Holiday.convertToKotlinHoliday).
 */
class Holiday(val day: Int, val month: Int, val year: Int) {
    var isEveryYear: Boolean = false
}
