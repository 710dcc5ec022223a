/*
 * Holds one row view and looks up its name and MAC text views once, when the holder is created, so
 * each bind can reuse them.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R

class LeDeviceListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    var mNameTextView: TextView = mRoot.findViewById<View>(R.id.ble_name) as TextView
    var mMacTextView: TextView = mRoot.findViewById<View>(R.id.ble_mac) as TextView
}
