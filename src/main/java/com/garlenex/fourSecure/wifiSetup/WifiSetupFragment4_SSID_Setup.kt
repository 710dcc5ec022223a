/*
 * Registers a camera on the user's Wi-Fi and then on the server, driving each step from messages
 * posted to mHandler. The OK button starts an LCOpenSDK Wi-Fi broadcast and a LAN search for the
 * device ID from the QR data, both bounded by 60000 ms. A found device is initialized by multicast
 * first and by IP if that fails; an 8-character scCode skips initialization. After initialization
 * the server is asked whether the device is online, and if so the device is registered, retrying
 * after 20 s on one reason code. Success opens the finish screen; each failure hides the spinner,
 * re-enables OK and shows a dialog.
 */
package com.garlenex.fourSecure.wifiSetup

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.TaskPoolHelper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.wifiSetup.dahuaBusiness.Business
import com.google.gson.Gson
import com.lechange.common.configwifi.LCSmartConfig
import com.lechange.common.log.Logger
import com.lechange.opensdk.api.bean.CheckDeviceBindOrNot
import com.lechange.opensdk.configwifi.LCOpenSDK_ConfigWifi
import com.lechange.opensdk.media.DeviceInitInfo

import java.lang.ref.WeakReference
import java.util.Locale

import org.json.JSONObject

/**
 * State shared across steps lives in fields (mDeviceInitInfo, curInitMode, isSecondInitByIP) and
 * in the companion's mRetryCount, so a new run inherits whatever the last run left in them.
 */
class WifiSetupFragment4_SSID_Setup : CommandFragment() {

    private lateinit var mSSID: TextView
    private lateinit var mSNCode: TextView
    private lateinit var mScCode: TextView

    private lateinit var mOkButton: Button
    private lateinit var mWifiPw: EditText

    private lateinit var mWaitingCursor: ImageView

    /**
     * Filled only from the "key_qrcode_data" argument; every later step reads deviceID or scCode
     * from it, so the fragment must be created with that argument.
     */
    private lateinit var mDahuaData: QRCodeDahuaData
    private lateinit var mLoadingStatus: TextView

    private lateinit var mApiCommandSender: ApiCommandSender
    /**
     * Set only when a DEVICE_SEARCH_SUCCESS message arrives; the init retries for
     * DEVICE_INIT_FAILED and DEVICE_INIT_BY_IP_FAILED reuse it.
     */
    private lateinit var mDeviceInitInfo: DeviceInitInfo
    /**
     * Every result from the SDK, the worker task and the server is routed through this handler,
     * which decides the next step by msg.what.
     */
    private var mHandler: Handler = WithoutLeakHandler(this)
    private var isCheckOnline: Boolean = true
    /**
     * Starts as multicast, becomes unicast after the first DEVICE_INIT_FAILED, and goes back to
     * multicast after a by-IP failure.
     */
    private var curInitMode = INITMODE_MULTICAST
    /**
     * Marks that the by-IP retry is already running, so the next by-IP failure ends the run
     * instead of retrying again.
     */
    private var isSecondInitByIP = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_wifi_setup4_ssid_setup, container, false)

        mSNCode = view.findViewById(R.id.sn_textView)
        mScCode = view.findViewById(R.id.sccode_textView)
        mSSID = view.findViewById(R.id.ssid_textView)
        mWifiPw = view.findViewById(R.id.pw_editText)

        mOkButton = view.findViewById(R.id.ok_button)

        mWaitingCursor = view.findViewById(R.id.loading_image_view)
        mLoadingStatus = view.findViewById(R.id.loading_status_textview)
        mApiCommandSender = ApiCommandSender(this)

        // Without arguments, mDahuaData stays uninitialized and the text views keep their layout
        // text.
        arguments?.let {
            mDahuaData = it.getSerializable("key_qrcode_data") as QRCodeDahuaData
            mSNCode.text = mDahuaData.deviceID
            mScCode.text = mDahuaData.scCode
        }

        //Wifi info
        val activity: Activity = requireActivity()
        // The SSID shown here is the network the phone is joined to, and startConfig later reads
        // it back from mSSID, so the device is sent that same network.
        val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        val wifiInfo = wifiManager.connectionInfo
        val ssid = wifiInfo.ssid
        // Android returns a UTF-8 SSID wrapped in double quotes, so "\"HomeNet\"" is displayed and
        // sent as HomeNet.
        mSSID.text = ssid.replace("\"","")

        mWifiPw.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // The button is enabled only when no run is in progress and the password has at
                // least one non-whitespace character. "   " keeps it disabled.
                mOkButton.isEnabled = mWaitingCursor.visibility != View.VISIBLE && mWifiPw.text.length > 0 && mWifiPw.text.toString().trim() != ""
            }
            override fun afterTextChanged(editable: Editable) {
            }
        })

        // Making the cursor visible before startConfig is what stops the TextWatcher from
        // re-enabling OK while a run is in progress.
        mOkButton.setOnClickListener (object:View.OnClickListener {
            override fun onClick(clickedView: View?) {
                mWaitingCursor.visibility = View.VISIBLE
                mOkButton.setEnabled(false)
                UIHelper.startAnimation(mWaitingCursor)
                startConfig()
            }

        })
        return view

    }

    /**
     * Reads the SSID and password from the views, not from fields, so whatever is on screen at
     * click time is what gets sent.
     */
    private fun startConfig()  {
        val ssId = mSSID.text.toString()
        val password = mWifiPw.text.toString()
        // Only the broadcast gets the uppercased serial, so "ab12cd" is sent as "AB12CD";
        // searchDevice reads mDahuaData.deviceID as it stands.
        val sn = mSNCode.text.toString().uppercase(Locale.getDefault())

        // Watchdog that ends the broadcast and search after 60000 ms if neither search outcome has
        // arrived; both outcomes call stopConfig, which removes it.
        mHandler.postDelayed(progressRun, CONFIG_WIFI_TIMEOUT_TIME.toLong())
        LCOpenSDK_ConfigWifi.configWifiStart(
            sn,
            ssId,
            password,
            "WPA2",
            LCSmartConfig.ConfigType.LCConfigWifi_Type_ALL,
            true, 11000, 1
        )

        // The search runs alongside the broadcast instead of after it; its result ends both.
        searchDevice(CONFIG_SEARCH_DEVICE_TIME)
    }

    /**
     * Held in a val so removeCallbacks in stopConfig can match the exact instance that was posted.
     */
    private val progressRun: Runnable = Runnable { stopConfig() }

    /**
     * Called from the watchdog, from both search outcomes and from onDestroyView, so it can run
     * more than once in a run.
     */
    private fun stopConfig() {
        mHandler.removeCallbacks(progressRun)
        LCOpenSDK_ConfigWifi.configWifiStop()
        Business.getInstance()!!.stopSearchDevice()
    }

    /**
     * Turns the SDK's search result into handler messages: -2 becomes "device not found", any
     * other negative code becomes "StartSearchDevices failed", and zero or above forwards msg.obj,
     * which the handler casts to DeviceInitInfo.
     */
    private fun searchDevice(timeout: Int) {
        val sn = mDahuaData.deviceID
        Business.getInstance()!!.searchDevice(sn, timeout, object : Handler() {
            override fun handleMessage(msg: Message) {
                if (msg.what < 0) {
                    if (msg.what.equals(-2)) {
                        mHandler.obtainMessage(DEVICE_SEARCH_FAILED, "device not found").sendToTarget()
                    }
                    else {
                        mHandler.obtainMessage(DEVICE_SEARCH_FAILED, "StartSearchDevices failed").sendToTarget()
                    }
                    return
                }
                mHandler.obtainMessage(DEVICE_SEARCH_SUCCESS, msg.obj).sendToTarget()
            }
        })
    }

    /**
     * Runs the check as a pool task and reports only through the given handler: a result equal to
     * 0 posts DEVICE_INIT_SUCCESS, while any other result, or null when Business has no instance,
     * posts DEVICE_INIT_FAILED. The scCode is passed as the key.
     */
    fun checkPwdValidity(deviceId: String?, ip: String?, port: Int, key: String?, handler: Handler) {
        TaskPoolHelper.addTask(object : TaskPoolHelper.RunnableTask("real") {
            override fun run() {
                val rest = Business.getInstance()?.checkPwdValidity(deviceId, ip, port, key)
                if (rest != null && rest.equals(0)) {
                    handler.obtainMessage(
                        DEVICE_INIT_SUCCESS,
                        "checkPwdValidity success"
                    ).sendToTarget()
                } else {
                    handler.obtainMessage(
                        DEVICE_INIT_FAILED,
                        "checkPwdValidity failed"
                    ).sendToTarget()
                }
            }
        })
    }

    /**
     * Chooses how to initialize the found device; every outcome comes back as a message to
     * mHandler, and the mode argument decides which failure code is used.
     */
    fun initDevice(deviceInitInfo: DeviceInitInfo, initMode: Int) {
        // By-IP failures post DEVICE_INIT_BY_IP_FAILED rather than DEVICE_INIT_FAILED, so they
        // never re-enter the multicast-to-unicast fallback.
        if (initMode == INITMODE_UNICAST) {
            Business.getInstance()!!.initDeviceByIP(
                deviceInitInfo.mMac, deviceInitInfo.mIp, mDahuaData.scCode,
                object : Handler() {
                    override fun handleMessage(msg: Message) {
                        val result = msg.obj as String
                        if (msg.what == 0) {
                            mHandler.obtainMessage(DEVICE_INIT_SUCCESS, result).sendToTarget()
                        } else {
                            mHandler.obtainMessage(DEVICE_INIT_BY_IP_FAILED, result).sendToTarget()
                        }
                    }
                })
        } else {
            val deviceID = mDahuaData.deviceID
            // status 0 or 2: verify the password, status 1: initialize the device
            if (deviceInitInfo.mStatus == 0
                || deviceInitInfo.mStatus == 2
            ) {
                checkPwdValidity(
                    deviceID
                    , deviceInitInfo.mIp, deviceInitInfo.mPort
                    , mDahuaData.scCode
                    , mHandler
                )
            } else if (deviceInitInfo.mStatus == 1) {
                // A failure here posts DEVICE_INIT_FAILED, which switches to by-IP mode and
                // retries. For any mStatus other than 0, 1 or 2 no call is made and no message is
                // posted.
                Business.getInstance()!!.initDevice(
                    deviceInitInfo.mMac, mDahuaData.scCode,
                    object : Handler() {
                        override fun handleMessage(msg: Message) {
                            val result = msg.obj as String
                            if (msg.what == 0) {
                                mHandler.obtainMessage(DEVICE_INIT_SUCCESS, result).sendToTarget()
                            } else {
                                mHandler.obtainMessage(DEVICE_INIT_FAILED, result).sendToTarget()
                            }
                        }
                    })
            }
        }
    }

    /**
     * Holds the fragment through a WeakReference, so queued or delayed messages do not keep a
     * destroyed fragment alive. Once it has been collected or detached, every message is dropped.
     */
    class WithoutLeakHandler internal constructor(fragment: WifiSetupFragment4_SSID_Setup)
        : Handler() {
        private var mFragment: WeakReference<WifiSetupFragment4_SSID_Setup?> =
            WeakReference<WifiSetupFragment4_SSID_Setup?>(fragment)

        /**
         * Messages for a fragment that is collected or no longer added are logged and then
         * ignored, whatever their code.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            Logger.d(TAG, "msg.what  " + msg.what)
            val fragment: WifiSetupFragment4_SSID_Setup? =
                mFragment.get()
            if (fragment != null && fragment.isAdded) {
                if (msg.what == DEVICE_SEARCH_SUCCESS) {
                    Logger.d(TAG, "deviceSearchSuccess")
                    // Stops the broadcast as soon as the device is seen, which also cancels the
                    // 60000 ms watchdog.
                    fragment.stopConfig()
                    fragment.mDeviceInitInfo = msg.obj as DeviceInitInfo
                    val dev_sc = fragment.mDahuaData.scCode

                    // An 8-character scCode goes straight to the server online check; any other
                    // length, for example 6, runs initDevice with the current mode.
                    if (dev_sc.length == 8) {
                        LogUtils.e(TAG, " SC_initDevice, devSc : $dev_sc")
                        fragment.doGetDahuaDeviceOnline(fragment.mDahuaData.deviceID)
                    } else {
                        LogUtils.d(TAG, "initDevice")
                        fragment.initDevice(fragment.mDeviceInitInfo, fragment.curInitMode)
                    }

                } else if (msg.what == DEVICE_SEARCH_FAILED) {
                    // Ends the broadcast too, because a search failure can arrive before the
                    // watchdog fires.
                    fragment.stopConfig()
                    UIHelper.stopAnimation(fragment.mWaitingCursor)
                    fragment.mWaitingCursor.visibility = View.INVISIBLE
                    fragment.mOkButton.isEnabled = true

                    val message = fragment.getString(R.string.v2_mg_could_not_connect)
                    fragment.showAlertDialog(message)
                } else if (msg.what == DEVICE_INIT_SUCCESS) {

                    // Asks for the online state once right away. The delayed block fires 60000 ms
                    // later and drops any still-queued CHECK_DEVICE_ONLINE. Only onDestroyView
                    // removes that delayed block.
                    fragment.mHandler.obtainMessage(CHECK_DEVICE_ONLINE).sendToTarget()
                    fragment.mHandler.postDelayed({
                        fragment.mHandler.removeMessages(CHECK_DEVICE_ONLINE)
                        fragment.mHandler.obtainMessage(ON_LINE_TIMEOUT).sendToTarget()
                        fragment.isCheckOnline = false
                        Logger.d(TAG, "check online timeout")
                    }, CHECK_ONLINE_TIMEOUT.toLong())

                } else if (msg.what == DEVICE_INIT_FAILED) {
                    // In unicast mode a DEVICE_INIT_FAILED can only come from a request started
                    // before the switch, so it is ignored.
                    if (fragment.curInitMode == INITMODE_UNICAST) {
                        return
                    }
                    // The mode is switched before the call, so this retry goes by IP. The failure
                    // dialog is shown only when there is nothing to retry.
                    fragment.curInitMode = INITMODE_UNICAST
                    if (fragment.mDeviceInitInfo != null) {
                        fragment.initDevice(fragment.mDeviceInitInfo, fragment.curInitMode)
                    } else {
                        val message = fragment.getString(R.string.v2_wifi_wizard_dahua_failed)
                        fragment.showAlertDialog(message)
                    }
                } else if (msg.what == DEVICE_INIT_BY_IP_FAILED) {
                    // The second by-IP failure resets the mode and the flag and stops the
                    // spinner. The first failure already showed the dialog.
                    if (fragment.isSecondInitByIP) {
                        fragment.curInitMode = INITMODE_MULTICAST
                        fragment.isSecondInitByIP = false
                        UIHelper.stopAnimation(fragment.mWaitingCursor)
                        fragment.mWaitingCursor.visibility = View.INVISIBLE
                        fragment.mOkButton.isEnabled = true

                    } else {
                        if (fragment.mDeviceInitInfo != null) {
                            fragment.isSecondInitByIP = true
                            // The retry still runs by IP because curInitMode is set back to
                            // multicast only on the next lines, after this call.
                            fragment.initDevice(fragment.mDeviceInitInfo, fragment.curInitMode)
                        }

                        fragment.curInitMode = INITMODE_MULTICAST
                        val message = fragment.getString(R.string.v2_wifi_wizard_dahua_failed)
                        fragment.showAlertDialog(message)
                    }
                } else if (msg.what == ADD_DEVICE_SUCCESS) {

                    UIHelper.stopAnimation(fragment.mWaitingCursor)
                    fragment.mWaitingCursor.visibility = View.INVISIBLE
                    fragment.mOkButton.isEnabled = true

                    Logger.d(TAG, "add_device_success")

                    // The host activity must be a SingleFragmentActivity, or this cast throws
                    // ClassCastException.
                    UIHelper.replaceFragmentWithAnimationNext(fragment.requireActivity() as
                            SingleFragmentActivity, WifiSetupFragment6_Finished.newInstance(), WifiSetupActivity.TAG_WIFISETUPFRAGMENT_ONVIF_SUCCESS)

                } else if (msg.what == ON_LINE_SUCCESS) {

                    Logger.d(TAG, "check_online_success")
                    // Online success leads straight into registration with the same deviceID and
                    // scCode.
                    fragment.doRegisterDahuaDevice(fragment.mDahuaData.deviceID, fragment.mDahuaData.scCode)

                } else if (msg.what == ON_LINE_FAILED) {
                    Logger.d(TAG, "check_online_failed")
                    UIHelper.stopAnimation(fragment.mWaitingCursor)
                    fragment.mWaitingCursor.visibility = View.INVISIBLE
                    fragment.mOkButton.isEnabled = true
                    // Drops any online check still queued so it cannot restart the flow after the
                    // failure.
                    fragment.mHandler.removeMessages(CHECK_DEVICE_ONLINE)

                } else if (msg.what == CHECK_DEVICE_ONLINE) {
                    fragment.doGetDahuaDeviceOnline(fragment.mDahuaData.deviceID)
                } else if (msg.what == ON_LINE_TIMEOUT) {
                    Logger.d(TAG, "check_online_timeout")
                    fragment.mHandler.removeMessages(CHECK_DEVICE_ONLINE)
                }

            }
        }
    }

    /**
     * Asks the server whether the device is online. The spinner is stopped and OK re-enabled on
     * every answer, even before registration starts. Only the success branch moves the flow on, by
     * posting ON_LINE_SUCCESS.
     */
    private fun doGetDahuaDeviceOnline(sn: String) {
        mApiCommandSender.doGetDahuaDeviceOnline(sn, false, object : ApiCommandSender.OnSendCommandListener {
            override fun onPreExecute() {
            }

            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val isResponseFine = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                UIHelper.stopAnimation(mWaitingCursor)
                mWaitingCursor.visibility = View.INVISIBLE
                mOkButton.isEnabled = true

                if (isResponseFine) {
                    // getJSONObject and getJSONArray throw JSONException when "data" or "channels"
                    // is missing, so such a reply never posts ON_LINE_SUCCESS.
                    val dataJSONObject = responseJsonObject.getJSONObject("data")
                    val onLine  = dataJSONObject.optString("onLine")
                    onLine.toCheckEnable()

                    val channels = dataJSONObject.getJSONArray("channels")
                    val device = CheckDeviceBindOrNot()

                    mHandler.obtainMessage(ON_LINE_SUCCESS).sendToTarget()

                }
                else {
                    mHandler.obtainMessage(ON_LINE_FAILED).sendToTarget()
                    val code = responseJsonObject.optString("code")
                    val reason = responseJsonObject.optString("message")

                    // For "503", the reason text selects a message through Business; a null lookup
                    // falls back to the generic connection message. Any other code shows the
                    // generic message.
                    when (code) {
                        "503" -> {
                            var message = Business.getInstance()?.getDahuaErrorCodeMessage(reason)
                            if (message == null)
                                message = getString(R.string.v2_mg_could_not_connect)

                            showAlertDialog(message)
                        }
                        else -> {
                            val message = getString(R.string.v2_mg_could_not_connect)
                            showAlertDialog(message)
                        }
                    }
                }
            }

            override fun onErrorResponse(
                error: VolleyError,
                referencedFragment: CommandFragment,
                errorMessage: String,
            ) {

                // Posted first, so the pending online check is cleared even when the error body
                // cannot be read.
                mHandler.obtainMessage(ON_LINE_FAILED).sendToTarget()

                UIHelper.stopAnimation(mWaitingCursor)
                mWaitingCursor.visibility = View.INVISIBLE
                mOkButton.isEnabled = true
                val response = error.networkResponse
                // With no network response at all, only the ON_LINE_FAILED reset happens and no
                // dialog is shown.
                if (response != null) {
                    val errorCode = response.statusCode
                    val errorMessage = error.message
                    // Only a status below 500 with a body is parsed here, for example a 404 with a
                    // JSON body; 500 and above, or an empty body, go to handleHTTPErrorCode.
                    if (response.data != null && errorCode < 500) {
                        try {
                            // String(ByteArray) decodes with the platform default charset, which
                            // is UTF-8 on Android.
                            val errorString = String(error.networkResponse.data)
                            LogUtils.d(
                                "climax.4secure",
                                "[CommandFragment][sendCommand] body = $errorString"
                            )
                            val gson = Gson()
                            // The body is read as a flat map. A numeric code is read as a whole
                            // number, and a missing "message" key is read as an empty reason.
                            val bodyObject = gson.fromJson(
                                errorString,
                                MutableMap::class.java
                            ) as Map<String, Any?>?
                            if (bodyObject != null) {
                                LogUtils.d(
                                    "climax.4secure",
                                    "[CommandFragment][sendCommand] body json = $bodyObject"
                                )
                                // A body without "code" is only logged, with no dialog.
                                if (bodyObject.containsKey("code")) {
                                    val code = ErrorHandler.codeText(bodyObject["code"])
                                    val reason = bodyObject["message"] as? String ?: ""

                                    when (code) {
                                        "503" -> {
                                            var message =
                                                Business.getInstance()?.getDahuaErrorCodeMessage(reason)
                                            if (message == null)
                                                message = getString(R.string.v2_mg_could_not_connect)

                                            showAlertDialog(message)

                                        }
                                        else ->  {
                                            val message = getString(R.string.v2_mg_could_not_connect)
                                            showAlertDialog(message)

                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // A body that is not a JSON object makes Gson throw; it is only
                            // printed, so no dialog is shown.
                            e.printStackTrace()
                        }
                    } else {
                        VolleyErrorListener.handleHTTPErrorCode(errorCode)
                    }
                }
            }
        })
    }

    /**
     * Registers the device on the server. Success resets the shared retry counter and posts
     * ADD_DEVICE_SUCCESS. The reason "DV1007" under code "503" schedules a retry, and other
     * failures show a dialog chosen by code and reason.
     */
    private fun doRegisterDahuaDevice(sn: String, scCode: String) {
        mApiCommandSender.doRegisterDahuaDevice(sn, scCode, false, object : ApiCommandSender.OnSendCommandListener {
            override fun onPreExecute() {
            }

            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val isResponseFine = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)

                // The spinner is hidden and OK re-enabled before any retry is scheduled, so they
                // stay that way through the 20 s wait.
                UIHelper.stopAnimation(mWaitingCursor)
                mWaitingCursor.visibility = View.INVISIBLE
                mOkButton.isEnabled = true

                if (isResponseFine) {
                    mRetryCount = 0
                    mHandler.obtainMessage(ADD_DEVICE_SUCCESS).sendToTarget()

                } else {
                    val code = responseJsonObject.optString("code")
                    val reason = responseJsonObject.optString("message")
                    when (code) {
                        "503" -> {

                            // This is the only reason that leads to a retry from a normal
                            // response; other "503" reasons are looked up through Business.
                            if (reason == "DV1007") {

                                retryRegisterDahuaDevice()

                            }
                            else {
                                var message = Business.getInstance()?.getDahuaErrorCodeMessage(reason)
                                if (message == null)
                                    message = getString(R.string.v2_mg_could_not_connect)

                                showAlertDialog(message)

                            }
                        }
                        "022" -> {

                            // Code "022" has its own message, used only in this normal-response
                            // branch and not in the HTTP error branch below.
                            val message = getString(R.string.v2_wifi_wizard_sn_used)
                            showAlertDialog(message)

                        }
                        else ->  {
                            val message = getString(R.string.v2_mg_could_not_connect)
                            showAlertDialog(message)
                        }
                    }
                }
            }

            override fun onErrorResponse(
                error: VolleyError,
                referencedFragment: CommandFragment,
                errorMessage: String,
            ) {
                val response = error.networkResponse

                UIHelper.stopAnimation(mWaitingCursor)
                mWaitingCursor.visibility = View.INVISIBLE
                mOkButton.isEnabled = true
                // A timeout is checked before the response, since a Volley timeout carries no
                // network response. The lookup key is a localized string; a null result falls back
                // to the action-timeout message.
                if (error is TimeoutError) {

                    var message = Business.getInstance()?.getDahuaErrorCodeMessage(getString(R.string.v2_setting_panel_report_end_condition_timeout))
                    if (message == null)
                        message = getString(R.string.v2_mg_action_timeout)


                    showAlertDialog(message)

                } else if (response != null) {

                    val errorCode = response.statusCode
                    val errorMessage = error.message
                    // Same rule as the online check: parse only bodies with a status below 500,
                    // otherwise pass the status to handleHTTPErrorCode.
                    if (response.data != null && errorCode < 500) {
                        try {
                            val errorString = String(error.networkResponse.data)
                            LogUtils.d(
                                "climax.4secure",
                                "[CommandFragment][sendCommand] body = $errorString"
                            )
                            val gson = Gson()
                            val bodyObject = gson.fromJson(
                                errorString,
                                MutableMap::class.java
                            ) as Map<String, Any?>?
                            if (bodyObject != null) {
                                LogUtils.d(
                                    "climax.4secure",
                                    "[CommandFragment][sendCommand] body json = $bodyObject"
                                )
                                if (bodyObject.containsKey("code")) {
                                    val codeStr = ErrorHandler.codeText(bodyObject["code"])
                                    val reason = bodyObject["message"] as? String ?: ""

                                    when (codeStr) {
                                        "503" -> {

                                            // "DV1007" in an HTTP error body retries too, so both
                                            // callbacks share the same retry counter.
                                            if (reason == "DV1007") {

                                                retryRegisterDahuaDevice()

                                            }
                                            else {
                                                var message = Business.getInstance()?.getDahuaErrorCodeMessage(reason)
                                                if (message == null)
                                                    message = getString(R.string.v2_mg_could_not_connect)

                                                showAlertDialog(message)
                                            }
                                        }

                                        else -> {
                                            val message = getString(R.string.v2_mg_could_not_connect)
                                            showAlertDialog(message)

                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Parse failures are only printed; no dialog appears and no retry is
                            // scheduled.
                            e.printStackTrace()
                        }
                    } else {
                        VolleyErrorListener.handleHTTPErrorCode(errorCode)
                    }

                }

            }
        })

    }



    /**
     * The counter goes up before the request is sent, so after the second retry it reads 2 and the
     * next DV1007 reaches the exhausted branch.
     */
    private val mRetryRunnable = Runnable {

        mRetryCount++
        doRegisterDahuaDevice(mDahuaData.deviceID, mDahuaData.scCode)
        LogUtils.d("climax.4secure","[WifiSetupFragment2_QRScan_Result] Retry counts = $mRetryCount")
    }

    override fun onDestroyView() {
        // Ends the broadcast and search first, then clears every queued message and runnable,
        // including a pending registration retry and the online-check timeout.
        stopConfig()
        mHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * Allows up to 2 retries, 20000 ms (20 s) apart, so up to 3 registration attempts in total.
     * mRetryCount is in the companion object, so it is shared by every instance and kept across
     * fragments. It is reset in the exhausted branch and after a successful registration.
     */
    private fun retryRegisterDahuaDevice() {
        // Trace: count 0, post a retry, then 1 and a second failure posts again, then 2 and a
        // third failure resets to 0 and shows the lost-connection message.
        if (mRetryCount < 2) {

             mHandler.postDelayed(mRetryRunnable, 20000)
        } else {

            mRetryCount = 0

            UIHelper.stopAnimation(mWaitingCursor)
            mWaitingCursor.visibility = View.INVISIBLE
            mOkButton.isEnabled = true

            val message = getString(R.string.v2_mg_cm_lost_connection_message)
            showAlertDialog(message)
        }
    }

    /**
     * The message codes must stay distinct, because the handler tells steps apart only by
     * msg.what. The timeouts are in milliseconds.
     */
    companion object {
        fun newInstance(): WifiSetupFragment4_SSID_Setup {
            return WifiSetupFragment4_SSID_Setup()
        }

        private const val CHECK_ONLINE_TIMEOUT = 60000
        private const val INITMODE_UNICAST = 0
        private const val INITMODE_MULTICAST = 1
        private const val ON_LINE_SUCCESS = 17
        private const val ON_LINE_FAILED = 18
        private const val ADD_DEVICE_SUCCESS = 19
        private var mRetryCount = 0
        const val TAG = "LCOpenSDK-DeviceConfig-Wifi"

        private const val CONFIG_WIFI_TIMEOUT_TIME = 60000
        const val CONFIG_SEARCH_DEVICE_TIME = 60000

        internal const val DEVICE_INIT_SUCCESS = 24
        internal const val DEVICE_INIT_FAILED = 25
        private const val DEVICE_INIT_BY_IP_FAILED = 26
        internal const val CHECK_DEVICE_ONLINE = 27
        private const val DEVICE_SEARCH_SUCCESS = 28
        private const val DEVICE_SEARCH_FAILED = 29
        internal const val ON_LINE_TIMEOUT = 30

    }

    /**
     * Shows a message-only warning dialog. Title, separator and second text block are hidden. It
     * cannot be cancelled by Back or an outside touch, so only its OK button closes it.
     * requireActivity and requireContext throw IllegalStateException if the fragment is no longer
     * attached.
     */
    private fun showAlertDialog(message: String) {
        // use an AlertDialog Builder to create the 'dialog'

        val layoutInflater = requireActivity().layoutInflater
        val customLayout: View = layoutInflater.inflate(R.layout.dialog_warning_message, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(customLayout)

        val okButton = customLayout.findViewById<Button>(R.id.ok_button)
        val text3Block = customLayout.findViewById<View>(R.id.text3_block)
        val text3 = customLayout.findViewById<TextView>(R.id.text3)
        val separatorTitle = customLayout.findViewById<View>(R.id.separator_title)

        text3Block.visibility = View.VISIBLE
        text3.text = message

        val title = customLayout.findViewById<TextView>(R.id.title)
        val text2Block = customLayout.findViewById<View>(R.id.text2_block)

        text2Block.visibility = View.GONE
        title.visibility = View.GONE
        separatorTitle.visibility = View.GONE

        // create and show the alert dialog
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // Every dialog shown is also recorded in mDialogs, which this class inherits.
        mDialogs.add(dialog)

        okButton.setOnClickListener {

            dialog.dismiss()
        }
        dialog.show()
    }

}
