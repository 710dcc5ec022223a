/*
 * Shows a detail screen for one wall scene switch device, with up to four blocks each labeled by
 * the scene its button is mapped to. onCreateView reads the device ID, looks up the device and
 * hides blocks 2 to 4 for the PHILIO_PSR04 type. It then starts polling the scenes center and
 * requests an update through a listener. Each successful update relabels the blocks via
 * setupSceneBlock, which turns a button's sResp number into a scene through mapSRespNoToSceneNo.
 * Create instances with newInstance so the ID is kept in the arguments bundle when the fragment is
 * recreated.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter

class WssDetailFragment : PollingCommandFragment() {
    private var mDeviceID: String = ""
    private var mDevice: Device? = null
    private lateinit var mSceneBlock1: View
    private lateinit var mSceneBlock2: View
    private lateinit var mSceneBlock3: View
    private lateinit var mSceneBlock4: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

//        xml fragment_wss_detail.xml
//        Scene Setting - 4 scene blocks

        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        // If no device matches, this is null: the blocks keep their layout defaults and listener
        // updates change nothing.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        val view = inflater.inflate(R.layout.fragment_wss_detail, container, false)

        mSceneBlock1 = view.findViewById(R.id.sceneBlock1)
        mSceneBlock2 = view.findViewById(R.id.sceneBlock2)
        mSceneBlock3 = view.findViewById(R.id.sceneBlock3)
        mSceneBlock4 = view.findViewById(R.id.sceneBlock4)

        // Only PHILIO_PSR04 reduces the screen to one block. Other types, or a null type, keep all
        // four blocks visible.
        mDevice?.wssType?.let {
            when (it) {
                Device.WSSType.PHILIO_PSR04 -> {
                    mSceneBlock2.visibility = View.GONE
                    mSceneBlock3.visibility = View.GONE
                    mSceneBlock4.visibility = View.GONE
                }
                else -> {
                }
            }
        }

        mSceneBlock1.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.w_s_s_btn_1)
        mSceneBlock2.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.w_s_s_btn_2)
        mSceneBlock3.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.w_s_s_btn_3)
        mSceneBlock4.findViewById<ImageView>(R.id.icon_image_view).setImageResource(R.drawable.w_s_s_btn_4)

        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            // Relabels all four blocks on every successful update, including hidden ones, so the
            // labels follow the latest scene data.
            override fun onDataUpdatedSuccessful() {
                if (mDevice != null) {
                    setupSceneBlock(mDevice!!.srespButton1, mSceneBlock1)
                    setupSceneBlock(mDevice!!.srespButton2, mSceneBlock2)
                    setupSceneBlock(mDevice!!.srespButton3, mSceneBlock3)
                    setupSceneBlock(mDevice!!.srespButton4, mSceneBlock4)
                }
            }

            // Failed updates and control updates leave the blocks as they were.
            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }
        startPollingScenesCenterPeriodically(null)
        // Also asks the scenes center for an update now, reported through the same listener.
        ScenesCenter.getInstace().requestDataUpdate(null, this, mScenesCenterListener!!, true)
        return view
    }

    /**
     * sceneNo holds the device's sResp value for one button, not a scene number yet.
     */
    private fun setupSceneBlock(sceneNo: String, sceneBlock: View) {
        if (mDevice == null) {
            return
        }
        val sceneName: TextView = sceneBlock.findViewById(R.id.item_scene_name_text_view)
        val icon: ImageView = sceneBlock.findViewById(R.id.icon1)

        val scene = mapSRespNoToSceneNo(mDevice!!, sceneNo)
        // A null or empty sResp, or one with no matching scene, shows the not-assigned text in the
        // out-of-order color. The icon is hidden with INVISIBLE, so it still keeps its space in
        // the layout.
        if (scene == null) {
            sceneName.text = UIHelper.getResString(R.string.v2_de_wss_not_assigned)
            sceneName.setTextColor(context!!.let { ContextCompat.getColor(it, R.color.outOfOrderColorDeviceNameColor) })
            icon.setImageResource(R.drawable.scene_misc)
            icon.visibility = View.INVISIBLE
            return
        }
        sceneName.text = scene.mName
        icon.setImageResource(UIHelper.getSceneIconResourceID(scene.mType))
        sceneBlock.setOnClickListener {
        }
    }

    // The scene number is the sResp number minus 79 for SXML version 2, otherwise plus 9900
    private fun mapSRespNoToSceneNo(device: Device, sRespNo: String?): Scene? {
        var scene: Scene? = null
        if (sRespNo != null && !sRespNo.isEmpty()) {
            // For example, sResp "80" looks up scene "1" when the SXML version is 2, and scene
            // "9980" otherwise. A non-numeric value makes toInt throw NumberFormatException.
            if (GlobalInfo.sXML_Version == 2) {
                scene = ScenesCenter.getInstace().getSceneBySceneNo((sRespNo.toInt() - 79).toString())
            } else {
                scene = ScenesCenter.getInstace().getSceneBySceneNo((sRespNo.toInt() + 9900).toString())
            }
        }
        return scene
    }


    companion object {

        private const val ARG_DEVICE_ID = "device_id"

        /**
         * Sets the ID both on the field and in the arguments bundle, which onCreateView reads
         * first.
         */
        fun newInstance(deviceID: String) =
            WssDetailFragment().apply {
                mDeviceID = deviceID
                arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }
            }
    }
}
