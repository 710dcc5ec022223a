/*
 * Binds scene rows with radio buttons in a RecyclerView and sends the chosen scene for one button
 * of the device named by mDeviceData to the server. Tapping a row whose scene differs from
 * mDeviceData.mScene records its position in lastPosCheck, starts the update and rebinds every row
 * so that only that radio is checked. The update runs two commands in order: DEVICE_WSS_SET, then
 * on its success PANEL_DEVICE_PUT, whose success ends the activity through SceneSelectFragment.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.haTab.scene.SceneSelectFragment
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Scene
import com.garlenex.fourSecure.models.WssSelect

import org.json.JSONException
import org.json.JSONObject

class SceneSelectListAdapterDelegate(
        private val mFragment : CommandFragment,
        private val mDeviceData : WssSelect,
        private val mAdapter : RecyclerView.Adapter<*>
) {
    /**
     * -1 means no row was tapped yet, which lets setLastSetting mark the currently stored scene;
     * any tap replaces it with the tapped adapter position.
     */
    private var lastPosCheck : Int = -1

    fun getLastCheck() : Int
    {
        return lastPosCheck
    }

    fun onCreateViewHolder(parent : ViewGroup) : SceneSelectListRowViewHolder
    {
        val root = LayoutInflater.from(mFragment.context).inflate(R.layout.scene_select_list_row, parent, false)
        return SceneSelectListRowViewHolder(
                root
        )
    }

    fun onBindViewHolder(holder : SceneSelectListRowViewHolder, scene : Scene)
    {
        // An unnamed scene at position 0 is shown as not assigned; unnamed scenes elsewhere get
        // the generic scene name.
        holder.mNameTextView.text = if (scene.mName != "") scene.mName else if (holder.adapterPosition == 0) mFragment.getString(R.string.v2_de_wss_not_assigned) else mFragment.getString(R.string.v2_ha_scene_name)

        holder.mRoot.setOnClickListener (object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the scene already stored does nothing, so no request is sent for an
                // unchanged choice.
                if (scene.mName != mDeviceData.mScene)
                {
                    doUpdateWss(scene.mNo)
                    lastPosCheck = holder.adapterPosition
                    // Rebinding all rows is what clears the radio on the previously checked row.
                    mAdapter.notifyDataSetChanged()
                }
            }
        })
        holder.mRadioButton.isChecked = lastPosCheck == holder.adapterPosition
    }

    /**
     * Must run after onBindViewHolder for the same row, since that method overwrites isChecked. It
     * checks the stored scene's row only while lastPosCheck is still -1.
     */
    fun setLastSetting(holder : SceneSelectListRowViewHolder, scene : Scene)
    {
        if (scene.mName == mDeviceData.mScene)
            holder.mRadioButton.isChecked = lastPosCheck == -1
    }

    fun uncheckRadioButton(holder : SceneSelectListRowViewHolder)
    {
        holder.mRadioButton.isChecked = false
    }

    private fun doUpdateWss(sceneNo : String) {

        val currentDevice: Device?
        val instance = DevicesCenter.getInstace()
        currentDevice = instance.getDeviceBySID(mDeviceData.mDeviceID)

        // Fill input params
        val jsonData = JSONObject()

        // Scene numbers are sent as an offset from 9900, so "9903" becomes "3". A non-numeric
        // sceneNo throws NumberFormatException before any request is sent.
        val sceneNumber: String = (sceneNo.toInt() - 9900).toString()

        try {

            // The device for mDeviceData.mDeviceID must exist: the !! throws a
            // NullPointerException, which the JSONException handler does not catch.
            jsonData.put("area", currentDevice!!.area)
            jsonData.put("zone", currentDevice.zone)
            jsonData.put("device_sid", currentDevice.sid)
            // Only an mNo of 1 to 4 adds a button key; any other value sends area, zone and sid
            // with no button setting.
            when (mDeviceData.mNo) {
                1 -> jsonData.put("sresp_button_1", sceneNumber)
                2 -> jsonData.put("sresp_button_2", sceneNumber)
                3 -> jsonData.put("sresp_button_3", sceneNumber)
                4 -> jsonData.put("sresp_button_4", sceneNumber)
            }
        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        mFragment.sendRESTCommand(
                HomePortalCommands.DEVICE_WSS_SET,
                GlobalInfo.sToken,
                jsonData,
                object : VolleyResponseListener(mFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        val taskSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                        if (taskSuccess) {
                            putDevice(sceneNumber)
                        }
                    }
                },
                object : VolleyErrorListener(mFragment, true, HomePortalCommands.DEVICE_WSS_SET) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        val errStr = volleyError.toString()
                        // Only a timeout gets a dialog here, matched on the error's string form;
                        // other errors get nothing more from this override.
                        if (errStr == "com.android.volley.TimeoutError")
                            DialogUtils.showCommonDialog(referencedFragment.context, referencedFragment.getString(R.string.v2_mg_action_timeout))

                    }
                },
                true,
                null
        )
    }

    /**
     * Sends an empty body; sceneNo is only handed to finishActivity. mFragment must be a
     * SceneSelectFragment, or the cast on success throws ClassCastException.
     */
    private fun putDevice(sceneNo: String) {
        val input = JSONObject()

        mFragment.sendRESTCommand(
                HomePortalCommands.PANEL_DEVICE_PUT,
                GlobalInfo.sToken,
                input,
                object : VolleyResponseListener(mFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        val taskSuccess = CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                        if (taskSuccess) {
                            (mFragment as SceneSelectFragment).finishActivity(sceneNo)
                        }
                    }
                },
                object : VolleyErrorListener(mFragment, true, HomePortalCommands.PANEL_DEVICE_PUT) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        val errStr = volleyError.toString()
                        if (errStr == "com.android.volley.TimeoutError")
                            DialogUtils.showCommonDialog(referencedFragment.context, referencedFragment.getString(R.string.v2_mg_action_timeout))

                    }
                },
                true,
                null
        )
    }
}
