/*
 * Shows a list of ARDeviceData rows in a RecyclerView, each inflated from ar_device_row_item into
 * an ARDeviceViewHolder. Binding passes the item and the stored context to the holder. It also
 * connects the row's device image to the optional click listener, which receives the adapter
 * position.
 */
package com.garlenex.fourSecure.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.views.viewholder.ARDeviceViewHolder
import java.util.ArrayList

class ARDeviceDataAdapter(private val mARDeviceDataList: ArrayList<ARDeviceData>,
                          private val mContext: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Optional; until setItemClickListener is called, image clicks do nothing.
   */
  private var mItemClickListener: OnItemClickListener? = null

  interface OnItemClickListener {
    fun onItemDeviceImageViewClicked(itemPosition: Int)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val context: Context = parent.context
    val layoutInflater = LayoutInflater.from(context)

    val rowLayout = layoutInflater.inflate(R.layout.ar_device_row_item, parent, false)

    return ARDeviceViewHolder(rowLayout)
  }

  override fun getItemCount(): Int {
    return mARDeviceDataList.size
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Holders of any other type are left unbound.
    if (holder is ARDeviceViewHolder) {
      val arDeviceData: ARDeviceData = mARDeviceDataList[position]
      holder.configureView(arDeviceData, mContext)

      holder.deviceImageView.setOnClickListener {
        mItemClickListener?.apply {
          // This is the position captured when the row was bound; binding the row again sets a new
          // handler with the new position.
          onItemDeviceImageViewClicked(position)
        }
      }
    }
  }

  fun setItemClickListener(itemClickListener: OnItemClickListener) {
    mItemClickListener = itemClickListener
  }
}
