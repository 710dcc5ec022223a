/*
 * Lets the user bind a thermostat device to a switch group or a power-switch device, and saves
 * that choice to the panel. onResume asks GroupsCenter for fresh data, and the groups listener
 * then reads the device's bind tag and calls setDeviceSpinner. That method fills haGroups and
 * haDevice, shows the item the device is bound to, and sets up the spinner. Picking an entry posts
 * SET_DEVICES_POST with the chosen tag; a good response triggers PANEL_DEVICE_PUT, whose good
 * response refreshes DevicesCenter and finishes the activity. The two lists and
 * mIndexGroup/mIndexDevice are shared state that map spinner positions back to items, so the lists
 * must be filled before any selection.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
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
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.helpers.toGroupNameList
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.models.GroupsCenter

import org.json.JSONException
import org.json.JSONObject

class TMST15DetailFragment : PollingCommandFragment() {
    private var mGroup: Group? = null
    /**
     * Index into haGroups of the last group picked in the spinner; the devices listener reads it
     * to show the bound group after a save.
     */
    private var mIndexGroup = 0
    /**
     * Index into haDevice of the last device picked; read the same way as mIndexGroup after a
     * save.
     */
    private var mIndexDevice = 0
    /**
     * Filled only by setDeviceSpinner; groups come before devices in the spinner, so this list's
     * size is the offset where device entries begin.
     */
    private var haGroups = ArrayList<Group>()
    private val haDevice = ArrayList<Device>()
    private var mDevice: Device? = null
    internal lateinit var mSettingBlock: View
    internal lateinit var mSpinner: Spinner
    private lateinit var mNotAssigned: TextView
    private lateinit var mIcon: ImageView
    private lateinit var mIconBlock: View
    private lateinit var mNameBlock: View
    private lateinit var mNameTV: TextView
    private lateinit var mAreaTypeTV: TextView
    private lateinit var mDeviceType: TextView
    /**
     * Record of the thermostat itself, reloaded from DevicesCenter by mDeviceSID on every
     * successful data update; its area and zone go into the bind request.
     */
    internal var mDeviceBinding: Device? = null
    /**
     * Sid of the thermostat being edited; it stays empty until newInstance or the fragment
     * arguments supply it.
     */
    internal var mDeviceID: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A value in the arguments wins; with no arguments, the value already set on the field by
        // newInstance is kept.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        val v = inflater.inflate(R.layout.fragment_thermostat_binding, container, false)
        //Device detail General blocks
        mSettingBlock = v.findViewById(R.id.remote_binding_block)
        mSpinner = v.findViewById(R.id.remote_binding_spinner)
        mNotAssigned = v.findViewById(R.id.remote_binding_textview)
        mIcon = v.findViewById(R.id.icon_image_view)
        mIconBlock = v.findViewById(R.id.icon_block)
        mNameBlock = v.findViewById(R.id.name_area_zone_component)
        mNameTV = v.findViewById(R.id.name_text_view)
        mAreaTypeTV = v.findViewById(R.id.area_type_text_view)
        mDeviceType = v.findViewById(R.id.device_type_text_view)

        // Fires after the GroupsCenter update that onResume requests; it rebuilds the spinner from
        // the device's current bind tag.
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessfulForControl() { }

            override fun onDataUpdatedSuccessful() {
                mDeviceBinding = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                LogUtils.d("climax.4secure", "[TMST15DetailFragment] Bind_Device_Tag = " + mDeviceBinding!!.getmBindDeviceTag())

                //Click setting block, setting spinner clicking
                mSettingBlock.setOnClickListener {
                    mSpinner.performClick()
                }

                val bindTag = mDeviceBinding!!.getmBindDeviceTag()
                setDeviceSpinner(bindTag)
            }

            override fun onDataUpdatedFailed() { }
        }

        // Fires after the DevicesCenter refresh that follows a successful PUT; it shows the bound
        // item through the saved indexes, not by searching for the tag.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessfulForControl() { }

            override fun onDataUpdatedSuccessful() {
                mDeviceBinding = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                val mBindTag = mDeviceBinding!!.getmBindDeviceTag()
                LogUtils.d("climax.4secure", "[Success!]New Bind_Device_Tag = " + mBindTag)
                // An empty tag means the thermostat is bound to nothing, so only the "not
                // assigned" text stays visible.
                if (mBindTag != "") {
                    mNotAssigned.visibility = View.GONE
                    mIconBlock.visibility = View.VISIBLE
                    mNameBlock.visibility = View.VISIBLE
                    mAreaTypeTV.visibility = View.VISIBLE
                    // A tag containing "ZB:" or "RF:" is a device sid; any other non-empty tag is
                    // taken as a group id.
                    if (mBindTag.contains("ZB:") || mBindTag.contains("RF:")) {
                        mNameTV.text = UIHelper.getDeviceNameOrZone(haDevice[mIndexDevice])
                        mAreaTypeTV.text = UIHelper.getAreaName(haDevice[mIndexDevice])
                        mIcon!!.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(haDevice[mIndexDevice]))
                        mDeviceType.text = UIHelper.getDeviceTypeString(haDevice[mIndexDevice])
                    } else {
                        mNameTV.text = haGroups[mIndexGroup].mName
                        mAreaTypeTV.visibility = View.GONE
                        mDeviceType.visibility = View.GONE
                        mIcon!!.setImageResource(R.drawable.group_switch)
                    }
                } else {
                    mNotAssigned!!.visibility = View.VISIBLE
                    mIconBlock.visibility = View.GONE
                    mNameBlock.visibility = View.GONE
                    mAreaTypeTV.visibility = View.GONE
                }
            }

            override fun onDataUpdatedFailed() { }
        }
        return v
    }

    /**
     * Rebuilds both lists, shows the entry matching mBindTag, then attaches a new adapter and
     * selection listener. When there are no groups and no devices, it returns early, so the
     * spinner keeps its old adapter and the views are not touched.
     */
    internal fun setDeviceSpinner(mBindTag: String) {
        haDevice.clear()
        haGroups.clear()
        haGroups.addAll(GroupsCenter.getInstace().switchList)
        // Meters are added before sensors and vcm devices, so device entries in the spinner follow
        // that order.
        haDevice.addAll(DevicesCenter.getInstace().devices.filter { it.type == "device_type.power_switch_meter" })
        haDevice.addAll(DevicesCenter.getInstace().devices.filter { it.type == "device_type.power_switch_sensor" || it.type == "device_type.vcm" })
        if (haDevice.isEmpty() && haGroups.isEmpty()) {
            return
        } else {
            val group_append_spinner = haGroups.toGroupNameList()
            val device_append_spinner = haDevice.toAreaZoneDescriptionList()

            // Walks the description list's indices but reads haDevice at the same index, matching
            // the tag against each device sid.
            if (mBindTag != "" && (mBindTag.contains("ZB:") || mBindTag.contains("RF:"))) {
                for (i in device_append_spinner.indices) {
                    if (haDevice[i].sid == mBindTag) {
                        mNameTV.text = UIHelper.getDeviceNameOrZone(haDevice[i])
                        mAreaTypeTV.text = UIHelper.getAreaName(haDevice[i])
                        mDeviceType.text = UIHelper.getDeviceTypeString(haDevice[i])
                        mIcon!!.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(haDevice[i]))
                        // The bound views appear only when the name resolves to non-empty text; if
                        // nothing matches, visibility stays as the layout left it.
                        if (mNameTV.text != "") {
                            mNotAssigned.visibility = View.GONE
                            mIconBlock.visibility = View.VISIBLE
                            mNameBlock.visibility = View.VISIBLE
                        }
                    }
                }
            } else if (mBindTag != "" && !(mBindTag.contains("ZB:") || mBindTag.contains("RF:"))) {
                for (i in group_append_spinner.indices) {
                    if (haGroups[i].mId == mBindTag) {
                        mNameTV.text = haGroups[i].mName
                        mAreaTypeTV.visibility = View.GONE
                        mDeviceType.visibility = View.GONE
                        mIcon!!.setImageResource(R.drawable.group_switch)
                        if (mNameTV.text != "") {
                            mNotAssigned.visibility = View.GONE
                            mIconBlock.visibility = View.VISIBLE
                            mNameBlock.visibility = View.VISIBLE
                        }
                    }
                }
            }
            // Spinner labels are group names followed by device descriptions; onItemSelected
            // relies on this same order.
            group_append_spinner.addAll(device_append_spinner)
            // The same merged list feeds both the closed spinner and its dropdown rows.
            val adapter = TMST15ListSpinnerAdapter(context, R.layout.device_list_row_action_spinner, group_append_spinner)
            adapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
            adapter.setDevices(haDevice)
            adapter.setGroups(haGroups)
            //apply the adapter for the spinner
            mSpinner.adapter = adapter

            mSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Android reports the starting selection at position 0 once the adapter is
                    // set, and this return keeps that from sending a bind request.
                    if (position == 0) {
                        return
                    }

                    // Example with 2 groups: position 1 maps to group 0, position 2 to group 1,
                    // and position 3 gives actualPosition 2, so device index 2 − 2 = 0.
                    val actualPosition = position - 1
                    if (actualPosition < haGroups.size) {
                        mIndexGroup = actualPosition
                        doDeviceControlRequest(haGroups[mIndexGroup].mId)
                    } else {
                        mIndexDevice = actualPosition - haGroups.size
                        doDeviceControlRequest(haDevice[mIndexDevice].sid)
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }
            }
        }
    }

    /**
     * Builds the bind request from the thermostat's area, zone and sid plus the chosen tag; on a
     * good response, the response listener moves on to putDevice.
     */
    private fun doDeviceControlRequest(mBindTag: String) {

        val jsonBody = JSONObject()
        try {
            jsonBody.put("area", mDeviceBinding!!.area)
            jsonBody.put("zone", mDeviceBinding!!.zone)
            jsonBody.put("device_sid", mDeviceID)
            jsonBody.put("bind_device_tag", mBindTag)
        } catch (e: JSONException) {
            // If building the JSON fails, the error is only logged, and the request is still sent
            // with whatever fields were already added.
            LogUtils.d("climax.4secure", e.message!!)
        }

        sendRESTCommand(HomePortalCommands.SET_DEVICES_POST, GlobalInfo.sToken, jsonBody, PANEL_DEVICE_SETResponseListener(this, true), PANEL_DEVICE_SETErrorListener(this, true, HomePortalCommands.SET_DEVICES_POST), false, null)
    }

    /**
     * Handles the SET_DEVICES_POST reply; putDevice is sent only after this step succeeds, so the
     * two requests run in order.
     */
    private class PANEL_DEVICE_SETResponseListener internal constructor(
            referencedFragment: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(referencedFragment, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as TMST15DetailFragment

            // A failed check shows the server error toast, and no PUT follows.
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                fragment.putDevice()
            }
        }

    }

    /**
     * On a failed bind request, a dismissable dialog is shown only for a timeout; this listener
     * does nothing extra for other errors.
     */
    internal class PANEL_DEVICE_SETErrorListener(referencedFragment: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(referencedFragment, showProgressDialog, commandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            // Throwable.toString appends ": message" when a message is present, so this equality
            // holds only for a TimeoutError with no message.
            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(referencedFragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(
                        R.string.v2_ok
                ) { _, _ ->
                }
                builder.setOnCancelListener { }

                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)

                // Adds the dialog to the fragment's mDialogs list before showing it.
                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    /**
     * The groups update is requested on every resume, so the spinner is rebuilt each time the
     * screen returns. The listener is created in onCreateView, so it is null only before the view
     * exists.
     */
    override fun onResume() {
        super.onResume()
        if (mGroupsCenterListener != null) {
            GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }

    }

    /**
     * Sends PANEL_DEVICE_PUT with an empty body once the bind request has succeeded.
     */
    private fun putDevice() {
        val jsonBody = JSONObject()
        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_PUT, GlobalInfo.sToken, jsonBody, PutDeviceResponseListener(this, true), PutDeviceErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_PUT), true, null)
    }

    private class PutDeviceResponseListener internal constructor(
            referencedFragment: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(referencedFragment, showProgressDialog) {

        /**
         * On success, a DevicesCenter refresh is started with the devices listener, and then the
         * activity is finished.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val fragment = referencedFragment as TMST15DetailFragment
            if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                //Refresh device center
                if (fragment.mDevicesCenterListener != null) {
                    DevicesCenter.getInstace().requestDataUpdate(null, fragment, fragment.mDevicesCenterListener!!, false)
                }
                fragment.finishCurrentActivity()
            }
        }
    }

    /**
     * Same handling as the bind-request error listener: only a timeout shows a dialog.
     */
    internal class PutDeviceErrorListener(referencedFragment: CommandFragment, showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(referencedFragment, showProgressDialog, commandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            if (volleyError.toString() == "com.android.volley.TimeoutError") {
                val builder = AlertDialog.Builder(referencedFragment.context)
                builder.setMessage(R.string.v2_mg_action_timeout)
                builder.setPositiveButton(R.string.v2_ok) { _, _ ->
                }
                builder.setOnCancelListener { }

                val dialog = builder.create()
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(true)

                referencedFragment.mDialogs.add(dialog)
                dialog.show()
            }
        }
    }

    companion object {

        /**
         * Bundle key for the thermostat sid, read back in onCreateView.
         */
        private const val ARG_DEVICE_ID = "device_id"

        /**
         * The device id is stored in a field and also in the fragment's arguments.
         */
        fun newInstance(deviceID: String): TMST15DetailFragment {
            val fragment = TMST15DetailFragment()
            fragment.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            fragment.arguments = args
            return fragment
        }
    }
}
