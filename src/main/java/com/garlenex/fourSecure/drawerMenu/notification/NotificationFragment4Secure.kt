/*
 * Shows the notification settings screen, with rows for push, VDP (incoming call), email and SMS
 * reports, each shown or hidden by the feature plan and each with a status label filled from the
 * server. Each onResume registers the fragment for token expiry and fetches the report settings;
 * the response listener writes all four status labels and keeps the raw push and VDP values in
 * fields. The VDP row opens a two-choice dialog whose Apply button posts the chosen level and, on
 * success, fetches the settings again so the labels match what the server stored. SMS row
 * visibility is decided either by the flavor or by a voucher-level request sent from onCreateView.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.volley.VolleyError
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands.USER_PUSHED
import com.garlenex.fourSecure.command.HomePortalCommands.USER_REPORT_SETTINGS
import com.garlenex.fourSecure.command.HomePortalCommands.VOUCHER_LEVEL_GET
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.notification.pushSetting.PushSettingActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorGXFlavor
import com.garlenex.fourSecure.flavor.FlavorNTactFlavor
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable

import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself as a token expiration listener in onResume, and onTokenExpired then logs the
 * user out.
 */
class NotificationFragment4Secure : CommandFragment(), CommandFragment.TokenExpirationListener {
    /**
     * Status labels are bound in onCreateView; they are lateinit, so the response listeners that
     * write them depend on the view having been created first.
     */
    private lateinit var mVDPStatusText: TextView
    private lateinit var mSmshStatusText: TextView
    private lateinit var mEMailStatusText: TextView
    private lateinit var mPushStatusText: TextView
    /**
     * Raw send_pn_report value from the last successful settings fetch, kept as the server's
     * string, such as "0", "1", "3" or "4".
     */
    var mPushNotificationSettings = ""
    private var mNewPushNotificationSettingsValue = ""

    /**
     * Raw send_voip_report value from the last fetch; "0" means disabled and any other value is
     * shown as enabled.
     */
    var mVDPSettingValue = ""
    /**
     * Choice held while the VDP dialog is open; it is seeded from mVDPSettingValue and sent as
     * voip_level on Apply.
     */
    private var mNewVDPSettingValue = ""
    /**
     * Kept as fields, unlike the other rows, because the voucher-level response toggles them after
     * onCreateView has returned.
     */
    private lateinit var smsReportButton: View
    private lateinit var smsSeparator: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val root = inflater.inflate(R.layout.fragment_settings_notification_4secure, container, false)

        val pushNotificationButton = root.findViewById<View>(R.id.push_setting_button)
        val emailReportButton = root.findViewById<View>(R.id.email_report_button)
        smsReportButton = root.findViewById(R.id.sms_report_button)
        smsSeparator = root.findViewById(R.id.sms_report_separator)
        val vdpNotificationButton = root.findViewById<View>(R.id.vdp_push_button)

        mPushStatusText = root.findViewById(R.id.push_status)
        mVDPStatusText = root.findViewById(R.id.vdp_status)
        mSmshStatusText = root.findViewById(R.id.sms_status)
        mEMailStatusText = root.findViewById(R.id.email_status)

        // Feature plan flags decide which rows exist at all; a disabled flag sets the row to GONE.
        val notificationSub = GlobalInfo.sFeaturePlan.notificationSub

        pushNotificationButton.visibility = if (!notificationSub.push.toCheckEnable()) View.GONE else View.VISIBLE
        vdpNotificationButton.visibility = if (!notificationSub.incomingCall.toCheckEnable()) View.GONE else View.VISIBLE

        emailReportButton.visibility = if (!notificationSub.email.toCheckEnable()) View.GONE else View.VISIBLE
        // This SMS visibility is provisional: the branch below overrides it, either from the
        // flavor or from the voucher-level response.
        smsReportButton.visibility = if (!notificationSub.sms.toCheckEnable()) View.GONE else View.VISIBLE

        pushNotificationButton.setOnClickListener {
            startNewActivity(false, PushSettingActivity.newIntent(context))
        }

        emailReportButton.setOnClickListener {
            startNewActivity(false, Notification_Email_Report_Activity.newIntent(context))
        }

        smsReportButton.setOnClickListener {
            startNewActivity(false, Notification_SMS_Report_Activity.newIntent(context))
        }

        // VDP is edited in place through a dialog rather than on a separate screen.
        vdpNotificationButton.setOnClickListener {
            showVDPSettingsAlertDialog()
        }

        // With service plan levels enabled, SMS visibility waits for the voucher-level request;
        // until it answers, the feature plan value set above stays in effect.
        if (FlavorFactory.getFlavorInstance().isEnableServicePlanLevel) {
            doGetVoucherLevel();
        } else {
            // Without service plan levels the flavor alone decides, overriding the feature plan
            // flag, and the separator always follows the row.
            if (FlavorFactory.getFlavorInstance().isShowSMS) {
                smsReportButton.visibility = View.VISIBLE
                smsSeparator.visibility = View.VISIBLE
            } else {
                smsReportButton.visibility = View.GONE
                smsSeparator.visibility = View.GONE
            }
        }

        return root
    }

    /**
     * Runs again each time another screen opened from this one returns, so the status labels pick
     * up changes made there.
     */
    override fun onResume() {
        super.onResume()

        // Registered before the settings request below is sent.
        addUniqueTokenExpirationListener(this)

        doGetUserReportSettings()
    }

    /**
     * Posts an empty body to VOUCHER_LEVEL_GET and uses the returned level to show or hide the SMS
     * row and its separator.
     */
    private fun doGetVoucherLevel() {
        val command = VOUCHER_LEVEL_GET
        val jsonObject = JSONObject()

        sendRESTCommand(command
                , GlobalInfo.sToken
                , jsonObject,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

                        // The SMS row is hidden before the result is checked, so a failed command
                        // or a reply without data.level leaves SMS hidden.
                        val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                        (referencedFragment as NotificationFragment4Secure).smsReportButton.visibility = View.GONE
                        (referencedFragment as NotificationFragment4Secure).smsSeparator.visibility = View.GONE

                        if (result && responseJsonObject.has("data")) {
                            val dataJsonObject = responseJsonObject.getJSONObject("data")
                            if (dataJsonObject.has("level")) {
                                val strLevel = dataJsonObject.getString("level")
                                // An empty level string leaves the row hidden; a non-empty one is
                                // parsed as an integer and mapped through the flavor before it is
                                // compared.
                                if (strLevel.isNotEmpty()) {
                                    val level = FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(dataJsonObject.getString("level").toInt())
                                    if (FlavorFactory.getFlavorInstance() is FlavorNTactFlavor) {
                                        // The NTact flavor shows SMS only for mapped levels 2 and
                                        // 3; for example, level 4 hides it here but would show it
                                        // under the level > 1 rule below.
                                        if ((2..3).contains(level)) {
                                            (referencedFragment as NotificationFragment4Secure).smsReportButton.visibility = View.VISIBLE
                                            (referencedFragment as NotificationFragment4Secure).smsSeparator.visibility = View.VISIBLE
                                        } else {
                                            (referencedFragment as NotificationFragment4Secure).smsReportButton.visibility = View.GONE
                                            (referencedFragment as NotificationFragment4Secure).smsSeparator.visibility = View.GONE
                                        }
                                    } else {
                                        // Every other flavor shows SMS for any mapped level above
                                        // 1, so level 1 or 0 hides it.
                                        if (level > 1) {
                                            (referencedFragment as NotificationFragment4Secure).smsReportButton.visibility = View.VISIBLE
                                            (referencedFragment as NotificationFragment4Secure).smsSeparator.visibility = View.VISIBLE
                                        } else {
                                            (referencedFragment as NotificationFragment4Secure).smsReportButton.visibility = View.GONE
                                            (referencedFragment as NotificationFragment4Secure).smsSeparator.visibility = View.GONE
                                        }
                                    }
                                }
                            }
                        }

                    }
                },
                object : VolleyErrorListener(this@NotificationFragment4Secure, true, command) {
                    // Only a response body that parses as a JSON object holding both code and
                    // message gives feedback, as a toast of the message; no network response, no
                    // body, unparsable JSON or missing keys show nothing.
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        volleyError.networkResponse?.let {
                            it.data?.let { data ->
                                val rfc5424 = String(data)
                                // The body bytes are decoded as UTF-8, the Kotlin default for
                                // String(ByteArray), and read by Gson into a map; a
                                // JsonParseException yields null instead of propagating.
                                val map = try { Gson().fromJson(rfc5424, MutableMap::class.java) } catch (e: JsonParseException) { null }
                                if (map != null) {
                                    if (map.containsKey("code") && map.containsKey("message")) {
                                        val code = map["code"].toString()
                                        val message = map["message"].toString()

                                        // Code "030" and every other code take the same action and
                                        // toast the server message.
                                        when (code) {
                                            "030" -> {
                                                UIHelper.showToast(message)
                                            }
                                            else -> {
                                                UIHelper.showToast(message)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                },
                true, null
        )
    }

    /**
     * Opens a single-choice dialog (Enable, Disable) preselected from the current VDP value;
     * tapping an item only updates mNewVDPSettingValue, and nothing is sent until Apply.
     */
    private fun showVDPSettingsAlertDialog() {
        // Reset from the last fetched value, so a choice left over from a dismissed dialog is not
        // reused.
        mNewVDPSettingValue = mVDPSettingValue

        val choiceList = arrayOf(resources.getString(R.string.v2_enable), resources.getString(R.string.v2_disable))

        val alertDialog = AlertDialog.Builder(context, R.style.NotificationAlertDialogStyle_setting)
                                     .setPositiveButton(R.string.v2_apply) { _, _ -> doSetVDPNotificationReportSettings() }
                                     .setSingleChoiceItems(choiceList, mNewVDPSettingValue.toVDPNotificationSingleChoiceIndex()) { _, which ->
                                         when (which) {
                                             // Enable maps to "3" and Disable to "0"; for example,
                                             // picking Disable and then Apply sends
                                             // {"voip_level":"0"}.
                                             0 -> {
                                                 mNewVDPSettingValue = "3"
                                             }
                                             1 -> {
                                                 mNewVDPSettingValue = "0"
                                             }
                                         }
                                     }.create()

        mDialogs.add(alertDialog)

        alertDialog.show()
    }

    /**
     * Fetches all report settings with an empty body and, when the command succeeds, fills the
     * four status labels; the error handler is empty, so on failure the labels keep their previous
     * text.
     */
    fun doGetUserReportSettings() {
        sendRESTCommand(USER_REPORT_SETTINGS
                , GlobalInfo.sToken
                , JSONObject(),
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

                        val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                        if (result) {
                            // org.json getJSONObject and getString throw JSONException for missing
                            // keys, so a reply lacking data or pn_report_settings stops the
                            // updates at that point and the exception is only logged; labels
                            // already set stay set.
                            try {
                                responseJsonObject.getJSONObject("data")?.let { jsonObject ->
                                    //user pushed notification settings
                                    mPushNotificationSettings = jsonObject.getJSONObject("pn_report_settings").getString("send_pn_report")
                                    // Values other than 0, 1, 3 and 4 leave the push label
                                    // unchanged; value 1 reads as Alarm under the GX flavor and as
                                    // Burglar otherwise.
                                    when (mPushNotificationSettings) {
                                        "0" -> {
                                            mPushStatusText.setText(R.string.v2_none)
                                        }
                                        "1" -> {
                                            if(FlavorFactory.getFlavorInstance() is FlavorGXFlavor){
                                                mPushStatusText.setText(R.string.v2_alarm)
                                            }else{
                                                mPushStatusText.setText(R.string.v2_burglar)
                                            }
                                        }
                                        "3" -> mPushStatusText.setText(R.string.v2_all)
                                        "4" -> mPushStatusText.setText(R.string.v2_notification_filter_alarms_fails)
                                    }
                                    //SMS notification settings
                                    sSMS_Settings.clear()
                                    // Stored in the companion list so the parsed entries outlive
                                    // this fragment instance; each fetch replaces the list rather
                                    // than merging into it.
                                    sSMS_Settings = parseJSON(jsonObject, "sms_report_settings")
                                    // Only the first SMS entry's title is shown (none when the list
                                    // is empty).
                                    mSmshStatusText.setText(sSMS_Settings.getOrNull(0)?.mSetting)

                                    //Email notification settings
                                    val emailInfo = parseJSON(jsonObject, "email_report_settings")
                                    // Only the first email entry's title is used; an empty list
                                    // gives null, and the label is then shown empty.
                                    val sendEmailReportSetting = emailInfo.getOrNull(0)?.mSetting
                                    // Under the GX flavor a Burglar title is relabelled Alarm,
                                    // matching the push label; other flavors show the title as
                                    // parsed.
                                    mEMailStatusText.text = if(FlavorFactory.getFlavorInstance() is FlavorGXFlavor) if(sendEmailReportSetting == getString(R.string.v2_burglar)) getString(R.string.v2_alarm) else sendEmailReportSetting else sendEmailReportSetting

                                    //VDP Notification settings
                                    mVDPSettingValue = jsonObject.getJSONObject("pn_report_settings").getString("send_voip_report")
                                    // Any value other than "0", including values the dialog never
                                    // sends, reads as enabled.
                                    if (mVDPSettingValue == "0") {
                                        mVDPStatusText.setText(R.string.v2_disable)
                                    } else {
                                        mVDPStatusText.setText(R.string.v2_enable)
                                    }
                                }
                            } catch (e: JSONException) {
                                Helper.logExecptionStackTrace(e)
                            }
                        }
                    }
                },
                object : VolleyErrorListener(this@NotificationFragment4Secure, true, USER_REPORT_SETTINGS) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                },
                true, null
        )
    }

    private fun doSetPushNotificationReportSettings() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("level", mNewPushNotificationSettingsValue)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(
                USER_PUSHED
                , GlobalInfo.sToken
                , jsonObject,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

                        val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                        if (result) {
                            doGetUserReportSettings()
                        }
                    }
                },
                object : VolleyErrorListener(this@NotificationFragment4Secure, true, USER_PUSHED) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                },
                true, null
        )

    }

    /**
     * Posts the pending VDP choice to USER_PUSHED under voip_level, then fetches the settings
     * again on success so the VDP label and mVDPSettingValue reflect what the server stored.
     */
    private fun doSetVDPNotificationReportSettings() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("voip_level", mNewVDPSettingValue)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        sendRESTCommand(
                USER_PUSHED
                , GlobalInfo.sToken
                , jsonObject,
                object : VolleyResponseListener(this, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {

                        val result = checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                        if (result) {
                            doGetUserReportSettings()
                        }
                    }
                },
                object : VolleyErrorListener(this@NotificationFragment4Secure, true, USER_PUSHED) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    }
                },
                true, null
        )

    }

    /**
     * Turns the named array into ReportSettings pairs of contact and title; only
     * sms_report_settings and email_report_settings build entries, and any other name yields an
     * empty list.
     */
    fun parseJSON(data: JSONObject, arrayName: String): ArrayList<ReportSettings> {
        // initiate array list
        val list = ArrayList<ReportSettings>()
        try {
            // get JSONArray from data
            val jsonArray = data.getJSONArray(arrayName)

            // All objects are collected first, so a non-object element fails before any entry is
            // built and the list comes back empty.
            val arrayJson = ArrayList<JSONObject>()
            for (i in 0 until jsonArray.length()) {
                arrayJson.add(jsonArray.getJSONObject(i))
            }

            for (arrayObject in arrayJson) {
                // create java object from the JSONObject
                var reportSettings: ReportSettings? = null
                // Each SMS entry pairs mobile_phone with the title derived from send_sms_report.
                if (arrayName == "sms_report_settings") {
                    val phoneNumber = arrayObject.getString("mobile_phone")
                    val sendSmsReportSetting = arrayObject.getString("send_sms_report")
                    reportSettings = ReportSettings(phoneNumber, sendSmsReportSetting.toReportSettingTitle())
                } else if (arrayName == "email_report_settings") {
                    // Each email entry pairs mail_address with the title derived from
                    // send_email_report.
                    val addies = arrayObject.getString("mail_address");
                    val sendEmailReportSetting = arrayObject.getString("send_email_report");
                    reportSettings = ReportSettings(addies, sendEmailReportSetting.toReportSettingTitle())
                }

                // add java object to the list
                reportSettings?.let {
                    list.add(it)
                }
            }
        } catch (e: JSONException) {
            // A missing array or key is logged and the entries built so far are returned; for
            // example, if the third email object lacks mail_address, the first two are kept.
            Helper.logExecptionStackTrace(e)
        }
        // return ReportSettings list
        return list
    }

    /**
     * Requires the host activity to be a SingleFragmentActivity, since the cast has no fallback.
     */
    override fun onTokenExpired() {
        UIHelper.logout(activity as SingleFragmentActivity, null)
    }

    companion object {

        /**
         * Shared across instances and rewritten by each successful settings fetch.
         */
        var sSMS_Settings = ArrayList<ReportSettings>()

        fun newInstance(): NotificationFragment4Secure {
            return NotificationFragment4Secure()
        }
    }
}
