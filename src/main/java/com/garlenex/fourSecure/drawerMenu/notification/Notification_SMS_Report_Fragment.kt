/*
 * Loads the SMS report entries from the server when the view is created and draws them as rows.
 * The add icon and each row start the edit form for a result, and any return from that form loads
 * the list again. The layout fields are set in onCreateView before the first request, so the
 * response handler can draw into them.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import org.json.JSONObject

/**
 * The SMS report numbers (USER_REPORT_SETTINGS → sms_report_settings[]) with their report level.
 * The add icon opens an empty Notification_SMS_Add form, a row tap opens it filled with that
 * number; the list is read again when the form returns.
 */
class Notification_SMS_Report_Fragment : CommandFragment() {

    private lateinit var mSmsList: LinearLayout
    private lateinit var mEmptyHintTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings_notification_sms, container, false)
        mSmsList = view.findViewById(R.id.sms_list)
        mEmptyHintTextView = view.findViewById(R.id.empty_hint_text_view)
        // Passing null asks the form for a new entry rather than an edit.
        view.findViewById<ImageView>(R.id.add_group).setOnClickListener { startEditSms(null) }
        // Requested on every view creation, so a recreated view loads the list again rather than
        // keeping old rows.
        doGetUserReportSettings()
        return view
    }

    private fun doGetUserReportSettings() {
        val command = HomePortalCommands.USER_REPORT_SETTINGS
        sendRESTCommand(command, GlobalInfo.sToken, JSONObject(), object : VolleyResponseListener(this, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // Rows are only parsed and redrawn when this check passes; otherwise the rows
                // already on screen stay as they are.
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // optJSONArray gives null when the key is missing or is not an array; the loop
                    // below then runs zero times and the empty hint is shown.
                    val array = responseJsonObject.getJSONObject("data").optJSONArray("sms_report_settings")
                    val settings = ArrayList<NewReportSettings>()
                    for (i in 0 until (array?.length() ?: 0)) {
                        // Only reached when array is non-null, because the range is empty
                        // otherwise.
                        val sms = array!!.getJSONObject(i)
                        settings.add(NewReportSettings(sms.optString("id"), sms.optString("name"),
                            sms.optString("mobile_phone"), sms.optString("send_sms_report")))
                    }
                    showSettings(settings)
                }
            }
        }, object : VolleyErrorListener(this@Notification_SMS_Report_Fragment, true, command) {
            // A failed request leaves the list unchanged.
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
        }, true, null)
    }

    private fun showSettings(settings: ArrayList<NewReportSettings>) {
        // Clearing first makes a reload replace the rows instead of adding to them.
        mSmsList.removeAllViews()
        mEmptyHintTextView.visibility = if (settings.isEmpty()) View.VISIBLE else View.GONE
        for (report in settings) {
            // Inflated without attaching, so the row gets the list's layout params; it is added
            // explicitly below.
            val row = LayoutInflater.from(context).inflate(R.layout.notification_settings_list_row, mSmsList, false)
            row.findViewById<TextView>(R.id.value_text_view).text = report.mValue
            row.findViewById<TextView>(R.id.settings_text_view).text = report.mSetting.toReportSettingTitle()
            // Each row's listener captures its own entry, which the form receives to edit.
            row.setOnClickListener { startEditSms(report) }
            mSmsList.addView(row)
        }
    }

    private fun startEditSms(report: NewReportSettings?) {
        // Add and edit use the same request code, and the result handler does not tell them apart.
        startActivityForResult(Notification_SMS_Add_Activity.newIntent(requireContext(), report), ADD_OK)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads whatever the request code or result code, so a cancelled form also sends a new
        // request.
        doGetUserReportSettings()
    }

    companion object {
        private const val ADD_OK = 1

        @JvmStatic
        fun newInstance(): Notification_SMS_Report_Fragment = Notification_SMS_Report_Fragment()
    }
}
