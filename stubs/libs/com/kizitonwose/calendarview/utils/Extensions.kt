/*
 * Stand-in for com.kizitonwose.calendarview (CalendarView 1.x), which no package registry reachable
 * here serves. Written from this app's caller (CalendarPicker.kt).
 */
package com.kizitonwose.calendarview.utils

import java.time.LocalDate
import java.time.YearMonth

/** The month this date lies in. */
val LocalDate.yearMonth: YearMonth
    get() = YearMonth.of(year, month)
