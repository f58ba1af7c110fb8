/*
 * Keys for passing a time sheet's position and ids, and three date patterns: year-month-day, day
 * with abbreviated month and full year, and a 12-hour clock with an AM/PM marker.
 */
package com.privalia.outputtaskkotlinlib.util

object TimeConstants {
    const val KEY_POSITION = "com.privalia.outputtaskkotlinlib.position"
    const val KEY_TIMESHEETID = "com.privalia.outputtaskkotlinlib.timesheetid"
    const val KEY_TIMESHEET_ROWID = "com.privalia.outputtaskkotlinlib.timesheetrowid"
    const val FORMAT_YYYY_MM_DD = "yyyy-MM-dd"
    const val FORMAT_DD_MMM_YYYY = "dd MMM yyy"
    const val FORMAT_HH_MM_AA = "hh:mm aa"
}
