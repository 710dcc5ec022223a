package com.garlenex.fourSecure.healthcareTab

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.MedicalsCenter

/**
 * The main screen's health care tab: the panel's medical devices with their last readings
 * (MedicalsCenter), one row each through HCDeviceListAdapter; a row opens the device's history.
 * The records are asked for each time the tab shows and then polled like the other tabs' centers,
 * and so is the panel's device list (DevicesCenter), which the rows and the history screen's title
 * read.
 */
class HCDeviceListFragment : PollingCommandFragment() {
    private var mAdapter: HCDeviceListAdapter? = null
    private var mRecyclerView: RecyclerView? = null
    private var mListEmptyView: View? = null

    companion object {
        fun newInstance(): HCDeviceListFragment {
            return HCDeviceListFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_healthcare, container, false)
        mListEmptyView = view.findViewById(R.id.list_empty)
        mAdapter = HCDeviceListAdapter(MedicalsCenter.getInstace().lastMedicals, this)
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)
        mRecyclerView!!.adapter = mAdapter

        mMedicalsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mAdapter!!.setMedicals(MedicalsCenter.getInstace().lastMedicals)
                mAdapter!!.notifyDataSetChanged()
                checkEmptyList()
            }

            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        }
        mDevicesCenterListener = mMedicalsCenterListener
        startPollingMedicalsCenterPeriodically(null)
        startPollingDevicesCenterPeriodically(null)
        return view
    }

    override fun onResume() {
        super.onResume()
        MedicalsCenter.getInstace().requestDataUpdate(null, this, mMedicalsCenterListener!!, false)
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
    }

    private fun checkEmptyList() {
        val empty = mAdapter!!.itemCount == 0
        mRecyclerView!!.visibility = if (empty) View.GONE else View.VISIBLE
        mListEmptyView!!.visibility = if (empty) View.VISIBLE else View.GONE
    }
}
