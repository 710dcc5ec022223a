/*
 * Builds and fills rows of Bluetooth devices for a RecyclerView adapter, inflating
 * ble_device_list_item into a LeDeviceListRowViewHolder. Each row shows the device's name and
 * address. Tapping a row stops the fragment's scan first, then asks the fragment to bond with that
 * device.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R

class LeDeviceListAdapterDelegate(private val mFragment: BRPDFragment, private val mAdapter: RecyclerView.Adapter<*>) {

    fun onCreateViewHolder(parent: ViewGroup): LeDeviceListRowViewHolder {
        val inflater = LayoutInflater.from(mFragment.context)
        // attachToRoot is false, so the RecyclerView adds the row itself.
        val view = inflater.inflate(R.layout.ble_device_list_item, parent, false)
        return LeDeviceListRowViewHolder(view)
    }

    fun onBindViewHolder(holder: LeDeviceListRowViewHolder, device: BluetoothDevice) {
        holder.mNameTextView.text = device.name
        holder.mMacTextView.text = device.address

        holder.mRoot.setOnClickListener {
            mFragment.stopScan()
            mFragment.bond(device)
        }
    }
}
