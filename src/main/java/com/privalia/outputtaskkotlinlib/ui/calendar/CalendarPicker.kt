/*
 * Builds a date-range picker view on top of the kizitonwose CalendarView. Day cells are drawn by
 * bindDay and react to taps through DayViewContainer, while month headers are labelled by
 * MonthViewContainer and bindMonthHeader. The selection is held in startDate, endDate and
 * arrayListPickedDate. Each tap updates them, asks the calendar to redraw the affected cells and
 * refreshes the summary text through updatePickedDate. Non-working weekdays and holidays come from
 * OutputTask for remoteServerId, and taps on those days are refused with a toast and a short
 * flash. OK reports the range through picked and Cancel calls canceled.
 */
package com.privalia.outputtaskkotlinlib.ui.calendar

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.kizitonwose.calendarview.CalendarView
import com.kizitonwose.calendarview.model.CalendarDay
import com.kizitonwose.calendarview.model.CalendarMonth
import com.kizitonwose.calendarview.model.DayOwner
import com.kizitonwose.calendarview.ui.DayBinder
import com.kizitonwose.calendarview.ui.MonthHeaderFooterBinder
import com.kizitonwose.calendarview.ui.ViewContainer
import com.kizitonwose.calendarview.utils.yearMonth
import com.privalia.outputtaskkotlinlib.OutputTask
import com.privalia.outputtaskkotlinlib.R
import com.privalia.outputtaskkotlinlib.util.getDatesBetween
import com.privalia.outputtaskkotlinlib.util.getDayOfWeakForString
import com.privalia.srimaxutility.ActivityUtil
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * picked receives the chosen range, and when only one day was chosen both arguments are that day.
 * selectedSDate and selectedEDate preselect a range. A missing or equal end date collapses to a
 * single start day in init.
 */
internal class CalendarPicker(
    val context: Context,
    val picked: (startDate: LocalDate?, endDate: LocalDate?) -> Unit,
    val canceled: () -> Unit,
    val remoteServerId: String,
    selectedSDate: LocalDate? = null,
    selectedEDate: LocalDate? = null
) {

    /**
     * Inflated without a parent; getLayout hands this root to the caller, who attaches it.
     */
    private val view = (LayoutInflater.from(context)
        .inflate(R.layout.layout_calendar_picker_view, null, false) as FrameLayout)

    private val layoutPrimary = view.findViewById<RelativeLayout>(R.id.layout_calendar_picker_view_root)
    private val txtViewPickedDate = layoutPrimary.findViewById<TextView>(R.id.layout_calendar_picker_txtView_picked_date)
    private val calendarView = layoutPrimary.findViewById<CalendarView>(R.id.layout_calendar_picker_view_calendar_view)


    /**
     * Colours and drawables are resolved once here and shared by every day cell that bindDay
     * draws.
     */
    private val readableTextColor = ContextCompat.getColor(context, R.color.util_textReadableColor)
    private val holidayTxtColor = ContextCompat.getColor(context, R.color.holiday)
    private val selectedBg = ContextCompat.getDrawable(context, R.drawable.task_calendar_selected_date_bg)!!
    private val todayBg = ContextCompat.getDrawable(context, R.drawable.task_calendar_today_bg)!!
    /**
     * These casts throw at construction if either drawable resource is not a GradientDrawable.
     */
    private val startBg = ContextCompat.getDrawable(context, R.drawable.task_calendar_selected_date_bg_start) as GradientDrawable
    private val endBg = ContextCompat.getDrawable(context, R.drawable.task_calendar_selected_date_bg_end) as GradientDrawable
    private val middleBg = ContextCompat.getDrawable(context, R.drawable.task_calendar_seelcted_date_bg_middle)!!


    /**
     * Captured once when the picker is built, so a picker left open past midnight keeps
     * highlighting the earlier day.
     */
    private var today: LocalDate = LocalDate.now()
    /**
     * startDate and endDate are the live selection; endDate stays null until a second, later day
     * is tapped.
     */
    private var startDate: LocalDate? = selectedSDate
    private var endDate: LocalDate? = selectedEDate

    private val layoutBtnContainer = layoutPrimary.findViewById<LinearLayout>(R.id.layout_calendar_picker_view_button_container)
    private val btnOk: Button = layoutBtnContainer.findViewById(R.id.layout_calendar_picker_view_btn_ok)
    private val btnCancel: Button = layoutBtnContainer.findViewById(R.id.layout_calendar_picker_view_btn_cancel)
    private val btnToday: Button = layoutBtnContainer.findViewById(R.id.layout_calendar_picker_view_btn_today)

    /**
     * Set in configCalendarView before setup, and read by the month header binder every time it
     * binds.
     */
    private lateinit var firstDayOfWeek: DayOfWeek
    /**
     * Weekdays treated as non-working; names that getDayOfWeakForString cannot map are dropped.
     */
    private val arrayListDayOfWeek = ArrayList<DayOfWeek>()
    private val arrayListHoliday: ArrayList<Holiday>

    /**
     * Every date currently drawn as selected, with its owner, so a reset can ask the calendar to
     * redraw each one back to normal.
     */
    private val arrayListPickedDate: ArrayList<PickedDate> = ArrayList()
    /**
     * Main-looper handler that schedules the background restore after a refused tap flashes.
     */
    private val handler: Handler

    init {

        configCalendarView()
        configureButtons()


        // Runs after configCalendarView, so the non-working and holiday lists are filled only
        // after the calendar has been set up.
        OutputTask.getInstance().getNonWorkingDays(remoteServerId).forEach { dayName ->
            getDayOfWeakForString(dayName)?.let { dayOfWeek ->
                arrayListDayOfWeek.add(dayOfWeek)
            }
        }

        arrayListHoliday = OutputTask.getInstance().getAllHoliday(remoteServerId)
        handler = Handler(Looper.getMainLooper())

        val sDate = startDate
        val eDate = endDate
        // A distinct start and end preselect a range. The dates from getDatesBetween are recorded,
        // then the end date itself is appended.
        if (
            sDate != null && eDate != null && !sDate.isEqual(eDate)
        ){

            getDatesBetween(sDate, eDate)!!.forEach {
                arrayListPickedDate.add(PickedDate(it, DayOwner.THIS_MONTH))
            }

            arrayListPickedDate.add(PickedDate(eDate, DayOwner.THIS_MONTH))
            updatePickedDate()
        }
        else{
            // A missing or equal end is cleared, so the picker starts in single-day state with
            // just the start recorded, if there is one.
            this.endDate = null
            startDate?.let {
                arrayListPickedDate.add(PickedDate(it, DayOwner.THIS_MONTH))
            }
            updatePickedDate()
        }

    }

    /**
     * Returns the same inflated root on every call.
     */
    internal fun getLayout(): View{
        return view
    }

    private fun configCalendarView(){

        // Each day cell gets a DayViewContainer that holds its tap logic; drawing is delegated to
        // bindDay.
        calendarView.dayBinder = object : DayBinder<DayViewContainer> {
            override fun create(view: View) = DayViewContainer(view)
            override fun bind(container: DayViewContainer, day: CalendarDay) = bindDay(container, day)
        }

        calendarView.monthHeaderBinder = object: MonthHeaderFooterBinder<MonthViewContainer>{
            override fun create(view: View): MonthViewContainer = MonthViewContainer(view)
            override fun bind(container: MonthViewContainer, month: CalendarMonth) {
                // The weekday labels are set before the header text for every bound month.
                container.configureWeekView(firstDayOfWeek)
                bindMonthHeader(container, month)
            }

        }

        // Scrolling is limited to ten months on either side of the month the picker opens in, for
        // 21 months in all.
        val currentMonth = YearMonth.now()
        val startMonth = currentMonth.minusMonths(10)
        val endMonth = currentMonth.plusMonths(10)
        // Comes from the default locale, for example Sunday for US English and Monday for many
        // European locales.
        firstDayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek
        calendarView.setup(startMonth, endMonth, firstDayOfWeek)
        calendarView.scrollToMonth(currentMonth)
    }

    private fun configureButtons(){
        // With only a start picked, endDate is set equal to it, so picked receives a one-day
        // range. Because endDate then stays set, the next tap starts a new selection. With nothing
        // picked, both arguments are null.
        btnOk.setOnClickListener {
            if (
                endDate == null
            )
                endDate = startDate
            picked.invoke(startDate, endDate)
        }

        btnCancel.setOnClickListener {
            canceled.invoke()
        }

        // Only scrolls the view; the selection is left unchanged.
        btnToday.setOnClickListener {
            calendarView.scrollToDate(today)
        }
    }

    private inner class DayViewContainer(view: View): ViewContainer(view) {
        val textView: TextView = view.findViewById(R.id.calendarDayText)
        /**
         * Set by bindDay on every bind, because containers are recycled across dates.
         */
        var dayType = DayType.WorkingDay
        /**
         * Assigned in bindDay before the cell can be tapped.
         */
        lateinit var day: CalendarDay

        init {
            // Holidays and non-working days cannot be picked; they only flash and show a message.
            textView.setOnClickListener {
                when(dayType){
                    DayType.NonWorkingDay -> {
                        nonFunctionDate("Sorry, Selected date is non-working day")
                        return@setOnClickListener
                    }

                    DayType.Holiday -> {
                        nonFunctionDate("Sorry, Selected date is holiday")
                        return@setOnClickListener
                    }

                    else -> {

                    }
                }

                val selectedDate = day.date


                // The first tap, or the first tap after construction without a preset, becomes the
                // start of a new selection.
                if (
                    startDate == null
                ){
                    startDate = selectedDate
                    arrayListPickedDate.add(PickedDate(selectedDate, day.owner))
                    calendarView.notifyDayChanged(day)
                }
                else{
                    // A tap on or after the start while no end is set completes the range. A tap
                    // on the start itself changes nothing.
                    if (
                        selectedDate.compareTo(startDate!!) >= 0 && endDate == null
                    ){
                        if (
                            selectedDate != startDate
                        ){
                            endDate = selectedDate

                            // The days between start and end are recorded and redrawn so they take
                            // the middle background. The tapped end day is then added and redrawn
                            // on its own.
                            getDatesBetween(startDate!!, endDate)!!.forEach {
                                arrayListPickedDate.add(PickedDate(it, DayOwner.THIS_MONTH))
                                calendarView.notifyDateChanged(it, DayOwner.THIS_MONTH)
                            }

                            arrayListPickedDate.add(PickedDate(selectedDate, day.owner))
                            calendarView.notifyDayChanged(day)
                        }
                    }
                    else{
                        // A tap before the start, or any tap once a range is complete, resets the
                        // selection. For example, with 5 to 9 selected, tapping 12 makes 12 the
                        // only selected day. Old cells are redrawn before the list is cleared so
                        // their highlight goes away.
                        startDate = selectedDate
                        endDate = null

                        arrayListPickedDate.forEach {
                            calendarView.notifyDateChanged(it.date, it.dayOwner)
                        }

                        arrayListPickedDate.clear()
                        arrayListPickedDate.add(PickedDate(selectedDate, day.owner))
                        calendarView.notifyDayChanged(day)
                    }
                }

                // Runs after every accepted tap, including a repeat tap on the start day.
                updatePickedDate()


            }
        }

        /**
         * Used only for refused days: shows msg as a toast, then flashes the cell.
         */
        private fun nonFunctionDate(msg: String){
            ActivityUtil.showToastMessage(context, msg)
            blinkTextViewBg()
        }

        // Briefly highlights the day, then restores its normal background
        private fun blinkTextViewBg(){
            textView.background = selectedBg

            // After 50 ms the cell returns to what bindDay gives a non-working or holiday day: the
            // today background for today, and none otherwise.
            handler.postDelayed({
                if (
                    isToday(day.date)
                ){
                    setupToday(textView, day.date)
                }
                else{
                    textView.background = null
                }
            }, 50)
        }
    }

    /**
     * Holds one month header: the month title and a row of seven weekday labels.
     */
    private inner class MonthViewContainer(view: View) : ViewContainer(view) {
        val textView: TextView = view.findViewById(R.id.headerTextView)

        /**
         * Once set, the labels are not rewritten for this recycled header.
         */
        var weekViewConfigured = false
        private var layoutWeekView = view.findViewById<LinearLayout>(R.id.layout_calendar_picker_view_weeks_view)
        private val txtViewDay1: TextView = layoutWeekView.findViewById(R.id.layout_calendar_picker_view_txtview_day1)
        private val txtViewDay2: TextView = layoutWeekView.findViewById(R.id.layout_calendar_picker_view_txtview_day2)
        private val txtViewDay3: TextView = layoutWeekView.findViewById(R.id.layout_calendar_picker_view_txtview_day3)
        private val txtViewDay4: TextView = layoutWeekView.findViewById(R.id.layout_calendar_picker_view_txtview_day4)
        private val txtViewDay5: TextView = layoutWeekView.findViewById(R.id.layout_calendar_picker_view_txtview_day5)
        private val txtViewDay6: TextView = layoutWeekView.findViewById(R.id.layout_calendar_picker_view_txtview_day6)
        private val txtViewDay7: TextView = layoutWeekView.findViewById(R.id.layout_calendar_picker_view_txtview_day7)

        /**
         * Relabels only when the week starts on Monday; for any other first day, the labels from
         * the layout are kept.
         */
        fun configureWeekView(firstDayOfWeek: DayOfWeek){
            if (
                !weekViewConfigured && firstDayOfWeek == DayOfWeek.MONDAY
            ){
                weekViewConfigured = true
                txtViewDay1.text = "MON"
                txtViewDay2.text = "TUE"
                txtViewDay3.text = "WED"
                txtViewDay4.text = "THR"
                txtViewDay5.text = "FRI"
                txtViewDay6.text = "SAT"
                txtViewDay7.text = "SUN"
            }
        }
    }

    /**
     * Draws one cell. Days of the current month show their number and style, while leading and
     * trailing days from other months stay invisible.
     */
    private fun bindDay(container: DayViewContainer, day: CalendarDay){
        container.day = day
        val textView = container.textView
        textView.text = day.date.dayOfMonth.toString()

        if (
            day.owner == DayOwner.THIS_MONTH
        ){
            textView.visibility = View.VISIBLE
            textView.background = null


            val dayOfWeek = day.date.dayOfWeek
            // Non-working weekdays take priority over holidays. Neither gets a selection
            // background, so such a day inside a picked range shows only its text colour.
            if (
                isNonWorkingDay(dayOfWeek)
            ){
                container.dayType = DayType.NonWorkingDay
                disableFormat(textView, day.date)
            }

            else if (
                isHoliday(day.date)
            ){
                container.dayType = DayType.Holiday
                holidayFormat(textView, day.date)
            }
            else{
                container.dayType = DayType.WorkingDay
                defaultFormat(textView)
                val date = day.date

                val sDate = startDate
                val eDate = endDate

                // The first matching case wins. With start 5 and end 9, day 5 gets startBg, days 6
                // to 8 get middleBg and day 9 gets endBg. With start 5 alone, day 5 gets
                // selectedBg. Today keeps todayBg only when it is not part of the selection.
                val bg: Drawable? = if (
                    sDate == date && eDate == null
                ){
                    selectedBg
                }
                else if (
                    sDate == date
                ){
                    startBg
                }
                else if (
                    sDate != null && eDate != null && day.date > sDate && day.date < eDate
                ){
                    middleBg
                }
                else if (
                    eDate == day.date
                ){
                    endBg
                }
                else if (date == today){
                    todayBg
                }
                else null

                // This replaces the transparent colour that defaultFormat set just before.
                textView.background = bg
            }
        }
        else{
            // INVISIBLE rather than GONE, so the cell still keeps its place in the week grid.
            textView.visibility = View.INVISIBLE
        }
    }

    /**
     * The enum month name is lowercased and then capitalised, so MARCH becomes March, followed by
     * the year.
     */
    private fun bindMonthHeader(container: MonthViewContainer, month: CalendarMonth){
        container.textView.text = month.yearMonth.month.name.lowercase().capitalize() + " " + month.year
    }

    /**
     * Marks today and leaves the background of other dates untouched.
     */
    private fun setupToday(txtView: TextView, date: LocalDate){
        if (
            isToday(date)
        ){
            txtView.background = todayBg
        }

    }

    private fun defaultFormat(txtView: TextView){
        txtView.setTextColor(readableTextColor)
        txtView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Greys the text but still marks today, so today stays visible even on a non-working day.
     */
    private fun disableFormat(txtView: TextView, date: LocalDate){
        txtView.setTextColor(Color.GRAY)
        setupToday(txtView, date)
    }

    private fun holidayFormat(txtView: TextView, date: LocalDate){
        txtView.setTextColor(holidayTxtColor)
        setupToday(txtView, date)
    }

    /**
     * Checks the day against arrayListDayOfWeek, so it depends on init having filled that list
     * before cells are bound.
     */
    private fun isNonWorkingDay(dayOfWeek: DayOfWeek): Boolean{
        return arrayListDayOfWeek.contains(dayOfWeek)
    }

    /**
     * Linear scan of the holidays. A holiday marked isEveryYear matches its day and month in any
     * year, while any other holiday must also match the year.
     */
    private fun isHoliday(date: LocalDate): Boolean{
        arrayListHoliday.forEach {
            if (
                it.isEveryYear && it.day == date.dayOfMonth && it.month == date.monthValue
            ){
                return true
            }
            else if (
                it.day == date.dayOfMonth && it.month == date.monthValue && it.year == date.year
            ){
                return true
            }
        }

        return false
    }


    /**
     * Compares against the today captured at construction, not the current clock.
     */
    private fun isToday(date: LocalDate): Boolean{
        return (today.compareTo(date) == 0)
    }

    /**
     * Formats the dates as dd MMM yyyy, with month text from the default locale, for example 05
     * Mar 2024  -  09 Mar 2024. Only the start is shown while no end is set, and the text is empty
     * when nothing is picked.
     */
    private fun updatePickedDate(){
        txtViewPickedDate.text = startDate?.let {sDate ->
            sDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy")) + (endDate?.let {eDate ->
                "  -  " + eDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))
            } ?: "")
        }
            ?: ""
    }

    /**
     * The owner is kept so notifyDateChanged can target the same cell that was drawn as selected.
     */
    private data class PickedDate(val date: LocalDate, val dayOwner: DayOwner)

        /**
         * Key strings exposed on the companion so other code can refer to them without an
         * instance.
         */
        companion object {
        const val KEY_START_DATE = "com.privalia.outputtaskkotlinlib.calendar_picker_start_date"
        const val KEY_END_DATE = "com.privalia.outputtaskkotlinlib.calendar_picker_end_date"
    }

    /**
     * Decides whether an in-date counts as inside a range that spans months.
     */
    private fun isInDateBetween(inDate: LocalDate, startDate: LocalDate, endDate: LocalDate): Boolean{
        // A range within one month never covers dates shown from another month.
        if (
            startDate.yearMonth == endDate.yearMonth
        )
            return false

        if (
            inDate.yearMonth == startDate.yearMonth
        )
            return true

        // Otherwise the in-date counts when the following month begins inside the range, after its
        // start. For example, with 20 Jan to 10 Mar, an in-date of 28 Feb checks 1 Mar and returns
        // true.
        val monthAfterDate = inDate.plusMonths(1)
        val firstDateInMonth = monthAfterDate.yearMonth.atDay(1)
        return (firstDateInMonth >= startDate && firstDateInMonth <= endDate && startDate != firstDateInMonth)
    }

    /**
     * Mirrors isInDateBetween for out-dates, looking back one month instead of ahead.
     */
    private fun isOutDateBetween(outDate: LocalDate, startDate: LocalDate, endDate: LocalDate): Boolean{
        if (
            startDate.yearMonth == endDate.yearMonth
        )
            return false

        if (
            outDate.yearMonth == endDate.yearMonth
        )
            return true

        // The out-date counts when the previous month ends inside the range, before its end. For
        // example, with 10 Jan to 20 Mar, an out-date of 2 Feb checks 31 Jan and returns true.
        val dateBeforeMonth = outDate.minusMonths(1)
        val lastDateInMonth = dateBeforeMonth.yearMonth.atEndOfMonth()
        return (lastDateInMonth >= startDate && lastDateInMonth <= endDate && endDate != lastDateInMonth)
    }
}
