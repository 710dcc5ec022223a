package com.garlenex.fourSecure.views.viewholder

import android.content.Context
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.AreaName

class SetAreaNameViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val areaNameTextView: TextView = view.findViewById(R.id.area_text_view)
    val areaNameEditText: EditText = view.findViewById(R.id.area_edit_text)
    /** The watcher the adapter attached at the last bind, removed at the next. */
    var textWatcher: TextWatcher? = null

    fun configureView(areaName: AreaName, context: Context) {
        // For example, area 3 shows the localized area label followed by " 3".
        areaNameTextView.text = context.getString(R.string.v2_area) + " " + areaName.area

        // An empty name clears the field, so a recycled row shows no other area's name.
        areaNameEditText.setText(areaName.areaName)
    }
}
