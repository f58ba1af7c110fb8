package com.privalia.outputtaskkotlinlib.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.privalia.outputtaskkotlinlib.classmodel.TaskUser
import com.privalia.outputtaskkotlinlib.holder.SuggestionUserHolder
import com.privalia.srimaxutility.BitmapUtil

/**
 * Suggestions of an assignee, attendee or notify-user field: avatar and name per row. Typing
 * filters by name (ArrayAdapter's filter on TaskUser.toString()).
 */
class UserSuggestionAdapter(context: Context, private val resource: Int, users: ArrayList<TaskUser>) :
    ArrayAdapter<TaskUser>(context, resource, users) {

    private class UserHolder(view: View) : SuggestionUserHolder(view) {
        override fun bind(value: Any) {
            val user = value as TaskUser
            txtView.text = user.name
            val avatar = user.bmp_avatar
            imgView.setImageBitmap(if (avatar != null) BitmapUtil.getCroppedBitmap(avatar) else null)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(resource, parent, false).also {
            it.tag = UserHolder(it)
        }
        (view.tag as UserHolder).bind(getItem(position)!!)
        return view
    }
}
