/*
 * Adapter over its own copy of CountryInfo rows that shows each row's translation. The closed view
 * reuses convertView and keeps a ViewHolder in its tag that caches the TextView with
 * textViewResourceId inside resource. The drop-down inflates a fresh left-aligned row on every
 * call. setData replaces the copy and notifies the attached view.
 */
package com.garlenex.fourSecure.register

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.garlenex.fourSecure.R

class CountryCodeAdapter(
    context: Context,
    private val resource: Int,
    private val textViewResourceId: Int,
    objects: ArrayList<CountryInfo>? = null
) :
    BaseAdapter() {

    /**
     * setData copies the caller's list into this one, so later changes to the caller's list are
     * not seen until setData runs again.
     */
    private val countries = ArrayList<CountryInfo>()
    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(context)
    }

    init {
        // With no list given, the adapter starts empty until setData is called.
        if (objects != null) setData(objects)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var rootView = convertView
        lateinit var viewHolder: ViewHolder

        if (rootView == null) {
            rootView = inflater.inflate(resource, parent, false)
            viewHolder = ViewHolder(rootView)
            rootView.tag = viewHolder

        } else {
            // A recycled view was inflated by this adapter, so its tag holds the ViewHolder set
            // above.
            viewHolder = rootView.tag as ViewHolder
        }

        viewHolder.textView.text = getItem(position).translation

        return rootView!!
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is ignored here, and the layout must contain android.R.id.text1.
        val view: View = inflater.inflate(R.layout.spinner_text_left_aligned, parent, false)
        val text: TextView = view.findViewById(android.R.id.text1)
        text.text = getItem(position).translation
        return view
    }

    override fun getItem(position: Int): CountryInfo {
        return countries[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are plain positions, so after setData they may point at different countries.
        return position.toLong()
    }

    override fun getCount(): Int {
        return countries.size
    }

    fun setData(countryInfoList: ArrayList<CountryInfo>) {
        countries.clear()
        countries.addAll(countryInfoList)
        notifyDataSetChanged()
    }

    private inner class ViewHolder(rootView: View) {
        val textView: TextView = rootView.findViewById<TextView>(textViewResourceId)
    }
}
