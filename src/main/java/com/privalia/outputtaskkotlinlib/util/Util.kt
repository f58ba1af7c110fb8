/*
 * Stateless helpers for the library. They cover 1/0 flag conversions, a JSON presence check,
 * relative due and start date labels, cursor-to-list readers, conversions between decimal hours
 * and clock strings, and night-mode and chip colouring. Each function stands alone, and no
 * function keeps data between calls.
 */
package com.privalia.outputtaskkotlinlib.util

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.format.DateUtils
import android.widget.Spinner

import androidx.core.content.ContextCompat

import com.google.android.material.chip.Chip
import com.privalia.outputtaskkotlinlib.R
import com.privalia.srimaxutility.PrivaliaDateUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.round

import org.json.JSONObject

/**
 * The comparison is exact. -0f counts as zero, while NaN and tiny values such as 0.0001f do not.
 */
fun Float.extIsZero(): Boolean {
    return this == 0f
}

fun Float.extIsNotZero(): Boolean {
    return this != 0f
}

/**
 * Only exactly 1 is true; 0, 2 and -1 are all false, which matches the 1/0 encoding of extToInt.
 */
fun Int.extToBool(): Boolean {
    return this == 1
}
fun Short.extToBool(): Boolean {
    return this == (1).toShort()
}

fun Boolean.extToInt(): Int {
    return if (this) 1 else 0
}

//JSON Object extension
fun JSONObject.extValidKey(key: String): Boolean {
    // Returns true only when the key exists and is not JSONObject.NULL, so an explicit null counts
    // as absent.
    return has(key) && !isNull(key)
}

fun myDefaultLocale(): Locale {
    return Locale.ENGLISH
}


/**
 * Today gives "Due: Today 03:15 PM". Otherwise, times earlier than the value
 * PrivaliaDateUtils.getEnd returns for this moment plus one day read "Tomorrow", and later times get
 * the full date.
 */
fun taskDueDateFutureFormat(millis: Long): String {
    val stime = SimpleDateFormat("hh:mm aa")
    return if (DateUtils.isToday(millis)) {
        "Due: Today ${stime.format(millis)}"
    } else {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DATE, 1)
        val end = PrivaliaDateUtils.getEnd(cal.timeInMillis).time

        if (millis < end)
            "Due: Tomorrow ${stime.format(millis)}"
        else
            "Due: ${SimpleDateFormat(TimeConstants.FORMAT_DD_MMM_YYYY+" "+TimeConstants.FORMAT_HH_MM_AA).format(millis)}"
    }
}

/**
 * Makes the same today, tomorrow or full-date choice as taskDueDateFutureFormat, without the Due:
 * prefix.
 */
fun taskStartDateFutureFormat(millis: Long): String {
    val stime = SimpleDateFormat("hh:mm aa")
    return if (DateUtils.isToday(millis)) {
        "Today ${stime.format(millis)}"
    } else {
        val cal = Calendar.getInstance()
        cal.add(Calendar.DATE, 1)
        val end = PrivaliaDateUtils.getEnd(cal.timeInMillis).time

        if (millis < end)
            "Tomorrow ${stime.format(millis)}"
        else
            SimpleDateFormat(TimeConstants.FORMAT_DD_MMM_YYYY+" "+TimeConstants.FORMAT_HH_MM_AA).format(millis).toString()
    }
}


/**
 * An empty cursor gives an empty list, because moveToFirst returns false. Otherwise block runs
 * once per row, in cursor order, with the cursor on that row. The cursor is not closed here and
 * ends past its last row.
 */
fun <T : Any> Cursor.toList(block: Cursor.() -> T): List<T> {
    val list = mutableListOf<T>()
    if (this.moveToFirst()) {
        do {
            list += block()
        } while (this.moveToNext())
    }
    return list
}

fun <T : Any> Cursor.toArrayList(block: Cursor.() -> T): ArrayList<T> {
    val list: ArrayList<T> = ArrayList()
    if (this.moveToFirst()) {
        do {
            list.add(block())
        } while (this.moveToNext())
    }

    return list
}

fun getDeviceHeight(context: Context): Int {
    val displayMetrics = context.resources.displayMetrics
    return displayMetrics.heightPixels
}

fun formatDate(date: Date, strFormat: String): String {
    return SimpleDateFormat(strFormat).format(date)
}

/**
 * Splits the float's text at the dot and turns the fraction into minutes. For example, 7.25 gives
 * 0.25 * 60 = 15, so the result is 7:15.
 */
fun decimalToTime(decimal: Float): String {
    val decimals: List<String> = decimal.toString().split(".")
    var hours = decimals[0]
    var minutes = "00"
    if (decimals.size == 2) {
        val minutesDecimal = "0.${decimals[1]}".toFloat()
        var minutesDecimalToInt = round(minutesDecimal * 60).toInt()
        // When the minutes round up to 60, they carry into the hour away from zero. So 2.999 gives
        // 3:00 and -2.999 gives -3:00.
        if (minutesDecimalToInt == 60) {
            minutesDecimalToInt = 0
            hours = (hours.toLong() + if (decimal < 0) -1 else 1).toString()
        }
        minutes = if (minutesDecimalToInt < 10) "0$minutesDecimalToInt" else "$minutesDecimalToInt"
    }
    return "$hours:$minutes"
}

/**
 * Works like decimalToTime but truncates the minutes instead of rounding them. So 1.999 gives 1:59
 * rather than 2:00, and no carry into the hour is needed.
 */
fun decimalToTimeWithOutRound(decimal: Float): String {
    val decimals: List<String> = decimal.toString().split(".")
    val hours = decimals[0]
    var minutes = "00"
    if (decimals.size == 2) {
        val minutesDecimal = "0.${decimals[1]}".toFloat()
        var minutesDecimalToInt = (minutesDecimal * 60).toInt()
        minutes = if (minutesDecimalToInt < 10) "0$minutesDecimalToInt" else "$minutesDecimalToInt"
    }
    return "$hours:$minutes"
}

/**
 * The input needs at least hours:minutes. 1:30 gives 1 + 30/60 = 1.5, and 1:30:36 adds 36/3600 to
 * give 1.51. Input without a colon throws IndexOutOfBoundsException, and a non-numeric part throws
 * NumberFormatException.
 */
fun timeToDecimal(time: String): Float {
    val decimals: List<String> = time.split(":")
    var decimal = decimals[0].toFloat() + ((decimals[1].toFloat() * 1) / 60)
    if (decimals.size == 3) {
        decimal += ((decimals[2].toFloat() * 1) / 3600)
    }
    return decimal
}

/**
 * Only night mode changes the popup background; otherwise the spinner keeps its current styling.
 */
fun configureSpinner(nightMode: Boolean, activity: Activity, spinner: Spinner) {
    if (nightMode) {
        val bgColor = ContextCompat.getColor(activity, R.color.utilSpinnerBg)
        spinner.setPopupBackgroundDrawable(ColorDrawable(bgColor))
    }
}


/**
 * Sets the unselected look. chipSelectedAppearance is its counterpart, and a chip's look is
 * switched by calling one or the other.
 */
fun chipAppearance(context: Context, chip: Chip) {
    chip.chipBackgroundColor =
        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.follower_chip))
    chip.setTextColor(ContextCompat.getColor(context, R.color.util_textReadableColor))
}

fun chipSelectedAppearance(context: Context, chip: Chip) {
    chip.chipBackgroundColor =
        ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorUtilAccent))
    chip.setTextColor(Color.WHITE)
}
