/*
 * Adapts a list of Device items to RecyclerView rows, forwarding row creation, binding and
 * view-type choice to a DeviceListAdapterDelegate built with the command fragment and this
 * adapter; the adapter itself keeps only the list and per-list flags.
 */
package com.garlenex.fourSecure.haTab.device

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.Device

class DeviceListAdapter(private var mDevices: ArrayList<Device>,
                        private val mHasFavorites: Boolean,
                        private val mHasDetail: Boolean,
                        isAllDevicesRow : Boolean,
                        commandFragment: PollingCommandFragment) : RecyclerView.Adapter<DeviceListRowViewHolder>() {

    private val mDelegate: DeviceListAdapterDelegate = DeviceListAdapterDelegate(commandFragment, this)
    /**
     * The delegate's property initializer runs before this block, so it exists when the flag is
     * set.
     */
    init {
        mDelegate.setIsAllDevicesRow(isAllDevicesRow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceListRowViewHolder {
        val viewHolder : DeviceListRowViewHolder = mDelegate.onCreateViewHolder(parent)
        // viewType is not passed on to the delegate; every holder gets the same detail flag.
        viewHolder.setHasDetail(mHasDetail)
        return viewHolder
    }

    override fun onBindViewHolder(holder: DeviceListRowViewHolder, position: Int) {
        val item = mDevices[position]
        mDelegate.onBindViewHolder(holder, item)
    }

    override fun getItemViewType(position: Int): Int {
        val item = mDevices[position]
        return mDelegate.getItemViewType(item)
    }

    override fun getItemCount(): Int = mDevices.size

    fun setDevices(devices:ArrayList<Device>){
        // Swaps the list reference; the list is not copied.
        mDevices = devices
    }
}
