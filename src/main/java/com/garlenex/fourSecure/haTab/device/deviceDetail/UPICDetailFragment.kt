/*
 * Lists the device's `upicName` entries as text rows for the device whose ID is in the fragment
 * arguments. `onCreateView` reads the ID and inflates the layout. It stores a `DataCenter`
 * listener in the inherited `mDevicesCenterListener` field and builds the rows once straight away.
 * Each successful update through that listener rebuilds the rows, and the control and failure
 * callbacks do nothing. `onResume` calls `startPollingDevicesCenterPeriodically`. Create the
 * fragment with `newInstance` so the ID argument is set.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter

/**
 * Detail of a UPIC device: the names the panel reports for its items (customizeName), one line
 * each, refreshed with the device list.
 */
class UPICDetailFragment : PollingCommandFragment() {

    private var mDeviceID: String = ""
    private lateinit var mItemsBlock: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A fragment created without arguments gets an empty ID here, because only `newInstance`
        // puts the ID into the bundle.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: ""
        val v = inflater.inflate(R.layout.fragment_upic_detail, container, false)
        mItemsBlock = v.findViewById(R.id.upic_items_block)
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                updateViews()
            }

            override fun onDataUpdatedSuccessfulForControl() {}
            override fun onDataUpdatedFailed() {}
        }
        updateViews()
        return v
    }

    override fun onResume() {
        super.onResume()
        startPollingDevicesCenterPeriodically(null)
    }

    private fun updateViews() {
        // Updates can arrive after the fragment has left its activity, and `requireContext` and
        // `resources` would then throw, so the update stops here.
        if (!isAdded) return
        // When the lookup finds no device, this returns before the clear below, so the rows
        // already shown stay as they are.
        val device = DevicesCenter.getInstace().getDeviceBySID(mDeviceID) ?: return
        // Clearing first makes each update rebuild the list rather than append a second copy of
        // every name.
        mItemsBlock.removeAllViews()
        for (name in device.upicName) {
            val item = TextView(requireContext())
            item.text = name
            // Each row is at least a quarter of the `loginbg_height` dimension high: a 200 px
            // dimension gives rows of at least 50 px.
            item.minHeight = resources.getDimensionPixelSize(R.dimen.loginbg_height) / 4
            mItemsBlock.addView(item)
        }
    }

    companion object {
        private const val ARG_DEVICE_ID = "device_id"

        fun newInstance(id: String): UPICDetailFragment {
            val fragment = UPICDetailFragment()
            fragment.arguments = Bundle().apply { putString(ARG_DEVICE_ID, id) }
            return fragment
        }
    }
}
