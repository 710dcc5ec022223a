/*
 * Shows devices as checkbox rows in a RecyclerView and records which rows the user ticked.
 * MultiDeviceListAdapterDelegate creates each row and fills in its icon and text. This adapter
 * keeps the tick state in two parallel structures: a SparseBooleanArray that is read when binding,
 * and a Boolean list that selectItems reads. checkCheckBox updates both structures.
 */
package com.garlenex.fourSecure.haTab.room

import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.Device

class MultiDeviceListAdapter(pDevices:ArrayList<Device>, commandFragment: CommandFragment): RecyclerView.Adapter<MultiDeviceListRowViewHolder>() {

    private var mDevices: ArrayList<Device> = pDevices
    var mSelectList = ArrayList<Boolean>(0)
    var mCheckedIds:SparseBooleanArray = SparseBooleanArray()
    private val mDelegate:MultiDeviceListAdapterDelegate

    init {
        this.mDelegate = MultiDeviceListAdapterDelegate(commandFragment, this)

        // one unselected entry per device, plus one spare
        val size = mDevices.size
        for(i in 0..size){
            mSelectList.add(false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MultiDeviceListRowViewHolder {
        return mDelegate.onCreateViewHolder(parent)
    }

    override fun onBindViewHolder(holder: MultiDeviceListRowViewHolder, position: Int) {
        val device = mDevices!![position]
        mDelegate.onBindViewHolder(holder, device)

        // SparseBooleanArray.get returns false for a position that was never put, so a recycled
        // row for an unticked device shows an empty box.
        holder.mCheckBox.isChecked = mCheckedIds.get(position)

        holder.mCheckBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The listener captures the position given at bind time and toggles from the
                // stored state, not from the box's own state.
                checkCheckBox(position, !mCheckedIds.get(position))
            }
        })

    }

    override fun getItemCount(): Int {
        return mDevices!!.size
    }

    fun setDevices(devices: ArrayList<Device>) {
        mDevices = devices
    }

    /**
     * Returns the ticked devices in list order. For example, devices A, B, C with flags false,
     * true, true give B and C. With no devices, count is -1, the range 0..-1 is empty, and the
     * result is an empty list.
     */
    val selectItems: ArrayList<Device> get() {

        val to = ArrayList<Device>(0)

        val count = mDevices.size - 1
        for (i in 0..count) {
            if(mSelectList[i]){
                to.add(mDevices[i])
            }
        }

        return to;
    }

    private fun checkCheckBox(pos:Int, value:Boolean){
        if(value){
            mCheckedIds.put(pos, value)
            mSelectList[pos] = true
        }else{
            mCheckedIds.delete(pos)
            mSelectList[pos] = false
        }

        // Rebinds every row, so each checkbox is redrawn from mCheckedIds.
        notifyDataSetChanged()
    }
}
