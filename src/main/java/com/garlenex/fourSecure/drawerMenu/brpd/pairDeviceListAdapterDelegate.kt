/*
 * Builds and binds rows for stored device bindings (BRPDBindData) shown by BRPDFragment, reusing
 * the ble_device_list_item layout. Each row shows the binding's name and MAC. A tap opens
 * UnpairActivity for that MAC.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDBindData

class pairDeviceListAdapterDelegate(private val mFragment: BRPDFragment, private val mAdapter: RecyclerView.Adapter<*>) {
    fun onCreateViewHolder(parent: ViewGroup): pairDeviceListRowViewHolder {
        val inflater = LayoutInflater.from(mFragment.context)
        val view = inflater.inflate(R.layout.ble_device_list_item, parent, false)
        return pairDeviceListRowViewHolder(view)
    }

    fun onBindViewHolder(holder: pairDeviceListRowViewHolder, device: BRPDBindData) {
        holder.mNameTextView.text = device.name
        holder.mMacTextView.text = device.mac

        holder.mRoot.setOnClickListener {
            // Builds the same intent as UnpairActivity.newIntent, with the MAC under
            // EXTRA_DEVICE_MAC so that activity can look up the binding.
            val intent = Intent(mFragment.context, UnpairActivity::class.java)
            intent.putExtra(UnpairActivity.EXTRA_DEVICE_MAC, device.mac)
            mFragment.startActivity(intent)
        }
    }
}
