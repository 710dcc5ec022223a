/*
 * Shows a detail screen for one device with four scene blocks, labelled leisure, away, home and
 * sleep, each showing the scene linked to one of the device's button responses. onCreateView reads
 * the device from the id argument, inflates and labels the blocks, and installs a listener that
 * fills them whenever scene data updates. It then starts periodic scene polling and asks for an
 * immediate update. Tapping a block opens the scene selection screen with the device id, block
 * index and current scene name. The result comes back to onActivityResult, which redraws that
 * block from the returned scene number.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.app.Activity
import android.content.Intent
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
import com.garlenex.fourSecure.haTab.scene.SceneSelectActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.ScenesCenter
import com.garlenex.fourSecure.models.WssSelect

class SecomWssDetailFragment : PollingCommandFragment() {

    /**
     * Request code passed to startActivityForResult and matched in onActivityResult, so only
     * results from the scene selection screen redraw a block.
     */
    val SELECT_SCENE_REQUEST = 1

    /**
     * Set by newInstance and overwritten from the arguments in onCreateView; it stays empty until
     * one of them runs.
     */
    private var mDeviceID:String = ""
    private var mDevice: Device? = null

    private lateinit var mSceneBlock1 : View
    private lateinit var mSceneBlock2 : View
    private lateinit var mSceneBlock3 : View
    private lateinit var mSceneBlock4 : View

    companion object {

        private const val ARG_DEVICE_ID = "device_id"

        /**
         * Stores the id both in the field and in the arguments bundle; the bundle copy is the one
         * onCreateView reads first when the fragment is recreated.
         */
        fun newInstance(deviceID: String): SecomWssDetailFragment {
            return SecomWssDetailFragment().apply {
                mDeviceID = deviceID
                arguments = Bundle().apply { putString(ARG_DEVICE_ID, deviceID) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        // If no device matches, mDevice stays null, the listener never fills the blocks, and
        // setupSceneBlock returns early.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        var rootView = inflater.inflate(R.layout.fragment_wss_detail,container,false)

        mSceneBlock1 = rootView.findViewById(R.id.sceneBlock1)
        mSceneBlock2 = rootView.findViewById(R.id.sceneBlock2)
        mSceneBlock3 = rootView.findViewById(R.id.sceneBlock3)
        mSceneBlock4 = rootView.findViewById(R.id.sceneBlock4)

        mSceneBlock1.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_leisure)
        mSceneBlock2.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_out)
        mSceneBlock3.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_home)
        mSceneBlock4.findViewById<ImageView>(R.id.icon1).setImageResource(R.drawable.w_s_sicon_sleep)

        mSceneBlock1.findViewById<TextView>(R.id.scene_type_text_view).setText(UIHelper.getResString(R.string.v2_de_wss_leisure))
        mSceneBlock2.findViewById<TextView>(R.id.scene_type_text_view).setText(UIHelper.getResString(R.string.v2_de_wss_away))
        mSceneBlock3.findViewById<TextView>(R.id.scene_type_text_view).setText(UIHelper.getResString(R.string.v2_de_wss_home))
        mSceneBlock4.findViewById<TextView>(R.id.scene_type_text_view).setText(UIHelper.getResString(R.string.v2_de_wss_sleep))

        // This must be assigned before the requestDataUpdate call below, whose non-null assertion
        // on this listener would otherwise throw.
        mScenesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {

            override fun onDataUpdatedSuccessful() {

                // Each block gets its own button response number and a 1-based index that its
                // click handler later sends to the selection screen.
                if(mDevice != null) {
                    setupSceneBlock(mDevice!!.srespButton1, mSceneBlock1, 1)
                    setupSceneBlock(mDevice!!.srespButton2, mSceneBlock2, 2)
                    setupSceneBlock(mDevice!!.srespButton3, mSceneBlock3, 3)
                    setupSceneBlock(mDevice!!.srespButton4, mSceneBlock4, 4)
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {

            }

            override fun onDataUpdatedFailed() {

            }
        }

        startPollingScenesCenterPeriodically(null)

        // Asks for an immediate update with this fragment's listener, so the blocks can fill
        // without waiting for a polling cycle.
        ScenesCenter.getInstace().requestDataUpdate(null,
                this@SecomWssDetailFragment, this@SecomWssDetailFragment.mScenesCenterListener!!, true)

        return rootView
    }

    /**
     * Called both on data updates and after a selection returns, so each call replaces the block's
     * text and its click listener.
     */
    private fun setupSceneBlock(sceneNo:String, sceneBlock:View, index:Int) {

        if(mDevice == null)
            return

        val sceneNameView = sceneBlock.findViewById<TextView>(R.id.item_scene_name_text_view)
        val sceneIconView = sceneBlock.findViewById<ImageView>(R.id.icon1)
        var scene: Scene? = null

        scene = mapSRespNoToSceneNo(mDevice!!, sceneNo)

        // With no matching scene, the block shows the not-assigned text, and a placeholder scene
        // numbered "9900" carries that text as its name into the click handler.
        if(scene == null){
            sceneNameView.setText(UIHelper.getResString(R.string.v2_de_wss_not_assigned))
            var sceneName = resources.getString(R.string.v2_de_wss_not_assigned)
            scene = Scene("", sceneName, "9900" ,"","","")
        } else {
            sceneNameView.setTextColor(ContextCompat.getColor(context!!, R.color.generalTextColor))
            // An empty scene name falls back to the generic scene label.
            if (scene!!.mName!="")
                sceneNameView.setText(scene!!.mName)
            else
                sceneNameView.setText(UIHelper.getResString(R.string.v2_ha_scene_name))
        }

        sceneBlock.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // The scene is captured when the block is set up, so the name sent is the one
                // shown at that time.
                var select = WssSelect(mDeviceID, index, scene?.mName)

                startActivityForResult(SceneSelectActivity.newIntent(context, select), SELECT_SCENE_REQUEST)
            }
        })
    }

    // SXML v2 takes the scene from the device's scene trigger; older versions offset the button's response number
    private fun mapSRespNoToSceneNo(device: Device, sRespNo: String): Scene? {

        // Version 2 example: sceneTrigger "85" gives 85 - 79 = 6 and looks up scene "6"; a missing
        // or non-numeric trigger falls through to return null.
        if(GlobalInfo.sXML_Version == 2 ){
            device.sceneTrigger?.toIntOrNull()?.let {
                val sceneNo = it.minus(79).toString()
                return ScenesCenter.getInstace().getSceneBySceneNo(sceneNo)
            }
        }else{
            // Example: response number "3" gives 3 + 9900 = 9903 and looks up scene "9903"; a
            // non-numeric value returns null.
            sRespNo.toIntOrNull()?.let {
                val sceneNo = it.plus(9900).toString()
                return ScenesCenter.getInstace().getSceneBySceneNo(sceneNo)
            }
        }
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECT_SCENE_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {

                // A missing index defaults to 1; values outside 1 to 4 match no branch, and a null
                // scene number skips the redraw entirely.
                var index = data!!.getIntExtra("index", 1)
                var sceneNO = data.getStringExtra("sceneNO")
                if(sceneNO != null) {

                    when (index) {
                        1 -> setupSceneBlock(sceneNO, mSceneBlock1, 1)
                        2 -> setupSceneBlock(sceneNO, mSceneBlock2, 2)
                        3 -> setupSceneBlock(sceneNO, mSceneBlock3, 3)
                        4 -> setupSceneBlock(sceneNO, mSceneBlock4, 4)
                    }
                }
            }
        }
    }
}
