/*
 * Shows a list of items as one button each and reports taps by row position. setData copies the
 * given list into the adapter's own list and redraws every row. onBindViewHolder labels each
 * button by the element's runtime type. A tap hands that row's position to onItemClick, so the
 * caller looks the item up in its own list.
 */
package com.garlenex.fourSecure.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.model.AreaData
import com.garlenex.fourSecure.model.PanelData
import com.garlenex.fourSecure.utils.extensions.setOnSingleClickListener

class DialogRecyclerViewAdapter<T>(
    val context: Context,
    private val onItemClick: ((Int) -> Unit)? = null
) : RecyclerView.Adapter<DialogRecyclerViewAdapter<T>.ViewHolder>() {
    private val items = arrayListOf<T>()
    private val inflater by lazy { LayoutInflater.from(context) }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val button: Button = itemView.findViewById(R.id.item_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = inflater.inflate(R.layout.item_dialog_option, parent, false)

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = items[position]

        // Only PanelData and AreaData elements are handled; any other element leaves the button's
        // text and listener unchanged.
        if (data is PanelData) {
            holder.button.apply {
                text = data.name
                setOnSingleClickListener {
                    // The position captured here is the one from this bind, and it is not reread
                    // when the tap happens.
                    onItemClick?.invoke(position)
                }
            }
        } else if (data is AreaData) {
            holder.button.apply {
                // The area label is the localized prefix, a space, then the area value, such as
                // the prefix followed by " 3" when area is 3.
                text = "${context.getString(R.string.v2_area)} ${data.area}"
                setOnSingleClickListener {
                    onItemClick?.invoke(position)
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    fun setData(items: List<T>) {
        // Clearing first means the new list fully replaces the old one instead of appending to it.
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }
}
