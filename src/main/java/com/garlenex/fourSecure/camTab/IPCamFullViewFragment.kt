/*
 * Drives the tool panel of a full-screen IP camera view: taking a snapshot, recording video,
 * unlocking bound door locks, moving a roller shutter and leaving the view. The subclass supplies
 * mIPCamDevice and a ToolPanelViewHolder; doGetIPCAM_Setting then asks the server which locks and
 * which shutter are bound to the camera, and enables the matching panel buttons. Panel clicks lead
 * to sendRESTCommand calls, and lock and shutter actions all go through doDeviceControlRequest,
 * which records each outcome in mUnlockList. mToolPanelViewHolder must be assigned before the
 * settings response arrives, because the response listener writes to it. mRollerShutterID and
 * mShutterRequest are shared between the shutter buttons and the warning dialog's confirm
 * callback.
 */
package com.garlenex.fourSecure.camTab

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.ErrorHandler
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.ShutterControlWarningDialog
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses provide findIPCam, onConfirmBack and onDeviceNotFound; this class holds the panel
 * logic and the server commands.
 */
abstract class IPCamFullViewFragment : PollingCommandFragment() {

    /**
     * lateinit, so any access before assignment throws UninitializedPropertyAccessException; the
     * settings response and the shutter warning flow both dereference it.
     */
    lateinit var mToolPanelViewHolder: ToolPanelViewHolder

    /**
     * Stays null until something sets it; each command method checks it first and shows the
     * not-found dialog instead of sending.
     */
    var mIPCamDevice: IPCamDevice? = null

    /**
     * Raw result of splitting door_lock_list on commas; its elements can still carry brackets and
     * spaces.
     */
    protected var mBindingList: List<String>? = null
    /**
     * One entry per bound lock, in server order, with state -1 until a control reply arrives.
     */
    protected var mUnlockList: ArrayList<UnlockDevice> = ArrayList()
    /**
     * Empty means no shutter is bound; every shutter button ignores clicks while it is empty.
     */
    protected var mRollerShutterID: String = ""
    /**
     * Holds the pending direction ("1" or "0") between showing the warning dialog and the user
     * confirming it.
     */
    protected var mShutterRequest: String = ""

    private var mShutterControlWarningDialog: ShutterControlWarningDialog? = null

    /**
     * Fetches the camera's bindings by its P2P MAC and sets up the unlock and shutter controls
     * from the first element of the reply's data array.
     */
    protected open fun doGetIPCAM_Setting() {

        if (mIPCamDevice == null) {
            showCannotFindDeviceFailureEvents()
            return
        }

        val commandName = HomePortalCommands.IPCAM_DEVICE

        val params = JSONObject()
        try {
            params.put("ipcam_mac", mIPCamDevice!!.p2PMACID)
        } catch (ex: JSONException) {
            Helper.logExecptionStackTrace(ex)
        }

        val responseListener = object : VolleyResponseListener(this@IPCamFullViewFragment, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // Parsing happens only when the response passes the server check; otherwise the
                // buttons keep their current state.
                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    try {
                        val objects = responseJsonObject.getJSONArray("data")
                        val jsonObject = objects.getJSONObject(0)
                        val strBindingList = jsonObject.getString("door_lock_list")
                        // For example, "[a, b]" splits into "[a" and " b]", and stripping brackets
                        // and trimming later gives "a" and "b".
                        mBindingList = strBindingList.split(",")
                        // An empty value or the literal "[]" disables unlock without touching
                        // mUnlockList.
                        if(strBindingList!="[]" && !strBindingList.isEmpty()) {
                            // all() is true only when no id is known to DevicesCenter; if at least
                            // one is known, every id is kept in mUnlockList, unknown ones
                            // included.
                            if (mBindingList!!.all { isDeviceNotExist(it.replace("[", "").replace("]", "").trim()) }) {
                                mToolPanelViewHolder.enableUnlockButton(false)
                            } else {
                                if (mBindingList != null) {
                                    // Cleared first so that a repeated settings response does not
                                    // add the same locks twice.
                                    mUnlockList.clear()
                                    for (i in mBindingList!!.indices) {
                                        val removeBind = mBindingList!![i].replace("[", "").replace("]", "").trim()
                                        // After clear(), add(i, …) in index order is the same as
                                        // appending, so list positions match mBindingList.
                                        mUnlockList.add(i, UnlockDevice(removeBind))
                                    }
                                    mToolPanelViewHolder.enableUnlockButton(true)
                                }
                            }
                        }else{
                            mToolPanelViewHolder.enableUnlockButton(false)
                        }
                        // optString with a "" default means a missing key disables the shutter
                        // control instead of throwing.
                        mRollerShutterID = jsonObject.optString("rolling_door_list", "")
                        if (mRollerShutterID.isEmpty()) {
                            mToolPanelViewHolder.enableControlButton(false)
                        } else {
                            mToolPanelViewHolder.enableControlButton(true)
                            //init Shutter Control Warning Dialog
                            val deviceSid = mIPCamDevice!!.deviceData.sid
                            initShutterControlWarningDialog(deviceSid)
                        }

                    } catch (ex: JSONException) {
                        // A JSONException ends parsing part-way; buttons already enabled or
                        // disabled before the bad field keep that state.
                        Helper.logExecptionStackTrace(ex)
                    }

                }
            }
        }

        val errorListener = object : VolleyErrorListener(this@IPCamFullViewFragment, false, commandName) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                // The toast appears only when a server error message can be parsed; unlike the
                // capture commands there is no fallback text.
                val errorResponse = ErrorHandler.getErrorResponse(volleyError, commandName)
                if (errorResponse != null) {
                    UIHelper.showToast(errorResponse.message)
                }
            }
        }

        sendRESTCommand(commandName, GlobalInfo.sToken, params, responseListener, errorListener, false, null)
    }

    /**
     * True when DevicesCenter has no device for the id, which here means the bound lock is not
     * among the known devices.
     */
    internal fun isDeviceNotExist(deviceId: String): Boolean {
        val devicesCenter = DevicesCenter.getInstace()
        val controlDevice = devicesCenter.getDeviceBySID(deviceId)
        return controlDevice == null
    }

    /**
     * The dialog is rebuilt on every successful settings response; on confirm it sends
     * mShutterRequest as read at that moment, so the latest button press wins.
     */
    private fun initShutterControlWarningDialog(deviceSid: String) {
        mShutterControlWarningDialog = ShutterControlWarningDialog(this, deviceSid)
        mShutterControlWarningDialog!!.setOnDismissListener(object : ShutterControlWarningDialog.OnDismissListener {
            override fun onConfirm() {
                doDeviceControlRequest(mRollerShutterID, mShutterRequest)
            }

            override fun onCancel() {

            }
        })
    }

    protected abstract fun findIPCam()

    /**
     * Asks the server for a snapshot; Dahua and Hikvision cameras are addressed by sid, all others
     * by MJPEG MAC.
     */
    private fun doCaptureImage() {
        if (mIPCamDevice == null) {
            showCannotFindDeviceFailureEvents()
            return
        }

        val commandName = HomePortalCommands.IPCAM_MEDIA_IMG
        val params = JSONObject()
        try {
            val camType = mIPCamDevice!!.mDevice.camType
            // A Dahua or Hikvision camera is addressed by device_sid. Every other type is addressed
            // by its MJPEG streaming MAC.
            if (camType == Constants.CAM_TYPE_DAHUA || camType == Constants.CAM_TYPE_HIKVISION) {
                params.put("device_sid", mIPCamDevice!!.mDevice.sid)
            } else {
                params.put("ipcam_mac", mIPCamDevice!!.mjpegStreamingMACID)
            }
        } catch (ex: JSONException) {
            Helper.logExecptionStackTrace(ex)
        }

        val responseListener = object : VolleyResponseListener(this@IPCamFullViewFragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                // A passing response shows the snapshot-ok text; a failing one shows the failed
                // text after the check has shown its own server error toast.
                val resName = if (checkCommandResponseAndShowServerErrorToast(responseJsonObject))
                    R.string.v2_mg_cm_snapshot_ok
                else R.string.v2_mg_cm_snapshot_failed

                UIHelper.showToast(getString(resName))
            }
        }

        val errorListener = object : VolleyErrorListener(this@IPCamFullViewFragment, true, commandName) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                val errorResponse = ErrorHandler.getErrorResponse(volleyError, commandName)
                if (errorResponse != null) {
                    val message = errorResponse.message
                    UIHelper.showToast(message)
                } else {
                    val message = UIHelper.getResString(R.string.v2_mg_cm_snapshot_failed)
                    UIHelper.showToast(message)
                }
            }
        }

        sendRESTCommand(commandName, GlobalInfo.sToken, params, responseListener, errorListener, true, null)
    }

    /**
     * Asks the server to record a clip; unlike doCaptureImage, only the isDahuaCam flag selects
     * device_sid, so other types, Hikvision included, are sent by MJPEG MAC.
     */
    private fun doCaptureVideo() {
        if (mIPCamDevice == null) {
            showCannotFindDeviceFailureEvents()
            return
        }

        val commandName = HomePortalCommands.IPCAM_MEDIA_VIDEO
        val params = JSONObject()
        try {
            if (mIPCamDevice!!.mDevice.isDahuaCam) {
                params.put("device_sid", mIPCamDevice!!.mDevice.sid)
            } else
                params.put("ipcam_mac", mIPCamDevice!!.mjpegStreamingMACID)
        } catch (ex: JSONException) {
            Helper.logExecptionStackTrace(ex)
        }

        val responseListener = object : VolleyResponseListener(this@IPCamFullViewFragment, true) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val resName = if (checkCommandResponseAndShowServerErrorToast(responseJsonObject))
                    R.string.v2_mg_cm_record_ok
                else R.string.v2_mg_cm_record_failed

                UIHelper.showToast(getString(resName))
            }
        }

        val errorListener = object : VolleyErrorListener(this@IPCamFullViewFragment, true, commandName) {
            override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                val errorResponse = ErrorHandler.getErrorResponse(volleyError, commandName)
                if (errorResponse != null) {
                    val message = errorResponse.message
                    UIHelper.showToast(message)
                } else {
                    val message = UIHelper.getResString(R.string.v2_mg_cm_record_failed)
                    UIHelper.showToast(message)
                }
            }
        }

        sendRESTCommand(commandName, GlobalInfo.sToken, params, responseListener, errorListener, true, null)
    }

    /**
     * Sends one panel control command for the device with the given sid; if DevicesCenter does not
     * know the sid, nothing is sent and no message appears.
     */
    private fun doDeviceControlRequest(sid: String, requestValue: String) {
        val devicesCenter = DevicesCenter.getInstace()
        val device = devicesCenter.getDeviceBySID(sid)

        if (device != null) {
            val commandName = HomePortalCommands.PANEL_DEVICE_CONTROL

            var request = requestValue
            // For this device type the request value is always "1", whatever the caller passed.
            if (device.type == "device_type.dido50") {
                request = "1"
            }

            val params = JSONObject()
            try {
                // area and zone must parse as integers; a NumberFormatException is logged instead
                // of thrown, and the command is still sent with the fields put before it.
                params.put("area", device.area.toInt())
                params.put("zone", device.zone.toInt())
                params.put("device_sid", device.getSid())
                params.put("device_type", device.getType())
                params.put("request_value", request)
            } catch (ex: JSONException) {
                Helper.logExecptionStackTrace(ex)
            } catch (e: NumberFormatException) {
                Helper.logExecptionStackTrace(e)
            }

            val responseListener = object : VolleyResponseListener(this@IPCamFullViewFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    val isSuccess = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                    if (isSuccess) {
                        // Only the first entry with this sid is updated; a sid listed twice keeps
                        // a stale state on its later entries.
                        for (i in mUnlockList.indices) {
                            if (mUnlockList[i].deviceId == sid) {
                                mUnlockList[i].state = IPCamFullViewFragment.DEVICE_UNLOCK_SUCCESS
                                break
                            }
                        }
                    } else {
                        for (i in mUnlockList.indices) {
                            if (mUnlockList[i].deviceId == sid) {
                                mUnlockList[i].state = IPCamFullViewFragment.DEVICE_UNLOCK_FAILED
                                break
                            }
                        }
                        // The error dialog appears only for the shutter sid; failed lock commands
                        // only record DEVICE_UNLOCK_FAILED.
                        if(mRollerShutterID==sid){
                            showControlErrorDialog()
                        }
                    }
                }
            }

            val errorListener = object : VolleyErrorListener(this@IPCamFullViewFragment, true, commandName) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    for (i in mUnlockList.indices) {
                        if (mUnlockList[i].deviceId == sid) {
                            mUnlockList[i].state = IPCamFullViewFragment.DEVICE_UNLOCK_FAILED
                            break
                        }
                    }
                    if(mRollerShutterID==sid){
                        showControlErrorDialog()
                    }
                }
            }

            sendRESTCommand(commandName, GlobalInfo.sToken, params, responseListener, errorListener, true, null)
        }
    }

    /**
     * Asks for confirmation before closing the connection; onConfirmBack runs only when the user
     * picks yes, and cancel leaves the view as it is.
     */
    fun backKeyPressed() {

        val confirm = object : Function0<Unit> {
            override fun invoke() {
                onConfirmBack()
            }
        }
        DialogUtils.showCommonDialog(context, null, getString(R.string.v2_yes)
                , getString(R.string.v2_cancel), getString(R.string.v2_mg_cm_close_connection)
                , confirm)

    }

    protected abstract fun onConfirmBack()

    /**
     * Tapping OK on the not-found dialog hands control to the subclass through onDeviceNotFound.
     */
    private fun showCannotFindDeviceFailureEvents() {

        DialogUtils.showCommonDialog(context, null, getString(R.string.v2_ok)
                , null
                , getString(R.string.v2_mg_no_device_found)
                , object : Function0<Unit> {
            override fun invoke() {
                onDeviceNotFound()
            }
        })
    }

    /**
     * Single-button dialog with no callback; dismissing it only closes the dialog.
     */
    internal fun showControlErrorDialog(){
        DialogUtils.showCommonDialog(context, null, getString(R.string.v2_yes)
                , null
                , getString(R.string.v2_de_fault_control_error))
    }

    protected abstract fun onDeviceNotFound()

    /**
     * state is -1 until a reply arrives, then DEVICE_UNLOCK_SUCCESS or DEVICE_UNLOCK_FAILED.
     */
    data class UnlockDevice(var deviceId: String = "", var state: Int = -1)

    companion object {
        const val DEVICE_UNLOCK_FAILED = 0
        const val DEVICE_UNLOCK_SUCCESS = 1
    }

    /**
     * Binds the panel views from the given layout and wires their clicks; the init order matters
     * because each init helper reads views assigned just before it.
     */
    inner class ToolPanelViewHolder(v: View) {
        val rootView: View
        val micBlock: View
        val muteImageView: ImageView
        val captureImageBlock: View
        val captureImage: ImageView
        val captureVideoBlock: View
        val captureVideo: ImageView

        val unlockLayout: View
        val unlockButton: ImageView
        val rollerShutterIcon: View
        val controlButton: ImageView

        val toolControl: View
        val shutterUpButton: ImageView
        val shutterStopButton: ImageView
        val shutterDownButton: ImageView

        val backButton : View

        /**
         * Capture, unlock and shutter buttons all start disabled; the settings response and
         * subclasses enable them later.
         */
        init {
            rootView = v.findViewById(R.id.tool_panel)

            micBlock = v.findViewById(R.id.mic_relative)
            muteImageView = v.findViewById(R.id.mic_image_view)

            captureImageBlock = v.findViewById(R.id.camera_relative)
            captureImage = v.findViewById(R.id.capture_image_view)
            initCaptureImageView()

            captureVideoBlock = v.findViewById(R.id.record_relative)
            captureVideo = v.findViewById(R.id.record_image_view)
            initCaptureVideoImageView()

            unlockLayout = v.findViewById(R.id.vdp_unlock)
            unlockButton = v.findViewById(R.id.unlock_image_view)
            initUnlockBlock()

            rollerShutterIcon = v.findViewById(R.id.shutter_control)
            controlButton = v.findViewById(R.id.shutter_control_image_view)

            toolControl = v.findViewById(R.id.tool_control)
            shutterUpButton = v.findViewById(R.id.up_image_view)
            shutterStopButton = v.findViewById(R.id.stop_image_view)
            shutterDownButton = v.findViewById(R.id.down_image_view)
            initRollerShutterBlock()

            backButton = v.findViewById(R.id.back_button)
            backButton.setOnClickListener({backKeyPressed()})
        }

        private fun initCaptureImageView() {
            captureImage.setOnClickListener { doCaptureImage() }
            enableCaptureImageButton(false)
        }

        fun enableCaptureImageButton(enable: Boolean) {
            captureImage.isEnabled = enable
        }

        private fun initCaptureVideoImageView() {
            captureVideo.setOnClickListener { doCaptureVideo() }
            enableCaptureVideoButton(false)
        }

        fun enableCaptureVideoButton(enable: Boolean) {
            captureVideo.isEnabled = enable
        }

        private fun initUnlockBlock() {
            // The unlock block is hidden when sXML_Version is 6 or the flavor does not show door
            // locks, and is visible otherwise.
            unlockLayout.visibility = if (GlobalInfo.sXML_Version == 6) View.GONE else if (FlavorFactory.getFlavorInstance().isShowDoorLock) View.VISIBLE else View.GONE
            // mIPCamDevice is read once, at construction; if it is set later, a Dahua or Hikvision
            // camera does not hide the unlock block.
            val device = mIPCamDevice
            if (device !=null) {
                val type = device.mDevice.camType
                if(type == Constants.CAM_TYPE_DAHUA || type == Constants.CAM_TYPE_HIKVISION){
                    unlockLayout.visibility = View.GONE
                }
            }
            // Unlocks every bound lock: one device-control request with value "0" each.
            unlockButton.setOnClickListener { v ->
                for (unlockDevice in mUnlockList) {
                    // Requests run independently; each reply marks only its own entry in
                    // mUnlockList, so some locks can succeed while others fail.
                    doDeviceControlRequest(unlockDevice.deviceId, "0")
                }
            }

            // Stays disabled until doGetIPCAM_Setting finds at least one known bound lock.
            enableUnlockButton(false)
        }

        fun enableUnlockButton(enable: Boolean) {
            enableAndChangeColor(unlockButton, enable)
        }

        private fun initRollerShutterBlock() {
            // Shown only when the flavor allows roller control and sXML_Version is not 6.
            rollerShutterIcon.visibility = if (FlavorFactory.getFlavorInstance().isShowRollerControl && GlobalInfo.sXML_Version != 6) View.VISIBLE else View.GONE
            // The control button toggles the up/stop/down row between visible and invisible, which
            // keeps its layout space.
            controlButton.setOnClickListener { view ->
                toolControl.visibility = if (toolControl.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
            }
            enableControlButton(false)

            // The up/stop/down row starts hidden until the control button is tapped.
            toolControl.visibility = View.INVISIBLE
            val onShutterButtonClickListener = View.OnClickListener { view ->
                when (view.id) {
                    // Up sends "1". With warnings on and a dialog built, "1" is stored first; the
                    // dialog is shown if isShowWarning is set, otherwise the command goes out at
                    // once. With warnings off, or before the dialog exists, it is sent directly.
                    R.id.up_image_view -> if (mRollerShutterID.isNotEmpty()) {
                        if (FlavorFactory.getFlavorInstance().isShowShutterControlWarning && mShutterControlWarningDialog != null) {
                            mShutterRequest = "1"
                            if (mShutterControlWarningDialog!!.isShowWarning) {
                                mShutterControlWarningDialog!!.show()
                            } else {
                                doDeviceControlRequest(mRollerShutterID, "1")
                            }
                        } else {
                            doDeviceControlRequest(mRollerShutterID, "1")
                        }

                    }
                    // Stop ("2") never goes through the warning dialog.
                    R.id.stop_image_view -> if (mRollerShutterID.isNotEmpty()) {
                        doDeviceControlRequest(mRollerShutterID, "2")
                    }
                    // Down follows the same path as up, with "0" as the stored and sent value.
                    R.id.down_image_view -> if (mRollerShutterID.isNotEmpty()) {
                        if (FlavorFactory.getFlavorInstance().isShowShutterControlWarning && mShutterControlWarningDialog != null) {
                            mShutterRequest = "0"
                            if (mShutterControlWarningDialog!!.isShowWarning) {
                                mShutterControlWarningDialog!!.show()
                            } else {
                                doDeviceControlRequest(mRollerShutterID, "0")
                            }
                        } else {
                            doDeviceControlRequest(mRollerShutterID, "0")
                        }
                    }
                }
            }

            shutterUpButton.setOnClickListener(onShutterButtonClickListener)
            shutterStopButton.setOnClickListener(onShutterButtonClickListener)
            shutterDownButton.setOnClickListener(onShutterButtonClickListener)
        }

        fun enableControlButton(enable: Boolean) {
            enableAndChangeColor(controlButton, enable)
        }

        /**
         * A disabled button is tinted by multiplying with gray; enabling clears the filter so the
         * icon regains its own colours.
         */
        private fun enableAndChangeColor(imageView: ImageView, enable: Boolean) {
            imageView.isEnabled = enable
            if (enable)
                imageView.clearColorFilter()
            else
                imageView.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)
        }

        /**
         * Starts from rootView's visibility at construction; setting it changes rootView and also
         * hides the up/stop/down row.
         */
        var visibility: Int = rootView.visibility
            set(value) {
                rootView.visibility = value
                // The row is collapsed only when the flavor shows roller control, so showing the
                // panel again finds the row closed.
                if (FlavorFactory.getFlavorInstance().isShowRollerControl)
                    if (toolControl.visibility == View.VISIBLE) {
                        toolControl.visibility = View.INVISIBLE
                    }

                field = value
            }
    }
}
