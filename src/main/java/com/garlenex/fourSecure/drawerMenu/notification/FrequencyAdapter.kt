/*
 * Lists report-filter titles in a RecyclerView, puts a check mark on the selected one, and passes
 * taps to a listener as a level code. The adapter keeps the selection as a title, not a code:
 * setReportType turns an incoming code into a title with toReportSettingTitle, and a tap turns the
 * title back into a code with toReportSettingLevel. Each change redraws the whole list, so only
 * the matching row shows its check.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorGXFlavor
import com.garlenex.fourSecure.helpers.UIHelper

class FrequencyAdapter(context: Context) : RecyclerView.Adapter<FrequencyAdapter.ViewHolder>() {

    private val inflater: LayoutInflater by lazy { LayoutInflater.from(context) }

    /**
     * XML version 6 offers only All and None. Other versions list All, then Alarms/Fails when the
     * flavor supports it, then Alarm or Burglar by flavor, then None.
     */
    private val items: ArrayList<String> by lazy {
        ArrayList<String>().apply {
            if (GlobalInfo.sXML_Version != 6) {
                add(UIHelper.getResString(R.string.v2_all))
                if (FlavorFactory.getFlavorInstance().isSupportAlarmsOrFailsForNotifications()){
                    add(UIHelper.getResString(R.string.v2_notification_filter_alarms_fails))
                }
                val isGX = FlavorFactory.getFlavorInstance() is FlavorGXFlavor
                add(UIHelper.getResString(if (isGX) R.string.v2_alarm else R.string.v2_burglar))
                add(UIHelper.getResString(R.string.v2_none))
            } else {
                add(UIHelper.getResString(R.string.v2_all))
                add(UIHelper.getResString(R.string.v2_none))
            }
        }
    }

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Reading items here builds the lazy list during construction, and the first selection is All.
     */
    private var reportType: String = items.first()

    interface OnItemClickListener {
        fun onClick(reportLevel: String)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var rootView: View = itemView.findViewById(R.id.root_view)
        var frequencyTextView: TextView = itemView.findViewById(R.id.frequency_text_view)
        var checkImageView: ImageView = itemView.findViewById(R.id.check_image_view)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val view = inflater.inflate(R.layout.frequency_list_row, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val item = items[position]
        viewHolder.frequencyTextView.text = item
        // Compares localized text, so a code whose title is not in items leaves no row checked,
        // for example "4" when Alarms/Fails is absent.
        viewHolder.checkImageView.visibility = if (reportType == item) View.VISIBLE else View.INVISIBLE
        viewHolder.rootView.setOnClickListener {
            // Set before the listener is called, so the callback gets the level of the tapped row.
            reportType = item
            onItemClickListener?.onClick(reportType.toReportSettingLevel())
            notifyDataSetChanged()
        }
    }

    fun setReportType(reportType: String) {
        this.reportType = reportType.toReportSettingTitle()
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }
}
