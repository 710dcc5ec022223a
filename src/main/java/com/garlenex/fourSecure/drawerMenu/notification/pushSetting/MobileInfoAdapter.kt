/*
 * Lists a set of device login records in a RecyclerView, one row each, showing model, name and
 * last login. The host sets mConfiguration to switch between a plain list and a delete mode that
 * shows checkboxes. While in delete mode every checkbox toggle edits a shared selection list and
 * passes it to the registered OnCheckedListener. A master configuration shows the account on top
 * and "model / name" below instead of model over name.
 */
package com.garlenex.fourSecure.drawerMenu.notification.pushSetting

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import java.lang.ref.WeakReference

class MobileInfoAdapter(contextWeakRef: WeakReference<Context>) : RecyclerView.Adapter<MobileInfoAdapter.MobileViewHolder>() {

    data class MobileInfo(
        val tableId: String,
        val token: String,
        val loginEntry: String,
        val account: String,
        val userId: String,
        val lastLoginTime: String,
        val phoneModel: String,
        val phoneName: String,
        val tableType: String
    )

    data class Configuration(
        val isDeleteMode: Boolean = false,
        val isMaster: Boolean = false
    )

    interface OnCheckedListener {
        fun onChecked(selection: ArrayList<MobileInfo>?)
    }

    class MobileViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mCheckBox: CheckBox = itemView.findViewById(R.id.delete_select_check_box)
        val mTopTextView: TextView = itemView.findViewById(R.id.top_text_view)
        val mBottomTextView: TextView = itemView.findViewById(R.id.bottom_text_view)
        val mLastLoginDateTextView: TextView = itemView.findViewById(R.id.last_login_date_text_view)
        val mLastLoginTimeTextView: TextView = itemView.findViewById(R.id.last_login_time_text_view)
    }

    /**
     * Built lazily on first use from the weakly held context, so that context must still be alive
     * when the first row is created, or the `!!` in onCreateViewHolder fails.
     */
    private val mLayoutInflater by lazy { contextWeakRef.get()?.let { LayoutInflater.from(it) } }
    private val mItems = ArrayList<MobileInfo>()
    /**
     * Stays null until delete mode is first switched on. Membership uses data-class equality, so
     * two records with identical fields count as one.
     */
    private var mSelection: ArrayList<MobileInfo>? = null
    private var mOnCheckedListener: OnCheckedListener? = null

    var mConfiguration = Configuration()
        set(value) {
            field = value
            // Each switch into delete mode starts an empty selection. Switching out keeps the old
            // list, so rows bound later can still appear checked.
            if (value.isDeleteMode)
                mSelection = ArrayList()
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MobileViewHolder {
        return MobileViewHolder(mLayoutInflater!!.inflate(R.layout.mobile_info_item, parent, false))
    }

    override fun onBindViewHolder(holder: MobileViewHolder, position: Int) {
        val mobileInfo = mItems[position]

        with(holder.mCheckBox) {
            visibility = if (mConfiguration.isDeleteMode) View.VISIBLE else View.GONE
            // The listener is replaced before isChecked is set, so a recycled row's old listener,
            // tied to another record, is not fired. The new listener still fires and notifies, but
            // its contains checks leave the list unchanged.
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    if (mSelection?.contains(mobileInfo) == false)
                        mSelection?.add(mobileInfo)
                } else {
                    if (mSelection?.contains(mobileInfo) == true)
                        mSelection?.remove(mobileInfo)
                }
                mOnCheckedListener?.onChecked(mSelection)
            }
            // A null selection reads as unchecked.
            isChecked = mSelection?.contains(mobileInfo) == true
        }

        // An empty model or name is shown as "unknown".
        val phoneModel = if (mobileInfo.phoneModel.isNotEmpty()) mobileInfo.phoneModel else "unknown"
        val phoneName = if (mobileInfo.phoneName.isNotEmpty()) mobileInfo.phoneName else "unknown"

        with(holder.mTopTextView) {
            text = if (mConfiguration.isMaster) mobileInfo.account else phoneModel
        }
        with(holder.mBottomTextView) {
            // For example, with model "X1" and an empty name, a master sees "X1 / unknown" here.
            text = if (mConfiguration.isMaster) String.format("%s / %s", phoneModel, phoneName) else phoneName
        }
        with(holder.mLastLoginDateTextView) {
            // Both date views are cleared first so a recycled row does not keep the previous
            // record's values when this one has no usable login time.
            text = ""
        }
        with(holder.mLastLoginTimeTextView) {
            text = ""
        }
        // lastLoginTime holds "date time"; show each part in its own view
        if (mobileInfo.lastLoginTime.isNotEmpty() && mobileInfo.lastLoginTime.contains(" ")) {
            // The value splits at every space, and only the first two pieces are shown.
            val dateAndTime = mobileInfo.lastLoginTime.split(" ")
            with(holder.mLastLoginDateTextView) {
                text = dateAndTime[0]
            }
            with(holder.mLastLoginTimeTextView) {
                text = dateAndTime[1]
            }
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * The items are copied into the adapter's own list, so later changes to the caller's list are
     * not seen. The selection is not cleared here.
     */
    fun setItems(items: ArrayList<MobileInfo>) {
        mItems.apply {
            clear()
            addAll(items)
        }
        notifyDataSetChanged()
    }

    fun setOnCheckedListener(listener: OnCheckedListener) {
        mOnCheckedListener = listener
    }
}
