/*
 * Builds, entirely in code, a dialog for choosing a date and time: Today/Tomorrow/Date radio
 * buttons sit above a date picker and a time picker, and the result goes back through the
 * mySelectedDate callback. The constructor lays out the views with initializeLayout and then wires
 * OK/Cancel, either as buttons inside the layout on tablets or as the dialog's own buttons
 * elsewhere. Radio changes arrive in onCheckedChanged, which moves the date picker to today or
 * tomorrow and fades it out, or shows it for Date. fillDate can preload both pickers before show
 * creates the dialog, and on OK datePicked reads both pickers into one Calendar.
 */
package com.privalia.outputtaskkotlinlib.ui

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog

import com.privalia.outputtaskkotlinlib.R
import com.privalia.srimaxutility.ActivityUtil
import com.privalia.srimaxutility.PrivaliaDateUtils
import com.privalia.srimaxutility.Util

import java.util.Calendar

/**
 * The context is cast to Activity in initializeLayout, so passing any other Context throws
 * ClassCastException during construction; mySelectedDate receives the Calendar assembled when OK
 * is pressed.
 */
class DateTimePicker(private val myContext: Context,
                     title:String,private val mySelectedDate: (Calendar) -> Unit):RadioGroup.OnCheckedChangeListener{

    private val resources: Resources = myContext.resources
    /**
     * Read once from the isTablet bool resource; it decides whether btnOk and btnCancel are
     * created and used, or whether the AlertDialog's own buttons are used.
     */
    private val isTablet:Boolean
    /**
     * Assigned only in show(), so the tablet button listeners that dismiss it work only after show
     * has been called.
     */
    private lateinit var dialog: AlertDialog

    private lateinit var childLayout: RelativeLayout
    private lateinit var radiobtn_today: RadioButton
    private lateinit var radiobtn_tomorrow: RadioButton
    private lateinit var radiobtn_date: RadioButton
    private lateinit var datePicker: DatePicker
    private lateinit var timePicker:TimePicker
    /**
     * Like btnCancel, this is initialized only on tablets, and touching it on other devices throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnOk:Button
    private lateinit var btnCancel:Button

    /**
     * Setting true hides the time picker; timePicker already exists after init, so this can be set
     * any time after construction, but datePicked still copies the picker's hour and minute into
     * the result.
     */
    var hideTime=false
        set(value) {
            field=value
            if (field){
                timePicker.visibility = View.GONE
            }

        }

    private val builder: AlertDialog.Builder


    /**
     * The BELOW and LEFT_OF layout rules find views by these ids, and onCheckedChanged compares
     * checkedId against them.
     */
    private val id_radiogroup = R.id.util_id_2
    private val id_datepicker = R.id.util_id_3
    private val id_today = R.id.util_id_4
    private val id_tomorrow = R.id.util_id_5
    private val id_date = R.id.util_id_6
    private val id_timePicker = R.id.util_id_7
    private val id_btnok = R.id.util_id_8


    init {
        isTablet= resources.getBoolean(R.bool.isTablet)
        builder = AlertDialog.Builder(ActivityUtil.getDialogThemeWrapper(myContext))
        builder.setTitle(title)
        // Must run before the listeners below, because btnOk and btnCancel are only created inside
        // initializeLayout.
        initializeLayout()

        if (isTablet){
            btnCancel.setOnClickListener {
                dialog.dismiss()
            }

            btnOk.setOnClickListener {
                datePicked()
                dialog.dismiss()
            }
        }else{
            // A null listener still closes the dialog, since AlertDialog buttons dismiss on click;
            // the positive button likewise closes it after datePicked, whereas the tablet buttons
            // must call dismiss themselves.
            builder.setNegativeButton(resources.getString(R.string.task_cancel),null)

            builder.setPositiveButton(resources.getString(R.string.task_ok), DialogInterface.OnClickListener { arg0, arg1 ->

                datePicked()

            })
        }
    }

    private fun initializeLayout(){
        val padding5 = myContext.resources.getDimension(R.dimen.value_util_5).toInt()
        val padding10 = myContext.resources.getDimension(R.dimen.value_util_10).toInt()

        // The whole layout is wrapped in a ScrollView so the tall date plus time stack can scroll
        // when it does not fit the dialog.
        val scrollView=ScrollView(myContext)
        val scl2= ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        scrollView.layoutParams = scl2


        val rl_vertical=RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        childLayout = RelativeLayout(myContext)
        childLayout.layoutParams = rl_vertical
        childLayout.setPadding(padding5, padding10, padding5, padding10)
        scrollView.addView(childLayout)


        val rp_radiogroup=RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rp_radiogroup.addRule(RelativeLayout.CENTER_HORIZONTAL)


        val radiogroup = RadioGroup(myContext)
        radiogroup.layoutParams = rp_radiogroup
        radiogroup.orientation = RadioGroup.HORIZONTAL
        radiogroup.id = id_radiogroup
        // Registered before any button is checked, so checks made later by fillDate go through
        // onCheckedChanged.
        radiogroup.setOnCheckedChangeListener(this)
        childLayout.addView(radiogroup)



        radiobtn_today = RadioButton(myContext)
        radiobtn_today.layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        radiobtn_today.id = id_today
        radiobtn_today.text = resources.getString(R.string.task_today)
        radiogroup.addView(radiobtn_today)



        radiobtn_tomorrow = RadioButton(myContext)
        radiobtn_tomorrow.layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        radiobtn_tomorrow.id = id_tomorrow
        radiobtn_tomorrow.text = resources.getString(R.string.task_tomorrow)
        radiogroup.addView(radiobtn_tomorrow)



        radiobtn_date = RadioButton(myContext)
        radiobtn_date.layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        radiobtn_date.id = id_date
        radiobtn_date.text = resources.getString(R.string.task_date)
        radiogroup.addView(radiobtn_date)




        val dp_param=RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dp_param.addRule(RelativeLayout.BELOW, id_radiogroup)
        dp_param.addRule(RelativeLayout.CENTER_HORIZONTAL)
        dp_param.topMargin = padding10


        datePicker = DatePicker(myContext)
        datePicker.layoutParams = dp_param
        datePicker.id = id_datepicker
        // Starts GONE and is only made visible when the Date radio is checked.
        datePicker.visibility = View.GONE
        childLayout.addView(datePicker)



        val timePickerParam=RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // While the date picker is GONE, RelativeLayout resolves this rule through it, so the time
        // picker sits directly under the radio group.
        timePickerParam.addRule(RelativeLayout.BELOW, id_datepicker)
        timePickerParam.topMargin = padding10
        timePickerParam.rightMargin = resources.getDimension(R.dimen.value_util_60).toInt()


        // Inflated with a null parent, so any layout params from the XML are not applied;
        // timePickerParam replaces them on the next line.
        timePicker=LayoutInflater.from(myContext).inflate(R.layout.layout_task_timepicker,null) as TimePicker

        timePicker.layoutParams = timePickerParam
        timePicker.id = id_timePicker
        childLayout.addView(timePicker)
        timePicker.setIs24HourView(PrivaliaDateUtils.is24Hours((myContext as Activity)))

        // Tablets get their own OK/Cancel buttons inside the layout
        if (isTablet){
            val ll_param=RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            ll_param.addRule(RelativeLayout.BELOW, id_timePicker)

            val firsst_linear=RelativeLayout(myContext)
            firsst_linear.layoutParams=ll_param
            firsst_linear.setPadding(padding5,padding5,padding5,padding5)
            childLayout.addView(firsst_linear)

            val lp_btnOk=RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
            lp_btnOk.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

            btnOk=Button(myContext)
            btnOk.layoutParams=lp_btnOk
            btnOk.id=id_btnok
            btnOk.text=resources.getString(R.string.task_ok)
            firsst_linear.addView(btnOk)

            val lp_btnCancel=RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // OK is pinned to the right edge and Cancel is placed to its left.
            lp_btnCancel.addRule(RelativeLayout.LEFT_OF, id_btnok)

            btnCancel=Button(myContext)
            btnCancel.layoutParams=lp_btnCancel
            btnCancel.text=resources.getString(R.string.task_cancel)
            firsst_linear.addView(btnCancel)

        }

        // The same scrollView is handed to every dialog that show() creates from this builder.
        builder.setView(scrollView)

    }



    /**
     * Copies the date and time into the pickers, then checks one radio button. Checking Today or
     * Tomorrow fires onCheckedChanged, which resets the date picker to the current day or the next
     * day and hides it, while Date shows it; for example, tomorrow at 09:30 leaves 09:30 in the
     * time picker and checks Tomorrow.
     */
    fun fillDate(calendar: Calendar){

        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(
            Calendar.DAY_OF_MONTH))

        // TimePicker.hour and minute exist from API 23, and older versions use the deprecated
        // currentHour and currentMinute.
        if (Util.isAndroid6AndAbove()) {
            timePicker.hour = calendar.get(Calendar.HOUR_OF_DAY)
            timePicker.minute = calendar.get(Calendar.MINUTE)
        } else {
            timePicker.currentHour = calendar.get(Calendar.HOUR_OF_DAY)
            timePicker.currentMinute = calendar.get(Calendar.MINUTE)
        }


        if (PrivaliaDateUtils.isToday(calendar.timeInMillis)){
            radiobtn_today.isChecked =true
        }else if (PrivaliaDateUtils.isTomorrow(calendar.timeInMillis)){
            radiobtn_tomorrow.isChecked=true
        }else{
            radiobtn_date.isChecked=true
        }

    }

    /**
     * Changes only the date picker and leaves the time picker's value as it was.
     */
    private fun setToday(){
        val calendar=Calendar.getInstance()
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }

    private fun setTomorrow(){
        val calendar=Calendar.getInstance()
        // Calendar.add carries across month and year boundaries, so the last day of December
        // becomes the first of January.
        calendar.add(Calendar.DATE, 1)
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
    }

    /**
     * Starts from the current time and overwrites the fields from the pickers. DatePicker and
     * Calendar both count months from 0, so the month copies over unchanged; for example, 14:07
     * becomes 14:07:00.000 on the picked day.
     */
    private fun datePicked(){

        val cal = Calendar.getInstance()
        cal.set(Calendar.DAY_OF_MONTH, datePicker.dayOfMonth)
        cal.set(Calendar.MONTH, datePicker.month)
        cal.set(Calendar.YEAR, datePicker.year)

        if (Util.isAndroid6AndAbove())
        {
            cal.set(Calendar.HOUR_OF_DAY, timePicker.hour)
            cal.set(Calendar.MINUTE, timePicker.minute)
        }
        else
        {
            cal.set(Calendar.HOUR_OF_DAY, timePicker.currentHour)
            cal.set(Calendar.MINUTE, timePicker.currentMinute)
        }
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)


        // Called synchronously from the OK click handler, before the dialog is dismissed.
        this.mySelectedDate.invoke(cal)



    }

    fun show(){
        // content is the ScrollView. Detaching it from the previous dialog's container lets show()
        // be called again, because setView reuses the same view and a view that already has a
        // parent cannot be added again.
        val content = childLayout.parent as View
        (content.parent as? ViewGroup)?.removeView(content)
        // Each call builds a new dialog and replaces the field, so the tablet buttons dismiss the
        // most recent one.
        dialog = builder.create()
        dialog.show()
    }

    /**
     * Any id other than Today or Tomorrow, which in practice is Date, shows the picker.
     */
    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        if (checkedId==id_today){
            setToday()
            hideDatePicker()
        }else if (checkedId == id_tomorrow) {
            setTomorrow()
            hideDatePicker()
        } else {
            showDatePicker()
        }

    }

    private fun hideDatePicker(){
        // The fade is delegated to ActivityUtil with the listener below and a duration argument of
        // 500.
        ActivityUtil.showViewAnimation(datePicker, false, object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                // The view is removed from layout only after the 500 ms animation ends, so the
                // time picker below moves up then, unless Date was chosen meanwhile.
                if (radiobtn_date.isChecked) {
                    datePicker.alpha=1f
                } else {
                    datePicker.visibility=View.GONE
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }

        }, 500)
    }

    private fun showDatePicker(){
        // Alpha is reset in case a hide animation left it changed; the pending onAnimationEnd then
        // sees Date checked and keeps the picker visible.
        datePicker.visibility=View.VISIBLE
        datePicker.alpha=1f
    }
}
