/*
 * Spinner adapter that shows groups, where the base ArrayAdapter's string list sets the row count
 * and the group list from setGroups gives each row its content. The closed spinner shows only the
 * group name. Each drop-down row also shows how many devices DevicesCenter reports for that group,
 * plus an icon chosen from the group's type string. setGroups must be called before any row is
 * drawn, and the group list must be at least as long as the string list.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group

class GroupListSpinnerAdapter(context: Context, resourceId: Int, objects: MutableList<String>) : ArrayAdapter<String>(context, resourceId, objects) {

    /**
     * Stays null until setGroups is called; every view method dereferences it with !!, so drawing
     * a row earlier throws.
     */
    private var mGroups: ArrayList<Group>? = null

    public fun setGroups(groups: ArrayList<Group>) {
        mGroups = groups
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.spinner_text, null)
        val label = view.findViewById(android.R.id.text1) as TextView
        label.text = (mGroups!![position].mName)
        return view
    }

    fun getCustomView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.group_list_row_action_spinner, null)
        val nameTextView = view.findViewById(R.id.name_text_view) as TextView
        val countTextView = view.findViewById(R.id.count_text_view) as TextView
        val iconImageView = view.findViewById(R.id.icon_image_view) as ImageView
        val hueView = view.findViewById(R.id.shape_hue_status) as ImageView
        val curGroup = mGroups!![position]

        // The device count is looked up again each time a drop-down row is drawn, so it reflects
        // whatever DevicesCenter holds at that moment; for example, 3 devices gives "3 " followed
        // by the localized group-devices word.
        val curDevices = DevicesCenter.getInstace().getDevicesByGroupID(mGroups!![position].mId)
        nameTextView.text = (mGroups!![position].mName)
        countTextView.text = (curDevices.size.toString() + " " + MyApplication.instance.getString(R.string.v2_ha_group_devices))

        //set the icon
       if (curGroup.mType == "dimmer")
           iconImageView.setImageResource(R.drawable.group_dimmer)
       else if (curGroup.mType == "switch")
           iconImageView.setImageResource(R.drawable.group_switch)
       else if (curGroup.mType == "radiator")
           iconImageView.setImageResource(R.drawable.group_radiator)
       else if (curGroup.mType == "hue") {
           iconImageView.setImageResource(R.drawable.group_hue)
           // Only the hue type recolors the status shape, and the cast requires that view's
           // background to be a GradientDrawable.
           val mDrawable = hueView.background as GradientDrawable
           mDrawable.setColor(ContextCompat.getColor(context, R.color.hue_default_corlor))
       }else if (curGroup.mType == "thermostat")
           iconImageView.setImageResource(R.drawable.group_thermostat)
       else if (curGroup.mType == "shutter")
           iconImageView.setImageResource(R.drawable.group_shutter)

        return view
    }
}
