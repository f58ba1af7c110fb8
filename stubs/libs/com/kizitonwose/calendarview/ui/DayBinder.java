/*
 * Stand-in for com.kizitonwose.calendarview (CalendarView 1.x), which no package registry reachable
 * here serves. Written from this app's caller (CalendarPicker.kt).
 */
package com.kizitonwose.calendarview.ui;

import android.view.View;
import com.kizitonwose.calendarview.model.CalendarDay;

/** Makes a container for each day cell view once, and binds a day to it on every redraw. */
public interface DayBinder<T extends ViewContainer> {

    T create(View view);

    void bind(T container, CalendarDay day);
}
