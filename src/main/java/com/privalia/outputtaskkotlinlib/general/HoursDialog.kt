/*
 * Builds an alert dialog for entering a duration as two numeric fields, hours and minutes,
 * separated by a colon. The constructor sets up the OK and cancel buttons, the title and the
 * content view. setHour and setMinute prefill the fields, and getHour and getMinute parse whatever
 * text the fields hold. The OK click goes to the caller's listener.
 */
package com.privalia.outputtaskkotlinlib.general

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.privalia.outputtaskkotlinlib.R

class HoursDialog(context: Context, title: String, listener: DialogInterface.OnClickListener ?= null) {

    var context: Context = context
    /**
     * Fixed ids are needed because the RelativeLayout RIGHT_OF rules refer to siblings by id. The
     * colon sits right of the hour field, and the minute field sits right of the colon.
     */
    private val ID_EDITTEXT_HOUR: Int = R.id.util_id_2
    private val ID_TXTVIEW: Int = R.id.util_id_3
    private val ID_EDITTEXT_MINUTE: Int = R.id.util_id_4

    /**
     * The builder is created in the property initializer, so it already exists when the init block
     * adds buttons and the view.
     */
    private val builder: AlertDialog.Builder = AlertDialog.Builder(this.context)
    private val myResources: Resources
    private val editTxtHour: EditText
    private val editTxtMinute: EditText

    init {
        myResources = this.context.resources
        editTxtHour = EditText(this.context)
        editTxtMinute = EditText(this.context)

        builder.setPositiveButton(myResources.getString(R.string.task_ok), listener)
        // Cancel has no listener, so clicking it only closes the dialog.
        builder.setNegativeButton(myResources.getString(R.string.task_cancel), null)

        builder.setTitle(title);
        // This must run after both EditTexts are assigned above, because setUpContentView
        // configures and adds them.
        setUpContentView()
    }

    private fun setUpContentView() {
        val space5 = myResources.getDimension(R.dimen.value_util_5).toInt();
        val frameLayout1 = FrameLayout(context) // The root View
        frameLayout1.setPadding(space5, space5, space5, space5)
        builder.setView(frameLayout1)

        val frameParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        frameParams.gravity = Gravity.CENTER;
        val layout = RelativeLayout(context);
        layout.setLayoutParams(frameParams);

        val width = myResources.getDimension(R.dimen.value_util_80).toInt();
        // The hour field gets no placement rule, so it anchors the row at the layout's start.
        var layoutParams = RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        with(editTxtHour) {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "HH"
            id = ID_EDITTEXT_HOUR
            gravity = Gravity.CENTER
        }
        layout.addView(editTxtHour, layoutParams)

        layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.addRule(RelativeLayout.RIGHT_OF, ID_EDITTEXT_HOUR);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = space5
        layoutParams.rightMargin = space5
        val txtView: TextView = TextView(context)
        txtView.setLayoutParams(layoutParams)
        txtView.id = ID_TXTVIEW;
        txtView.text = ":"
        txtView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.util_textReadableColor
            )
        );
        layout.addView(txtView)

        layoutParams = RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, ID_TXTVIEW)
        with(editTxtMinute) {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = "MM"
            id = ID_EDITTEXT_MINUTE
            gravity = Gravity.CENTER
        }

        layout.addView(editTxtMinute, layoutParams)

        frameLayout1.addView(layout)

        // Only the minute field is limited: at most two characters, plus RangeFilter(0, 59). The
        // hour field has neither limit, which is why getHour guards against overlong text.
        val maxLengthofEditText = 2
        editTxtMinute.filters = arrayOf(
            InputFilter.LengthFilter(maxLengthofEditText),
            RangeFilter(0, 59)
        )
    }

    /**
     * Each call builds a new dialog from the same builder and the same field views.
     */
    internal fun show() {
        builder.create().show()
    }

    /**
     * Zero leaves the field empty so the hint shows. For example, setHour(0) still displays "HH".
     */
    internal fun setHour(hour: Int) {
        if (hour != 0)
            editTxtHour.setText(hour.toString())
    }

    internal fun setMinute(minute: Int) {
        if (minute != 0)
            editTxtMinute.setText(minute.toString())
    }

    internal fun getHour(): Int {
        val hour = editTxtHour.text.toString()
        // An empty field, or one too long to fit an Int, counts as 0. The number input type keeps
        // the text to digits.
        return if (hour.isNotEmpty()) hour.toIntOrNull() ?: 0 else 0
    }

    internal fun getMinute(): Int {
        val minute = editTxtMinute.text.toString()
        // toInt relies on the minute filters keeping the text to at most two digits.
        return if (minute.isNotEmpty()) minute.toInt() else 0
    }

}
