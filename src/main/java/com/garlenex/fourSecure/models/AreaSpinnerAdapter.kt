/*
 * Supplies a list of area strings to a Spinner. The constructor or setData copies them into an
 * internal list. getView renders each string into the caller's layout and text view id, using a
 * holder stored in the view's tag, while getDropDownView inflates a fixed left-aligned row and
 * fills its android.R.id.text1.
 */
package com.garlenex.fourSecure.models

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.garlenex.fourSecure.R

import java.util.ArrayList

open class AreaSpinnerAdapter(
    context: Context,
    private val resource: Int,
    private val textViewResourceId: Int,
    objects: ArrayList<String>? = null
) : BaseAdapter() {

    /**
     * Built on first use, so the context is only read when the first view is inflated.
     */
    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }
    private val areas = ArrayList<String>()

    init {
        // A null list leaves the adapter empty until setData is called.
        objects?.run { setData(this) }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        holder.textView.text = getItem(position)

        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // convertView is never reused here, so every drop-down row inflates a new view.
        val view = inflater.inflate(R.layout.spinner_text_left_aligned, parent, false)
        val textView = view.findViewById<TextView>(android.R.id.text1)

        textView.text = getItem(position)
        return view
    }

    override fun getItem(position: Int): String {
        return areas[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return areas.size
    }

    /**
     * Clears before adding, so the passed list replaces the old contents and later edits to that
     * list are not seen.
     */
    fun setData(areaList: ArrayList<String>) {
        areas.clear()
        areas.addAll(areaList)
        notifyDataSetChanged()
    }

    private inner class ViewHolder(rootView: View) {
        val textView: TextView = rootView.findViewById(textViewResourceId) as TextView

    }

}
