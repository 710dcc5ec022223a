/*
 * Builds and binds rows for a list of Device objects shown by BindingFragment, using the
 * device_list_row_brpd layout held in bindDeviceListRowViewHolder. Binding sets the icon and texts
 * through UIHelper and then fixes which views show. Taps on the row or on its radio button both
 * call the fragment's Bind with the device sid.
 */
package com.garlenex.fourSecure.drawerMenu.brpd

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

class bindDeviceListAdapterDelegate(private val mFragment: BindingFragment, private val mAdapter: RecyclerView.Adapter<*>) {

    fun onCreateViewHolder(parent: ViewGroup): bindDeviceListRowViewHolder {
        val inflater = LayoutInflater.from(mFragment.context)
        val view = inflater.inflate(R.layout.device_list_row_brpd, parent, false)
        return bindDeviceListRowViewHolder(view)
    }

    fun onBindViewHolder(holder: bindDeviceListRowViewHolder, device: Device) {
        // Image resource
        val resourceID = UIHelper.mapTypeToDeviceIconResourceID(device)
        holder.mImage.setImageResource(resourceID)

        // The area and type texts are filled here even though setVisibility hides them.
        setDeviceName(holder,device)

        // Set view visibilities
        setVisibility(holder)

        // Set row on click
        holder.mRoot.setOnClickListener {
            mFragment.Bind(device.sid)
        }
        // The radio button needs its own listener because a clickable child takes the tap, so the
        // row's listener would not fire.
        holder.mRadioButton.setOnClickListener {
            mFragment.Bind(device.sid)
        }
    }

    private fun setDeviceName(holder: bindDeviceListRowViewHolder, device: Device) {
        // Set device name
        val deviceName = UIHelper.getDeviceNameOrZone(device)
        holder.mNameTextView.text = deviceName

        // Set area name
        val areaName = UIHelper.getAreaName(device)
        holder.mAreaTextView.text = areaName

        // Set device type string
        val deviceTypeString = UIHelper.getDeviceTypeString(device)
        holder.mDeviceTypeTextView.text = deviceTypeString

        // Set sid
        holder.mIdTextView.text = device.sid

    }

    /**
     * Every visibility is set on each bind, so recycled rows look the same: icon, name, sid and
     * radio button are shown, and type and area are gone.
     */
    private fun setVisibility(holder: bindDeviceListRowViewHolder, device: Device? = null) {
        holder.mImage.visibility = View.VISIBLE
        holder.mNameTextView.visibility = View.VISIBLE
        holder.mIdTextView.visibility = View.VISIBLE
        holder.mRadioButton.visibility = View.VISIBLE
        holder.mDeviceTypeTextView.visibility = View.GONE
        holder.mAreaTextView.visibility = View.GONE
    }
}
