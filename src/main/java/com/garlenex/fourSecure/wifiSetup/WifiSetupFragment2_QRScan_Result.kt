/*
 * Collects a device serial and a safety code, either prefilled from a QRCodeDahuaData argument or
 * typed in, and keeps OK enabled only while both are non-blank. On OK the setup type in GlobalInfo
 * picks the flow. HV and EZ go straight to Hikvision registration. Every other type first asks the
 * server whether the Dahua device is online, then either registers it or moves to the route
 * selection screen carrying mDahuaData. Dahua registration can reschedule itself through
 * mRetryHandler, mRetryRunnable and the shared mRetryCount, and onDestroyView cancels any pending
 * retry. Failures end in showAlertDialog or DialogUtils dialogs.
 */
package com.garlenex.fourSecure.wifiSetup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.models.OnvifDeviceInfo
import com.garlenex.fourSecure.wifiSetup.dahuaBusiness.Business
import com.garlenex.fourSecure.wifiSetup.hikvision.HikBusiness
import com.garlenex.fourSecure.wifiSetup.hikvision.HikWifiSetupViewModel
import com.garlenex.fourSecure.wifiSetup.onvif.WifiSetupFragment0_3_OnvifIPCamEdit
import com.google.gson.Gson

import org.json.JSONObject

/**
 * Screen shown after a QR scan or manual entry. It collects a serial number and a safety code, and
 * enables OK only when both are non-blank. HV and EZ setups register a Hikvision device; any
 * other type first asks whether the Dahua device is online.
 */
class WifiSetupFragment2_QRScan_Result : CommandFragment() {
    /**
     * Created in onCreateView with this fragment; the online check and both registration requests
     * are sent through it.
     */
    private lateinit var mApiCommandSender: ApiCommandSender

    /**
     * Shows the serial taken from the argument. onResume copies its text back into mSNcode, and it
     * is hidden when there are no arguments.
     */
    private lateinit var mSNTextView: TextView

    /**
     * Its enabled state is set only by checkSNSCisEmpty.
     */
    private lateinit var mOKButton: Button

    /**
     * temp variable of SN and safety code
     */
    private var mSNcode: String = ""
    /**
     * Mirrors the safety code field. It starts empty, so OK stays disabled until a code is entered
     * or prefilled.
     */
    private var mSafetyCode: String = ""

    /**
     * Dahua camera QRCode JSON data
     */
    private lateinit var mDahuaData: QRCodeDahuaData
    /**
     * Counts delayed registration retries that were actually sent and is compared with
     * DAHUA_REGISTER_RESULT_RETRY_LIMIT. It is reset to 0 only when the limit is reached, which
     * gives at most three register attempts per cycle: the first one plus two retries.
     */
    private var mRetryCount: Int = 0

    /**
     * A pending post is removed in onDestroyView, so a retry cannot run after the view is gone.
     */
    private val mRetryHandler = Handler()

    /**
     * Reads mDahuaData when it runs, not when it is scheduled. It therefore resends the serial and
     * code stored at the last OK click.
     */
    private val mRetryRunnable = Runnable {
        // Incremented before the request is sent, so the limit check in retryRegisterDahuaDevice
        // sees the attempt even if its response arrives late.
        mRetryCount++
        doRegisterDahuaDevice(mDahuaData.deviceID, mDahuaData.scCode)
        LogUtils.d("climax.4secure", "[WifiSetupFragment2_QRScan_Result] Retry counts = $mRetryCount")
    }

    companion object {
        /**
         * Bundle key for the serializable QRCodeDahuaData. It is read here from the arguments and
         * written again when moving to the route selection screen.
         */
        const val KEY_QRCODE_DATA = "key_qrcode_data"
        /**
         * With 2, the first two DV1007 replies schedule retries (count 0→1, then 1→2), and the
         * third shows the lost-connection dialog.
         */
        const val DAHUA_REGISTER_RESULT_RETRY_LIMIT = 2
        /**
         * 20,000 ms per retry, so two retries add 40 seconds of waiting before the final dialog.
         */
        const val DAHUA_REGISTER_RESULT_DELAY_TIME = 1000L * 20 // 20 secs

        /**
         * Returns a fragment with no arguments. The caller must set arguments under
         * KEY_QRCODE_DATA to get a prefilled serial; without them the serial text view is hidden
         * and the user types the serial.
         */
        fun newInstance(): WifiSetupFragment2_QRScan_Result {
            return WifiSetupFragment2_QRScan_Result()
        }
    }

    /**
     * Built from the online-check response for each channel; the list is only written to the log.
     */
    data class ChannelInfo(
        val channelID: String,
        val isOnline: Boolean
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_wifi_setup2_qrscan_result,
            container,
            false
        )

        /**
         * Hidden when the argument carries a device ID, so the serial cannot be edited in that
         * case.
         */
        val snEditText = rootView.findViewById<EditText>(R.id.sn_editText)

        mSNTextView = rootView.findViewById(R.id.sn_textView)
        val verifyCodeTextView = rootView.findViewById<TextView>(R.id.verify_code_text_view)
        /**
         * HV setup asks for a verification code and shows it as plain text. Other types ask for a
         * password and mask it.
         */
        verifyCodeTextView.text = if (GlobalInfo.sWifiSetupType != Constants.WIFI_SETUP_ITEM_HV)
            getString(R.string.v2_pw) else getString(R.string.v2_verification_code)
        val sccodeEditText = rootView.findViewById<EditText>(R.id.sccode_editText)
        /**
         * HV keeps the code readable while it is typed; other types mask it.
         */
        sccodeEditText.inputType = if (GlobalInfo.sWifiSetupType == Constants.WIFI_SETUP_ITEM_HV) {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        mOKButton = rootView.findViewById(R.id.ok_button)
        mApiCommandSender = ApiCommandSender(this)

        /**
         * The cast throws if the arguments lack KEY_QRCODE_DATA or hold another type under it.
         */
        if (arguments != null) {
            mDahuaData = requireArguments().getSerializable(KEY_QRCODE_DATA) as QRCodeDahuaData
            // An empty device ID leaves the edit field visible and mSNcode empty, so the user must
            // type the serial.
            if (mDahuaData.deviceID != "") {
                snEditText.visibility = View.GONE
                mSNTextView.text = mDahuaData.deviceID
                mSNcode = mDahuaData.deviceID
            }
            // The field is filled before the watchers are attached, so no watcher fires here and
            // mSafetyCode is set by hand on the next line.
            sccodeEditText.setText(mDahuaData.scCode)
            mSafetyCode = mDahuaData.scCode
            // For example, deviceID "ABC" with scCode "" leaves OK disabled until a code is typed.
            checkSNSCisEmpty()
        } else {
            mSNTextView.visibility = View.GONE
        }

        /**
         * All three callbacks re-check, but only afterTextChanged stores the new text. The earlier
         * calls work on the previous value, and the last call gives the final button state.
         */
        snEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                checkSNSCisEmpty()
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                checkSNSCisEmpty()
            }

            override fun afterTextChanged(p0: Editable?) {
                mSNcode = snEditText.text.toString()
                checkSNSCisEmpty()
            }
        })

        sccodeEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                checkSNSCisEmpty()
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                checkSNSCisEmpty()
            }

            override fun afterTextChanged(p0: Editable?) {
                mSafetyCode = sccodeEditText.text.toString()
                checkSNSCisEmpty()
            }
        })

        /**
         * Rebuilds mDahuaData from mSNcode and the current safety field, replacing the argument
         * object. Later steps, including the route screen and retries, therefore use what is shown
         * on screen.
         */
        mOKButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Re-checks the serial even though the button is normally disabled while it is
                // blank.
                if (mSNcode.isNotEmpty() && mSNcode.trim() != "") {
                    mDahuaData = QRCodeDahuaData(
                        mSNcode,
                        sccodeEditText.text.toString()
                    )
                    if (GlobalInfo.sWifiSetupType == Constants.WIFI_SETUP_ITEM_HV ||
                        GlobalInfo.sWifiSetupType == Constants.WIFI_SETUP_ITEM_EZ
                    ) {
                        doRegisterHikvisionDevice(mDahuaData.deviceID, mDahuaData.scCode)
                    } else {
                        // mSNcode is the same value just stored as mDahuaData.deviceID.
                        doGetDahuaDeviceOnline(mSNcode)
                    }
                }
            }
        })

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Restores mSNcode from the serial text view when it holds non-blank text. Otherwise the
        // value kept by the edit field watcher stays.
        if (mSNTextView.text.length > 0 && mSNTextView.text.toString().trim() != "") {
            mSNcode = mSNTextView.text.toString()
        }
        checkSNSCisEmpty()
    }

    override fun onDestroyView() {
        // Removed before the view is torn down, so a delayed retry cannot send a request or open a
        // dialog for a destroyed view.
        mRetryHandler.removeCallbacks(mRetryRunnable)
        super.onDestroyView()
    }

    /**
     * Blank means empty or whitespace only. For example, a serial of "  " with code "1234" leaves
     * OK disabled.
     */
    private fun checkSNSCisEmpty() {
        var isSNCodeOK = false
        var isSCCodeOK = false

        if (mSNcode.isNotEmpty() && mSNcode.trim() != "") {
            isSNCodeOK = true
        }

        if (mSafetyCode.isNotEmpty() && mSafetyCode.trim() != "") {
            isSCCodeOK = true
        }

        mOKButton.isEnabled = (isSNCodeOK && isSCCodeOK)
    }

    /**
     * Sends the Dahua registration. Success moves to the finished screen. A failure in the
     * response body either shows a dialog, schedules a retry, or falls back to the route selection
     * screen. It is called from the online-check success path and from mRetryRunnable.
     */
    private fun doRegisterDahuaDevice(deviceID: String, safetyCode: String) {
        val listener = object : ApiCommandSender.OnSendCommandListener {
            override fun onPreExecute() {

            }

            override fun onResponse(
                responseJsonObject: JSONObject,
                referencedFragment: CommandFragment
            ) {
                // A true result is treated as success and opens the finished screen under the
                // ONVIF success tag.
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    UIHelper.replaceFragmentWithAnimationNext(
                        activity as SingleFragmentActivity,
                        WifiSetupFragment6_Finished.newInstance(),
                        WifiSetupActivity.TAG_WIFISETUPFRAGMENT_ONVIF_SUCCESS
                    )
                } else {
                    val currentFragment: CommandFragment
                    // optString gives an empty string for a missing key, so a reply without "code"
                    // lands in the else branch and opens route selection.
                    val errorCode = responseJsonObject.optString("code")
                    val errorMessage = responseJsonObject.optString("message")
                    when (errorCode) {
                        "022" -> showAlertDialog(getString(R.string.v2_wifi_wizard_sn_used))
                        "503" -> {
                            // Under "503", the message DV1007 schedules a delayed retry instead of
                            // a dialog.
                            if (errorMessage == "DV1007") {
                                retryRegisterDahuaDevice()
                            } else {
                                // Falls back to the generic text when Business has no instance or
                                // the mapping returns null.
                                val error =
                                    Business.getInstance()?.getDahuaErrorCodeMessage(errorMessage)
                                        ?: getString(R.string.v2_mg_could_not_connect)

                                showAlertDialog(error)
                            }
                        }
                        else -> {
                            // Any other code continues to route selection with the current
                            // mDahuaData, so the next screen gets the same serial and code.
                            currentFragment = WifiSetupFragment3_Dahua_SelectRoute.newInstance()
                            val args = Bundle()
                            args.putSerializable(KEY_QRCODE_DATA, mDahuaData)
                            currentFragment.arguments = args

                            UIHelper.replaceFragmentWithAnimationNext(
                                activity as SingleFragmentActivity,
                                currentFragment
                            )
                        }
                    }
                }
            }

            override fun onErrorResponse(
                volleyError: VolleyError,
                referencedFragment: CommandFragment,
                command: String
            ) {
                val networkResponse = volleyError.networkResponse

                // Checked before networkResponse. The timeout text is passed through the Dahua
                // mapping first, with the generic timeout text as fallback.
                if (volleyError is TimeoutError) {
                    // trans. timeout
                    val error =
                        Business.getInstance()
                            ?.getDahuaErrorCodeMessage(getString(R.string.v2_setting_panel_report_end_condition_timeout))
                            ?: getString(R.string.v2_mg_action_timeout)

                    showAlertDialog(error)
                } else if (networkResponse != null) {
                    val statusCode = networkResponse.statusCode
                    volleyError.message
                    val responseData = networkResponse.data
                    // Only bodies of responses below 500 are parsed for code and message. 5xx
                    // responses or empty bodies go to the generic HTTP handler. A parse failure is
                    // only printed, and no dialog appears.
                    if (responseData != null && statusCode < 500) {
                        var body: String
                        try {
                            // The body is decoded as UTF-8 and parsed by Gson into a Map. A null
                            // result skips all dialogs.
                            body = volleyError.networkResponse.data.toString(Charsets.UTF_8)
                            LogUtils.d(
                                "climax.4secure",
                                "[CommandFragment][sendCommand] body = $body"
                            )
                            val gson = Gson()
                            val bodyJson = gson.fromJson(body, Map::class.java)
                            if (bodyJson != null) {
                                LogUtils.d(
                                    "climax.4secure",
                                    "[CommandFragment][sendCommand] body json = $bodyJson"
                                )
                                if (bodyJson.containsKey("code")) {
                                    // A numeric code is read as a whole number, and a missing
                                    // "message" is read as an empty reason.
                                    val code = ErrorHandler.codeText(bodyJson["code"])
                                    val errorMessage = bodyJson["message"] as? String ?: ""

                                    // On this HTTP error path, "004" has its own dialog and every
                                    // other code, including "503", goes to the DV1007 check.
                                    // Unlike onResponse, it never falls through to route
                                    // selection.
                                    when (code) {
                                        "022" -> showAlertDialog(getString(R.string.v2_wifi_wizard_sn_used))
                                        "004" -> showAlertDialog(getString(R.string.v2_mg_cm_lost_connection_message))
                                        else -> {
                                            if (errorMessage == "DV1007") {
                                                // Shares mRetryCount with the onResponse path, so
                                                // DV1007 replies from both paths count toward the
                                                // same limit.
                                                retryRegisterDahuaDevice()
                                            } else {
                                                val error =
                                                    Business.getInstance()
                                                        ?.getDahuaErrorCodeMessage(errorMessage)
                                                        ?: getString(R.string.v2_mg_could_not_connect)

                                                showAlertDialog(error)
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // Covers 5xx statuses and responses without a body.
                        VolleyErrorListener.handleHTTPErrorCode(statusCode)
                    }
                }

            }
        }

        mApiCommandSender.doRegisterDahuaDevice(deviceID, safetyCode, true, listener)
    }

    /**
     * Asks whether the Dahua device is online. Online leads to registration. Offline goes to route
     * selection. Error replies show the Dahua-mapped or generic connection message.
     */
    private fun doGetDahuaDeviceOnline(deviceID: String) {
        val listener = object : ApiCommandSender.OnSendCommandListener {
            override fun onPreExecute() {
            }

            override fun onResponse(
                responseJsonObject: JSONObject,
                referencedFragment: CommandFragment
            ) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // getJSONObject and getJSONArray throw if "data" or "channels" is missing,
                    // unlike the optString reads.
                    val dataJsonObject = responseJsonObject.getJSONObject("data")
                    val dahuaIsOnlineString = dataJsonObject.optString("onLine")
                    // The "onLine" string is turned into a Boolean by toCheckEnable; a missing key
                    // passes an empty string.
                    val isDahuaOnline = dahuaIsOnlineString.toCheckEnable()
                    val channelsJSONArray = dataJsonObject.getJSONArray("channels")
                    val channelsInfo = ArrayList<ChannelInfo>()
                    // Each array entry becomes a ChannelInfo. The device-level flag alone decides
                    // the branch below.
                    for (i in 0 until channelsJSONArray.length()) {
                        val channelObject = channelsJSONArray.getJSONObject(i)
                        val channelID = channelObject.optString("channelId")
                        val channelIsOnlineString = channelObject.optString("onLine")
                        val channelIsConnected = channelIsOnlineString.toCheckEnable()
                        channelsInfo.add(
                            ChannelInfo(
                                channelID,
                                channelIsConnected
                            )
                        )
                    }

                    LogUtils.d(
                        "[WifiSetupFragment2][qrscan]",
                        channelsInfo.toString()
                    )

                    // Registers with mDahuaData as built at the OK click, which holds the same
                    // serial passed to this check.
                    if (isDahuaOnline) {
                        // GUI flow
                        doRegisterDahuaDevice(mDahuaData.deviceID, mDahuaData.scCode)
                    } else {
                        // GUI flow
                        val currentFragment: CommandFragment = WifiSetupFragment3_Dahua_SelectRoute.newInstance()
                        // The route screen receives the same QRCodeDahuaData under
                        // KEY_QRCODE_DATA.
                        val args = Bundle()
                        args.putSerializable(KEY_QRCODE_DATA, mDahuaData)
                        currentFragment.arguments = args
                        UIHelper.replaceFragmentWithAnimationNext(
                            activity as SingleFragmentActivity,
                            currentFragment
                        )
                    }
                } else {
                    // Any code other than "503", including a missing one, gets the generic
                    // connection dialog.
                    val errorCode = responseJsonObject.optString("code")
                    val errorMessage = responseJsonObject.optString("message")
                    when (errorCode) {
                        "503" -> {
                            val error =
                                Business.getInstance()?.getDahuaErrorCodeMessage(errorMessage)
                                    ?: getString(R.string.v2_mg_could_not_connect)

                            showAlertDialog(error)
                        }
                        else -> {
                            showAlertDialog(getString(R.string.v2_mg_could_not_connect))
                        }
                    }
                }
            }

            override fun onErrorResponse(
                volleyError: VolleyError,
                referencedFragment: CommandFragment,
                command: String
            ) {
                // There is no separate timeout branch here; only errors carrying a network
                // response are examined.
                val networkResponse = volleyError.networkResponse

                if (networkResponse != null) {
                    val statusCode = networkResponse.statusCode
                    volleyError.message
                    val responseData = networkResponse.data
                    // Same parsing rules as in registration: only sub-500 responses with a body
                    // are read for code and message.
                    if (responseData != null && statusCode < 500) {
                        var body: String
                        try {
                            body = volleyError.networkResponse.data.toString(Charsets.UTF_8)
                            LogUtils.d(
                                "climax.4secure",
                                "[CommandFragment][sendCommand] body = $body"
                            )
                            val gson = Gson()
                            val bodyJson = gson.fromJson(body, Map::class.java)
                            if (bodyJson != null) {
                                LogUtils.d(
                                    "climax.4secure",
                                    "[CommandFragment][sendCommand] body json = $bodyJson"
                                )
                                if (bodyJson.containsKey("code")) {
                                    val code = ErrorHandler.codeText(bodyJson["code"])
                                    val errorMessage = bodyJson["message"] as? String ?: ""
                                    // Only "503" goes through the Dahua message mapping; all other
                                    // codes show the generic text.
                                    when (code) {
                                        "503" -> {
                                            val error =
                                                Business.getInstance()?.getDahuaErrorCodeMessage(errorMessage)
                                                    ?: getString(R.string.v2_mg_could_not_connect)

                                            showAlertDialog(error)
                                        }
                                        else -> {
                                            showAlertDialog(getString(R.string.v2_mg_could_not_connect))
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // Covers 5xx statuses and responses without a body.
                        VolleyErrorListener.handleHTTPErrorCode(statusCode)
                    }
                }
            }
        }

        mApiCommandSender.doGetDahuaDeviceOnline(deviceID, true, listener)
    }

    /**
     * The counter is incremented inside the delayed block, so it counts attempts actually sent.
     * The handler posts to the looper of the thread that created the fragment.
     */
    private fun retryRegisterDahuaDevice() {
        // Below the limit, a retry is posted 20 seconds later. The count itself rises only when
        // the runnable runs.
        if (mRetryCount < DAHUA_REGISTER_RESULT_RETRY_LIMIT) {
            mRetryHandler.postDelayed(mRetryRunnable, DAHUA_REGISTER_RESULT_DELAY_TIME)
        } else {
            // Resets so that a new OK press starts with a full set of retries.
            mRetryCount = 0
            showAlertDialog(getString(R.string.v2_mg_cm_lost_connection_message))
        }
    }

    /**
     * Registers a Hikvision device by serial and validation code. Success either opens the IP
     * camera edit screen or broadcasts that a device was added and closes the activity, depending
     * on where the wizard was entered.
     */
    private fun doRegisterHikvisionDevice(deviceSerial: String, validateCode: String) {
        val listener = object : ApiCommandSender.OnSendCommandListener {
            override fun onPreExecute() {
            }

            override fun onResponse(
                responseJsonObject: JSONObject,
                referencedFragment: CommandFragment
            ) {
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    // The shared device info is flagged as registered before branching. For EZ
                    // from the camera tab it is replaced just below, so the flag does not carry
                    // over to the new object.
                    HikWifiSetupViewModel.onvifDeviceInfo?.isRegisteredToCloud = true

                    // The cast requires the host activity to be a WifiSetupActivity. From the
                    // camera tab the user continues to the edit screen.
                    if ((activity as WifiSetupActivity).mSource == WifiSetupActivity.ENTER_SOURCE.CAMTAB) {
                        if (GlobalInfo.sWifiSetupType == Constants.WIFI_SETUP_ITEM_EZ) {
                            // Carries only the serial, with the other fields empty and the flag
                            // false.
                            HikWifiSetupViewModel.onvifDeviceInfo =
                                OnvifDeviceInfo(mDahuaData.deviceID, "", "", "", "", false)
                        }
                        val editFragment = WifiSetupFragment0_3_OnvifIPCamEdit.newInstance()
                        UIHelper.replaceFragmentWithAnimationNext(
                            activity as SingleFragmentActivity,
                            editFragment
                        )
                    } else {
                        // tell the camera list that a camera was added, then leave the wizard
                        requireContext().sendBroadcast(Intent(Constants.DAHUA_ADD_DEVICE))
                        // The broadcast is sent before the activity finishes.
                        finishCurrentActivity()
                    }
                } else {
                    // Only "503" opens a dialog from this listener; other codes add nothing here.
                    val errorCode = responseJsonObject.optString("code")
                    val errorMessage = responseJsonObject.optString("message")
                    when (errorCode) {
                        "503" -> DialogUtils.showCommonDialog(
                            requireContext(),
                            HikBusiness.getHikvisionErrorCodeMessage(errorMessage)
                        )
                    }
                }
            }

            override fun onErrorResponse(
                volleyError: VolleyError,
                referencedFragment: CommandFragment,
                command: String
            ) {
                // A null result from ErrorHandler shows nothing, and among non-null results only
                // "503" shows a dialog.
                val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                if (errorResponse != null) {
                    when (errorResponse.code) {
                        "503" -> DialogUtils.showCommonDialog(
                            requireContext(),
                            HikBusiness.getHikvisionErrorCodeMessage(errorResponse.message)
                        )
                    }
                }
            }
        }

        mApiCommandSender.doRegisterHikvisionDevice(deviceSerial, validateCode, true, listener)
    }

    /**
     * Shows a warning dialog with only the message block visible. The dialog cannot be cancelled
     * by back or by an outside touch, so only its OK button closes it.
     */
    private fun showAlertDialog(message: String) {
        val inflater = requireActivity().layoutInflater
        // Inflated with a null parent because the dialog builder supplies the window.
        val dialogView = inflater.inflate(R.layout.dialog_warning_message, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)

        val okButton = dialogView.findViewById<Button>(R.id.ok_button)
        val textBlock = dialogView.findViewById<View>(R.id.text3_block)
        val messageTextView = dialogView.findViewById<View>(R.id.text3) as TextView
        val separatorTitle = dialogView.findViewById<View>(R.id.separator_title)
        textBlock.visibility = View.VISIBLE
        messageTextView.text = message

        // only the message block is shown
        val titleTextView = dialogView.findViewById<View>(R.id.title) as TextView
        val text2Block = dialogView.findViewById<View>(R.id.text2_block)
        text2Block.visibility = View.GONE
        titleTextView.visibility = View.GONE
        separatorTitle.visibility = View.GONE

        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Added to mDialogs, the list inherited from CommandFragment.
        mDialogs.add(dialog)
        okButton.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
