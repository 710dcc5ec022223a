/*
 * Shows one shutter device's position and lets the user drive it with up, stop and down buttons or
 * a seekbar. Each action is sent as a panel device-control REST command. The device is looked up
 * by ID in the DevicesCenter singleton when the view is created. A data-updated listener re-reads
 * the device and redraws the seekbar and label whenever fresh data arrives, both from
 * requestDataUpdate and, while the fragment is resumed, from websocket DEVICE_STATUS pushes.
 * Command replies are checked for server errors, and a failed command triggers a data refresh plus
 * a dialog on timeout.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

import org.json.JSONException
import org.json.JSONObject

/**
 * The seekbar works in tenths: its progress is the level divided by ten, and every position is
 * shown and sent as progress times ten.
 */
class ShutterDetailFragment : PollingCommandFragment() {
    private var mDeviceID: String = ""
    /**
     * Null when DevicesCenter has no device for the ID, in which case the buttons, the seekbar
     * release and updateViews do nothing.
     */
    private var mDevice: Device? = null
    private lateinit var mShutterSeekbar: SeekBar
    private lateinit var mShutterPercentage: TextView
    private lateinit var mDownButton: ImageView
    private lateinit var mStopButton: ImageView
    private lateinit var mUpButton: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mDeviceID comes from the arguments set by newInstance, so the fragment must be built
        // there before its view is created.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        // Re-fetching the device on each successful update lets updateViews read the newest
        // status; a failed update leaves the view unchanged.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateViews()
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

        }
        // Asks for a refresh now, so the view is redrawn again once data arrives, after the
        // immediate draw at the end of this method.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
        val view = inflater.inflate(R.layout.fragment_shutter_detail, container, false)

        mShutterSeekbar = view.findViewById(R.id.seekBar) as SeekBar
        mShutterPercentage = view.findViewById(R.id.seekBar_value) as TextView

        mDownButton = view.findViewById<ImageView>(R.id.down_image_view)
        mStopButton = view.findViewById<ImageView>(R.id.stop_image_view)
        mUpButton = view.findViewById<ImageView>(R.id.up_image_view)

        // These calls need the lateinit view fields above, which would throw if read before the
        // findViewById calls.
        setupButtons()
        setupSeekbar()
        updateViews()
        return view
    }

    override fun onResume() {
        super.onResume()
        // The listener is keyed by event name and this class's name; onPause removes it with the
        // same key, so both keys must match or pushes keep arriving after the fragment leaves the
        // screen.
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS", javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", javaClass.toString())
    }

    private fun updateViews() {
        mDevice?.run {
            // Example: a level of 73 gives progress 7 by integer division, while the label keeps
            // the exact 73%.
            val dimLevel = getStatusDimLevel().toInt()
            mShutterSeekbar?.progress = dimLevel / 10
            // Setting progress above also fires onProgressChanged, so writing the text afterwards
            // is what leaves the exact value on screen.
            mShutterPercentage.text = "$dimLevel%"
        }
    }

    private fun setupButtons() {
        mUpButton.setOnClickListener {
            mDevice?.run {
                // Up sends request value 1, stop sends 2 and down sends 0, none with extra
                // parameters.
                doDeviceControlRequest(this, "1", null)
            }
        }

        mStopButton.setOnClickListener {
            mDevice?.run {
                doDeviceControlRequest(this, "2", null)
            }
        }

        mDownButton.setOnClickListener {
            mDevice?.run {
                doDeviceControlRequest(this, "0", null)
            }
        }
    }

    private fun setupSeekbar() {
        mShutterSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Shows the level a release would send, e.g. progress 4 reads 40%.
                mShutterPercentage.text = "${progress * 10}%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mDevice?.run {
                    doNotUpdate(1)
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mDevice?.run {
                    doNotUpdate(1)
                    // Example: releasing at progress 7 sends request value 1 with
                    // dimmer_power_level 70, then stores 70 as the device's level locally before
                    // any reply.
                    val percentage = seekBar.progress * 10
                    val moreParams = HashMap<String, String>()
                    moreParams.put("dimmer_power_level", percentage.toString())
                    doDeviceControlRequest(this, "1", moreParams)
                    setStatusDimLevel(percentage.toString())
                }
            }
        })
    }

    /**
     * The body holds area and zone as integers, the SID, the type and the request value; extra
     * parameters are copied in last, so any with a base key's name replace that key.
     */
    private fun doDeviceControlRequest(device: Device, requestValue: String, moreParams: HashMap<String, String>?) {
        val sendData = JSONObject()
        try {
            sendData.put("area", Integer.valueOf(device.getArea()))
            sendData.put("zone", Integer.valueOf(device.getZone()))
            sendData.put("device_sid", device.getSid())
            sendData.put("device_type", device.getType())
            sendData.put("request_value", requestValue)

            moreParams?.run {
                for (key in keys) {
                    sendData.put(key, get(key))
                }
            }
        } catch (e: JSONException) {
            // The exception is only logged, and the command is still sent with whatever fields
            // were put before it.
            LogUtils.d("climax.4secure", e.message!!)
        }

        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_CONTROL,
                GlobalInfo.sToken,
                sendData,
                PANEL_DEVICE_CONTROLResponseListener(this, true),
                PANEL_DEVICE_CONTROLErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_CONTROL), true, null)
    }

    private class PANEL_DEVICE_CONTROLResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    class PANEL_DEVICE_CONTROLErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // This cast means the listener may only be attached to commands from this fragment.
            val fragment = referencedFragment as ShutterDetailFragment

            val sendData = JSONObject()
            try {
                sendData.put("deviceId", fragment.mDeviceID)
            } catch (e: JSONException) {
                Helper.logExecptionStackTrace(e)
            }

            // Refreshes only this device, so the view is redrawn from fetched data rather than
            // from a level set locally before the failure.
            DevicesCenter.getInstace().requestDataUpdate(sendData, referencedFragment, fragment.mDevicesCenterListener!!, false)

            val errorString = volleyError.toString()
            // The match needs toString to be exactly the class name, which Throwable gives only
            // when the message is null.
            if (errorString.toString().equals("com.android.volley.TimeoutError")) {
                val builder = AlertDialog.Builder(fragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok,
                        { dialogInterface, i -> })
                builder.setOnCancelListener { dialogInterface -> }
                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(dialog)

                dialog.show()
            }
        }
    }


    companion object {

        private const val ARG_DEVICE_ID = "device_id"

        /**
         * The ID goes both into the field and into the arguments bundle; onCreateView reads the
         * bundle, so the ID survives when the system recreates the fragment from its arguments.
         */
        fun newInstance(deviceID: String): ShutterDetailFragment {
            val fragment = ShutterDetailFragment()
            fragment.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            fragment.arguments = args
            return fragment
        }
    }
}
