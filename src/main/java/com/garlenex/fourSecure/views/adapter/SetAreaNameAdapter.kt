/*
 * Shows one editable row per AreaName and reports each edit through OnAreaNameEnterListener with
 * the row position and the full current text. Each bind removes the row's previous TextWatcher,
 * lets the holder fill the row, then attaches a new watcher and stores it on the holder. The
 * holder therefore always owns the single watcher to remove on its next bind. The adapter does not
 * write the text back into mSetAreaNameList, so the listener has to keep it.
 */
package com.garlenex.fourSecure.views.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.AreaName
import com.garlenex.fourSecure.views.viewholder.SetAreaNameViewHolder
import java.util.ArrayList

class SetAreaNameAdapter(private val mSetAreaNameList: ArrayList<AreaName>,
                         private val mContext: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * Null until setAreaNameEnterListener is called; edits made before then are not reported.
   */
  private var mOnAreaNameEnterListener: OnAreaNameEnterListener? = null

  interface OnAreaNameEnterListener {
    fun onAreaNameEntered(position: Int, areaName: String)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val context: Context = parent.context
    val layoutInflater = LayoutInflater.from(context)

    val rowLayout = layoutInflater.inflate(R.layout.set_area_name_row_item, parent, false)

    return SetAreaNameViewHolder(rowLayout)
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is SetAreaNameViewHolder) {
      val areaName: AreaName = mSetAreaNameList[position]
      // A recycled row drops the watcher of its previous area first, so edits go to this area only.
      holder.textWatcher?.let { holder.areaNameEditText.removeTextChangedListener(it) }
      // Configuring happens while no watcher is attached, so any text it sets is not reported as
      // an edit.
      holder.configureView(areaName, mContext)

      val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
        // Fires after every change with the whole text, so typing "ab" reports "a" and then "ab"
        // for the same position.
        override fun afterTextChanged(name: Editable?) {
          name?.let {
            val areaName = name.toString()
            areaName?.apply {
              mOnAreaNameEnterListener?.apply {
                // position is the value captured at bind time. It stays right because the watcher
                // is replaced whenever the row is bound again.
                onAreaNameEntered(position, areaName)
              }
            }
          }
        }
      }
      holder.areaNameEditText.addTextChangedListener(watcher)
      holder.textWatcher = watcher
    }
  }

  override fun getItemCount(): Int {
    return mSetAreaNameList.size
  }

  fun setAreaNameEnterListener(onAreaNameEnterListener: OnAreaNameEnterListener) {
    mOnAreaNameEnterListener = onAreaNameEnterListener
  }
}
