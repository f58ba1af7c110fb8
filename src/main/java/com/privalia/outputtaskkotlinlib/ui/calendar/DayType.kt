/*
 * Enumerates the four categories a calendar day can be assigned.
 */
package com.privalia.outputtaskkotlinlib.ui.calendar

enum class DayType {
    WorkingDay,
    NonWorkingDay,
    Holiday,
    NonWorkingHoliDay
}
