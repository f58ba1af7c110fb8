/*
 * Extension helpers that locate an activity's content view and convert dp to pixels. They also
 * infer whether the soft keyboard is showing by comparing the root view's height with the window's
 * visible display frame.
 */
package com.privalia.outputtaskkotlinlib.util

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.View

fun Activity.getRootView(): View {
    return findViewById(android.R.id.content)
}

fun Context.convertDpToPx(dp: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        this.resources.displayMetrics
    )
}

fun Activity.isKeyboardOpen(): Boolean {
    val visibleBounds = Rect()
    this.getRootView().getWindowVisibleDisplayFrame(visibleBounds)
    val heightDiff = this.getRootView().height - visibleBounds.height()
    // The gap counts as a keyboard only above 50dp, so 150px at a density of 3 is the threshold;
    // smaller differences report closed.
    val marginOfError = Math.round(convertDpToPx(50f))
    return heightDiff > marginOfError
}

fun Activity.isKeyboardClosed(): Boolean {
    return !this.isKeyboardOpen()
}
