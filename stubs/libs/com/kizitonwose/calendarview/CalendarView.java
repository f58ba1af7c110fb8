/*
 * Stand-in for com.kizitonwose.calendarview.CalendarView (CalendarView 1.x), which no package
 * registry reachable here serves. Written from this app's caller (CalendarPicker.kt): a horizontal
 * RecyclerView with one page per month, each page a header and a 6 x 7 day grid, bound through
 * dayBinder and monthHeaderBinder.
 */
package com.kizitonwose.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import com.kizitonwose.calendarview.model.CalendarDay;
import com.kizitonwose.calendarview.model.CalendarMonth;
import com.kizitonwose.calendarview.model.DayOwner;
import com.kizitonwose.calendarview.ui.DayBinder;
import com.kizitonwose.calendarview.ui.MonthHeaderFooterBinder;
import com.kizitonwose.calendarview.ui.ViewContainer;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * Day cells are inflated from the app's layout "layout_calendar_picker_day" and month headers from
 * "layout_calendar_picker_month_header" (looked up by name, as this view takes no layout attributes).
 * Set both binders before setup().
 */
public class CalendarView extends RecyclerView {

    private static final String DAY_LAYOUT = "layout_calendar_picker_day";
    private static final String MONTH_HEADER_LAYOUT = "layout_calendar_picker_month_header";

    private DayBinder<?> dayBinder;
    private MonthHeaderFooterBinder<?> monthHeaderBinder;
    private YearMonth startMonth;
    private YearMonth endMonth;
    private DayOfWeek firstDayOfWeek;

    public CalendarView(@NonNull Context context) {
        this(context, null);
    }

    public CalendarView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(this);
        // A changed day redraws its month page in place, without a cross-fade.
        setItemAnimator(null);
    }

    public DayBinder<?> getDayBinder() {
        return dayBinder;
    }

    public void setDayBinder(DayBinder<?> dayBinder) {
        this.dayBinder = dayBinder;
        refresh();
    }

    public MonthHeaderFooterBinder<?> getMonthHeaderBinder() {
        return monthHeaderBinder;
    }

    public void setMonthHeaderBinder(MonthHeaderFooterBinder<?> monthHeaderBinder) {
        this.monthHeaderBinder = monthHeaderBinder;
        refresh();
    }

    /** Shows the months from startMonth to endMonth (both included), weeks starting on firstDayOfWeek. */
    public void setup(YearMonth startMonth, YearMonth endMonth, DayOfWeek firstDayOfWeek) {
        if (endMonth.isBefore(startMonth)) {
            throw new IllegalArgumentException("endMonth " + endMonth + " is before startMonth " + startMonth);
        }
        this.startMonth = startMonth;
        this.endMonth = endMonth;
        this.firstDayOfWeek = firstDayOfWeek;
        setAdapter(new MonthAdapter());
    }

    /** Shows the page of the given month; a month outside the set-up range is ignored. */
    public void scrollToMonth(YearMonth month) {
        int position = positionOf(month);
        if (position >= 0) {
            scrollToPosition(position);
        }
    }

    /** Shows the page of the month the date lies in. */
    public void scrollToDate(LocalDate date) {
        scrollToMonth(YearMonth.from(date));
    }

    /** Redraws the cell of this day (the month page that shows it). */
    public void notifyDayChanged(CalendarDay day) {
        YearMonth month = YearMonth.from(day.getDate());
        if (day.getOwner() == DayOwner.PREVIOUS_MONTH) {
            month = month.plusMonths(1);
        } else if (day.getOwner() == DayOwner.NEXT_MONTH) {
            month = month.minusMonths(1);
        }
        int position = positionOf(month);
        if (position >= 0 && getAdapter() != null) {
            getAdapter().notifyItemChanged(position);
        }
    }

    /** Redraws the cell of this date drawn as a day of the given owner. */
    public void notifyDateChanged(LocalDate date, DayOwner owner) {
        notifyDayChanged(new CalendarDay(date, owner));
    }

    private int positionOf(YearMonth month) {
        if (startMonth == null || month.isBefore(startMonth) || month.isAfter(endMonth)) {
            return -1;
        }
        return (int) ChronoUnit.MONTHS.between(startMonth, month);
    }

    /** Day and header containers are made by the binders, so a new binder needs new pages. */
    private void refresh() {
        if (getAdapter() != null) {
            setAdapter(new MonthAdapter());
        }
    }

    private int layoutId(String name) {
        int id = getResources().getIdentifier(name, "layout", getContext().getPackageName());
        if (id == 0) {
            throw new IllegalStateException("CalendarView needs the layout " + name);
        }
        return id;
    }

    /** One page: the header view and the 42 day views with their containers. */
    private static final class MonthHolder extends RecyclerView.ViewHolder {
        final View header;
        final ViewContainer headerContainer;
        final View[] days = new View[CalendarMonth.WEEKS * 7];
        final ViewContainer[] dayContainers = new ViewContainer[CalendarMonth.WEEKS * 7];

        MonthHolder(LinearLayout page, View header, ViewContainer headerContainer) {
            super(page);
            this.header = header;
            this.headerContainer = headerContainer;
        }
    }

    private final class MonthAdapter extends RecyclerView.Adapter<MonthHolder> {

        @Override
        public int getItemCount() {
            return (int) ChronoUnit.MONTHS.between(startMonth, endMonth) + 1;
        }

        @NonNull
        @Override
        public MonthHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);
            page.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            View header = inflater.inflate(layoutId(MONTH_HEADER_LAYOUT), page, false);
            ViewGroup.LayoutParams hp = header.getLayoutParams();
            hp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            page.addView(header, hp);
            MonthHolder holder = new MonthHolder(page, header,
                    monthHeaderBinder != null ? monthHeaderBinder.create(header) : null);

            int dayLayout = layoutId(DAY_LAYOUT);
            for (int w = 0; w < CalendarMonth.WEEKS; w++) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                page.addView(row, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                for (int d = 0; d < 7; d++) {
                    View day = inflater.inflate(dayLayout, row, false);
                    ViewGroup.LayoutParams dp = day.getLayoutParams();
                    row.addView(day, new LinearLayout.LayoutParams(0, dp.height, 1f));
                    int i = w * 7 + d;
                    holder.days[i] = day;
                    holder.dayContainers[i] = dayBinder != null ? dayBinder.create(day) : null;
                }
            }
            return holder;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void onBindViewHolder(@NonNull MonthHolder holder, int position) {
            CalendarMonth month = new CalendarMonth(startMonth.plusMonths(position), firstDayOfWeek);
            if (holder.headerContainer != null) {
                ((MonthHeaderFooterBinder) monthHeaderBinder).bind(holder.headerContainer, month);
            }
            List<List<CalendarDay>> weeks = month.getWeekDays();
            for (int w = 0; w < weeks.size(); w++) {
                for (int d = 0; d < 7; d++) {
                    ViewContainer container = holder.dayContainers[w * 7 + d];
                    if (container != null) {
                        ((DayBinder) dayBinder).bind(container, weeks.get(w).get(d));
                    }
                }
            }
        }
    }
}
