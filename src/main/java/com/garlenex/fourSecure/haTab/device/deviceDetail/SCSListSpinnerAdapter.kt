/*
 * Feeds a spinner whose first row is a placeholder and whose later rows show a "not assigned"
 * entry, then groups, then devices. The count is the string list size plus two. getCustomView maps
 * positions past index 1 first onto mGroups and then onto mDevices, so setGroups must be called
 * before any such row is drawn, and setDevices before a device row is. The collapsed spinner shows
 * the "not assigned" text only for position 0 and an empty label for any other selection.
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

class SCSListSpinnerAdapter(context : Context, resourceId : Int, objects : List<String>)
    : ArrayAdapter<String>(context, resourceId, objects) {
    private var mGroups : ArrayList<Group>? = null
    private var mDevices : ArrayList<Device>? = null

    fun setDevices(devices : ArrayList<Device>)
    {
        mDevices = devices
    }

    fun setGroups(groups : ArrayList<Group>)
    {
        mGroups = groups
    }

    /**
     * Position 0 becomes a zero-height row, so it takes no space in the open list and can't be
     * seen or tapped there.
     */
    override fun getDropDownView(position : Int, convertView : View?, parent : ViewGroup) : View
    {
        return if (position == 0) initialSelection(true) else getCustomView(position, convertView, parent)
    }

    /**
     * Each call inflates a fresh layout and ignores cv. Only position 0 gets text; any other
     * selection is drawn as a row whose label is cleared.
     */
    override fun getView(position: Int, cv: View?, parent: ViewGroup): View
    {
        val view = LayoutInflater.from(context).inflate(R.layout.spinner_text, null)
        val nameTV = view.findViewById<TextView>(android.R.id.text1)
        nameTV.text = ""

        if (position == 0)
        {
            return initialSelection(false)
        }

        return view
    }

    override fun getCount() : Int
    {
        // Two leading rows come before the groups and devices
        return super.getCount()+2
    }

    private fun initialSelection(dropdown: Boolean): View {
        val view = TextView(context)
        view.setText(R.string.v2_de_wss_not_assigned)

        val dim1 = context.resources.getDimensionPixelSize(R.dimen.loginbg_height)
        view.setPadding(0,dim1, 0, dim1)

        // Only the drop-down copy is flattened; the collapsed spinner keeps its padded height.
        if (dropdown)
            view.height = 0

        return view
    }

    /**
     * With three groups, position 4 gives row 2 and the third group. Position 5 gives row 3, fails
     * the group test (5 < 5) and shows the first device, mDevices[3 - 3].
     */
    fun getCustomView(position: Int, cv: View?, parent: ViewGroup): View
    {
        val convertView = LayoutInflater.from(context).inflate(R.layout.device_list_row_action_spinner, null)
        val nameTV = convertView.findViewById<TextView>(R.id.name_text_view)
        val areaTypeTV = convertView.findViewById<TextView>(R.id.area_type_text_view)
        val icon = convertView.findViewById<ImageView>(R.id.icon_image_view)
        val iconColor = convertView.findViewById<ImageView>(R.id.shape_hue_status)
        val row = position - 2

        if (position == 1)
        {
            nameTV.text = UIHelper.getResString(R.string.v2_de_wss_not_assigned)
            areaTypeTV.visibility = View.GONE

            icon.visibility = View.INVISIBLE
            iconColor.visibility = View.GONE
        }
        else if (position < mGroups!!.size + 2)
        {
            val group = mGroups!![row]
            val devices = DevicesCenter.getInstace().getDevicesByGroupID(group.mId)
            nameTV.text = mGroups!![row].mName
            areaTypeTV.visibility = View.GONE

            icon.setImageResource(UIHelper.mapTypeToTagGroupIconResourceID(mGroups!![row]))
            iconColor.visibility = View.VISIBLE
        }
        else
        {
            nameTV.text = UIHelper.getDeviceNameOrZone(mDevices!![row - mGroups!!.size])
            areaTypeTV.text = UIHelper.getDeviceTypeString(mDevices!![row - mGroups!!.size])

            icon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(mDevices!![row - mGroups!!.size]))
            iconColor.visibility = View.VISIBLE
        }

        return convertView
    }
}
