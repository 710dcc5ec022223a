/*
 * Shows the devices matched by an area predicate in a RecyclerView, under three filter tabs (all,
 * fault, DC open) whose labels carry counts. onCreateView builds the views and wires each tab
 * click to select that tab and rebuild the list. It then clicks All to start. Data arrives through
 * mDevicesCenterListener, which is registered for websocket pushes between onResume and onPause
 * and also passed to requestDataUpdate. Each successful update runs updateAllUI, which recounts
 * the tabs and rebuilds the list. onAreaChanged swaps the predicate and refreshes the same way.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.flavor.FlavorBase
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.homeTab.ModeChangeFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

class AllDevicesFragment : PollingCommandFragment(), ModeChangeFragment.AreaChangedListener {
    /**
     * The tab now chosen. updateList compares it by identity with the three TextViews to decide
     * which list to show. It stays null until a tab is clicked.
     */
    private var mCurrentSelected: TextView? = null
    private var mAllTextview: TextView? = null
    private var mFaultTextview: TextView? = null
    private var mDCTextview: TextView? = null
    private var mFilterBlock: View? = null
    private var mAdapter: DeviceListAdapter? = null
    private var mListEmptyView: View? = null
    private var mRecyclerView: RecyclerView? = null
    /**
     * Read only in onCreateView, so setShowFilter must be called before the view is created to
     * hide the filter block.
     */
    private var mShowFilter: Boolean = true
    /**
     * Read only when the options menu is built, so a change shows the next time the menu is
     * created.
     */
    var mIsShowAddButtonOnToolbar = true
    /**
     * Base set of devices behind every count and list. It starts as all devices and is replaced by
     * setArea.
     */
    private var mPredicate: DevicesCenter.Predicate<Device> = DevicesCenter.AllDevicesPredicate

    companion object {
        fun newInstance(): AllDevicesFragment {
            return AllDevicesFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val flavor: FlavorBase = FlavorFactory.getFlavorInstance()
        // Without this call the fragment contributes no options menu, so onCreateOptionsMenu is
        // not reached for flavors that disallow adding devices.
        if (flavor.isEnableAddDevice()) {
            setHasOptionsMenu(true)
        }

        val view = inflater.inflate(R.layout.fragment_sensor, container, false)
        mAllTextview = view.findViewById(R.id.all_text_view)
        mFaultTextview = view.findViewById(R.id.fault_text_view)
        mDCTextview = view.findViewById(R.id.dc_text_view)
        mFilterBlock = view.findViewById(R.id.filter_block)

        // Labels start without numbers, and the count methods append them later. The DC label gets
        // its " : " only in countDCDevices.
        val all = resources.getString(R.string.v2_all) + " : "
        val fault = resources.getString(R.string.v2_hd_fault) + " : "
        val dc = resources.getString(R.string.v2_de_status_dc_open)

        if (null != mAllTextview) mAllTextview!!.text = all
        if (null != mFaultTextview) mFaultTextview!!.text = fault
        if (null != mDCTextview) mDCTextview!!.text = dc

        if (!mShowFilter) {
            mFilterBlock!!.visibility = View.GONE
        }

        // This first list is replaced at once by the performClick below.
        val devices = DevicesCenter.getInstace().getDevices(mPredicate)
        mAdapter = DeviceListAdapter(devices, false, false, true, this)
        mListEmptyView = view.findViewById(R.id.list_empty)
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        // Each tab handler selects its own view, deselects the other two and scrolls back to the
        // top. This way a new filter never opens mid-scroll. It then rebuilds the list for that
        // tab.
        mAllTextview!!.setOnClickListener {
            mAllTextview!!.isSelected = true
            mFaultTextview!!.isSelected = false
            mDCTextview!!.isSelected = false
            mCurrentSelected = mAllTextview
            val mLayoutManager = mRecyclerView!!.layoutManager as LinearLayoutManager
            mLayoutManager.scrollToPositionWithOffset(0, 0)
            updateList()
        }

        mFaultTextview!!.setOnClickListener {
            mAllTextview!!.isSelected = false
            mFaultTextview!!.isSelected = true
            mDCTextview!!.isSelected = false
            mCurrentSelected = mFaultTextview
            val mLayoutManager = mRecyclerView!!.layoutManager as LinearLayoutManager
            mLayoutManager.scrollToPositionWithOffset(0, 0)
            updateList()
        }

        mDCTextview!!.setOnClickListener {
            mAllTextview!!.isSelected = false
            mFaultTextview!!.isSelected = false
            mDCTextview!!.isSelected = true
            mCurrentSelected = mDCTextview
            val mLayoutManager = mRecyclerView!!.layoutManager as LinearLayoutManager
            mLayoutManager.scrollToPositionWithOffset(0, 0)
            updateList()
        }
        // Selects the All tab so mCurrentSelected is set and checkEmptyList runs before any data
        // update arrives.
        mAllTextview!!.performClick()

        // Only a successful update refreshes the screen; failures and control updates are ignored.
        // The listener is created here, so requestDataUpdate must not run before onCreateView,
        // because it dereferences the listener with !!.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                updateAllUI()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Fetches fresh data on every resume and subscribes to DEVICE_STATUS pushes. The class
        // name is the key, and onPause must remove with the same key.
        requestDataUpdate()
        WebsocketReceiver.getInstance().setOnDataChangeListener(
            "DEVICE_STATUS",
            this.javaClass.toString(),
            mDevicesCenterListener
        )
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener(
            "DEVICE_STATUS",
            this.javaClass.toString()
        )
    }

    fun showAddButtonOnToolbar(isShow: Boolean) {
        mIsShowAddButtonOnToolbar = isShow
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Both items are used without null checks, so the menu must already contain remove_button
        // and add_button.
        val remove = menu.findItem(R.id.remove_button)
        remove.setIcon(R.drawable.icon_exclude_device)
        val flavor: FlavorBase = FlavorFactory.getFlavorInstance()
        remove.isVisible = flavor.isEnableExcludeDevice()

        val add = menu.findItem(R.id.add_button)
        add.setIcon(R.drawable.icon_add_group)
        add.isVisible = mIsShowAddButtonOnToolbar
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.add_button -> {
                val intent = DeviceListActivity
                    .newIntent(requireContext(), DeviceListFragment.PanelMode.LEARNING_MODE)
                startNewActivity(false, intent)
            }
            R.id.remove_button -> {
                val intent = DeviceListActivity
                    .newIntent(requireContext(), DeviceListFragment.PanelMode.EXCLUSION_MODE)
                startNewActivity(false, intent)
            }
        }
        // Launching the activity does not consume the event. The result of super is still
        // returned.
        return super.onOptionsItemSelected(item)
    }

    fun setShowFilter(show: Boolean) {
        mShowFilter = show
    }

    /**
     * Swaps the list for the empty view when the adapter holds nothing. For example, a fault tab
     * with no faulty devices shows the empty view.
     */
    private fun checkEmptyList() {
        if (mAdapter!!.getItemCount() > 0) {
            mRecyclerView!!.visibility = View.VISIBLE
            mListEmptyView!!.visibility = View.GONE
        } else {
            mRecyclerView!!.visibility = View.GONE
            mListEmptyView!!.visibility = View.VISIBLE
        }
    }

    private fun updateTypeTabs() {
        countAllDevices()
        countDCDevices()
        countFaultDevices()
    }

    /**
     * Each count method queries DevicesCenter again with the current predicate. It touches
     * resources only while the fragment is attached, since resources are unavailable otherwise.
     */
    private fun countAllDevices() {
        val devices = DevicesCenter.getInstace().getDevices(mPredicate)
        if (isAdded) {
            val all = resources.getString(R.string.v2_all) + " : "
            mAllTextview!!.text = all + devices.size
        }
    }

    private fun countFaultDevices() {
        val devices = DevicesCenter.getInstace().getDevices(mPredicate)
        val filterDevices = Helper.filterList(
            devices,
            DevicesCenter.FaultDevicesPredicate
        )
        if (isAdded) {
            val fault = resources.getString(R.string.v2_hd_fault) + " : "
            mFaultTextview!!.text = fault + filterDevices.size
        }
    }

    /**
     * The DC count applies DCPredicate and then keeps only devices whose open status is dc_open.
     * For example, 3 DC devices with 1 open shows ": 1". It uses the same test as the DC branch of
     * updateList, so the count matches the list length.
     */
    private fun countDCDevices() {
        val devices = DevicesCenter.getInstace().getDevices(mPredicate)
        val dcDevices = Helper.filterList(
            devices,
            DevicesCenter.DCPredicate
        )
        if (isAdded) {
            val dc = resources.getString(R.string.v2_de_status_dc_open) + " : "
            var count = 0
            for (it in dcDevices) {
                if (it.getStatusOpen() == "device_status.dc_open") {
                    count++
                }
            }
            mDCTextview!!.text = dc + count
        }
    }

    /**
     * mList is filled only by the fault branch. If no tab matches, no list is set, but the adapter
     * is still notified.
     */
    private fun updateList() {
        val mList = ArrayList<Device>()
        if (mCurrentSelected === mAllTextview) {
            val devices = DevicesCenter.getInstace().getDevices(mPredicate)
            mAdapter!!.setDevices(devices)
            checkEmptyList()

        } else if (mCurrentSelected === mFaultTextview) {
            val devices = DevicesCenter.getInstace().getDevices(mPredicate)
            val faultDevices = Helper.filterList(
                devices,
                DevicesCenter.FaultDevicesPredicate
            )
            // Bypassed devices are listed after the others
            val faultBypassDevices = ArrayList<Device>()
            // The partition keeps relative order within each group. For example, faults [A
            // bypassed, B, C temp-bypassed] become [B, A, C].
            faultDevices.forEach {
                if (it.isBypassed() ||it.isTempBypassed()) faultBypassDevices.add(it) else mList.add(
                    it
                )
            }
            mList.addAll(faultBypassDevices)
            mAdapter!!.setDevices(mList)
            checkEmptyList()

        } else if (mCurrentSelected === mDCTextview) {
            val devices = DevicesCenter.getInstace().getDevices(mPredicate)
            val dcDevices = Helper.filterList(
                devices,
                DevicesCenter.DCPredicate
            )
            // Same open-status test as countDCDevices. After it, the open devices are split so
            // that bypassed ones go last, as in the fault tab.
            val dcOpenDevices = ArrayList<Device>()
            dcDevices.forEach { if (it.getStatusOpen() == "device_status.dc_open") dcOpenDevices.add(it) }

            val dcOpenDevicesList = ArrayList<Device>()
            val dcOpenDevicesBypassed = ArrayList<Device>()
            dcOpenDevices.forEach { if (it.isBypassed()||it.isTempBypassed()) dcOpenDevicesBypassed.add(it) else dcOpenDevicesList.add(it) }
            dcOpenDevicesList.addAll(dcOpenDevicesBypassed)
            mAdapter!!.setDevices(dcOpenDevicesList)
            checkEmptyList()
        }

        // A full refresh follows whichever list was set.
        mAdapter!!.notifyDataSetChanged()
    }

    /**
     * Runs from data callbacks and from onAreaChanged. Locking on the fragment keeps two refreshes
     * from interleaving. A null adapter means the view has not been created yet, so there is
     * nothing to update.
     */
    @Synchronized
    private fun updateAllUI() {
        if (mAdapter == null) {
            return
        }
        updateTypeTabs()
        updateList()
    }

    /**
     * Maps areas 1 to 5 to their predicates. Any other value, such as 0, is logged and falls back
     * to all devices. It does not refresh the screen by itself.
     */
    fun setArea(area: Int) {
        if (area == 1) {
            mPredicate = DevicesCenter.Area1Predicate
        } else if (area == 2) {
            mPredicate = DevicesCenter.Area2Predicate
        } else if (area == 3) {
            mPredicate = DevicesCenter.Area3Predicate
        } else if (area == 4) {
            mPredicate = DevicesCenter.Area4Predicate
        } else if (area == 5) {
            mPredicate = DevicesCenter.Area5Predicate
        } else {
            LogUtils.e("climax.4secure", "[AllDevicesFragment][onAreaChanged] unsupported area = $area")
            mPredicate = DevicesCenter.AllDevicesPredicate
        }
    }

    /**
     * Passes this fragment and the listener, so a successful fetch lands in updateAllUI.
     */
    fun requestDataUpdate() {
        DevicesCenter.getInstace().requestDataUpdate(
            null, this,
            mDevicesCenterListener!!, false
        )
    }

    //AreaChangedListener
    override fun onAreaChanged(area: Int) {
        // The predicate changes first so the refresh counts and lists the new area.
        setArea(area)
        updateAllUI()
    }
}
