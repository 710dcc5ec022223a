/*
 * Lists ARInstallationMethod items in a RecyclerView, using ar_installation_method_row_item rows
 * held by ARInstallationMethodViewHolder. On each bind the holder fills the row, and a new click
 * handler is set on its image view. That handler passes the bound position to the listener given
 * through setItemClickListener, if one has been set.
 */
package com.garlenex.fourSecure.views.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.ar.ARInstallationMethod
import com.garlenex.fourSecure.views.viewholder.ARInstallationMethodViewHolder
import java.util.ArrayList

class ARInstallationMethodAdapter(private val mARInstallationMethodList: ArrayList<ARInstallationMethod>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Null until set; while null, clicks on the image are ignored.
   */
  private var mItemClickListener: OnItemClickListener? = null

  interface OnItemClickListener {
    fun onItemInstallationMethodImageViewClicked(itemPosition: Int)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val context: Context = parent.context
    val layoutInflater = LayoutInflater.from(context)

    val rowLayout = layoutInflater.inflate(R.layout.ar_installation_method_row_item, parent, false)

    return ARInstallationMethodViewHolder(rowLayout)
  }

  override fun getItemCount(): Int {
    return mARInstallationMethodList.size
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is ARInstallationMethodViewHolder) {
      val arInstallationMethod: ARInstallationMethod = mARInstallationMethodList[position]
      holder.configureView(arInstallationMethod)

      // Setting the handler on every bind replaces the one from the row's previous item, so a
      // recycled view reports its current position.
      holder.installationMethodImageView.setOnClickListener {
        mItemClickListener?.apply {
          onItemInstallationMethodImageViewClicked(position)
        }
      }
    }
  }

  fun setItemClickListener(itemClickListener: OnItemClickListener) {
    mItemClickListener = itemClickListener
  }
}
