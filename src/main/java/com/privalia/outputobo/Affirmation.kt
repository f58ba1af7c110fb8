/*
 * Pairs a string resource id with a drawable resource id as one value.
 */
package com.privalia.outputobo

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class Affirmation(
    @StringRes val stringResourceId: Int,
    @DrawableRes val imageResourceId: Int
)
