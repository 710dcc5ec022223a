/*
 * Shows the current push, VDP and e-mail report settings, reloading them from the server each time
 * the fragment resumes, and lets the user change the VDP setting through a single-choice dialog.
 * onCreateView wires the three rows, and onResume calls doGetUserReportSettings, whose response
 * fills the status texts and stores the server's VDP value in mVDPSettingValue.
 * showVDPSettingsAlertDialog copies that value into mNewVDPSettingValue, and the dialog's choices
 * overwrite the copy. Apply sends the copy through doSetVDPNotificationReportSettings, which
 * fetches the settings again on success so the screen shows what the server holds.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.notification.pushSetting.PushSettingActivity
import com.garlenex.fourSecure.helpers.Helper

import org.json.JSONException
import org.json.JSONObject

class NotificationFragment4Door : CommandFragment() {

    /**
     * Created in onCreateView and used only by doSetVDPNotificationReportSettings, so a VDP change
     * can only be sent after the view exists.
     */
    private lateinit var mApiCommandSender: ApiCommandSender

    lateinit var mPushStatusText:TextView
    lateinit var mVDPStatusText:TextView
    lateinit var mEMailStatusText:TextView

    /**
     * Last send_voip_report value read from the server; it stays empty until the first successful
     * fetch, and the dialog starts from it.
     */
    var mVDPSettingValue = ""
    /**
     * Working copy edited by the dialog; it is sent only when Apply is pressed.
     */
    private var mNewVDPSettingValue = ""

    companion object {


        fun newInstance(): NotificationFragment4Door {
            return NotificationFragment4Door()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings_notification_4door, container, false)


        mApiCommandSender = ApiCommandSender(this)

        val pushSettingButton = view.findViewById<View>(R.id.push_setting_button)
        val vdpPushButton = view.findViewById<View>(R.id.vdp_push_button)
        val emailReportButton = view.findViewById<View>(R.id.email_report_button)
        view.findViewById<View>(R.id.email_report_separator)

        mPushStatusText = view.findViewById(R.id.push_status)
        mVDPStatusText = view.findViewById(R.id.vdp_status)
        mEMailStatusText = view.findViewById(R.id.sms_status)

        pushSettingButton.setOnClickListener {
            startNewActivity(false, PushSettingActivity.newIntent(context))
        }

        emailReportButton.setOnClickListener {
            startNewActivity(false, Notification_Email_Report_Activity.newIntent(context))
        }

        vdpPushButton.setOnClickListener {
            showVDPSettingsAlertDialog()
        }

        return view
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume means that returning from the push or e-mail settings screens
        // shows their updated values.
        doGetUserReportSettings()
    }

    private fun doGetUserReportSettings() {
        sendRESTCommand(HomePortalCommands.USER_REPORT_SETTINGS, GlobalInfo.sToken,
                JSONObject(),
                object : VolleyResponseListener(this, true) {
                    public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        // Parsing happens only when this check accepts the response; otherwise the
                        // status texts are left unchanged.
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            try {
                                val jsonObject = responseJsonObject.getJSONObject("data")
                                if (jsonObject != null) {
                                    // Only "0" and "3" change the push text; any other value
                                    // leaves the previous text, or the layout's text on first
                                    // load.
                                    when(jsonObject.getJSONObject("pn_report_settings").getString("send_pn_report")){
                                        "0"->{mPushStatusText.setText(R.string.v2_none)}
                                        "3"->{mPushStatusText.setText(R.string.v2_all)}
                                        else->{}
                                    }

                                    mVDPSettingValue = jsonObject.getJSONObject("pn_report_settings").getString("send_voip_report")
                                    // Any value other than "0", including unknown ones, is shown
                                    // as enabled.
                                    when(mVDPSettingValue){
                                        "0"->{mVDPStatusText.setText(R.string.v2_disable)}
                                        else->{mVDPStatusText.setText(R.string.v2_enable)}
                                    }

                                    var email = parseJSON(jsonObject, "email_report_settings")

                                    // Only the first e-mail entry is shown; an empty array gives
                                    // null, which clears the text.
                                    mEMailStatusText.text = email.getOrNull(0)?.mSetting
                                }
                            } catch (e: JSONException) {
                                // When a key is missing, the texts already set before it keep
                                // their new values and the rest keep their old ones.
                                Helper.logExecptionStackTrace(e)
                            }
                        }
                    }
                },
                object : VolleyErrorListener(this@NotificationFragment4Door, true, HomePortalCommands.USER_REPORT_SETTINGS) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

                    }
                }, true, null)

    }

    /**
     * Pairs each entry's address or phone number with its converted report title. Only
     * "sms_report_settings" and "email_report_settings" are recognised, so any other name yields
     * an empty list. A JSON error is logged, and the entries added before it are still returned:
     * if the array is missing the list is empty, and if entry 2 fails, entries 0 and 1 are kept.
     */
    fun parseJSON(data: JSONObject, arrayName: String): ArrayList<ReportSettings> {
        val smsArray = ArrayList<ReportSettings>()
        try {

            val arr = data.getJSONArray(arrayName)
            // For an empty array the range is 0..-1, which maps to no items.
            val items = IntRange(0, arr.length() - 1).map {
                arr.getJSONObject(it)
            }

            items.forEach {
                var myjob: ReportSettings? = null

                if (arrayName == "sms_report_settings") {
                    val number: String = it.getString("mobile_phone")
                    val title: String = it.getString("send_sms_report")
                    myjob = ReportSettings(number, title.toReportSettingTitle())
                } else if (arrayName == "email_report_settings") {
                    val number: String = it.getString("mail_address")
                    val title: String = it.getString("send_email_report")
                    myjob = ReportSettings(number, title.toReportSettingTitle())
                }

                if (myjob != null) {
                    smsArray.add(myjob)
                }

            }

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        return smsArray
    }

    private fun showVDPSettingsAlertDialog() {
        // Resetting the copy each time means a choice made in a dismissed dialog is not carried
        // into the next Apply.
        mNewVDPSettingValue = mVDPSettingValue
        val options = arrayOf<CharSequence>(resources.getString(R.string.v2_enable), resources.getString(R.string.v2_disable))
        val builder = AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
        // Closing the dialog without Apply sends nothing.
        builder.setPositiveButton(R.string.v2_apply) { dialog, arg1 -> doSetVDPNotificationReportSettings() }
        val checkedItem = mNewVDPSettingValue.toVDPNotificationSingleChoiceIndex()
        val dialog = builder.setSingleChoiceItems(options, checkedItem) { dialog, item ->
            // Enable maps to report value "3", disable to "0"
            when (item) {
                0 -> mNewVDPSettingValue = "3"
                1 -> mNewVDPSettingValue = "0"
            }
        }.create()

        mDialogs.add(dialog)
        dialog.show()
    }

    private fun doSetVDPNotificationReportSettings() {
        mApiCommandSender.doSetVDPNotificationReportSettings(mNewVDPSettingValue, true,
                object : ApiCommandSender.OnSendCommandListener {
                    public override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                            // Reloading after success sets the VDP text from the server's stored
                            // value rather than from the local choice.
                            doGetUserReportSettings()
                        }
                    }

                    public override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {

                    }

                    public override fun onPreExecute() {

                    }
                })
    }
}
