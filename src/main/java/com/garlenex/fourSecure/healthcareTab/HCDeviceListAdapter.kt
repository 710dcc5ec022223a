/*
 * RecyclerView adapter over a list of Medical entries. It passes row creation and binding to
 * HCDeviceListAdapterDelegate, which gets the command fragment and this adapter. The adapter
 * itself keeps only the list and reports its size.
 */
package com.garlenex.fourSecure.healthcareTab

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.Medical

class HCDeviceListAdapter(
    private var mMedicals: ArrayList<Medical>, commandFragment: PollingCommandFragment) : RecyclerView.Adapter<HCDeviceListRowViewHolder>() {

    private val mDelegate = HCDeviceListAdapterDelegate(commandFragment, this)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HCDeviceListRowViewHolder {
        return mDelegate.onCreateViewHolder(parent)
    }

    override fun onBindViewHolder(holder: HCDeviceListRowViewHolder, position: Int) {
        mDelegate.onBindViewHolder(holder, mMedicals[position])
    }

    override fun getItemCount(): Int {
        return mMedicals.size
    }

    /**
     * Only swaps the list reference and sends no change notification, so rows refresh only after
     * the adapter is notified elsewhere.
     */
    fun setMedicals(medicals: ArrayList<Medical>) {
        mMedicals = medicals
    }
}
