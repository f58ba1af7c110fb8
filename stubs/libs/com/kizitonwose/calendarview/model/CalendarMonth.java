/*
 * Stand-in for com.kizitonwose.calendarview (CalendarView 1.x), which no package registry reachable
 * here serves. Written from this app's caller (CalendarPicker.kt).
 */
package com.kizitonwose.calendarview.model;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/** A month as a grid of 6 weeks of 7 days, starting on the given first day of the week. */
public final class CalendarMonth {

    public static final int WEEKS = 6;

    private final YearMonth yearMonth;
    private final List<List<CalendarDay>> weekDays;

    public CalendarMonth(YearMonth yearMonth, DayOfWeek firstDayOfWeek) {
        this.yearMonth = yearMonth;
        LocalDate first = yearMonth.atDay(1);
        int lead = (first.getDayOfWeek().getValue() - firstDayOfWeek.getValue() + 7) % 7;
        LocalDate d = first.minusDays(lead);
        List<List<CalendarDay>> weeks = new ArrayList<>(WEEKS);
        for (int w = 0; w < WEEKS; w++) {
            List<CalendarDay> week = new ArrayList<>(7);
            for (int i = 0; i < 7; i++, d = d.plusDays(1)) {
                YearMonth m = YearMonth.from(d);
                DayOwner owner = m.isBefore(yearMonth) ? DayOwner.PREVIOUS_MONTH
                        : m.isAfter(yearMonth) ? DayOwner.NEXT_MONTH : DayOwner.THIS_MONTH;
                week.add(new CalendarDay(d, owner));
            }
            weeks.add(week);
        }
        this.weekDays = weeks;
    }

    public YearMonth getYearMonth() {
        return yearMonth;
    }

    public int getYear() {
        return yearMonth.getYear();
    }

    public List<List<CalendarDay>> getWeekDays() {
        return weekDays;
    }
}
