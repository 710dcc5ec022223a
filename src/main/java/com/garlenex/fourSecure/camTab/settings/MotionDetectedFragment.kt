/*
 * Shows a camera's live view with two draggable motion-detection regions and saves their position,
 * size, on/off state and sensitivity to the server. onCreateView wires the views, then waits for a
 * DevicesCenter update to pick the camera, start video in a child fragment and fetch the current
 * settings. A one-time layout listener computes the ratio between the on-screen camera layout and
 * a 640x360 camera frame. Fetched values live in mRegionDataMap in camera-frame units: updateUI
 * multiplies them by the ratios for display, and transformRegionData divides screen values back
 * before doPostIPCamSetting sends them.
 */
package com.garlenex.fourSecure.camTab.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.camTab.IPCamDevice
import com.garlenex.fourSecure.camTab.P2PCameraDeviceFragment
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Constants
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import org.json.JSONException
import org.json.JSONObject

class MotionDetectedFragment : PollingCommandFragment() {

    /**
     * On-screen pixels per camera-frame unit vertically, set once in onGlobalLayout and 0 until
     * then.
     */
    private var mHeightRatio = 0f
    private lateinit var mCameraLayout: FrameLayout
    private lateinit var mRegion1Rect: MotionDetectedRect
    private lateinit var mRegion2Rect: MotionDetectedRect
    private lateinit var mRegion1Switch: SwitchCompat
    private lateinit var mRegion2Switch: SwitchCompat
    private lateinit var mRegion1Spinner: Spinner
    private lateinit var mRegion2Spinner: Spinner
    private lateinit var mRegion1TextView: TextView
    private lateinit var mRegion2TextView: TextView
    private lateinit var mSaveButton: Button
    /**
     * On-screen pixels per camera-frame unit horizontally; a 1280 px wide layout gives 1280 / 640
     * = 2.0.
     */
    private var mWidthRatio = 0f

    var mIPCam: IPCamDevice? = null

    /**
     * Keyed by the two region text views' labels, so both reads and writes depend on those labels
     * staying unchanged; values are in camera-frame units and the map stays empty until
     * doGetIPCamDevice succeeds.
     */
    private val mRegionDataMap = HashMap<String, RegionData>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val activity = requireActivity()
        activity.window.setBackgroundDrawable(null)

        setHasOptionsMenu(true)

        val v: View = inflater.inflate(R.layout.fragment_motion_detected, container, false)

        initRegionTextView(v)
        initRegionSwitch(v)
        initSensitivitySpinner(v)
        initCameraLayout(v)
        initSaveButton(v)

        // Runs after DevicesCenter refreshes, so the device list read below is current.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {

            override fun onDataUpdatedSuccessful() {
                if (requireActivity().intent.getStringExtra("camera_sid") != null) {
                    val sid = requireActivity().intent.getStringExtra("camera_sid")
                    // An empty sid falls back to the first IP camera in the device list; a missing
                    // extra leaves mIPCam as it was.
                    if (sid!!.isEmpty()) {
                        mIPCam = DevicesCenter.getInstace().ipCamDevices[0] as IPCamDevice
                    } else {
                        mIPCam = DevicesCenter.getInstace().getCamDeviceBySid(sid)
                    }
                }

                if (mIPCam != null) {
                    // request if not ask before
                    if (!GlobalInfo.sAskedRecordAudioPermission) {
                        GlobalInfo.sAskedRecordAudioPermission = true

                        if (ContextCompat.checkSelfPermission(
                                requireActivity(),
                                Manifest.permission.RECORD_AUDIO
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            DialogUtils.showCommonDialog(requireContext(), getString(R.string.v2_mg_android_permission_request),
                                getString(R.string.v2_ok),
                                null ,
                                getString(R.string.v2_mg_android_permission_record_audio),
                                {
                                    // The answer arrives in onRequestPermissionsResult, which
                                    // loads the video either way.
                                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), Constants.PERMISSION_REQUEST_RECORD_AUDIO);
                                })
                        }else {
                            loadVideoFragments()
                        }
                    } else {
                        loadVideoFragments()
                    }

                    // Settings are fetched whichever permission path was taken, in parallel with
                    // the video loading.
                    doGetIPCamDevice()
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {}

            override fun onDataUpdatedFailed() {}
        }

        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)

        return v
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            Constants.PERMISSION_REQUEST_RECORD_AUDIO -> {
                // Both branches load the video, so a denied audio permission never blocks the
                // page.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // we have permission !
                    loadVideoFragments()
                } else {
                    // we do NOT have permission ?
                    // we actually don't need to ask again.
                    // let camera load will just loading data.
                    loadVideoFragments()
                }
            }
        }
    }

    private fun initCameraLayout(v: View) {
        mCameraLayout = v.findViewById(R.id.camera_layout)
        mCameraLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener first makes this run once, so later layout passes do not
                // rescale the region rects again.
                mCameraLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Int divided by a Float constant gives a fractional ratio; a 1280x720 layout
                // yields 2.0 and 2.0.
                mWidthRatio = (mCameraLayout.width / IPCAM_WIDTH)
                mHeightRatio = (mCameraLayout.height / IPCAM_HEIGHT)
                // The rects must be initialised here before enableRegion1/2 below touch them,
                // since both are lateinit.
                initRegionRect(v, mWidthRatio, mHeightRatio)

                // camera layout will show until the video fragments are loaded.
                mCameraLayout.visibility = View.INVISIBLE

                // Applies the switches' current state to the freshly sized rects.
                enableRegion1(mRegion1Switch.isChecked)
                enableRegion2(mRegion2Switch.isChecked)

            }
        })
    }

    /**
     * Bounds each rect by the camera layout and scales its layout size to the screen; a 100 px
     * wide rect with ratio 2.0 becomes 200 px.
     */
    private fun initRegionRect(v: View, widthRatio: Float, heightRatio: Float) {
        mRegion1Rect = v.findViewById(R.id.region1_rect)
        mRegion1Rect.setParentBorder(mCameraLayout.width, mCameraLayout.height)
        mRegion1Rect.setSize(mRegion1Rect.width * widthRatio, mRegion1Rect.height * heightRatio)
        mRegion1Rect.setText(UIHelper.getResString(R.string.v2_cm_region) + " 1")


        mRegion2Rect = v.findViewById(R.id.region2_rect)
        mRegion2Rect.setParentBorder(mCameraLayout.width, mCameraLayout.height)
        mRegion2Rect.setSize(mRegion2Rect.width * widthRatio, mRegion2Rect.height * heightRatio)
        mRegion2Rect.setText(UIHelper.getResString(R.string.v2_cm_region) + " 2")
    }

    private fun initRegionTextView(v: View) {
        mRegion1TextView = v.findViewById(R.id.region1_text_view)
        mRegion1TextView.setText(UIHelper.getResString(R.string.v2_cm_region) + " 1")

        mRegion2TextView = v.findViewById(R.id.region2_text_view)
        mRegion2TextView.setText(UIHelper.getResString(R.string.v2_cm_region) + " 2")
    }

    private fun initRegionSwitch(v: View) {
        mRegion1Switch = v.findViewById(R.id.region1_switch)
        mRegion1Switch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            enableRegion1(
                isChecked
            )
        }
        // Switches start off; the server's values are applied later by updateUI.
        mRegion1Switch.setChecked(false)

        mRegion2Switch = v.findViewById(R.id.region2_switch)
        mRegion2Switch.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            enableRegion2(
                isChecked
            )
        }
        mRegion2Switch.setChecked(false)
    }

    /**
     * Keeps the spinner's enabled state and the rect's visibility in step with the switch.
     */
    private fun enableRegion1(enable: Boolean) {
        mRegion1Spinner.isEnabled = enable
        mRegion1Rect.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    private fun enableRegion2(enable: Boolean) {
        mRegion2Spinner.isEnabled = enable
        mRegion2Rect.visibility = if (enable) View.VISIBLE else View.INVISIBLE
    }

    private fun initSensitivitySpinner(v: View) {
        // Sensitivity values 1 to 99, so an item's index is its value minus one; updateUI relies
        // on this mapping, and both spinners share one adapter.
        val sensitivity = (1..99).toList().toTypedArray()
        val adapter: ArrayAdapter<*> = ArrayAdapter<Any?>(context, R.layout.spinner_motion_detected_sensitivity_text, sensitivity)
        adapter.setDropDownViewResource(R.layout.spinner_text)

        mRegion1Spinner = v.findViewById(R.id.region1_sensitivity_spinner)
        mRegion1Spinner.adapter = adapter
        mRegion1Spinner.isEnabled = false

        mRegion2Spinner = v.findViewById(R.id.region2_sensitivity_spinner)
        mRegion2Spinner.adapter = adapter
        mRegion2Spinner.isEnabled = false
    }

    private fun initSaveButton(v: View){
        mSaveButton = v.findViewById(R.id.save_button)
        mSaveButton.setOnClickListener(View.OnClickListener {
            // Copies the on-screen state into mRegionDataMap first, because doPostIPCamSetting
            // reads only the map.
            transformRegionData(mWidthRatio, mHeightRatio)
            doPostIPCamSetting()
        })
    }

    /**
     * Divides screen pixels by the ratios and truncates to Int; a rect at x = 401 px with ratio
     * 2.0 is stored as 200. Regions not yet in the map are skipped, so saving before a successful
     * fetch sends no region fields.
     */
    private fun transformRegionData(widthRatio: Float, heightRatio:Float){
        val data1 = mRegionDataMap[mRegion1TextView.getText().toString()]
        if (data1 != null) {
            data1.enable = if (mRegion1Switch.isChecked) 1 else 0
            data1.x = (mRegion1Rect.x / widthRatio).toInt()
            data1.y = (mRegion1Rect.y / heightRatio).toInt()
            data1.w = (mRegion1Rect.width / widthRatio).toInt()
            data1.h = (mRegion1Rect.height / heightRatio).toInt()
            // The adapter holds Int values, so the cast matches the selected item.
            data1.sensitivity = mRegion1Spinner.selectedItem as Int
        }

        val data2 = mRegionDataMap[mRegion2TextView.getText().toString()]
        if (data2 != null) {
            data2.enable = if (mRegion2Switch.isChecked) 1 else 0
            data2.x = (mRegion2Rect.x / widthRatio).toInt()
            data2.y = (mRegion2Rect.y / heightRatio).toInt()
            data2.w = (mRegion2Rect.width / widthRatio).toInt()
            data2.h = (mRegion2Rect.height / heightRatio).toInt()
            data2.sensitivity = mRegion2Spinner.selectedItem as Int
        }
    }

    /**
     * Inverse of transformRegionData: multiplies camera-frame values by the ratios, so region x =
     * 320 with ratio 2.0 is placed at 640 px.
     */
    private fun updateUI(widthRatio: Float, heightRatio: Float) {
        val data1 = mRegionDataMap[mRegion1TextView.getText().toString()]
        if (data1 != null) {
            if(data1.enable == 1){
                mRegion1Switch.isChecked = true
                enableRegion1(true)
            }else{
                mRegion1Switch.isChecked = false
                enableRegion1(false)
            }
            mRegion1Rect.setPosition((data1.x * widthRatio).toInt(), (data1.y * heightRatio).toInt())
            mRegion1Rect.setSize(data1.w * widthRatio, data1.h * heightRatio)
            // A sensitivity of 90 selects index 89, following the 1 to 99 adapter order.
            mRegion1Spinner.setSelection(data1.sensitivity - 1)
        }

        val data2 = mRegionDataMap[mRegion2TextView.getText().toString()]
        if (data2 != null) {
            if(data2.enable == 1){
                mRegion2Switch.isChecked = true
                enableRegion2(true)
            }else{
                mRegion2Switch.isChecked = false
                enableRegion2(false)
            }
            mRegion2Rect.setPosition((data2.x * widthRatio).toInt(), (data2.y * heightRatio).toInt())
            mRegion2Rect.setSize(data2.w * widthRatio, data2.h * heightRatio)
            mRegion2Spinner.setSelection(data2.sensitivity - 1)
        }
    }

    fun loadVideoFragments() {
        // Runs on the UI thread because it is called from data and permission callbacks; the
        // isAdded check skips the work once the fragment is detached.
        UIHelper.runOnUIThread {
            if (isAdded) {
                val cam1 =
                    childFragmentManager.findFragmentById(R.id.cam1) as P2PCameraDeviceFragment
                // Undoes the INVISIBLE set in the layout listener, showing the regions over the
                // video.
                mCameraLayout.visibility = View.VISIBLE
                cam1.setDevice(mIPCam)
                cam1.setControlBarVisibility(false)
            }
        }
    }

    fun doGetIPCamDevice() {
        val path = HomePortalCommands.IPCAM_DEVICE

        val postData = JSONObject()
        // Requires mIPCam to be set, which the DevicesCenter listener checks before calling this.
        postData.put("ipcam_mac", mIPCam!!.getP2PMACID())

        sendRESTCommand(
            path, GlobalInfo.sToken, postData,
            object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)){
                        if (responseJsonObject.has("data")) {
                            // Only the first element of the data array is read.
                            val data = responseJsonObject.getJSONArray("data").getJSONObject(0)
                            // Server region index 0 maps to the label ending in 1 and index 1 to
                            // the label ending in 2.
                            mRegionDataMap[mRegion1TextView.getText().toString()] = getRegionData(0, data)
                            mRegionDataMap[mRegion2TextView.getText().toString()] = getRegionData(1, data)
                            // Relies on the layout listener having set the ratios; with both still
                            // 0 every region would collapse to the origin.
                            updateUI(mWidthRatio, mHeightRatio)
                        }
                    }
                }
            },
            object : VolleyErrorListener(this@MotionDetectedFragment, true, path) {
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                    // On a fetch error the dialog's only button closes the activity.
                    showGetIPCamDeviceErrorDialog()
                }
            },
            true, null
        )
    }

    fun showGetIPCamDeviceErrorDialog() {
        val content = getString(R.string.v2_loading_setting_error)
        DialogUtils.showCommonDialog(
            requireContext(),
            null,
            getString(R.string.v2_ok),
            null,
            content,
            {
                finishCurrentActivity()
            },
        )
    }

    /**
     * Builds one region from region_N_* keys, starting from defaults for any missing key: index 1
     * defaults to a 100x100 box at x 320, any other index to the whole 640x360 frame, both
     * disabled with sensitivity 90. Values are read as strings and parsed with toInt, so a
     * non-numeric value throws NumberFormatException.
     */
    @Throws(JSONException::class)
    private fun getRegionData(keyNumber: Int, data: JSONObject):RegionData{
        val keyRegionEnable = "region_" + keyNumber + "_enable"
        val keyRegionX = "region_" + keyNumber + "_x"
        val keyRegionY = "region_" + keyNumber + "_y"
        val keyRegionW = "region_" + keyNumber + "_w"
        val keyRegionH = "region_" + keyNumber + "_h"
        val keyRegionThreshold = "region_" + keyNumber + "_threshold"
        // The defaults are disabled, so a response lacking the enable key leaves the region
        // switched off.
        val regionData = if (keyNumber == 1) RegionData(0, 320, 0, 100, 100, 90) else RegionData(0, 0, 0, 640, 360, 90)
        if (data.has(keyRegionEnable)) {
            regionData.enable = data.getString(keyRegionEnable).toInt()
        }
        if (data.has(keyRegionX)) {
            regionData.x = data.getString(keyRegionX).toInt()
        }
        if (data.has(keyRegionY)) {
            regionData.y = data.getString(keyRegionY).toInt()
        }
        if (data.has(keyRegionW)) {
            regionData.w = data.getString(keyRegionW).toInt()
        }
        if (data.has(keyRegionH)) {
            regionData.h = data.getString(keyRegionH).toInt()
        }
        if(data.has(keyRegionThreshold)){
            regionData.sensitivity = data.getString(keyRegionThreshold).toInt()
        }
        return regionData
    }

    private fun doPostIPCamSetting() {
        val path = HomePortalCommands.IPCAM_SETTING

        // "1" when either region switch is on, otherwise "0".
        val motionDetectedEnable = isEnableMotionDetected()
        val postData = JSONObject()
        postData.put("ipcam_mac", mIPCam!!.getP2PMACID())
        // The same flag is sent under two keys.
        postData.put("mdup", motionDetectedEnable)
        postData.put("motion_enable", motionDetectedEnable)

        val region1Data = mRegionDataMap[mRegion1TextView.getText().toString()]
        region1Data?.apply {
            // Values are sent as strings, the same form getRegionData parses on read.
            postData.put("region_0_enable", enable.toString())
            postData.put("region_0_x", x.toString())
            postData.put("region_0_y", y.toString())
            postData.put("region_0_w", w.toString())
            postData.put("region_0_h", h.toString())
            postData.put("region_0_threshold", sensitivity.toString())
        }
        val region2Data = mRegionDataMap[mRegion2TextView.getText().toString()]
        region2Data?.apply {
            postData.put("region_1_enable", enable.toString())
            postData.put("region_1_x", x.toString())
            postData.put("region_1_y", y.toString())
            postData.put("region_1_w", w.toString())
            postData.put("region_1_h", h.toString())
            postData.put("region_1_threshold", sensitivity.toString())
        }

        sendRESTCommand(
            path, GlobalInfo.sToken, postData,
            object : VolleyResponseListener(this, true) {
                // A successful save changes nothing locally; the UI already shows the saved state.
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                }
            },
            object : VolleyErrorListener(this@MotionDetectedFragment, true, path) {
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                    showPostIPCamSettingErrorDialog()
                }
            },
            true, null
        )
    }

    fun showPostIPCamSettingErrorDialog() {
        val content = getString(R.string.v2_saving_error)
        DialogUtils.showCommonDialog(
            requireContext(),
            null,
            getString(R.string.v2_retry),
            getString(R.string.v2_cancel),
            content,
            {
                // Retry resends the map as last transformed, without re-reading the screen.
                doPostIPCamSetting()
            },
            {
                // Cancel refetches, overwriting the map and the on-screen regions with the
                // server's values.
                doGetIPCamDevice() //to undo user operation
            }
        )
    }

    private fun isEnableMotionDetected(): String {
        return if (mRegion1Switch.isChecked || mRegion2Switch.isChecked) "1" else "0"
    }

    companion object {

        /**
         * Reference camera frame size; all stored region coordinates are relative to 640x360.
         */
        private const val IPCAM_WIDTH = 640f
        private const val IPCAM_HEIGHT = 360f

        fun newInstance(): MotionDetectedFragment {
            return MotionDetectedFragment()
        }
    }

    /**
     * enable is 0 or 1, x/y/w/h are camera-frame units, and sensitivity is expected in 1 to 99 to
     * match the spinner.
     */
    data class RegionData(var enable: Int, var x: Int, var y: Int, var w: Int, var h: Int, var sensitivity: Int)
}
