/*
 * Backs a spinner whose rows are a leading "not assigned" entry, then groups, then devices.
 * getCount adds one to the wrapped string list for that entry. getCustomView shifts other
 * positions down by one and shows a group's name and switch icon, or a device's name, area and
 * type icon. setGroups and setDevices must both be called before any row past position 0 is drawn,
 * because their lists are read with non-null assertions.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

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
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group

class TMST15ListSpinnerAdapter(context: Context, resourceId: Int, objects: List<String>) : ArrayAdapter<String>(context, resourceId, objects) {
    private var mDevices: ArrayList<Device>? = null
    private var mGroups: ArrayList<Group>? = null

    fun setDevices(devices: ArrayList<Device>) {
        mDevices = devices
    }

    fun setGroups(groups: ArrayList<Group>) {
        mGroups = groups
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Position 0 in the open list is the not-assigned row with zero height, so it takes no
        // visible space there.
        if (position == 0) {
            return initialSelection(true)
        }
        return getCustomView(position, convertView, parent)
    }

    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
        var convertView = cv
        // The closed spinner shows an empty label for every selection except position 0, which
        // shows the not-assigned text.
        convertView = LayoutInflater.from(context).inflate(R.layout.spinner_text, null)
        val label = convertView?.findViewById<TextView>(android.R.id.text1)
        label?.text = ""
        if (position == 0) {
            return initialSelection(false)
        }
        return convertView!!
    }

    override fun getCount(): Int {
        // Example: three strings give four rows, the extra one being position 0.
        return super.getCount() + 1
    }

    private fun initialSelection(dropdown: Boolean): View {
        val view = TextView(context)
        view.setText(R.string.v2_de_wss_not_assigned)
        val spacing = context.resources.getDimensionPixelSize(R.dimen.loginbg_height)
        view.setPadding(0, spacing, 0, spacing)
        if (dropdown) {
            view.height = 0
        }
        return view
    }

    fun getCustomView(position: Int, cv: View?, parent: ViewGroup): View {
        var convertView = cv
        convertView = LayoutInflater.from(context).inflate(R.layout.device_list_row_action_spinner, null)
        val nameTextView = convertView?.findViewById<TextView>(R.id.name_text_view)
        val areaTypeTextView = convertView?.findViewById<TextView>(R.id.area_type_text_view)
        val imageView = convertView?.findViewById<ImageView>(R.id.icon_image_view)

        // position 0 is the "not assigned" entry; groups come first, then devices
        val positionD = position - 1
        // Example: with 2 groups, positions 1 and 2 show groups 0 and 1, and position 3 shows
        // device 0 (3 - 1 - 2).
        if (positionD < mGroups!!.size) {
            val devicesInGroup = DevicesCenter.getInstace().getDevicesByGroupID(mGroups!![positionD].mId)
            nameTextView?.text = mGroups!![positionD].mName
            areaTypeTextView?.visibility = View.GONE
            imageView?.setImageResource(R.drawable.group_switch)
        } else {
            nameTextView?.text = UIHelper.getDeviceNameOrZone(mDevices!![positionD - mGroups!!.size])
            areaTypeTextView?.text = UIHelper.getAreaName(mDevices!![positionD - mGroups!!.size])
            imageView?.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(mDevices!![positionD - mGroups!!.size]))
        }
        return convertView!!
    }

}
