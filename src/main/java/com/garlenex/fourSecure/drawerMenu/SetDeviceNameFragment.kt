/*
 * Lets the user rename a device, sends the new name to one of several server endpoints, and closes
 * the hosting activity once the server accepts it. The starting name and identifiers come from the
 * activity's intent extras. On save, the text is checked for blankness and length, then routed: a
 * non-blank EZVIZ id goes through ApiCommandSender, GlobalInfo.sXML_Version 6 gets a single
 * panel-info PUT, and any other case gets a panel-device POST that, once accepted, is followed by
 * a PANEL_DEVICE_PUT with an empty body. Responses come back through nested Volley listener
 * classes that cast the referenced fragment back to this type, check the response, and either
 * finish the activity or show a one-button alert. A server code of "503" is turned into vendor
 * text through Business when it has an instance, with a generic connection message as the
 * fallback.
 */
package com.garlenex.fourSecure.drawerMenu

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.Command
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.wifiSetup.dahuaBusiness.Business
import com.google.gson.Gson

import org.json.JSONException
import org.json.JSONObject

/**
 * The nested listeners reach back into this fragment by casting referencedFragment, so they assume
 * they were created with an instance of this class.
 */
class SetDeviceNameFragment:CommandFragment(){
    /**
     * Compared with the raw text length on save, so 30 characters pass and 31 are rejected, with
     * leading and trailing spaces counted.
     */
    private val TEXT_MAXIMUM_LENGTH = 30
    /**
     * Filled from the "device_name" extra only when the flavor supports Dahua devices; otherwise
     * it stays empty and only serves as the fallback initial text.
     */
    private  var mEZVIZDeviceName = ""
    /**
     * A non-blank value routes saving to the EZVIZ request, where it is sent as the device serial;
     * it stays empty for flavors without Dahua support, so those never take that route.
     */
    private var mEZVIZDeviceId = ""
    /**
     * Assigned in onCreateView before the save listener that uses it is installed.
     */
    private lateinit var mApiCommandSender: ApiCommandSender

    companion object {
        fun newInstance(): SetDeviceNameFragment {
            return SetDeviceNameFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_set_device_name, container, false)
        val activity = requireActivity()
        val intent = activity.intent
        val extras = intent.extras
        // Null when the extra is missing or the intent has no extras; the edit text then falls
        // back to mEZVIZDeviceName, which may itself be empty.
        val strName = extras?.getString(SetDeviceNameActivity.EXTRA_DEVICE_NAME)
        val deviceNameEditText = view.findViewById<EditText>(R.id.device_name_edit_text)

        mApiCommandSender = ApiCommandSender(this)

        val flavor = FlavorFactory.getFlavorInstance()
        if (flavor.isSupportDaHuaDevices) {
            mEZVIZDeviceName = requireActivity().intent.getStringExtra("device_name") ?: ""
            mEZVIZDeviceId = requireActivity().intent.getStringExtra("device_id") ?: ""
        }

        if(strName != null){
            deviceNameEditText.setText(strName)
        }else{
            deviceNameEditText.setText(mEZVIZDeviceName)
        }
        // Cancel closes the activity without sending anything.
        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            requireActivity().finish()
        }
        view.findViewById<Button>(R.id.save_button).setOnClickListener{
            // A name made only of spaces counts as blank and fails this check.
            if(deviceNameEditText.text.toString().isBlank()){
              val str =   requireActivity().resources.getString(R.string.v2_mg_required_cannot_be_blank)
                UIHelper.showToast(str)
            } else if(deviceNameEditText.text.length>TEXT_MAXIMUM_LENGTH){
                val str =  getString(R.string.v2_mg_max_limit_length)
                UIHelper.showToast(str)
            }
            else{
                // Route order matters because an EZVIZ id wins over the panel version. Example: id
                // "" and sXML_Version 6 leads to doPutPanelInfo, while id "" and version 5 leads
                // to doPostPanelDeviceName.
                if (mEZVIZDeviceId.trim() != "") {
                    doPostEZVIZDeviceName(mEZVIZDeviceId, deviceNameEditText.text.toString())
                } else if (GlobalInfo.sXML_Version == 6) {
                    doPutPanelInfo(deviceNameEditText.text.toString())
                } else {
                    doPostPanelDeviceName(deviceNameEditText.text.toString())
                }
            }
        }

        return view
    }


    /**
     * Delegates the request to ApiCommandSender. On success it broadcasts and closes the activity;
     * on a rejected response it shows an alert and leaves the screen open for another try.
     */
    private fun doPostEZVIZDeviceName(deviceSerial: String, deviceName: String) {
        mApiCommandSender.doPostEZVIZDeviceName(deviceSerial, deviceName, true, object : ApiCommandSender.OnSendCommandListener {
            override fun onPreExecute() {}
            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val responseOK: Boolean = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                val setDeviceNameFragment = referencedFragment as SetDeviceNameFragment
                if (responseOK) {
                    // The broadcast goes out before the activity finishes, so listeners of
                    // EZVIZ_DEVICE_UPDATE can refresh the camera list.
                    val updateDeviceListIntent = Intent(Constants.EZVIZ_DEVICE_UPDATE)
                    requireContext()
                        .sendBroadcast(updateDeviceListIntent)
                    setDeviceNameFragment.finishCurrentActivity()
                } else {
                    // optString yields "" for a missing key, so a response without a code falls to
                    // the generic alert. Example: code "503" with message M shows Business's text
                    // for M, or the generic text if Business has no instance or returns null.
                    val code = responseJsonObject.optString("code")
                    val message = responseJsonObject.optString("message")
                    when (code) {
                        // "503" carries a vendor error code in the message
                        "503" -> {
                            val vendorMessage =
                                Business.getInstance()?.getDahuaErrorCodeMessage(message) ?: UIHelper.getResString(R.string.v2_mg_could_not_connect)
                            setDeviceNameFragment.showAlertDialog(vendorMessage)
                        }
                        else -> {
                            setDeviceNameFragment.showAlertDialog(UIHelper.getResString(R.string.v2_mg_could_not_connect))
                        }
                    }
                }
            }

            override fun onErrorResponse(
                volleyError: VolleyError,
                referencedFragment: CommandFragment,
                command: String
            ) {
            }
        } );
    }

    /**
     * One-step rename used when sXML_Version is 6: only panel_name is sent, and the response
     * listener stores the same name in GlobalInfo.sPanelName.
     */
    private fun doPutPanelInfo(deviceName: String) {
        val command = HomePortalCommands.PUT_PANEL_INFO
        val payload = JSONObject()
        try {
            payload.put("panel_name", deviceName)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        sendRESTCommand(command, GlobalInfo.sToken, payload, SetDeviceNameResponseListener(this, true, deviceName),
            SetDeviceNameErrorListener(this, true, command), true, null)
    }

    /**
     * Shared by the panel-info PUT and the panel-device POST. It rechecks sXML_Version when the
     * response arrives to choose between finishing and chaining doPutPanelDevice. On a rejected
     * response nothing runs beyond checkCommandResponseAndShowServerErrorToast, so the screen
     * stays open.
     */
    private class SetDeviceNameResponseListener constructor(
        outercalss: CommandFragment,
        showPregressDialog: Boolean,
        val name: String
    ) :
        VolleyResponseListener(outercalss, showPregressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            val responseOK: Boolean = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            if (responseOK) {
                val setDeviceNameFragment = referencedFragment as SetDeviceNameFragment
                if (GlobalInfo.sXML_Version == 6) {

                    // The cached global panel name is replaced with the name that was sent, and
                    // then the activity closes.
                    GlobalInfo.sPanelName = name
                    setDeviceNameFragment.requireActivity().finish()
                } else {
                    // This is the second step of the non-6 path: the name POST was accepted, so
                    // the empty-body PANEL_DEVICE_PUT follows, and the activity closes only after
                    // that request also succeeds.
                    setDeviceNameFragment.doPutPanelDevice()
                }
            }
        }
    }

    private class SetDeviceNameErrorListener constructor(
        outercalss: CommandFragment,
        showPregressDialog: Boolean,
        command: String
    ) :
        VolleyErrorListener(outercalss, showPregressDialog, command) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
    }

    /**
     * Nothing is sent, and no message is shown, when the fragment is no longer attached to an
     * activity.
     */
    private fun doPostPanelDeviceName(deviceName: String) {
        val command = HomePortalCommands.PANEL_DEVICES_NAME

        val activity: FragmentActivity? = activity
        var deviceSID: String? = null
        if (activity != null) {
            var strArea: String? = null
            val intent = activity.getIntent()
            val bundle = intent.extras
            if (bundle != null) {
                strArea = bundle.getString(SetDeviceNameActivity.EXTRA_DEVICE_AREA)
            }
            var strZone: String? = null
            val intentZone = activity.getIntent()
            val bundleZone = intentZone.extras
            if (bundleZone != null) {
                strZone = bundleZone.getString(SetDeviceNameActivity.EXTRA_DEVICE_ZONE)
            }

            val intentSID = activity.getIntent()
            val bundleSID = intentSID.extras
            if (bundleSID != null) {
                deviceSID = bundleSID.getString(SetDeviceNameActivity.EXTRA_DEVICE_SID)
            }

            // org.json's put removes a key whose value is null, so a missing area, zone or
            // device_sid extra is left out of the payload rather than sent as null.
            val payload = JSONObject()
            try {
                payload.put("area", strArea)
                payload.put("zone", strZone)
                payload.put("device_sid", deviceSID)
                payload.put("name", deviceName)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }
            // When sXML_Version is still not 6 at response time, the listener chains
            // doPutPanelDevice, and this empty name is never stored.
            sendRESTCommand(command, GlobalInfo.sToken, payload, SetDeviceNameResponseListener(this, true, ""),
                SetDeviceNameErrorListener(this, true, command), true, null)
        }
    }

    /**
     * Sent with an empty JSON body after a successful name POST; if the server rejects it, the
     * activity stays open.
     */
    private fun  doPutPanelDevice() {
        val command = HomePortalCommands.PANEL_DEVICE_PUT
        val payload = JSONObject()

        sendRESTCommand(command, GlobalInfo.sToken, payload, object :
            VolleyResponseListener(this, true) {
            override fun onResponseExecute(
                responseJsonObject: JSONObject,
                referencedFragment: CommandFragment
            ) {

                val responseOK = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                if (responseOK) {
                    val setDeviceNameFragment = referencedFragment as SetDeviceNameFragment
                    setDeviceNameFragment.requireActivity().finish()
                }

            }
        }, SetDeviceNameErrorListener(this, true, command), true, null)
    }

    /**
     * Builds the request itself and queues it on the VolleySingleton queue instead of going
     * through sendRESTCommand. It therefore sets its own retry policy and shows the command-sent
     * dialog that its two listeners clear.
     */
    private fun doPostDahuaDeviceName(deviceName: String, deviceId: String) {
        val queue = VolleySingleton.getInstance(requireContext()).requestQueue
        val payload = JSONObject()
        try {
            payload.put("device_id", deviceId)
            payload.put("name", deviceName)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        val postDeviceNameRequest =
            Command.makeCommandRequest(
                HomePortalCommands.commandPrefix,
                HomePortalCommands.DAHUA_DEVICE_NAME_POST,
                GlobalInfo.sToken,
                payload,
                PostDahuaDeviceNameResponseListener(this, true),
                PostDahuaDeviceNameErrorListener(this, true)
            )
        // DefaultRetryPolicy takes timeout, retry count and backoff: it waits up to 60 seconds and
        // makes no retry, so a slow server produces one timeout error instead of a second rename
        // request.
        postDeviceNameRequest.retryPolicy = DefaultRetryPolicy(60000, 0, 1f)
        queue.add(postDeviceNameRequest)
        // Shown after queueing; Volley delivers results on the main thread afterwards, so the
        // listeners' clear call runs after this show.
        showCommandSentDialog()

    }

    private class PostDahuaDeviceNameResponseListener constructor(
        outercalss: CommandFragment,
        showProgressDialog: Boolean
    ) :
        VolleyResponseListener(outercalss, showProgressDialog) {

        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // The command-sent dialog is cleared on every response, before the outcome is handled.
            val responseOK = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
            val setDeviceNameFragment = referencedFragment as SetDeviceNameFragment
            setDeviceNameFragment.clearCommandSentDialog()
            if (responseOK) {
                setDeviceNameFragment.finishCurrentActivity()
            } else {
                val code = responseJsonObject.optString("code")
                val message = responseJsonObject.optString("message")
                when (code) {
                    "503" -> {
                    val vendorMessage =
                        Business.getInstance()?.getDahuaErrorCodeMessage(message) ?: UIHelper.getResString(R.string.v2_mg_could_not_connect)
                        setDeviceNameFragment.showAlertDialog(vendorMessage)
                    }
                    else -> {
                        setDeviceNameFragment.showAlertDialog(UIHelper.getResString(R.string.v2_mg_could_not_connect))
                    }
                }
            }
        }
    }

    /**
     * Handles transport and HTTP failures of the Dahua name POST. A null networkResponse, as with
     * a timeout or no connection, leads to nothing in this method beyond clearing the dialog.
     */
    private class PostDahuaDeviceNameErrorListener constructor(
        outercalss: CommandFragment,
        showPregressDialog: Boolean
    ) :
        VolleyErrorListener(
            outercalss,
            showPregressDialog,
            HomePortalCommands.DAHUA_DEVICE_NAME_POST
        ) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val setDeviceNameFragment = referencedFragment as SetDeviceNameFragment
            setDeviceNameFragment.clearCommandSentDialog()
            val networkResponse = volleyError.networkResponse
            if (networkResponse != null) {
                val status_code = networkResponse.statusCode

                val errorString = volleyError.message
                // Bodies of responses below 500 are parsed for a code; a status of 500 or above,
                // or no body, goes to handleHTTPErrorCode. Example: HTTP 400 with
                // {"code":"503","message":"E1"} shows Business's text for E1, and HTTP 502 calls
                // handleHTTPErrorCode(502).
                if (networkResponse.data != null && status_code < 500) {
                    try {
                        val body = String(volleyError.networkResponse.data, Charsets.UTF_8)
                        LogUtils.d("climax.4secure", "[CommandFragment][sendCommand] body = $body")
                        // Gson parses a JSON object into a map. A body that is not a JSON object
                        // throws, either while parsing or at the cast, and is caught below, so no
                        // alert appears.
                        val responseMap: MutableMap<String, Any>? =
                            Gson().fromJson(body, MutableMap::class.java) as MutableMap<String, Any>?
                        if (responseMap != null) {
                            LogUtils.d(
                                "climax.4secure",
                                "[CommandFragment][sendCommand] body json = $responseMap"
                            )
                            if (responseMap.containsKey("code")) {
                                // The code must be a JSON string; any other type throws, is
                                // caught below, and no alert is shown. A missing message reads as "".
                                val code = responseMap["code"] as String
                                val message = responseMap["message"] as? String ?: ""
                                when (code) {
                                    "503" -> {
                                        val vendorMessage =
                                            Business.getInstance()?.getDahuaErrorCodeMessage(
                                                message
                                            ) ?: UIHelper.getResString(R.string.v2_mg_could_not_connect)
                                        setDeviceNameFragment.showAlertDialog(vendorMessage)
                                    }
                                    else -> {
                                        setDeviceNameFragment.showAlertDialog(UIHelper.getResString(R.string.v2_mg_could_not_connect))
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    handleHTTPErrorCode(status_code)
                }
            }
        }
    }
    /**
     * Builds a one-message warning dialog from dialog_warning_message, showing only the text3
     * block with the message and hiding the title, the text2 block and the separator. Back presses
     * and outside taps do not close it; the OK button dismisses it, and the activity stays open
     * afterwards.
     */
    private fun showAlertDialog(message: String){
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_warning_message, null)
        val builder = AlertDialog.Builder(requireContext())
        builder.setView(dialogView)

        val okButtonView = dialogView.findViewById<Button>(R.id.ok_button)
        val line4 = dialogView.findViewById<View>(R.id.text3_block)
        val tvLine4 = dialogView.findViewById<TextView>(R.id.text3)
        val titleTv = dialogView.findViewById<View>(R.id.separator_title)

        line4.visibility = View.VISIBLE
        tvLine4.text = message

        dialogView.findViewById<TextView>(R.id.title).visibility = View.GONE
        dialogView.findViewById<View>(R.id.text2_block).visibility = View.GONE
        titleTv.visibility = View.GONE

        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        mDialogs.add(dialog)

        okButtonView.setOnClickListener{
            dialog.dismiss()
        }
        dialog.show()
    }

}
