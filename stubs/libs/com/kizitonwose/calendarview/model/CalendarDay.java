/*
 * Stand-in for com.kizitonwose.calendarview (CalendarView 1.x), which no package registry reachable
 * here serves. Written from this app's caller (CalendarPicker.kt).
 */
package com.kizitonwose.calendarview.model;

import java.time.LocalDate;

/** One cell of a month grid: a date and the month grid it is drawn in (see DayOwner). */
public final class CalendarDay {

    private final LocalDate date;
    private final DayOwner owner;

    public CalendarDay(LocalDate date, DayOwner owner) {
        this.date = date;
        this.owner = owner;
    }

    public LocalDate getDate() {
        return date;
    }

    public DayOwner getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && ((CalendarDay) o).date.equals(date) && ((CalendarDay) o).owner == owner;
    }

    @Override
    public int hashCode() {
        return date.hashCode() * 31 + owner.hashCode();
    }

    @Override
    public String toString() {
        return "CalendarDay{" + date + ", " + owner + "}";
    }
}
