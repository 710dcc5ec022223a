package com.garlenex.fourSecure.haTab.room

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

/**
 * Builds and fills multi-select device rows for the adapter. Checkbox state is left to the
 * adapter.
 */
class MultiDeviceListAdapterDelegate(
    private val mCommandFragment: CommandFragment,
    private val mAdapter: RecyclerView.Adapter<*>
) {
    fun onCreateViewHolder(parent: ViewGroup): MultiDeviceListRowViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent only
        // supplies layout params.
        val view = LayoutInflater.from(mCommandFragment.activity)
            .inflate(R.layout.device_list_row_multi, parent, false)
        return MultiDeviceListRowViewHolder(view)
    }

    fun onBindViewHolder(holder: MultiDeviceListRowViewHolder, device: Device) {
        val resourceId = UIHelper.mapTypeToDeviceIconResourceID(device)
        holder.mImage.setImageResource(resourceId)

        // reset the row view holder before setting name and type
        resetViewHolder(holder)

        // setting device name and type
        setDeviceName(holder, device)

        if (device.mDebugString != "") {
        }
    }

    /**
     * Puts the default text colour back so a reused row does not keep another device's styling.
     * context!! throws if the fragment is not attached.
     */
    private fun resetViewHolder(holder: MultiDeviceListRowViewHolder) {
        // reset name text color
        holder.mNameTextView.setTextColor(
            ContextCompat.getColor(mCommandFragment.context!!, R.color.generalTextColor)
        )
        // reset area text color
        holder.mAreaTypeTextView.setTextColor(
            ContextCompat.getColor(mCommandFragment.context!!, R.color.generalTextColor)
        )
    }

    /**
     * Name, area and type are all overwritten on each bind, so nothing carries over from a reused
     * row.
     */
    private fun setDeviceName(holder: MultiDeviceListRowViewHolder, device: Device) {
        // if device name is not valid then use zone name
        val deviceName = UIHelper.getDeviceNameOrZone(device)
        holder.mNameTextView.text = deviceName
        // setting device area name text view
        val deviceArea = UIHelper.getAreaName(device)
        holder.mAreaTypeTextView.text = deviceArea
        // setting device type text view
        val deviceType = UIHelper.getDeviceTypeString(device)
        holder.mDeviceTypeTextView.setText(deviceType)
    }
}
