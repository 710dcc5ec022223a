/*
 * Shows and edits email report settings. It loads the panel's account list to show the signed-in
 * user's mail address and report level. For a master user it also lists the other accounts and a
 * second list of extra report addresses. Two asynchronous loads start in onCreateView, and their
 * Volley listener classes cast the fragment back and redraw only their own block. Tapping the main
 * setting or an account row opens a single-choice dialog that edits that account's JSON in place
 * and posts it on Apply, after which the account list is fetched again. Extra addresses are
 * handled in separate activities, and any return from them reloads that list.
 */
package com.garlenex.fourSecure.drawerMenu.notification

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.MyApplication
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.flavor.FlavorGXFlavor
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements TokenExpirationListener so that onResume can register it and an expired session logs
 * the user out.
 */
class Notification_Email_Report_Fragment : CommandFragment(), CommandFragment.TokenExpirationListener {
    private lateinit var mMailText: TextView
    private lateinit var mMailStatus: TextView
    private lateinit var mMailSetButton: Button
    private lateinit var mAccountBlock: View
    private lateinit var mAccountList: LinearLayout
    private lateinit var mExtraBlock: View
    private lateinit var mExtraList: LinearLayout
    private lateinit var mExtraAddButton: ImageView
    private lateinit var mExtraDeleteButton: ImageView
    /**
     * JSON object of the signed-in user's own account from the last account response. The main
     * setting dialog edits it in place, and it stays null until a response contains the user's id.
     */
    private var mMailData: JSONObject? = null
    private var requestCode: Int = 0
    /**
     * Request codes for the add/edit and remove activities. onActivityResult reloads the same way
     * whichever one returns.
     */
    internal var ADD_OK = 1
    internal var REMOVE_OK = 2
    /**
     * Extra report recipients from GET_USER_MAIL_REPORT. The list is replaced on each load and
     * passed whole to the remove activity.
     */
    private var mSettings = ArrayList<NewReportSettings>()
    /**
     * Accounts other than the signed-in user, collected only for a master user. Each row's dialog
     * edits its entry here in place.
     */
    private var mAccounts = ArrayList<JSONObject>()

    private class PanelAccountResponseListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val emailReportFragment = referencedFragment as Notification_Email_Report_Fragment
            // Only a response that passes checkCommandResponseAndShowServerErrorToast is parsed.
            // When it returns false, nothing on screen changes.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                try {
                    // PANEL_ACCOUNT_LIST answers {users:[...]}, PANEL_ACCOUNT a plain array
                    val users = responseJsonObject.optJSONObject("data")?.getJSONArray("users") ?: responseJsonObject.getJSONArray("data")
                    if (users != null) {
                        // Both the row views and the list are reset first because this listener
                        // runs again after every successful save. Without the reset, rows would
                        // pile up.
                        emailReportFragment.mAccountList.removeAllViews()
                        emailReportFragment.mAccounts!!.clear()
                        emailReportFragment.mAccounts = ArrayList()
                        val size = users.length()
                        for (i in 0 until size) {
                            val userinfo = users.getJSONObject(i)
                            if (userinfo != null) {
                                val id = userinfo.getString("id")
                                // The signed-in user's own entry fills the top section rather than
                                // the list. Every other entry goes to mAccounts, and only for a
                                // master user.
                                if (id == GlobalInfo.sUserInfo.mUserID) {
                                    emailReportFragment.mMailData = userinfo
                                    val jsonMail = userinfo.optString("mail_address", "")
                                    emailReportFragment.mMailText!!.text = jsonMail
                                    val sendMailReport = userinfo.getString("send_email_report")
                                    var settingTitle = sendMailReport.toReportSettingTitle()
                                    // On the GX flavor the burglar level is labelled as alarm,
                                    // which matches the item label the dialog offers on that
                                    // flavor.
                                    if (FlavorFactory.getFlavorInstance() is FlavorGXFlavor) {
                                        if (settingTitle == emailReportFragment.getString(R.string.v2_burglar)) {
                                            settingTitle = emailReportFragment.getString(R.string.v2_alarm)
                                        }
                                    }
                                    emailReportFragment.mMailStatus!!.text = settingTitle
                                } else {
                                    if (GlobalInfo.sIsMasterUser) {
                                        emailReportFragment.mAccounts!!.add(userinfo)
                                    }
                                }
                            }
                        }
                        // initSlaveBlock runs inside this try, so a JSONException raised while
                        // building rows is also caught and logged here.
                        if (GlobalInfo.sIsMasterUser) {
                            emailReportFragment.initSlaveBlock()
                        }
                    }
                } catch (e: JSONException) {
                    // On a parse failure, rows and text set before the failing entry stay on
                    // screen.
                    Helper.logExecptionStackTrace(e)
                }

            }
        }
    }

    /**
     * The command name given to the base class is chosen by the same flavor check as in
     * doGetPanelAccount, so it names the request actually sent.
     */
    private class PanelAccountErrorListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyErrorListener(outerclass, mShowProgressDialog, if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit) HomePortalCommands.PANEL_ACCOUNT_LIST else HomePortalCommands.PANEL_ACCOUNT) {

        /**
         * Nothing fragment-specific happens on failure; the views keep their previous content.
         */
        public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    private class UserReportSettingsResponseListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        public override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                try {

                    val emailReportFragment = referencedFragment as Notification_Email_Report_Fragment

                    emailReportFragment.mSettings!!.clear()
                    // The parsed list replaces mSettings rather than being merged, and
                    // initExtraBlock then redraws every row from it.
                    emailReportFragment.mSettings = emailReportFragment.parseJSON(responseJsonObject, "data")
                    LogUtils.d("panelapp.tag", "[Extra Email] mSettings = " + emailReportFragment.mSettings)
                    emailReportFragment.initExtraBlock()
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }

            }
        }
    }

    private class UserReportSettingsErrorListener internal constructor(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        public override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels queued requests that carry mTagString. The posts built in doSetReportSettings
        // set this tag, so their listeners do not run after the fragment pauses.
        VolleySingleton.getInstance(MyApplication.instance).requestQueue.cancelAll(mTagString)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast assumes the host is an AppCompatActivity, while a missing action bar is
        // tolerated.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar.setTitle(R.string.v2_email_setting)
        }
        val view = inflater.inflate(R.layout.fragment_settings_notification_email, container, false)
        mMailText = view.findViewById(R.id.mail_textview)
        mMailStatus = view.findViewById(R.id.mail_push_text)
        mMailSetButton = view.findViewById(R.id.mail_setting)
        mAccountBlock = view.findViewById(R.id.account_block)
        mExtraBlock = view.findViewById(R.id.extra_block)
        mAccountList = view.findViewById(R.id.slave_accounts)
        mExtraList = view.findViewById(R.id.extra_mails)
        mExtraAddButton = view.findViewById(R.id.add_group)
        mExtraDeleteButton = view.findViewById(R.id.delete_group)

        mMailSetButton!!.setOnClickListener {
            // mMailData is set only once the account response has a user whose id matches the
            // current user, so a tap before that does nothing.
            mMailData?.let { showSettingsAlertDialog(true, it) }
        }

        mExtraAddButton!!.setOnClickListener { startAddEmail() }
        mExtraDeleteButton!!.setOnClickListener { startRemoveEmail() }

        // A non-master user sees only their own address. The account and extra blocks are hidden
        // and the extra list is never loaded.
        if (!GlobalInfo.sIsMasterUser) {
            mAccountBlock!!.visibility = View.GONE
            mExtraBlock!!.visibility = View.GONE
        } else {

            // With XML version 10 the account block is hidden, though its rows are still built
            // when the account response arrives for a master user.
            if (GlobalInfo.sXML_Version == 10) {
                mAccountBlock!!.visibility = View.GONE
            } else {
                mAccountBlock!!.visibility = View.VISIBLE
            }

            mExtraBlock!!.visibility = View.VISIBLE

            // This starts before doGetPanelAccount, but the two requests may finish in either
            // order. Each listener redraws only its own block.
            doGetUserReportSettings()

            val slaveTitle = view.findViewById<TextView>(R.id.slave_title)
            slaveTitle.visibility = View.VISIBLE
            slaveTitle.setText(R.string.v2_account_list)
            val extraTitle = view.findViewById<TextView>(R.id.extra_title)
            extraTitle.visibility = View.VISIBLE
            extraTitle.setText(R.string.v2_email_extra_report_list)
        }
        val mailTitle = view.findViewById<TextView>(R.id.mail_title)
        mailTitle.visibility = View.VISIBLE
        mailTitle.setText(R.string.v2_email)

        // Runs for every user, since the top section needs the own account's mail address and
        // level.
        doGetPanelAccount()

        return view
    }

    /**
     * isMain picks the request used on Apply and whether a custom title shows the account id and
     * address. settings is the live JSON object behind the screen, so choices are written straight
     * into it.
     */
    private fun showSettingsAlertDialog(isMain: Boolean, settings: JSONObject) {
        val items = run back@{
            val result : MutableList<CharSequence> = mutableListOf()
            // XML version 6 offers only All and None. Otherwise, a non-GX flavor without
            // alarms-or-fails support gets All, Burglar, None; with that support it gets All,
            // Alarms or fails, Burglar, None.
            if (GlobalInfo.sXML_Version != 6) {
                result.add(getString(R.string.v2_all))
                if (FlavorFactory.getFlavorInstance().isSupportAlarmsOrFailsForNotifications){
                    result.add(getString(R.string.v2_notification_filter_alarms_fails))
                }
                if (FlavorFactory.getFlavorInstance() is FlavorGXFlavor) {
                    result.add(getString(R.string.v2_alarm))
                } else {
                    result.add(getString(R.string.v2_burglar))
                }
                result.add(getString(R.string.v2_none))
            } else {
                result.add(getString(R.string.v2_all))
                result.add(getString(R.string.v2_none))
            }
            return@back result.toTypedArray()
        }
        // The original level is kept so that cancelling the dialog can restore it after items have
        // been tapped.
        val check = settings.getString("send_email_report")

        val builder = AlertDialog.Builder(context, R.style.NotificationAlertDialogStyle_setting)

        if (!isMain) {
            val inflater = LayoutInflater.from(context)
            val customTitle = inflater.inflate(R.layout.dialog_notification_email_setting_custom_title, null, false)
            val accountID = customTitle.findViewById<TextView>(R.id.id_text_view)
            val emailAddress = customTitle.findViewById<TextView>(R.id.info_text_view)

            accountID.text = settings.optString("id", "")
            emailAddress.text = settings.optString("mail_address", "")
            builder.setCustomTitle(customTitle)
        }
        builder.setPositiveButton(R.string.v2_apply) { _, _ -> doSetReportSettings(isMain, settings) }
        builder.setOnCancelListener { settings.put("send_email_report", check) }
        // The pre-checked item is found by the label of the current level. If that label is not
        // among the items, indexOf gives -1 and no item starts checked.
        val dialog = builder.setSingleChoiceItems(items, items.indexOf(check.toReportSettingTitle()))
        { _, which ->
            val result = items[which].toString()
            // Each tap writes the chosen level into settings at once. Apply then sends whatever is
            // stored, while cancel puts check back.
            settings.put("send_email_report", result.toReportSettingLevel())
        }
                .create()

        // The dialog is recorded in mDialogs from the base class before it is shown.
        mDialogs.add(dialog)
        dialog.show()
    }

    private fun doGetPanelAccount() {
        var data = JSONObject()

        var command = HomePortalCommands.PANEL_ACCOUNT
        // The flavor decides which command lists the accounts, and the response listener accepts
        // either response shape.
        if (FlavorFactory.getFlavorInstance().isEnableUserAccountLimit) {
            command = HomePortalCommands.PANEL_ACCOUNT_LIST
        }

        // The same listener pair serves both commands, and the JSON body is empty.
        sendRESTCommand(
                command,
                GlobalInfo.sToken,
                data,
                PanelAccountResponseListener(this, true),
                PanelAccountErrorListener(this, true),
                true,
                null
        )
    }

    /**
     * Rebuilds the account rows from mAccounts. Each row shows the account id and a label for its
     * integer send_email_report value, and unknown values are shown as All.
     */
    private fun initSlaveBlock() {
        mAccountList!!.removeAllViews()

        var index = 0
        val userCount = mAccounts.size - 1
        for (userinfo in mAccounts)
        {

            val res = context.resources
            val displayMetrics = res.getDisplayMetrics()
            val PIXEL_FACTOR = displayMetrics.density

            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.notification_settings_list_row, null)
            // Rows are 50 dp high, converted to pixels by screen density; for example, density 2.0
            // gives 100 px.
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (50 * PIXEL_FACTOR).toInt())
            view.layoutParams = params
            mAccountList!!.addView(view)

            val accountText = view.findViewById<TextView>(R.id.value_text_view)
            accountText.text = userinfo.getString("id")

            val mailText = view.findViewById<TextView>(R.id.settings_text_view)
            // getInt throws JSONException for a non-numeric value, which the calling response
            // listener catches.
            val check = userinfo.getInt("send_email_report")
            // Report levels: 0 none, 1 burglar, 3 all, 4 alarms or fails
            when (check) {
                3 -> mailText.setText(R.string.v2_all)
                1 -> {
                    if (FlavorFactory.getFlavorInstance() is FlavorGXFlavor) {
                        mailText.setText(R.string.v2_alarm)
                    } else {
                        mailText.setText(R.string.v2_burglar)
                    }
                }
                0 -> mailText.setText(R.string.v2_none)
                4 -> {
                    mailText.setText(R.string.v2_notification_filter_alarms_fails)
                }
                else -> mailText.setText(R.string.v2_all)
            }


            // The row's dialog edits this userinfo object, the same instance held in mAccounts.
            view.setOnClickListener { showSettingsAlertDialog(false, userinfo) }
            if (index == userCount) {
                break
            }
            index++
        }
    }

    /**
     * Rebuilds the extra recipients from mSettings in the same row layout, showing each entry's
     * mValue and a level label.
     */
    private fun initExtraBlock() {
        mExtraList!!.removeAllViews()

        var index = 0
        val count = mSettings.size - 1
        for (report in mSettings)
        {

            val res = context.resources
            val displayMetrics = res.getDisplayMetrics()
            val PIXEL_FACTOR = displayMetrics.density

            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.notification_settings_list_row, null)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (50 * PIXEL_FACTOR).toInt())
            view.layoutParams = params
            mExtraList!!.addView(view)

            val accountText = view.findViewById<TextView>(R.id.value_text_view)
            accountText.text = report.mValue

            val mailText = view.findViewById<TextView>(R.id.settings_text_view)
            val check = report.mSetting!!.toInt()

            // Labels follow the same level mapping as the account rows, with unknown values shown
            // as All.
            when(check){
                3 -> mailText!!.setText(R.string.v2_all)
                1 -> {
                    if (FlavorFactory.getFlavorInstance() is FlavorGXFlavor) {
                        mailText.setText(R.string.v2_alarm)
                    } else {
                        mailText.setText(R.string.v2_burglar)
                    }
                }
                0 -> mailText!!.setText(R.string.v2_none)
                4 -> mailText!!.setText(R.string.v2_notification_filter_alarms_fails)
                else -> mailText!!.setText(R.string.v2_all)
            }

            // A tap opens the add activity with this entry as the extraMail extra.
            view.setOnClickListener { startEditEmail(report) }
            if (index == count) {
                break
            }
            index++
        }
    }

    /**
     * Sends the level the dialog stored in settings. The own account posts main_level to
     * USER_MAIL_REPORT, and another account posts user_id and send_email_report to
     * REGISTER_USER_PUT. On success the account list is reloaded so the screen shows the stored
     * values. On failure the error goes to VolleyClient with the command name, while the local
     * JSON keeps the chosen level.
     */
    private fun doSetReportSettings(isMain: Boolean, settings: JSONObject) {
        val postParameters = HashMap<String, String>()
        val check = settings.getString("send_email_report")
        if (isMain) {
            postParameters["main_level"] = check
            val postCommand = Command.makePostStringRequest(
                    HomePortalCommands.commandPrefix,
                    HomePortalCommands.USER_MAIL_REPORT,
                    GlobalInfo.sToken,
                    postParameters,
                    Response.Listener { s ->
                        doGetPanelAccount()
                    }, Response.ErrorListener { volleyError ->
                VolleyClient.handleVolleyClientError(HomePortalCommands.USER_MAIL_REPORT, volleyError)
            })
            // Tagged so that onPause cancels it.
            postCommand.tag = mTagString
            VolleySingleton.getInstance(context).addToRequestQueue(postCommand)
        } else {
            postParameters["user_id"] = settings.getString("user_id")
            postParameters["send_email_report"] = check
            val postCommand = Command.makePostStringRequest(
                    HomePortalCommands.commandPrefix,
                    HomePortalCommands.REGISTER_USER_PUT,
                    GlobalInfo.sToken,
                    postParameters,
                    Response.Listener { s ->
                        doGetPanelAccount()
                    }, Response.ErrorListener { volleyError ->
                VolleyClient.handleVolleyClientError(HomePortalCommands.REGISTER_USER_PUT, volleyError)
            })
            // Tagged so that onPause cancels it.
            postCommand.tag = mTagString
            VolleySingleton.getInstance(context).addToRequestQueue(postCommand)
        }
    }

    /**
     * Loads the extra recipients; called only from onCreateView for a master user and after
     * returning from the add, edit or remove activities.
     */
    private fun doGetUserReportSettings() {
        var data = JSONObject()

        var command = HomePortalCommands.GET_USER_MAIL_REPORT

        sendRESTCommand(
                command,
                GlobalInfo.sToken,
                data,
                UserReportSettingsResponseListener(this, true),
                UserReportSettingsErrorListener(this, true, command),
                true,
                null
        )
    }

    /**
     * Turns the array under tag into NewReportSettings built from id, name, mail_address and
     * send_email_report. An empty array gives count -1, so the range 0..-1 is empty and an empty
     * list comes back.
     */
    private fun parseJSON(data: JSONObject, tag: String): ArrayList<NewReportSettings> {
        val result = ArrayList<NewReportSettings>()

        try {
            val array = data.getJSONArray(tag)
            var index = 0
            val count = array.length() - 1

            for (i in 0..count) {
                val detail = array.getJSONObject(index)

                val userId = detail.getString("id")
                val userName = detail.getString("name")
                val emailAddress = detail.getString("mail_address")
                val setting = detail.getString("send_email_report")
                val report = NewReportSettings(userId, userName, emailAddress, setting)

                result.add(report)
                if (index == count) {
                    break
                }
                index++
            }

        } catch (e: JSONException) {
            // A missing key or wrong type ends parsing, but entries read before it are still
            // returned. For example, a bad third entry yields a two-element list.
            Helper.logExecptionStackTrace(e)
        }


        return result
    }

    private fun startAddEmail() {
        val intent = Intent(activity, Notification_Email_Add_Activity::class.java)
        requestCode = ADD_OK
        startActivityForResult(intent, requestCode)
    }

    private fun startEditEmail(report: NewReportSettings) {
        val intent = Intent(activity, Notification_Email_Add_Activity::class.java)
        intent.putExtra("extraMail", report)
        // Uses the same request code as adding, and the result handling does not tell the two
        // apart.
        requestCode = ADD_OK
        startActivityForResult(intent, requestCode)
    }

    private fun startRemoveEmail() {
        val intent = Intent(activity, Notification_Email_Remove_Activity::class.java)
        // The whole current list is handed over so the remove activity has every entry to choose
        // from.
        intent.putExtra("settings", mSettings)
        requestCode = REMOVE_OK
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads the extra recipients after any return, whatever the request or result code,
        // including a cancelled one.
        doGetUserReportSettings()
    }

    override fun onResume() {
        super.onResume()
        // The listener is added again on every resume through the base class's unique-add method.
        CommandFragment.addUniqueTokenExpirationListener(this)
    }

    override fun onTokenExpired() {
        // The cast requires the host activity to be a SingleFragmentActivity.
        UIHelper.logout((activity as SingleFragmentActivity), null);
    }

    companion object {

        /**
         * Takes no arguments; the screen's data is loaded from the server in onCreateView.
         */
        fun newInstance(): Notification_Email_Report_Fragment {
            return Notification_Email_Report_Fragment()
        }
    }
}
