/*
 * Opens the shared shutter control overlay for one group row. onClick stores the row position in
 * the fragment, fills the overlay's level label from the group's saved shutter value, shows the
 * overlay and hides the add menu item.
 */
package com.garlenex.fourSecure.haTab.group

import android.view.View
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.Group

class GroupShutterClickListener(private val adapter: GroupListFragment.ListAdapter, private val position: Int, private val group: Group) : View.OnClickListener
{
    override fun onClick(v: View?) {
        adapter.fragment.mPosition = position

        val textView = if (adapter.fragment.mShutterControlMask != null) adapter.fragment.mShutterControlMask!!.findViewById<TextView>(
            R.id.tv_shutter_level
        ) else null
        val tagGroup = adapter.fragment.getTagData(group)
        if (textView != null) {
            // The stored value is in tens of percent, so "4" shows as "40%".
            val level = Integer.parseInt(tagGroup!!.shutter)
            textView.text = (10 * level).toString() + "%"
        }

        // Show the shutter control overlay and hide the add button while it is open
        if (adapter.fragment.mShutterControlMask != null) adapter.fragment.mShutterControlMask!!.setVisibility(
            View.VISIBLE
        )
        adapter.fragment.mMenuItemAddButton!!.setVisible(false)
    }
}
