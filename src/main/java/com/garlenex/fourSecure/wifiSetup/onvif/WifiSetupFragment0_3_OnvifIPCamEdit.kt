/*
 * Lets the user name a camera found during Wi‑Fi setup and save that name, then finishes setup or
 * carries on with Dahua cloud registration. The save button leads to one of two paths. EZ setups
 * post the name through the EZVIZ call. All other setups post it to the panel, then move to the
 * finished page, the QR scanner, or an online check that leads to registration or route selection.
 * Device info comes from the Hikvision view model or from the fragment arguments, depending on
 * GlobalInfo.sWifiSetupType. Registration retries share mRetryCount and mRetryHandler, and
 * onDestroyView cancels any retry that is still pending.
 */
package com.garlenex.fourSecure.wifiSetup.onvif

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.models.OnvifDeviceInfo
import com.garlenex.fourSecure.models.User
import com.garlenex.fourSecure.wifiSetup.QRCodeDahuaData
import com.garlenex.fourSecure.wifiSetup.WifiSetupActivity
import com.garlenex.fourSecure.wifiSetup.WifiSetupFragment1_QRCodeScanner
import com.garlenex.fourSecure.wifiSetup.WifiSetupFragment2_QRScan_Result
import com.garlenex.fourSecure.wifiSetup.WifiSetupFragment3_Dahua_SelectRoute
import com.garlenex.fourSecure.wifiSetup.WifiSetupFragment6_Finished
import com.garlenex.fourSecure.wifiSetup.dahuaBusiness.Business
import com.garlenex.fourSecure.wifiSetup.hikvision.HikWifiSetupViewModel
import java.io.Serializable
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

class WifiSetupFragment0_3_OnvifIPCamEdit : CommandFragment() {
    private lateinit var mSaveButton: Button
    private lateinit var mNameEditText: EditText
    /**
     * Counts scheduled registration retries. It goes up in mRetryRunnable and is reset to 0 only
     * when retryRegisterDahuaDevice gives up.
     */
    private var mRetryCount = 0

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Pending
     * retries posted here are removed in onDestroyView.
     */
    private val mRetryHandler = Handler()

    /**
     * The count goes up before the call, so after two scheduled retries it reads 2 and the next
     * DV1007 stops retrying. The id comes from the lazy mDahuaDeviceId, and the code is the user's
     * password, or "" when there is no user.
     */
    private val mRetryRunnable = Runnable {
        mRetryCount++
        doRegisterDahuaDevice(mDahuaDeviceId, getMDahuaUser()?.password ?: "")
        LogUtils.d("climax.4secure", "[WifiSetupFragment0_3_DahuaIPCamEdit] Retry counts = $mRetryCount")
    }

    companion object {
        /**
         * Sets no arguments. For setup types other than HV and EZ, the caller has to supply
         * "dahua_device_info" and "dahua_user", or both read as null.
         */
        fun newInstance() = WifiSetupFragment0_3_OnvifIPCamEdit()
        /**
         * Only the literal prefix "DH:" is stripped. For example, "DH:4A01" gives "4A01", and a
         * sid without that prefix gives no match.
         */
        const val DAHUA_IPCAM_PATTERN = "^DH:(.*)"
    }

    /**
     * Computed once on first access from the sid, so later changes to the device info are not
     * seen. It is empty when there is no device info or no leading "DH:", and that sends the save
     * flow to the QR scanner.
     */
    val mDahuaDeviceId: String by lazy {
        getMOnvifDeviceInfo()
            ?.let {
                Pattern.compile(DAHUA_IPCAM_PATTERN).run {
                    // group(1) is everything after the prefix, so a sid of exactly "DH:" gives an
                    // empty id, just as a sid without a match does.
                    val matcher = matcher(getMOnvifDeviceInfo()!!.sid)
                    if (matcher.find()) matcher.group(1) ?: "" else ""
                }
            }
            ?: ""
    }

    /**
     * Nothing is cached, so each call reads its source again. HV and EZ read a shared static
     * holder, and other types deserialize from the arguments. The as? cast gives null when the
     * stored value is missing or of another type.
     */
    fun getMOnvifDeviceInfo(): OnvifDeviceInfo? {
        // HV and EZ setups keep the device info in the Hikvision view model
        return if (GlobalInfo.sWifiSetupType == Constants.WIFI_SETUP_ITEM_HV ||
            GlobalInfo.sWifiSetupType == Constants.WIFI_SETUP_ITEM_EZ
        ) {
            HikWifiSetupViewModel.onvifDeviceInfo
        } else {
            arguments?.getSerializable("dahua_device_info") as? OnvifDeviceInfo
        }
    }

    /**
     * Created on first use, so nothing network-related is built until a save or registration step
     * runs.
     */
    private val mApiCommandSender: ApiCommandSender by lazy {
        ApiCommandSender(this)
    }

    /**
     * The password from this user is passed as the Dahua scCode in registration and route
     * selection.
     */
    fun getMDahuaUser(): User? {
        return arguments?.getSerializable("dahua_user") as? User
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // ADJUST_RESIZE shrinks the layout above the keyboard so the save button stays reachable.
        // onDestroyView switches the window back to ADJUST_PAN.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        val view = inflater.inflate(R.layout.fragment_wifi_setup0_3_onvif_ipcam_name, container, false)

        // The button must be assigned before the text watcher below is set up. The watcher writes
        // to this lateinit field, and the setText at the end of the block fires the watcher at
        // once.
        mSaveButton = (view.findViewById(R.id.next_button) as Button).apply {
            isEnabled = false
            setOnClickListener {
                // EZ setup renames the device through the EZVIZ call; all other types post the name
                // to the panel. The device info must be non-null here, because !! throws
                // otherwise.
                if (GlobalInfo.sWifiSetupType == Constants.WIFI_SETUP_ITEM_EZ) {
                    getMOnvifDeviceInfo()!!.apply {
                        doPostEZVIZDeviceName(sid, mNameEditText.text.toString())
                    }
                } else {
                    doPostPanelDeviceSet()
                }
            }
        }

        mNameEditText =
            (view.findViewById(R.id.device_name_edit_text) as EditText).apply {
                addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(
                        s: CharSequence?, start: Int,
                        before: Int, count: Int
                    ) {
                        // Only an empty field disables saving. A name made only of spaces still
                        // enables the button and is sent as typed.
                        mSaveButton.isEnabled =
                            (s != null) && (s.isNotEmpty())
                    }

                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int, count: Int, after: Int
                    ) {
                    }

                    override fun afterTextChanged(s: Editable?) {}
                })

                // This fires onTextChanged, so the button starts enabled exactly when the default
                // name is non-empty. With no device info the name is "" and the button stays
                // disabled.
                this.setText(getDefaultDeviceName())
            }

        return view
    }

    override fun onDestroyView() {
        // Removing the callback before the view is torn down stops a pending 20-second retry from
        // running against a fragment with no view.
        mRetryHandler.removeCallbacks(mRetryRunnable)
        super.onDestroyView()
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        // requireActivity throws if the fragment is already detached when the view is destroyed.
        UIHelper.hideSoftKeyboard(requireActivity())
    }

    /**
     * The setup type decides the prefix: HV gives "HV:", EZ gives "EZ:" and DH gives "DH:". The
     * prefix is added only when the sid lacks it. For example, DH with sid "123" gives
     * "DH:123". Other types use the sid unchanged, and with no device info the name is empty.
     */
    private fun getDefaultDeviceName(): String {
        return if (getMOnvifDeviceInfo() == null) ""
        else
            when (GlobalInfo.sWifiSetupType) {
                Constants.WIFI_SETUP_ITEM_HV -> {
                    if (getMOnvifDeviceInfo()!!.sid.startsWith("HV:")) getMOnvifDeviceInfo()!!.sid else "HV:${getMOnvifDeviceInfo()
                        ?.sid}"
                }
                Constants.WIFI_SETUP_ITEM_EZ -> {
                    if (getMOnvifDeviceInfo()!!.sid.startsWith("EZ:")) getMOnvifDeviceInfo()!!.sid else "EZ:${getMOnvifDeviceInfo()
                        ?.sid}"
                }
                Constants.WIFI_SETUP_ITEM_DH -> {
                    if (getMOnvifDeviceInfo()!!.sid.startsWith("DH:")) getMOnvifDeviceInfo()!!.sid else "DH:${getMOnvifDeviceInfo()!!.sid}"
                }
                else -> getMOnvifDeviceInfo()!!.sid
            }
    }

    /**
     * Posts the sid and the typed name to the panel. If the device info is null, no fields are put
     * and an empty JSON body is still sent.
     */
    private fun doPostPanelDeviceSet() {
        val command: String = HomePortalCommands.SET_DEVICES_POST

        val params = JSONObject().apply {
            try {
                getMOnvifDeviceInfo()?.let {
                    put("device_sid", it.sid)
                    put("name", mNameEditText.text.toString())
                }
            } catch (e: JSONException) {
                // A failing put is only logged. Whatever fields were added before it are still
                // sent.
                Helper.logExecptionStackTrace(e)
            }
        }

        sendRESTCommand(
            command, GlobalInfo.sToken, params,
            //Response Listener
            object : VolleyResponseListener(this@WifiSetupFragment0_3_OnvifIPCamEdit, true) {
                //OnResponse Execute
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    // On success with device info, there are three outcomes. A device already
                    // registered to the cloud goes to the finished page. Otherwise an empty Dahua
                    // id opens the QR scanner, and a non-empty one starts the online check. For
                    // example, an unregistered sid "DH:4A01" calls doGetDahuaDeviceOnline("4A01").
                    // With null device info nothing happens.
                    if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        getMOnvifDeviceInfo()?.let {
                            //already registered in cloud, setup is finished
                            if (it.isRegisteredToCloud) {
                                val fragment = WifiSetupFragment6_Finished.newInstance()
                                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, fragment,
                                    WifiSetupActivity.TAG_WIFISETUPFRAGMENT_ONVIF_SUCCESS
                                )
                            } else {
                                //Go to Camera Scan Page
                                if (mDahuaDeviceId.isEmpty()) {
                                    val fragment = WifiSetupFragment1_QRCodeScanner.newInstance()
                                    UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, fragment,
                                        null
                                    )
                                } else {
                                    doGetDahuaDeviceOnline(mDahuaDeviceId)
                                }
                            }
                        }
                    }
                }
            },
            //Error Listener
            object : VolleyErrorListener(this@WifiSetupFragment0_3_OnvifIPCamEdit, true, command) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    // A toast appears only when the error can be parsed. The user stays on this
                    // page and can press save again.
                    ErrorHandler.getErrorResponse(volleyError, command)
                        ?.let { errorResponse -> UIHelper.showToast(errorResponse.message) }
                }
            },
            false, null
        )
    }

    /**
     * Asks the cloud whether the Dahua device is online. If it is, registration follows. If not,
     * the user goes to route selection. Failures end in showErrorDialog or in a dialog that closes
     * the activity.
     */
    fun doGetDahuaDeviceOnline(deviceID: String) {

        mApiCommandSender.doGetDahuaDeviceOnline(
            deviceID, true,
            object : ApiCommandSender.OnSendCommandListener {
                override fun onPreExecute() {
                }

                override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        // getJSONObject and getJSONArray throw JSONException when "data" or
                        // "channels" is missing. The optString reads give "" instead.
                        val dataJsonObject = responseJsonObject.getJSONObject("data")
                        val onLine = dataJsonObject.optString("onLine")
                        val isOnLine = onLine.toCheckEnable()
                        val channelArray = dataJsonObject.getJSONArray("channels")
                        // The channel list is built only for the log line below. Nothing in this
                        // fragment reads it afterwards.
                        val channelList: ArrayList<WifiSetupFragment2_QRScan_Result.ChannelInfo> = ArrayList()
                        val length = channelArray.length()
                        for (i in 0 until length) {
                            val jsonObject = channelArray.getJSONObject(i)
                            val channelId = jsonObject.optString("channelId")
                            val onlineStr = jsonObject.optString("onLine")
                            val tmpOnline = onlineStr.toCheckEnable()
                            channelList.add(WifiSetupFragment2_QRScan_Result.ChannelInfo(channelId, tmpOnline))
                        }

                        LogUtils.d("[WifiSetupFragment0_3_DahuaIPCamEdit][qrscan]", channelList.toString())

                        // Only the device-level flag decides the next step. Channel flags do not
                        // affect it.
                        if (isOnLine) { //register the device
                            val user = getMDahuaUser()
                            val scCode = user?.password ?: ""
                            doRegisterDahuaDevice(deviceID, scCode)
                        } else { //go select route step
                            navigateToSelectRouteStep(deviceID)
                        }
                    } else {
                        // optString gives "" for a missing code, and an empty code falls to the
                        // generic "could not connect" branch of showErrorDialog.
                        val errorCode = responseJsonObject.optString("code")
                        val errorMessage = responseJsonObject.optString("message")
                        //dialog
                        showErrorDialog(errorCode, errorMessage)
                    }
                }

                override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
                    val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                    if (errorResponse != null) {
                        showErrorDialog(errorResponse.code, errorResponse.message)
                    } else {
                        // The two strings are joined by one space. Pressing OK closes the whole
                        // activity rather than only the dialog.
                        val errorMessage = String.format(
                            "%s %s",
                            getString(R.string.v2_mg_add_device_complete),
                            getString(R.string.v2_mg_dahua_provision_error)
                        )

                        showAlertDialog(errorMessage) {
                            finishCurrentActivity()
                        }
                    }
                }
            }
        )

    }

    /**
     * Registers the device with the cloud using the given scCode. Success goes to the finished
     * page. Some failures lead to route selection and others to dialogs, and a 503 with DV1007 can
     * start a delayed retry.
     */
    fun doRegisterDahuaDevice(deviceID: String, scCode: String) {
        mApiCommandSender.doRegisterDahuaDevice(
            deviceID,
            scCode,
            true,
            object : ApiCommandSender.OnSendCommandListener {
                override fun onPreExecute() {
                }

                override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        val fragment = WifiSetupFragment6_Finished.newInstance()
                        UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, fragment, WifiSetupActivity.TAG_WIFISETUPFRAGMENT_ONVIF_SUCCESS)
                    } else { //Server return Failure
                        val errorCode = responseJsonObject.optString("code")
                        val errorMessage = responseJsonObject.optString("message")

                        // Any other code, including an empty one, sends the user to route
                        // selection instead of showing a dialog.
                        if (errorCode == "022" || errorCode == "503") {     //SN has been used, or server error
                            showErrorDialog(errorCode, errorMessage)
                        } else {    //The others errors, go to select route step
                            navigateToSelectRouteStep(deviceID)
                        }
                    }
                }

                override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
                    val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                    // The timeout check comes before the parsed error, so a timeout always shows
                    // the timeout message. That dialog has no listener: OK only dismisses it and
                    // leaves the activity open.
                    if (volleyError is TimeoutError) {
                        // register failed when TimeoutError is occurred
                        val errorMessage = Business.getInstance()?.getDahuaErrorCodeMessage(getString(R.string.v2_setting_panel_report_end_condition_timeout)) ?: getString(R.string.v2_mg_action_timeout)
                        showAlertDialog(errorMessage)
                    } else if (errorResponse != null) {
                        showErrorDialog(errorResponse.code, errorResponse.message)
                    } else {
                        val errorMessage = String.format(
                            "%s %s",
                            getString(R.string.v2_mg_add_device_complete),
                            getString(R.string.v2_mg_dahua_provision_error)
                        )

                        showAlertDialog(errorMessage) {
                            finishCurrentActivity()
                        }
                    }
                }
            }
        )
    }

    /**
     * Wraps the id and the user's password (or "") in QRCodeDahuaData under "key_qrcode_data".
     * Unlike the other navigations here, no tag is passed.
     */
    fun navigateToSelectRouteStep(deviceID: String) {
        val fragment = WifiSetupFragment3_Dahua_SelectRoute.newInstance()
        val bundle = Bundle()
        val user: User? = getMDahuaUser()
        val scCode = user?.password ?: ""
        val qrCodeData = QRCodeDahuaData(deviceID, scCode)
        bundle.putSerializable("key_qrcode_data", qrCodeData as Serializable)
        fragment.arguments = bundle
        UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, fragment)
    }

    /**
     * Maps a cloud error code to a message. For most codes the user sees two dialogs in a row:
     * first the specific message, then, after OK, the generic completion message, whose OK
     * finishes the activity.
     */
    fun showErrorDialog(errorCode: String, errorMessage: String) {
        val showCompleteDialogRunnable = View.OnClickListener {
            val errorMessage1 = String.format(
                "%s %s",
                getString(R.string.v2_mg_add_device_complete),
                getString(R.string.v2_mg_dahua_provision_error)
            )

            showAlertDialog(errorMessage1) {
                finishCurrentActivity()
            }
        }

        when (errorCode) {
            "022" -> {
                val errorMessage1 = getString(R.string.v2_wifi_wizard_sn_used)
                showAlertDialog(errorMessage1, showCompleteDialogRunnable)
            }
            "503" -> {
                // A 503 retries registration only when the message is exactly "DV1007". Other 503
                // messages are passed to Business for a readable text.
                if (errorMessage == "DV1007") {
                    retryRegisterDahuaDevice(showCompleteDialogRunnable)
                } else {
                    val errorMessage4 = Business.getInstance()?.getDahuaErrorCodeMessage(errorMessage) ?: getString(R.string.v2_mg_could_not_connect)
                    showAlertDialog(errorMessage4, showCompleteDialogRunnable)
                }
            }
            "004" -> {
                val errorMessage3 = getString(R.string.v2_mg_cm_lost_connection_message)
                showAlertDialog(errorMessage3, showCompleteDialogRunnable)
            }
            else -> {
                val errorMessage2 = getString(R.string.v2_mg_could_not_connect)
                showAlertDialog(errorMessage2, showCompleteDialogRunnable)
            }
        }
    }

    /**
     * Retries at most twice, 20 s apart. Tracing it: the first DV1007 schedules a retry (the count
     * becomes 1 when it runs), and the second schedules another (the count becomes 2). The third
     * finds 2, resets to 0 and shows the lost-connection dialog, which then chains to the
     * completion dialog.
     */
    private fun retryRegisterDahuaDevice(showCompleteDialogRunnable: View.OnClickListener? = null) {
        if (mRetryCount < 2) {
            // The delay is in milliseconds, so 20000 is 20 seconds. No dialog appears while a
            // retry is waiting.
            mRetryHandler.postDelayed(mRetryRunnable, 20000)
        } else {
            mRetryCount = 0
            val errorMessage3 = getString(R.string.v2_mg_cm_lost_connection_message)
            showAlertDialog(errorMessage3, showCompleteDialogRunnable)
        }
    }

    /**
     * Sets the device name through the EZVIZ call using the sid as the serial. Success goes to the
     * finished page with the EZVIZ success tag. Failures only show a dialog, with no follow-up, so
     * the user stays here and can try again.
     */
    private fun doPostEZVIZDeviceName(deviceSerial: String, deviceName: String) {
        mApiCommandSender.doPostEZVIZDeviceName(
            deviceSerial, deviceName, true,
            object : ApiCommandSender.OnSendCommandListener {
                override fun onPreExecute() {
                }

                override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, WifiSetupFragment6_Finished.newInstance(), WifiSetupActivity.TAG_WIFISETUPFRAGMENT_EZVIZ_SUCCESS)
                    } else {
                        val fragment = referencedFragment as WifiSetupFragment0_3_OnvifIPCamEdit
                        val errorCode = responseJsonObject.optString("code")
                        val errorMessage = responseJsonObject.optString("message")

                        // Only 503 gets a mapped message, with the generic string as a fallback.
                        // Every other code shows the generic string.
                        when (errorCode) {
                            "503" -> {
                                val errorMessage1 = Business.getInstance()?.getDahuaErrorCodeMessage(errorMessage) ?: UIHelper.getResString(R.string.v2_mg_could_not_connect)
                                fragment.showAlertDialog(errorMessage1)
                            }
                            else -> {
                                fragment.showAlertDialog(UIHelper.getResString(R.string.v2_mg_could_not_connect))
                            }
                        }
                    }
                }

                override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
                    val errorResponse = ErrorHandler.getErrorResponse(volleyError, command)
                    // Shows the parsed message when there is one, otherwise the generic "could not
                    // connect" text.
                    showAlertDialog(errorResponse?.message ?: UIHelper.getResString(R.string.v2_mg_could_not_connect))
                }
            }
        )
    }

    /**
     * Shows a one-message warning dialog: the text3 block is visible, and the title, separator and
     * text2 block are hidden. Back and outside taps can't cancel it, so OK is the only way out.
     */
    fun showAlertDialog(errorMessage: String, showCompleteDialogRunnable: View.OnClickListener? = null) {
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_warning_message, null)
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        alertDialogBuilder.setView(dialogView)
        val okButton = dialogView.findViewById<Button>(R.id.ok_button)
        val text3Block = dialogView.findViewById<View>(R.id.text3_block)
        val text3TextView = dialogView.findViewById<TextView>(R.id.text3)
        val separatorView = dialogView.findViewById<View>(R.id.separator_title)
        text3Block.visibility = View.VISIBLE
        text3TextView.text = errorMessage
        val title = dialogView.findViewById<TextView>(R.id.title)
        val text2Block = dialogView.findViewById<View>(R.id.text2_block)
        text2Block.visibility = View.GONE
        title.visibility = View.GONE
        separatorView.visibility = View.GONE
        val alertDialog = alertDialogBuilder.create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        mDialogs.add(alertDialog)
        okButton.setOnClickListener {
            // The dialog is dismissed before the listener runs, so a chained dialog opens on its
            // own rather than on top of this one.
            alertDialog.dismiss()
            if (showCompleteDialogRunnable != null) {
                showCompleteDialogRunnable.onClick(it)
            }
        }
        alertDialog.show()
    }

}
