package com.garlenex.fourSecure.models

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Spinner adapter whose collapsed view is the given customView (icon_image_view, title_text_view
 * and android.R.id.text1). The entry at hiddenPosition (the first one by default) is the hint: it
 * is what the collapsed spinner shows before a choice is made, and it is left out of the drop-down
 * list.
 */
open class HintBaseAdapter<T>(
    context: Context,
    private val customView: View,
    objects: List<T?>
) : ArrayAdapter<T?>(context, android.R.layout.simple_spinner_item, objects) {

    var hiddenPosition: Int = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val text1 = customView.findViewById<TextView>(android.R.id.text1)
        if (text1 != null) {
            text1.text = if (position == hiddenPosition) "" else (getItem(position)?.toString() ?: "")
        }
        return customView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        if (position == hiddenPosition) {
            // An empty, zero-height row keeps the positions of the other entries unchanged.
            val hidden = TextView(context)
            hidden.height = 0
            hidden.visibility = View.GONE
            return hidden
        }
        // Never reuse the hidden row's view for a visible entry.
        val reusable = if (convertView is TextView && convertView.visibility == View.GONE) null else convertView
        return super.getDropDownView(position, reusable, parent)
    }
}
