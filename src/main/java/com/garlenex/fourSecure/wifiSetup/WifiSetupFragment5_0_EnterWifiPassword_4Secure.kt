/*
 * Collects the password for a chosen access point and drives the device through joining it. The
 * sequence is a connect command, then a save command, then either the naming step or a reset
 * command followed by the finished step, chosen by the activity's entry source. A shared overlay
 * fragment is shown while commands run and hidden on failure. Every command goes through one
 * tagged Volley client, so onPause can cancel all of them at once. Connect failures are retried on
 * a handler up to a limit before a retry/cancel dialog opens, while save failures open that dialog
 * at once.
 */
package com.garlenex.fourSecure.wifiSetup

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.VDPCommands
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity.ENTER_SOURCE

import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment5_0_EnterWifiPassword_4Secure : CommandFragment() {

    private lateinit var mSelectedAP: TextView
    private lateinit var mPasswordEditText: EditText
    private lateinit var mNextButton: Button
    private lateinit var mVolleyClient: VolleyClient

    /**
     * Supplies ssid, authMode, encryptType and, for custom networks, the password to both command
     * bodies; each is cast with as String, so these fields must be non-null when a command is
     * built.
     */
    private lateinit var mWifiAP: WifiAP

    /**
     * When true, the password comes from mWifiAP.wifipassword instead of the text field, the run
     * starts as soon as the view is created, and the dialog's cancel returns to previousFragment.
     */
    private var mCustomWifi = false
    /**
     * Counts delayed connect retries in the current run; it is zeroed only when the limit is
     * reached, just before the failure dialog.
     */
    private var mRetryCount = 0
    private var mPreviousFragment : Fragment? = null
    private val mRetryHandler = Handler()
    /**
     * Set in onPause when a run was interrupted; read and cleared in onResume.
     */
    private var mResumeConnect = false

    private lateinit var mWaitingCursorFragment: WifiSetupFragment3_VDPScan

    private val WIRELESS_CONNECT_DELAY_TIME =  5000L
    /**
     * With a 5000 ms delay and a limit of 5, a device that never answers with result 1 gets the
     * first send plus 5 retries, 6 sends in all, each at least 5 s apart, before the dialog shows.
     */
    private val WIRELESS_CONNECT_RETRY_LIMIT = 5

    companion object {
        fun newInstance(): WifiSetupFragment5_0_EnterWifiPassword_4Secure {
            return WifiSetupFragment5_0_EnterWifiPassword_4Secure()
        }
    }

    /**
     * wifiAP must be set before onCreateView, which reads mWifiAP; otherwise the lateinit
     * access throws.
     */
    var wifiAP: WifiAP
        get() = mWifiAP
        set(wifiAP) { this.mWifiAP = wifiAP }

    var customWifi: Boolean
        get() = mCustomWifi
        set(customwifi) { this.mCustomWifi = customwifi }

    /**
     * The previous fragment of the wifi select wizard for back button behavior
     */
    var previousFragment: Fragment?
        get() = mPreviousFragment
        set(previousFragment) { this.mPreviousFragment = previousFragment }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Overrides queuing so every request from this page carries the tag that onPause cancels
        // by, and skips Volley's cache so each command reaches the device.
        mVolleyClient = object : VolleyClient(context){
            override fun <T> addToRequestQueue(req: Request<T>) {
                // set default timeout to 15s
                req.retryPolicy = DefaultRetryPolicy(15000, 3, 1.0f)
                req.setShouldCache(false)
                req.tag = mTagString

                // Add the request to the requestQueue
                requestQueue.add(req)
            }
        }

        // A view created again (back from the next step) reuses the overlay that is still added.
        val addedWaitingCursor = requireActivity().supportFragmentManager.fragments
                .filterIsInstance<WifiSetupFragment3_VDPScan>().firstOrNull()
        mWaitingCursorFragment = addedWaitingCursor ?: WifiSetupFragment3_VDPScan()
        // These settings are assigned again on every view creation, whether the overlay is reused
        // or new.
        mWaitingCursorFragment.doOperation = false
        mWaitingCursorFragment.description = getString(R.string.v2_wifi_wizard_device_connect_to_wifi_loading_message)
        // The waiting overlay is added hidden, once, and later only shown or hidden so it can sit
        // over this page.
        if (addedWaitingCursor == null) requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, mWaitingCursorFragment)
                .hide(mWaitingCursorFragment)
                .commit()

        val rootView = inflater.inflate(R.layout.fragment_wifi_setup5, container, false)
        mNextButton = rootView.findViewById(R.id.next_button)
        // The button starts enabled even with an empty field; the watcher below changes it only
        // after the first edit.
        mNextButton.isEnabled = true
        val backButton = rootView.findViewById<Button>(R.id.back_button)
        mSelectedAP = rootView.findViewById(R.id.selected_wifi_name)
        mPasswordEditText = rootView.findViewById(R.id.password_text_field)
        val stepdots = rootView.findViewById<CircleIndicator>(R.id.steps_indicator)
        setStepDotsCount(stepdots)

        // Appends the SSID to the label text from the layout; a recreated view inflates a fresh
        // label, so the name is not appended twice.
        mSelectedAP.text = mSelectedAP.text.toString()+ " " + mWifiAP.ssid

        mNextButton.setOnClickListener {
            UIHelper.hideSoftKeyboard(requireActivity())
            // The overlay is shown before the command is queued, so it covers the page for the
            // whole run, including delayed retries.
            showWaitingCursorFragment()
            doSetVDPWifiPassword()
        }
        backButton.setOnClickListener {
            // With no previousFragment set, back does nothing.
            if (mPreviousFragment != null) {
                UIHelper.replaceFragmentWithAnimationBack(activity as SingleFragmentActivity, mPreviousFragment!!)
            }
        }

        mPasswordEditText.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Next stays enabled only while the field holds at least one character.
                mNextButton.isEnabled = s.isNotEmpty()
            }

            override fun afterTextChanged(s: Editable) {

            }

        })

        // A custom network already carries its password, so the run starts without waiting for
        // Next; because onCreateView runs again when the view is recreated, this send repeats then
        // too.
        if (mCustomWifi){
            showWaitingCursorFragment()
            doSetVDPWifiPassword()
        }

        return rootView
    }

    /**
     * Cancels queued requests when the page pauses, so no response handler runs against a paused
     * fragment. A run still waiting under the overlay is sent again on resume, unless the page is
     * leaving.
     */
    override fun onPause() {
        super.onPause()
        mResumeConnect = !isRemoving && !mWaitingCursorFragment.isHidden
        // Removing the handler's callbacks drops a pending delayed retry; the retry count is kept,
        // so a resumed run continues against the same limit.
        mRetryHandler.removeCallbacksAndMessages(null)
        mVolleyClient.cancelAllRequests(mTagString)
    }

    override fun onResume() {
        super.onResume()
        if (mResumeConnect) {
            mResumeConnect = false
            // This resends the connect command, whichever command the interrupted run had reached.
            doSetVDPWifiPassword()
        }
    }

    private fun doSetVDPWifiPassword(){
        // The connect and save commands build this same body; ip_way and default_key_id are fixed
        // strings, and wpapsk and key carry the same password.
        val param = HashMap<String, String>()

        param["ip_way"] = "2"
        param["ssid"] = mWifiAP.ssid as String
        param["auth_mode"] = mWifiAP.authMode as String
        param["encryp_type"] = mWifiAP.encryptType as String
        param["default_key_id"] = "0"

        if(mCustomWifi){
            param["wpapsk"] = mWifiAP.wifipassword as String
            param["key"] = mWifiAP.wifipassword as String
        }else{
            param["wpapsk"] = mPasswordEditText.text.toString()
            param["key"] = mPasswordEditText.text.toString()
        }

        // Set wireless network setup
        val VDPCommand = Command.makePostStringRequest(
                WifiSetupActivity.vdpCommandPrefix,
                VDPCommands.ACTION_WIRELESS_CONNECT,
                null,
                param,
                { response ->
                    LogUtils.d("climax.4secure", "Command response: $response")
                    try {
                        val responseObj = JSONObject(response)
                        // Only a result of 1 counts as connected; any other value, or unparsable
                        // JSON, is retried.
                        if (responseObj.getInt("result") == 1) {
                            //connected
                            doSaveVDPCondition()
                            LogUtils.i("climax.4secure", "[VDP_WIRELESS_SETUP] set wifi config succeeded")
                        }else{
                            retryWirelessConnection()
                        }
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                        retryWirelessConnection()
                    }

                },
                { retryWirelessConnection() })
        // Network errors and timeouts, after Volley's own retries under the policy set above,
        // reach the error lambda and take the same retry path as a non-1 result.
        mVolleyClient.addToRequestQueue(VDPCommand)

    }

    private fun retryWirelessConnection(){

        // try to connect to VDP wifi again
        if(mRetryCount < WIRELESS_CONNECT_RETRY_LIMIT){
            // The retry handler is built with the fragment on the main thread. onPause drops a
            // pending retry, and onResume sends the request again.
            mRetryHandler.postDelayed({
                // The count rises only when a delayed retry actually fires, so a retry dropped in
                // onPause is not counted.
                mRetryCount++
                doSetVDPWifiPassword()
                LogUtils.d("climax.4secure", "[VDP_WIRELESS_SETUP] Retry counts = " + mRetryCount)
            }, WIRELESS_CONNECT_DELAY_TIME)
        }else{
            // Zeroing here lets a retry from the dialog start with the full set of attempts.
            mRetryCount = 0
            failToConnectToWifiAP()
        }

    }

    private fun failToConnectToWifiAP(){
        // Reached from the connect path once retries run out, and from the save and reset-less
        // paths on their first failure.
        hideWaitingCursorFragment()
        val errorMessage = getString(R.string.v2_wifi_wizard_device_connect_to_wifi_error)
        DialogUtils.showCommonDialog(context,
                null,
                getString(R.string.v2_retry),
                getString(R.string.v2_cancel),
                    errorMessage,
                    {
                        // Retry starts a new run from the connect command, even when the failure
                        // came from the save command.
                        showWaitingCursorFragment()
                        doSetVDPWifiPassword()
                    },
                    {
                        // Clearing the field fires the watcher, which disables Next; only for a
                        // custom network does cancel also go back a step.
                        mPasswordEditText.setText("")

                        if(mCustomWifi){
                            if (mPreviousFragment != null) {
                                UIHelper.replaceFragmentWithAnimationBack(activity as SingleFragmentActivity, mPreviousFragment!!)
                            }
                        }
                    })
    }

    /**
     * Sent only after the connect command returns result 1, with the same body; its failures are
     * not retried and open the dialog at once.
     */
    private fun doSaveVDPCondition() {
        // Set wireless network setup
        val param = HashMap<String, String>()

        param["ip_way"] = "2"
        param["ssid"] = mWifiAP.ssid as String
        param["auth_mode"] = mWifiAP.authMode as String
        param["encryp_type"] = mWifiAP.encryptType as String
        param["default_key_id"] = "0"

        if(mCustomWifi){
            param["wpapsk"] = mWifiAP.wifipassword as String
            param["key"] = mWifiAP.wifipassword as String
        }else{
            param["wpapsk"] = mPasswordEditText.text.toString()
            param["key"] = mPasswordEditText.text.toString()
        }

        val command = Command.makePostStringRequest(
                WifiSetupActivity.vdpCommandPrefix,
                VDPCommands.ACTION_WIRELESS_POST,
                null,
                param,
                { response ->
                    LogUtils.d("climax.4secure", "Command response: $response")
                    try {
                        val responseObj = JSONObject(response)
                        if (responseObj.getInt("result") == 1) {
                            // connected to wireless AP
                            when ((activity as WifiSetupActivity).mSource) {
                                ENTER_SOURCE.CAMTAB,ENTER_SOURCE.CAMEDIT_VDP_A1,ENTER_SOURCE.CAMEDIT_VDP3-> {
                                    UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity,
                                            WifiSetupFragment5_5_EnterDeviceName.newInstance())
                                }
                                // A source outside both lists matches else, which leaves the
                                // overlay shown and the page in place.
                                ENTER_SOURCE.LOGIN,ENTER_SOURCE.CAMEDIT_R1,ENTER_SOURCE.CAMEDIT_R3-> doResetVDP()
                                else -> {}
                            }

                        } else {
                            failToConnectToWifiAP()
                        }
                    } catch (e: JSONException) {
                        Helper.logExecptionStackTrace(e)
                        failToConnectToWifiAP()
                    }
                },
                { error ->
                    VolleyClient.handleVolleyClientError(VDPCommands.ACTION_WIRELESS_POST, error)
                    failToConnectToWifiAP()
                })
        mVolleyClient.addToRequestQueue(command)
    }


    private fun showWaitingCursorFragment(){
        // commit() schedules the fade transaction on the main thread instead of applying it
        // immediately.
        requireActivity().supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .show(mWaitingCursorFragment)
                .commit()
    }

    private fun hideWaitingCursorFragment(){
        requireActivity().supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .hide(mWaitingCursorFragment)
                .commit()
    }

    private fun doResetVDP() {
        // Unlike the string POSTs above, this uses the JSON command request with an empty body;
        // its listeners get the fragment back as referencedFragment.
        val VDPCommand = Command.makeCommandRequest(
                WifiSetupActivity.vdpCommandPrefix,
                VDPCommands.ACTION_RESET,
                null,
                JSONObject(), object : VolleyResponseListener(this@WifiSetupFragment5_0_EnterWifiPassword_4Secure, false) {
            public override fun onResponseExecute(response: JSONObject, referencedFragment: CommandFragment) {
                LogUtils.d("climax.4secure", "Command response: $response")
                val referencedUiFragment = referencedFragment as WifiSetupFragment5_0_EnterWifiPassword_4Secure
                // Hidden before the finished step replaces it, as on the naming step.
                referencedUiFragment.hideWaitingCursorFragment()
                try {
                    // A result other than 1 only hides the overlay: no dialog opens and the page
                    // stays.
                    if (response.getInt("result") == 1) {
                        LogUtils.i("climax.4secure", "[VDP_WIRELESS_SETUP] reset VDP succeeded")
                        UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity,
                                WifiSetupFragment6_Finished.newInstance())
                    }
                } catch (e: JSONException) {
                    Helper.logExecptionStackTrace(e)
                }
            }
        }, object : VolleyErrorListener(this@WifiSetupFragment5_0_EnterWifiPassword_4Secure, false, VDPCommands.ACTION_RESET) {
            // An error likewise only hides the overlay and leaves the user on this page.
            public override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
                val referencedUiFragment = referencedFragment as WifiSetupFragment5_0_EnterWifiPassword_4Secure
                referencedUiFragment.hideWaitingCursorFragment()
            }
        })
        mVolleyClient.addToRequestQueue(VDPCommand)
    }

    /**
     * Decide the count of step dots
     *
     * @param stepdots the step dots view need to be modify
     */
    private fun setStepDotsCount(stepdots: CircleIndicator){
        // Example: with AppType._4Both and an sXML_Version of 5, the indicator shows 6 dots with
        // index 3 current; the other app type gets one dot fewer and index 2, and version 6 drops
        // one more dot in either case.
        if (AppType.current == AppType._4Both){
            if (GlobalInfo.sXML_Version != 6){
                stepdots.count = 6
                stepdots.setCurrent(3)
            } else{
                stepdots.count = 5
                stepdots.setCurrent(3)
            }
        }else{
            if (GlobalInfo.sXML_Version != 6){
                stepdots.count = 5
                stepdots.setCurrent(2)
            } else{
                stepdots.count = 4
                stepdots.setCurrent(2)
            }
        }
    }
}
