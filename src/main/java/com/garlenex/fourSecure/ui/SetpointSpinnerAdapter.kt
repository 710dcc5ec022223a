/*
 * Backs a spinner of heating or cooling setpoints held as hundredths of a degree and shown divided
 * by 100, without a unit. The selected row reuses its view through ViewHolder and shows an icon
 * chosen from setpointMode beside the value. Drop-down rows are plain centred text. setData
 * replaces the list and refreshes the spinner, and getItemPosition maps a stored value back to a
 * row.
 */
package com.garlenex.fourSecure.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.R

class SetpointSpinnerAdapter(private val context: Context,
                             private val resource: Int,
                             val setpointMode: SetpointMode,
                             items: ArrayList<Int>? = null) : BaseAdapter() {

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
    /**
     * Created before init runs, so setData in init can fill it; setData copies the elements of a
     * caller's list into this one.
     */
    private val items: ArrayList<Int> = arrayListOf()

    init {
        items?.let { setData(items) }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val rowView: View
        val viewHolder: ViewHolder
        // A recycled row carries the ViewHolder stored in its tag here, so the cast below relies
        // on every row being created by this branch.
        if (convertView == null) {
            rowView = inflater.inflate(resource, parent, false)
            viewHolder = ViewHolder(rowView)
            rowView.tag = viewHolder
        } else {
            rowView = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        // Every row gets the same icon, since the choice depends only on the adapter's mode and
        // not on the item.
        viewHolder.iconImageView.setImageResource(
                when (setpointMode) {
                    SetpointMode.Heat -> R.drawable.icon_set_heat
                    SetpointMode.Cool -> R.drawable.icon_set_cool
                }
        )

        viewHolder.setpointTextView.text = transformToTemperatureWithUnit(getItem(position))

        return rowView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View = inflater.inflate(R.layout.spinner_text_center, parent, false)
        view.findViewById<TextView>(android.R.id.text1).let {
            it.text = transformToTemperatureWithUnit(getItem(position))
        }
        return view
    }

    override fun getItem(position: Int): Int {
        return items[position]
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Returns 0 for a missing value or an empty list, which selects the first row.
     */
    fun getItemPosition(item: Int): Int {
        val position: Int = items.indexOf(item)
        return if (position < 0) 0 else position
    }

    fun setData(items: ArrayList<Int>) {
        this.items.clear()
        this.items.addAll(items)

        notifyDataSetChanged()
    }

    // Whole numbers when every item is a multiple of 100, decimals otherwise
    private fun transformToTemperatureWithUnit(item: Int): String {
        val isAllDivisibleByHundred: Boolean = items.all { value -> (value % 100 == 0) }
        val number: Number = if (isAllDivisibleByHundred) item/100 else item.toFloat()/100
        // E.g. 7250 in a list that also holds 7000 prints 72.5; if every value were a multiple of
        // 100, 7200 would print 72.
        return number.toString()
    }

    private inner class ViewHolder(root: View) {
        val iconImageView = root.findViewById<ImageView>(R.id.setpoint_icon_image_view)
        val setpointTextView = root.findViewById<TextView>(R.id.setpoint_text_view)
    }
}
