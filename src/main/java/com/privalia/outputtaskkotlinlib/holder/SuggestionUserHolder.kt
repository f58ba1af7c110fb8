package com.privalia.outputtaskkotlinlib.holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.privalia.outputtaskkotlinlib.R

/**
 * Both child views are looked up once at construction; each subclass decides in bind how to read
 * the untyped value.
 */
abstract class SuggestionUserHolder(view: View) {
    /**
     * TextView of the suggestion user item
     */
    protected val txtView : TextView = view.findViewById(R.id.layout_task_suggestion_user_txtview)

    /**
     * ImageView of the suggestion user item
     */
    protected val imgView : ImageView = view.findViewById(R.id.layout_task_suggestion_user_imgview)

    /**
     * This function should bind data to the suggestion View
     *
     * @param value Object to bind
     */
    abstract fun bind(value : Any)
}
