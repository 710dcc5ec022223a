/*
 * Holds one device row and looks up its icon, name, area, device type and id text views and its
 * radio button once, at creation. bindDeviceListAdapterDelegate fills and wires these views on
 * each bind.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R

class bindDeviceListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    var mImage: ImageView = mRoot.findViewById<View>(R.id.icon_image_view) as ImageView
    var mNameTextView: TextView = mRoot.findViewById<View>(R.id.name_text_view) as TextView
    var mAreaTextView: TextView  = mRoot.findViewById<View>(R.id.area_type_text_view) as TextView
    val mDeviceTypeTextView: TextView  = mRoot.findViewById<View>(R.id.device_type_text_view) as TextView
    var mIdTextView: TextView = mRoot.findViewById<View>(R.id.device_id_text_view) as TextView
    var mRadioButton: RadioButton = mRoot.findViewById<View>(R.id.radio_button) as RadioButton
}
