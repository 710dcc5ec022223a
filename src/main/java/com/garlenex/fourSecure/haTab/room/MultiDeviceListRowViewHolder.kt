/*
 * Holds the views of one checkbox row. They are looked up by ID once, when the holder is built, so
 * each bind can set the icon, name, area, type text and checkbox without searching the row layout
 * again.
 */
package com.garlenex.fourSecure.haTab.room

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R

class MultiDeviceListRowViewHolder(var mRootView: View) : RecyclerView.ViewHolder(mRootView) {

    var mImage: ImageView = mRootView.findViewById(R.id.icon_image_view)
    var mNameTextView: TextView = mRootView.findViewById(R.id.name_text_view)
    var mAreaTypeTextView: TextView = mRootView.findViewById(R.id.area_type_text_view)
    val mDeviceTypeTextView: TextView = mRootView.findViewById(R.id.device_type_text_view)
    var mCheckBox:CheckBox = mRootView.findViewById(R.id.checkbox)
}
