/*
 * Supplies panel names to a spinner-style widget: the selected item uses one layout and the open
 * drop-down uses a left-aligned one, and both read from the same item list. setData replaces that
 * list as a whole and notifies the widget to redraw.
 */
package com.garlenex.fourSecure.widgets

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.widgets.PanelInfo

class PanelListAdapter(val context: Context) : BaseAdapter() {

  private val layoutInflater by lazy { LayoutInflater.from(context) }

  private val items = ArrayList<PanelInfo>()

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
    val view = layoutInflater.inflate(R.layout.spinner_text, parent, false)
    val item = getItem(position)
    view.findViewById<TextView>(android.R.id.text1).text = item.name
    return view
  }

  override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
    val view = layoutInflater.inflate(R.layout.spinner_text_left, parent, false)
    val item = getItem(position)
    view.findViewById<TextView>(android.R.id.text1).text = item.name
    return view
  }

  override fun getItem(position: Int): PanelInfo {
    return items[position]
  }

  override fun getItemId(position: Int): Long {
    // Ids come from the item's hashCode rather than its position, widened from Int to Long.
    return items[position].hashCode().toLong()
  }

  override fun getCount(): Int {
    return items.size
  }

  fun setData(items: List<PanelInfo>) {
    // Clearing and then copying means the adapter keeps its own list, so later changes to the
    // caller's list are not seen until setData is called again.
    this.items.clear()
    this.items.addAll(items)
    notifyDataSetChanged()
  }

}
