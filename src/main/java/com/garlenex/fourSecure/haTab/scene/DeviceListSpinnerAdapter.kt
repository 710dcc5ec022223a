/*
 * Spinner adapter that shows devices, where the base ArrayAdapter's string list sets how many rows
 * there are and a separate device list, supplied through setDevices, gives each row its content.
 * The closed spinner shows a plain label with the device name or zone, while each drop-down row
 * adds the device type text and an icon. setDevices must be called before any row is drawn, and
 * the device list must be at least as long as the string list.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Device

class DeviceListSpinnerAdapter(context: Context, resourceId: Int, objects: MutableList<String>) : ArrayAdapter<String>(context, resourceId, objects) {

    /**
     * Stays null until setDevices is called; both view methods dereference it with !!, so drawing
     * a row earlier throws.
     */
    private var mDevices: ArrayList<Device>? = null

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        // convertView is ignored and a new view is inflated on every call; with a null root, the
        // layout params of the inflated root are dropped.
        val view = inflater.inflate(R.layout.spinner_text, null)
        val label = view.findViewById(android.R.id.text1) as TextView
        label.text = (UIHelper.getDeviceNameOrZone(mDevices!![position]))
        return view
    }

    // This funtion called for each row ( Called data from listArray)
    fun getCustomView(position: Int, convertView: View?, parent: ViewGroup): View {

        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.device_list_row_action_spinner, null)

        val nameTextView = view.findViewById(R.id.name_text_view) as TextView
        val areaTypeTextView = view.findViewById(R.id.area_type_text_view) as TextView
        val iconImageView = view.findViewById(R.id.icon_image_view) as ImageView


        // Name, type text and icon all come from UIHelper for the device at the same position as
        // the row.
        nameTextView.text = (UIHelper.getDeviceNameOrZone(mDevices!![position]))
        areaTypeTextView.text = (UIHelper.getDeviceTypeString(mDevices!![position]))
        iconImageView.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(mDevices!![position]))

        return view
    }

    public fun setDevices(devices:ArrayList<Device>) {
        mDevices = devices
    }
}
