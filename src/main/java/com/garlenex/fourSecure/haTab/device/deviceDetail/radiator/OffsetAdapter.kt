/*
 * Turns a list of temperature strings into list rows, each showing the value, a unit label and a
 * radio button. Rows are recycled: a ViewHolder kept in each view's tag caches the three child
 * views. One stored index, set through setChecked, decides which row shows as checked, and getView
 * reads it each time a row is bound.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.radiator

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.RadioButton
import android.widget.TextView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

class OffsetAdapter(context: Context, arrayList: List<String>) : BaseAdapter() {
    private val mLayInf: LayoutInflater by lazy { LayoutInflater.from(context) }
    private val mItemList: List<String> = arrayList
    /**
     * -1 matches no position, so no row starts checked.
     */
    private var mLastChecked: Int = -1

    override fun getCount(): Int {
        return mItemList.size
    }

    override fun getItem(position: Int): Any {
        return mItemList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder is built.
        val hasChanged = convertView == null
        val view: View
        if (hasChanged) {
            view = mLayInf.inflate(R.layout.item_trv_offset, parent, false)
            holder = ViewHolder()
            view.apply {
                holder.temperatureTexView = findViewById(R.id.temperature_text_view)
                holder.unitTexView = findViewById(R.id.unit_text_view)
                holder.radioButton = findViewById(R.id.trv_radio_button)
            }
            view.tag = holder
        } else {
            view = convertView!!
            holder = view.tag as ViewHolder
        }
        // Only Fahrenheit overrides the unit; otherwise the layout's default unit is kept
        if (GlobalInfo.sTempertureFormat == "F") {
            holder.unitTexView.text = UIHelper.getResString(R.string.v2_degree_f)
        }
        holder.temperatureTexView.text = mItemList[position]
        // Assigned on every bind because a recycled row keeps its old checked state; with
        // mLastChecked at 2, only position 2 is checked.
        holder.radioButton.isChecked = position == mLastChecked
        return view
    }

    /**
     * Only stores the index; rows on screen change when getView next runs for them.
     */
    fun setChecked(position: Int) {
        mLastChecked = position
    }

    private class ViewHolder {
        lateinit var temperatureTexView: TextView
        lateinit var unitTexView: TextView
        lateinit var radioButton: RadioButton
    }
}
