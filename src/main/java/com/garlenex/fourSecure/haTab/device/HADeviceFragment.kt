/*
 * Shows the home-automation devices from DevicesCenter in a RecyclerView, with tab-like TextViews
 * that narrow the list to switches, locks or HVAC units. onCreateView builds the adapter and the
 * filter buttons, then asks DevicesCenter for fresh data. Each successful refresh runs back
 * through a listener that updates the empty view and reapplies the current filter. That filter
 * lives in mCurrentSelected, which the button clicks and the refresh listener both read through
 * setCurrentDeviceListSubset. onResume and onPause register and remove a websocket listener under
 * the same key, and onResume also starts a new device refresh and, depending on the flavor, a
 * group refresh.
 */
package com.garlenex.fourSecure.haTab.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.GroupsCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

/**
 * mDevicesCenterListener and mGroupsCenterListener are assigned here but not declared in this
 * class. They are nullable, which is why the code uses !! and null checks on them.
 */
class HADeviceFragment : PollingCommandFragment() {

    private lateinit var mListEmptyView: View

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: DeviceListAdapter

    // 0 = all, 1 = switch, 2 = lock, 3 = HVAC, 4 = others
    private var mCurrentSelected = 0;
    private lateinit var mRadioButtonAll: TextView
    private lateinit var mRadioButtonSwitch: TextView
    private lateinit var mRadioButtonLock: TextView
    private lateinit var mRadioButtonHVAC: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The adapter starts with the unfiltered HA list, matching the default selection of 0 made
        // in setupRadioButtons.
        val devices = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate)
        // This is an identity comparison, so device types are hidden only when AppType.current is
        // the _4Control instance itself.
        val hideDeviceType = AppType.current === AppType._4Control
        val isDeviceNavigation = true
        val showArmStatus = false
        mAdapter = DeviceListAdapter(devices, hideDeviceType, isDeviceNavigation, showArmStatus,this)
        val v = inflater.inflate(R.layout.fragment_device, container, false)

        mListEmptyView =
            v.findViewById(R.id.list_empty)

        setupRadioButtons(v)

        mRecyclerView =
            v.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter


        // On a successful update, the empty view is recomputed before the filter is reapplied.
        // Because the filter reads mCurrentSelected, a background refresh keeps whichever tab the
        // user had chosen.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                setCurrentDeviceListSubset()
            }

            override fun onDataUpdatedSuccessfulForControl() {}
            override fun onDataUpdatedFailed() {
            }
        }
        // Every callback here is empty. The listener exists only so onResume can pass a non-null
        // listener when it asks GroupsCenter for an update.
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
            }

            override fun onDataUpdatedSuccessfulForControl() {}
            override fun onDataUpdatedFailed() {
            }
        }

        DevicesCenter.getInstace()
                .requestDataUpdate(null, this@HADeviceFragment, mDevicesCenterListener!!, false)
        return v
    }

    private fun setupRadioButtons(v: View) {
        mRadioButtonAll = v.findViewById(R.id.radio_all)
        mRadioButtonSwitch = v.findViewById(R.id.radio_switch)
        mRadioButtonLock = v.findViewById(R.id.radio_lock)
        mRadioButtonHVAC = v.findViewById(R.id.radio_hvac)

        val flavor = FlavorFactory.getFlavorInstance()
        // Hiding the lock button only removes it from the layout. Case 2 in
        // setCurrentDeviceListSubset still works if mCurrentSelected is set to 2.
        if (flavor.isHideLockinAutomation()) {
            mRadioButtonLock.visibility = View.GONE
        }

        // Every filter button follows the same order: store the index, swap the adapter data, then
        // scroll to the top so the new, shorter list is not shown partway down.
        mRadioButtonAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mCurrentSelected = 0
                setCurrentDeviceListSubset()
                val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(0, 0)
            }
        })
        mRadioButtonSwitch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mCurrentSelected = 1
                setCurrentDeviceListSubset()
                val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(0, 0)
            }
        })
        mRadioButtonLock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mCurrentSelected = 2
                setCurrentDeviceListSubset()
                val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(0, 0)
            }
        })
        mRadioButtonHVAC.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mCurrentSelected = 3
                setCurrentDeviceListSubset()
                val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(0, 0)
            }
        })

        mCurrentSelected = 0
        // Sets the initial highlight directly, because setCurrentDeviceListSubset is not called
        // until the first refresh succeeds or a button is clicked.
        mRadioButtonAll.setSelected(true)
    }

    /**
     * Replaces the adapter data and leaves exactly one button selected. For example,
     * mCurrentSelected = 2 loads getHA_Locks(), selects the lock button and clears the other
     * three.
     */
    private fun setCurrentDeviceListSubset() {
        when (mCurrentSelected) {
            0 ->{
                mAdapter.setDevices(DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate))
                mRadioButtonAll.isSelected = true
                mRadioButtonSwitch.isSelected = false
                mRadioButtonLock.isSelected = false
                mRadioButtonHVAC.isSelected = false
            }
            1 ->{
                mAdapter.setDevices(DevicesCenter.getInstace().getHA_Switches())
                mRadioButtonAll.isSelected = false
                mRadioButtonSwitch.isSelected = true
                mRadioButtonLock.isSelected = false
                mRadioButtonHVAC.isSelected = false
            }
            2 ->{
                mAdapter.setDevices(DevicesCenter.getInstace().getHA_Locks())
                mRadioButtonAll.isSelected = false
                mRadioButtonSwitch.isSelected = false
                mRadioButtonLock.isSelected = true
                mRadioButtonHVAC.isSelected = false
            }
            3 ->{
                mAdapter.setDevices(DevicesCenter.getInstace().getHA_HVACs())
                mRadioButtonAll.isSelected = false
                mRadioButtonSwitch.isSelected = false
                mRadioButtonLock.isSelected = false
                mRadioButtonHVAC.isSelected = true
            }
            // This case loads the "others" list and deselects all four buttons, since no button
            // stands for it.
            4 ->{
                mAdapter.setDevices(DevicesCenter.getInstace().getHA_Others())
                mRadioButtonAll.isSelected = false
                mRadioButtonSwitch.isSelected = false
                mRadioButtonLock.isSelected = false
                mRadioButtonHVAC.isSelected = false
            }
        }

        // Runs after any case, so a value outside 0 to 4 still redraws the rows, though the data
        // stays the same.
        mAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        mAdapter.notifyDataSetChanged()
        // The key is this class's name. onPause must pass the same key, or the listener stays
        // registered after the fragment is paused.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
        if (mDevicesCenterListener != null) {
            DevicesCenter.getInstace().requestDataUpdate(null, this@HADeviceFragment, mDevicesCenterListener!!, false)
        }
        val flavor = FlavorFactory.getFlavorInstance()
        // Group data is refreshed only for flavors that ask for it. This call passes true as the
        // last argument, while the device requests pass false.
        if (flavor.doGetTagGroupData()) {
            if (mGroupsCenterListener != null) {
                GroupsCenter.getInstace().requestDataUpdate(null, this@HADeviceFragment, mGroupsCenterListener!!, true)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }

    private fun checkEmptyList() {
        // Zero HA devices hides the list and shows the empty view.
        val listSize = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate).size
        // The count uses the full HA list, not the filtered subset. A filter that matches no
        // devices therefore shows an empty list instead of the empty view.
        if (listSize > 0)
        {
            mRecyclerView.visibility = View.VISIBLE
            mListEmptyView.visibility = View.GONE
        }
        else
        {
            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE
        }
    }

    companion object {

        /**
         * Takes no arguments, so every instance starts on the "all" filter.
         */
        fun newInstance(): HADeviceFragment {
            return HADeviceFragment()
        }
    }
}
