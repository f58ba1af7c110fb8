/*
 * Stand-in for com.kizitonwose.calendarview (CalendarView 1.x), which no package registry reachable
 * here serves. Written from this app's caller (CalendarPicker.kt).
 */
package com.kizitonwose.calendarview.ui;

import android.view.View;
import com.kizitonwose.calendarview.model.CalendarMonth;

/** Makes a container for a month header view once, and binds a month to it on every redraw. */
public interface MonthHeaderFooterBinder<T extends ViewContainer> {

    T create(View view);

    void bind(T container, CalendarMonth month);
}
