/*
 * Shows a switch for a camera's SD-card loop recording and keeps it in step with the cached device
 * data. onCreateView reads the camera id from the hosting activity's intent, registers a
 * DevicesCenter listener that reloads the device and sets the switch, then asks for a data update.
 * Turning the switch off posts a loop_record command. Turning it on only shows a reboot warning
 * and flips the switch back. A successful post stores the value on the cached device and requests
 * another update. An error may show the server's message in the same warning dialog.
 */
package com.garlenex.fourSecure.camTab.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamDevice
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.UnsupportedEncodingException

import org.json.JSONException
import org.json.JSONObject

class PlayBackSettingFragment : PollingCommandFragment() {

    private lateinit var mToggle: SwitchCompat
    /**
     * Assigned only when a data update succeeds. doPostSDRecording and the response listener read
     * it, so they rely on that update having run first.
     */
    private lateinit var mDevice: IPCamDevice
    private lateinit var mCamID: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val layout =
            inflater.inflate(R.layout.fragment_playbacksetting, container, false)
        mToggle = layout.findViewById<View>(R.id.toggle) as SwitchCompat
        // toString() keeps this non-null even when the extra is absent. The value is the sid
        // looked up in DevicesCenter.
        mCamID = requireActivity().intent
            .getStringExtra(PlayBackSettingActivity.PLAYBACK_SETTING_EXTRA).toString()
        // Kept in the inherited field so the response listener can pass the same listener when it
        // asks for a refresh.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getCamDeviceBySid(mCamID)
                // Setting isChecked here fires the change listener below, but the switch is not
                // pressed, so no command is sent.
                mToggle.isChecked = mDevice.deviceData.isEnableSDRecord
            }

            override fun onDataUpdatedFailed() {}
            override fun onDataUpdatedSuccessfulForControl() {}
        }
        DevicesCenter.getInstace()
            .requestDataUpdate(null, this, mDevicesCenterListener!!, false)
        // The isPressed test separates user touches from programmatic changes such as the refresh
        // above or the reset below.
        mToggle.setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                if (isChecked) {
                    // Enabling is not sent from here; the user is told the camera needs a reboot
                    showAlertDialog(getString(R.string.v2_cm_enable_sdrecording_ipcam_reboot))
                    // Clearing pressed before unchecking makes the callback that the next line
                    // triggers skip both branches, so "0" is not posted.
                    mToggle.isPressed = false
                    mToggle.isChecked = false
                } else {
                    // Sends "0" as loop_record.
                    doPostSDRecording(SET_SD_RECORD_OFF)
                }
            }
        }
        return layout
    }

    private fun doPostSDRecording(command: String) {
        val obj = JSONObject()
        // If a put fails, the exception is logged and the request is still sent with the fields
        // added so far.
        try {
            obj.put("ipcam_mac", mDevice.p2PMACID)
            obj.put("loop_record", command)
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }
        // Both listeners get true for mShowProgressDialog. The success listener also keeps the
        // command so it can record it.
        sendRESTCommand(
            HomePortalCommands.IPCAM_SD_CARD_RECORDING, GlobalInfo.sToken,
            obj,
            PostSDRecordingResponseListener(this, true, command),
            PostSDRecordingErrorListener(this, true), true, null
        )
    }

    private class PostSDRecordingResponseListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean,
        val mCommand: String
    ) : VolleyResponseListener(outerclass, mShowProgressDialog) {
        override fun onResponseExecute(
            responseJsonObject: JSONObject,
            referencedFragment: CommandFragment
        ) {
            // Only a response that passes this check updates the cached value and triggers a
            // refresh.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                val fragment: PlayBackSettingFragment =
                    referencedFragment as PlayBackSettingFragment
                // Writes the sent value locally first. The refresh then calls
                // onDataUpdatedSuccessful, which resets the switch from the device data.
                fragment.mDevice.deviceData.setmSDRecord(mCommand)
                DevicesCenter.getInstace()
                    .requestDataUpdate(null, fragment, fragment.mDevicesCenterListener!!, false)
            }
        }
    }

    private class PostSDRecordingErrorListener(
        outerclass: CommandFragment,
        mShowProgressDialog: Boolean
    ) : VolleyErrorListener(
        outerclass, mShowProgressDialog,
        HomePortalCommands.IPCAM_SD_CARD_RECORDING
    ) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // The server's reply is shown only when the base_url resource contains "v2". Otherwise
            // the error goes no further here.
            if (UIHelper.getResString(R.string.base_url).contains("v2")) {
                val fragment: PlayBackSettingFragment =
                    referencedFragment as PlayBackSettingFragment
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    try {
                        var mapResult: MutableMap<String, Any?>? = null
                        // The error body bytes are decoded as UTF-8 and parsed by Gson into a map,
                        // which is read for "code" and "message".
                        val jsonData = volleyError.networkResponse.data.toString(Charsets.UTF_8)

                        val gson = Gson()
                        @Suppress("UNCHECKED_CAST")
                        mapResult = gson.fromJson(jsonData, MutableMap::class.java) as MutableMap<String, Any?>?
                        if (mapResult != null && mapResult.containsKey("code")) {
                            val code: String = mapResult["code"] as String
                            val message = mapResult["message"] as String
                            if (code.isNotEmpty()) {
                                // For example, a body with code "510" shows the same reboot
                                // warning as turning the switch on. Any other non-empty code shows
                                // the server's message text.
                                if (code == "510") {
                                    fragment.showAlertDialog(fragment.resources.getString(R.string.v2_cm_enable_sdrecording_ipcam_reboot))
                                } else {
                                    fragment.showAlertDialog(message)
                                }
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        // Parse failures are only printed, so the user sees no dialog.
                        e.printStackTrace()
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Reuses the warning layout but shows only the text3 block, with the title and text2 hidden.
     * The dialog cannot be cancelled by back or an outside touch, so only OK closes it. It is also
     * added to the inherited mDialogs list.
     */
    private fun showAlertDialog(message: String) {
        val inflater = requireActivity().layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_warning_message, null)
        val dialogBuilder = AlertDialog.Builder(
            requireContext()
        )
        dialogBuilder.setView(dialogView)
        val actionButton1 = dialogView
            .findViewById<View>(R.id.ok_button) as Button
        val text3Block = dialogView
            .findViewById<View>(R.id.text3_block)
        val text3 = dialogView.findViewById<View>(R.id.text3) as TextView
        text3Block.visibility = View.VISIBLE
        text3.text = message
        val title = dialogView.findViewById<View>(R.id.title) as TextView
        val text2Block = dialogView.findViewById<View>(R.id.text2_block)
        text2Block.visibility = View.GONE
        title.visibility = View.GONE
        val alertDialog = dialogBuilder.create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        mDialogs.add(alertDialog)
        actionButton1.setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }

    companion object {
        private const val SET_SD_RECORD_ON = "1"
        /**
         * The loop_record value sent when the user turns recording off.
         */
        private const val SET_SD_RECORD_OFF = "0"
        fun newInstance(): PlayBackSettingFragment {
            return PlayBackSettingFragment()
        }
    }
}
