/*
 * Backs a spinner of temperature setpoints held as hundredths of a degree, showing each divided by
 * 100 with an optional degree unit. setData copies a list in and refreshes the spinner. getView
 * and getDropDownView read entries by position and format them through
 * transformToTemperatureWithUnit, whose integer-or-decimal choice depends on the whole current
 * list. getItemPosition maps a stored value back to a row.
 */
package com.garlenex.fourSecure.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.garlenex.fourSecure.R

class GroupSetpointSpinnerAdapter(
    private val context: Context,
    private val resource: Int,
    val setpointMode: SetpointMode,
    private val tempFormat: String? = null,
    items: ArrayList<Int>? = null) : BaseAdapter() {

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
    /**
     * Declared before init, so it already exists when init calls setData; inside init, the name
     * refers to the constructor parameter.
     */
    private val items: ArrayList<Int> = arrayListOf()

    init {
        items?.let { setData(items) }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The resource layout must hold a TextView with id android.R.id.text1.
        val view: View = inflater.inflate(resource, parent, false)
        view.findViewById<TextView>(android.R.id.text1).let {
            it.text = transformToTemperatureWithUnit(getItem(position))
        }
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View = inflater.inflate(R.layout.spinner_text_left, parent, false)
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
     * Falls back to 0, the first row, when the value is absent or the list is empty; with
     * duplicates the first match wins.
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
        // E.g. list [7000, 7250] shows 70.0 and 72.5, while list [7000, 7200] shows 70 and 72.
        val isAllDivisibleByHundred: Boolean = items.all { value -> (value % 100 == 0) }
        val number: Number = if (isAllDivisibleByHundred) item/100 else item.toFloat()/100
        // Only "F" and "C" add a unit; a null or any other format leaves the number bare.
        val symbol = when (tempFormat) {
            "F" -> {
                context.getString(R.string.v2_degree_f)
            }
            "C" ->  {
                context.getString(R.string.v2_degree_c)
            }
            else -> ""
        }
        return String.format("%s%s", number.toString(), symbol)
    }
}
