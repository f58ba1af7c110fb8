/*
 * Detects the soft keyboard opening or closing from layout passes. It compares the root view's
 * height with the watched layout's height on each global layout. The callback runs only when the
 * open state flips. Callers must register the listener to start and unregister it to stop.
 */
package com.privalia.outputtaskkotlinlib.general

import android.os.Build
import android.util.TypedValue
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity

internal class KeyboardEvent(private val rootLayout: ViewGroup,
                    private val activity: AppCompatActivity,
                    private val callback: (Boolean) -> Unit) {

    private var defaultKeyboardHeight = 100
    private val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
        private var lastState = false

        override fun onGlobalLayout() {
            val heightDiff = rootLayout.rootView.height - rootLayout.height
            // For example, the threshold is 100 + 48 = 148 dp. At density 2 that is 296 px, so a
            // difference of 800 px counts as open.
            val isOpen = heightDiff > defaultKeyboardHeight

            // lastState starts false, so a first pass with the keyboard closed reports nothing.
            if (lastState == isOpen) {
                return
            }

            lastState = isOpen
            dispatchKeyboardEvent(isOpen)
        }

    }

    init {
        val statusBarDifferenceHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            48
        } else {
            0
        }

        defaultKeyboardHeight += statusBarDifferenceHeight

        // The threshold is converted from dp to pixels after the status bar allowance is added.
        defaultKeyboardHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            defaultKeyboardHeight.toFloat(),
            rootLayout.resources.displayMetrics).toInt()
    }

    private fun dispatchKeyboardEvent(isOpen: Boolean) {
        if (isOpen) {
            callback.invoke(true)
        } else if (!isOpen) {
            callback.invoke(false)
        }
    }


    fun registerKeyboardListener() {
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /**
     * Removal works because the same listener instance that was added is passed here.
     */
    fun unregisterKeyboardListener() {
        rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

}
