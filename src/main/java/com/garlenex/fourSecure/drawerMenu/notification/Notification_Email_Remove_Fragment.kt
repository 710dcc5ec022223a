/*
 * Shows the extra e-mail addresses passed by the caller as a checkable list. Ticks are collected
 * in mSelection, and the Delete button is enabled only while that list is non-empty. Delete sends
 * every ticked entry in one request. The screen closes only when the response check passes; on any
 * failure it stays open with the ticks intact.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lists the extra e-mail addresses of the activity extra "settings" (ArrayList<NewReportSettings>)
 * with a check box each. Delete posts the ticked ones to USER_MAIL_REPORT with "removed":"1", sets
 * the result code 2 (the report screen's REMOVE_OK) and closes.
 */
class Notification_Email_Remove_Fragment : CommandFragment() {

    /**
     * A copy of the extra's list, fixed once the view is created. Adapter positions index into it.
     */
    private val mSettings = ArrayList<NewReportSettings>()
    /**
     * Holds the ticked entries in the order they were ticked, which is also their order in the
     * request. contains and remove rely on NewReportSettings equality.
     */
    private val mSelection = ArrayList<NewReportSettings>()
    private lateinit var mDeleteButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_delete_account, container, false)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        (requireActivity().intent.getSerializableExtra("settings") as? ArrayList<NewReportSettings>)?.let { mSettings.addAll(it) }

        view.findViewById<TextView>(R.id.empty_hint_text_view).visibility = if (mSettings.isEmpty()) View.VISIBLE else View.GONE
        val recyclerView = view.findViewById<RecyclerView>(R.id.account_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = MailAdapter()

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener { finishCurrentActivity() }
        mDeleteButton = view.findViewById(R.id.delete_button)
        // Starts disabled and is enabled only while something is ticked, so the button never sends
        // an empty array.
        mDeleteButton.isEnabled = false
        mDeleteButton.setOnClickListener { doRemoveExtraEmails() }
        return view
    }

    private fun doRemoveExtraEmails() {
        val postArray = JSONArray()
        for (report in mSelection) {
            // main is always "0" and removed "1". The other fields come from the setting, and
            // org.json leaves out any whose value is null.
            postArray.put(JSONObject().put("main", "0").put("removed", "1").put("name", report.mName)
                .put("id", report.id).put("mailAddress", report.mValue).put("sendEmailReport", report.mSetting))
        }
        val command = HomePortalCommands.USER_MAIL_REPORT
        // The entries are wrapped as {"emailReportSettings": [ ... ]}.
        sendRESTCommand(command, GlobalInfo.sToken, JSONObject().put("emailReportSettings", postArray),
            object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        referencedFragment.requireActivity().setResult(REMOVE_OK)
                        referencedFragment.finishCurrentActivity()
                    }
                }
            },
            object : VolleyErrorListener(this@Notification_Email_Remove_Fragment, true, command) {
                // The error body is empty, so a failed request leaves the screen open with the
                // selection kept.
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
            }, true, null)
    }

    private inner class MailAdapter : RecyclerView.Adapter<MailAdapter.Holder>() {
        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val checkBox: CheckBox = itemView.findViewById(R.id.delete_select_check_box)
            val mailTextView: TextView = itemView.findViewById(R.id.account_id_text_view)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.account_list_item, parent, false))

        override fun getItemCount() = mSettings.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val report = mSettings[position]
            // The old listener is removed before the checked state is restored. Otherwise a
            // recycled holder would add or remove the previous row's report.
            holder.checkBox.setOnCheckedChangeListener(null)
            // The state comes from mSelection, so ticks survive scrolling and view recycling.
            holder.checkBox.isChecked = mSelection.contains(report)
            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) mSelection.add(report) else mSelection.remove(report)
                // The button is enabled again from the whole selection, so unticking the last box
                // disables it.
                mDeleteButton.isEnabled = mSelection.isNotEmpty()
            }
            holder.mailTextView.text = report.mValue
        }
    }

    companion object {
        /**
         * The caller must compare against 2, not Activity.RESULT_OK.
         */
        private const val REMOVE_OK = 2

        fun newInstance(): Notification_Email_Remove_Fragment = Notification_Email_Remove_Fragment()
    }
}
