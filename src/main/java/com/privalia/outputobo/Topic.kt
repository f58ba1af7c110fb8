/*
 * Holds a topic's string resource id, a count and a drawable resource id.
 */
package com.privalia.outputobo

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class Topic(
    @StringRes val stringResouceId: Int,
    val count: Int,
    @DrawableRes val imageResourceId: Int,
    )
