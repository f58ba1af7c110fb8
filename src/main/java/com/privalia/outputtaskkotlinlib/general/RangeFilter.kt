package com.privalia.outputtaskkotlinlib.general

import android.text.InputFilter
import android.text.Spanned

/**
 * Input filter that accepts an edit only when the resulting text is a whole number from min to
 * max (both included). Anything else, including non-digits, is rejected.
 */
class RangeFilter(private val min: Int, private val max: Int) : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) +
                dest.subSequence(dend, dest.length)
        // Clearing the field is always allowed.
        if (result.isEmpty()) return null
        val value = result.toIntOrNull() ?: return ""
        return if (value in min..max) null else ""
    }
}
