/*
 * Shows a fixed list of device group types, four or six depending on the build flavor, and opens
 * GroupListActivity for the tapped one. onCreateView builds the RecyclerView with an inner
 * ListAdapter and sets a listener whose callbacks do nothing. onResume passes that listener to
 * GroupsCenter to request a data update each time the fragment comes back. Rows are not backed by
 * data: ListAdapter maps each position to a fixed name and icon. The options menu hides its add
 * button.
 */
package com.garlenex.fourSecure.haTab.group

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.models.GroupsCenter

class GroupFragment: PollingCommandFragment() {

    /**
     * Set in onCreateOptionsMenu; stays null when the inflated menu has no add_button item.
     */
    private var mMenuItemAddButton: MenuItem? = null

    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: GroupFragment.ListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_group, container, false)
        // Without this call the fragment's onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true)
        mAdapter = ListAdapter()
        mRecyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter
        // Assigned here so that onResume finds it non-null. Its three callbacks are empty, so the
        // outcome of the update request does not change this screen.
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {}
            override fun onDataUpdatedSuccessfulForControl() {}
            override fun onDataUpdatedFailed() {}
        }
        return view
    }

    companion object {

        fun newInstance(): GroupFragment {
            return GroupFragment()
        }

    }

    /**
     * The add item is given the group icon but hidden, so the toolbar shows no add action on this
     * screen.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        mMenuItemAddButton = menu.findItem(R.id.add_button)
        if (mMenuItemAddButton != null) {
            mMenuItemAddButton!!.setIcon(R.drawable.icon_add_group)
            mMenuItemAddButton!!.setVisible(false)
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so coming back from GroupListActivity triggers a fresh request.
        if (mGroupsCenterListener != null) {
            GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }
    }

    /**
     * Looks up the three child views of one group_item row once, so binding does not search for
     * them again.
     */
    inner class ListRowViewHolder(var mRoot:View): RecyclerView.ViewHolder(mRoot) {
        var mNameTextView:TextView
        var mImageView:ImageView
        var mImageColor:ImageView
        init {
            mNameTextView = mRoot.findViewById<TextView>(R.id.group_name_text_view)
            mImageView = mRoot.findViewById<ImageView>(R.id.group_icon_image_view)
            mImageColor = mRoot.findViewById<ImageView>(R.id.group_icon_color_view)
        }
    }

    inner class ListAdapter : RecyclerView.Adapter<ListRowViewHolder>()
    {

        /**
         * Inflated against the parent with attachToRoot false, because RecyclerView attaches the
         * row itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val view = LayoutInflater.from(activity).inflate(R.layout.group_item, parent, false)
            return ListRowViewHolder(view)
        }

        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            // The position doubles as the group type passed to GroupListActivity
            holder.mImageColor.visibility = View.GONE
            // Holders are recycled, so the colour view is hidden before this switch. Only position
            // 2 (hue) shows it; without the reset, a row reused from the hue slot would keep it.
            when(position) {
                0 -> {
                    holder.mNameTextView.setText(getString(R.string.v2_filter_switch))
                    holder.mImageView.setImageResource(R.drawable.group_switch)
                }
                1 -> {
                    holder.mNameTextView.setText(getString(R.string.v2_de_type_dimmer))
                    holder.mImageView.setImageResource(R.drawable.group_dimmer)
                }
                2 -> {
                    holder.mNameTextView.setText(getString(R.string.v2_de_type_hue))
                    holder.mImageView.setImageResource(R.drawable.group_hue)
                    holder.mImageColor.visibility = View.VISIBLE
                }
                3 -> {
                    holder.mNameTextView.setText(getString(R.string.v2_de_type_shutter))
                    holder.mImageView.setImageResource(R.drawable.group_shutter)
                }
                4 -> {
                    holder.mNameTextView.setText(getString(R.string.v2_de_type_radiator))
                    holder.mImageView.setImageResource(R.drawable.group_radiator)
                }
                5 -> {
                    holder.mNameTextView.setText(getString(R.string.v2_de_type_thermostat))
                    holder.mImageView.setImageResource(R.drawable.group_thermostat)
                }

            }

            // Captures the position at bind time. For example, tapping the dimmer row opens
            // GroupListActivity with type 1.
            holder.mRoot.setOnClickListener {
                startNewActivity(false, GroupListActivity.newIntent(context!!, position))
            }
        }

        private fun updateToolbarTitle(titleResID: Int) {
            val activity = activity as AppCompatActivity
            val ab = activity.supportActionBar
            if (ab != null)
            {
                ab.setTitle(titleResID)
            }
        }

        /**
         * Controls which rows exist. With the flavor's radiator/thermostat option off, only
         * positions 0 to 3 are shown, so the radiator (4) and thermostat (5) cases are never
         * bound.
         */
        override fun getItemCount(): Int {

            val flavorUseRadiatorThermostat = FlavorFactory.getFlavorInstance().showRadiatorAndThermostat()
            if (flavorUseRadiatorThermostat)
                return 6
            return 4
        }
    }

}
