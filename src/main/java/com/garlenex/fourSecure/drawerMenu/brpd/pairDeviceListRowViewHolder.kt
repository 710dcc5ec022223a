/*
 * Holds a binding row and looks up its name and MAC text views, which use the same ids as the scan
 * row, once at creation.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R

class pairDeviceListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
    var mNameTextView: TextView = mRoot.findViewById<View>(R.id.ble_name) as TextView
    var mMacTextView: TextView = mRoot.findViewById<View>(R.id.ble_mac) as TextView
}
