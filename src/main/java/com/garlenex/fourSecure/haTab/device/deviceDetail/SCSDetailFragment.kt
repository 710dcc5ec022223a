/*
 * Shows which group or device the device with mDeviceID is bound to, and lets the user change that
 * binding through a spinner. On resume the groups center is refreshed; its listener reloads the
 * device, fills the spinner from the device and group stores and shows the current binding.
 * Picking a row posts the new bind tag with SET_DEVICES_POST. A good response triggers
 * PANEL_DEVICE_PUT, and a good response to that refreshes the devices center, whose listener
 * redraws the binding from the last chosen index. Timeouts of either command show a dialog kept in
 * mDialogs.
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

/**
 * Relies on the inherited sendRESTCommand, the two data center listener properties and mDialogs;
 * the nested listener classes get back to this fragment by casting the CommandFragment they are
 * handed.
 */
class SCSDetailFragment : PollingCommandFragment() {

    /**
     * Row whose click opens the spinner; that click handler is attached only once group data has
     * loaded.
     */
    private lateinit var mSettingBlock: View

    private lateinit var mTitleView: TextView

    private lateinit var mSpinner: Spinner

    /**
     * Label shown for an empty bind tag and hidden whenever a bound group or device is displayed.
     */
    private lateinit var mNotAssigned: TextView


    private lateinit var mIcon: ImageView
    private lateinit var mIconBlock: View
    private lateinit var mNameBlock: View
    private lateinit var mNameTV: TextView
    private lateinit var mAreaTypeTV: TextView
    private lateinit var mDeviceType: TextView

    /**
     * Looked up once in onCreateView and used only to pick the title and the candidate lists;
     * mDeviceSCS is the copy reloaded after each data update.
     */
    private var mDevice: Device? = null

    /**
     * Indices into haGroups and haDevice of the last spinner choice; the devices listener redraws
     * from these, so they reflect the last selection rather than a lookup of the stored tag.
     */
    private var mIndexGroup = 0
    private var mIndexDevice = 0


    private var mGroup: Group? = null

    /**
     * Mirror the spinner rows: groups first, then devices, after the two leading positions that
     * onItemSelected handles on their own.
     */
    private var haGroups = ArrayList<Group>()
    private val haDevice = ArrayList<Device>()

    var mDeviceID: String = ""
    /**
     * Reloaded by both listeners; doDeviceControlRequest reads its area and zone, so commands
     * depend on the groups listener having run, which is also when the spinner first gets its
     * adapter.
     */
    var mDeviceSCS: Device? = null

    /**
     * True only for type "device_type.switch"; selects switch, dimmer and hue targets instead of
     * shutter targets.
     */
    private var mIsWCSdevice = false


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_scs_detail, container, false)

        mSettingBlock = rootView.findViewById(R.id.scs_setting_block)
        mSpinner = rootView.findViewById<Spinner>(R.id.scs_spinner)
        mNotAssigned = rootView.findViewById<TextView>(R.id.not_assigned_textview)

        mIcon = rootView.findViewById(R.id.icon_image_view) as ImageView
        mIconBlock = rootView.findViewById(R.id.icon_block)

        mNameBlock = rootView.findViewById(R.id.name_area_zone_component)
        mNameTV = rootView.findViewById(R.id.name_text_view) as TextView
        mAreaTypeTV = rootView.findViewById(R.id.area_type_text_view) as TextView

        mTitleView = rootView.findViewById(R.id.scs_setting_title) as TextView
        mDeviceType = rootView.findViewById(R.id.device_type_text_view) as TextView

        // Throws on the next line if no device has mDeviceID, so the ID must be set before the
        // view is created.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)

        if(mDevice!!.type.toString() == "device_type.switch"){
            mTitleView.setText(R.string.v2_de_remote_switch_setting)
            mIsWCSdevice = true
        }

        // Fires after the GroupsCenter update requested in onResume; reloads the device, wires the
        // setting row and rebuilds the spinner. Its failure callbacks are empty, so a failed
        // update leaves the spinner as it was.
        mGroupsCenterListener = object : DataCenter.OnDataCenterUpdatedListener {

            override fun onDataUpdatedSuccessful() {
                mDeviceSCS = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                LogUtils.d("climax.4secure", "[SCSDetailFragment] SCS Bind_Device_Tag = " + mDeviceSCS!!.getmBindDeviceTag())
                mSettingBlock.setOnClickListener { mSpinner.performClick() }
                var mBindTag = mDeviceSCS!!.getmBindDeviceTag()
                setDeviceSpinner(mBindTag)
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

            override fun onDataUpdatedFailed() {
            }
        }

        // Fires after PANEL_DEVICE_PUT succeeds and the devices center has been refreshed;
        // re-reads the bind tag and redraws the bound target.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {

            override fun onDataUpdatedSuccessful() {
                mDeviceSCS = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                var mBindTag = mDeviceSCS!!.getmBindDeviceTag()
                var isDeviceTag = isDevice(mBindTag);
                LogUtils.d("climax.4secure", "[Success!]New SCS Bind_Device_Tag = " + mBindTag)

                // An empty tag means unbound (spinner position 1 sends ""), so only the "not
                // assigned" label stays visible.
                if(mBindTag != ""){
                    mNotAssigned.setVisibility(View.GONE)
                    mIconBlock.setVisibility(View.VISIBLE)
                    mNameBlock.setVisibility(View.VISIBLE)
                    mAreaTypeTV.setVisibility(View.VISIBLE)

                    // A device tag shows haDevice[mIndexDevice] and restores the type view that a
                    // group display hides; a group tag shows haGroups[mIndexGroup].
                    if(isDeviceTag) {
                        mDeviceType.setVisibility(View.VISIBLE)
                        mNameTV.setText(UIHelper.getDeviceNameOrZone(haDevice[mIndexDevice]))
                        mAreaTypeTV.setText(UIHelper.getAreaName(haDevice[mIndexDevice]))
                        mIcon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(haDevice[mIndexDevice]))
                        mDeviceType.setText(UIHelper.getDeviceTypeString(haDevice[mIndexDevice]))
                    }
                    else if(!isDeviceTag){
                        mNameTV.setText(haGroups[mIndexGroup].mName)
                        mAreaTypeTV.setVisibility(View.GONE)
                        mDeviceType.setVisibility(View.GONE)
                        mIcon.setImageResource(UIHelper.mapTypeToTagGroupIconResourceID(haGroups[mIndexGroup]))
                    }
                }
                else{
                    mNotAssigned.setVisibility(View.VISIBLE)
                    mIconBlock.setVisibility(View.GONE)
                    mNameBlock.setVisibility(View.GONE)
                    mAreaTypeTV.setVisibility(View.GONE)
                }
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

            override fun onDataUpdatedFailed() {
            }
        }
        return rootView
    }



    /**
     * Fills the target lists, shows the current binding if it is found, and connects the spinner.
     * haDevice and haGroups are cleared and refilled on each call, so their order must match the
     * spinner rows.
     */
    fun setDeviceSpinner(mBindTag: String){

        // Clearing first keeps repeated group updates from appending the same targets twice.
        haDevice.clear()
        haGroups.clear()

        // Switch-type devices offer power switch, dimmer, hue and vcm devices plus switch, dimmer
        // and hue groups in that order; any other device offers shutter devices and shutter
        // groups.
        if(mIsWCSdevice) {
            haDevice.addAll(DevicesCenter.getInstace().devices.filter { device -> device.type == "device_type.power_switch_sensor" || device.type == "device_type.power_switch_meter" || device.type == "device_type.dimmer" || device.type == "device_type.dimmer_meter" || device.type == "device_type.hue" || device.type == "device_type.vcm"})
            haGroups.addAll(GroupsCenter.getInstace().switchList)
            haGroups.addAll(GroupsCenter.getInstace().dimmerList)
            haGroups.addAll(GroupsCenter.getInstace().hueList)
        }
        else {
            haDevice.addAll(DevicesCenter.getInstace().devices.filter { device -> device.type == "device_type.shutter" })
            haGroups.addAll(GroupsCenter.getInstace().shutterList)
        }

        // Both name lists are built before matching; deviceGroupName is extended with the device
        // descriptions only after the loops.
        val deviceGroupName = haGroups.toGroupNameList()
        val areaZoneDescription = haDevice.toAreaZoneDescriptionList()

        var isDeviceTag = isDevice(mBindTag)

        // For an empty tag, or a tag that matches no entry, this method leaves visibility
        // unchanged.
        if(mBindTag != "") {
            if (isDeviceTag) {
                // Iterates the description indices but reads haDevice, relying on
                // toAreaZoneDescriptionList yielding one entry per device in the same order.
                for(i in areaZoneDescription.indices) {
                    if (haDevice[i].sid == mBindTag) {
                        mNameTV.setText(UIHelper.getDeviceNameOrZone(haDevice[i]))
                        mAreaTypeTV.setText(UIHelper.getAreaName(haDevice[i]))
                        mDeviceType.setText(UIHelper.getDeviceTypeString(haDevice[i]))
                        mIcon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(haDevice[i]))

                        // The blocks are revealed only when the matched entry produced a non-empty
                        // name.
                        if (mNameTV.getText() != "") {
                            mNotAssigned.setVisibility(View.GONE)
                            mIconBlock.setVisibility(View.VISIBLE)
                            mNameBlock.setVisibility(View.VISIBLE)
                        }
                    }
                }
            }
            else if (!isDeviceTag) {
                // Group tags are matched against mId, device tags against sid.
                for(i in deviceGroupName.indices) {
                    if (haGroups[i].mId == mBindTag) {
                        mNameTV.setText(haGroups[i].mName)
                        mAreaTypeTV.setVisibility(View.GONE)
                        mDeviceType.setVisibility(View.GONE)
                        mIcon.setImageResource(UIHelper.mapTypeToTagGroupIconResourceID(haGroups[i]))

                        if (mNameTV.getText() != "") {
                            mNotAssigned.setVisibility(View.GONE)
                            mIconBlock.setVisibility(View.VISIBLE)
                            mNameBlock.setVisibility(View.VISIBLE)
                        }
                    }
                }
            }
        }

        // Group names followed by device descriptions give the row order that onItemSelected
        // decodes.
        deviceGroupName.addAll(areaZoneDescription)

        val mSpinnerAdapter = SCSListSpinnerAdapter(context, R.layout.device_list_row_action_spinner, deviceGroupName)
        mSpinnerAdapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
        // The adapter receives the same list objects that this method clears and refills in place
        // on its next call.
        mSpinnerAdapter.setDevices(haDevice)
        mSpinnerAdapter.setGroups(haGroups)

        mSpinner.setAdapter(mSpinnerAdapter)
        mSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // CAUTION: An item is automatically selected during initialization.
            // ONLY SEND COMMANDS WHEN position > 0 .
                if (position === 0) {
                    return
                }

                if(position === 1) {
                    // Sends an empty tag, which removes the binding; the devices listener then
                    // shows the "not assigned" label.
                    doDeviceControlRequest("")
                }

                else if(position < haGroups.size + 2) {
                    mIndexGroup = position - 2
                    doDeviceControlRequest(haGroups[mIndexGroup].mId)
                }
                else {
                    mIndexDevice = position - haGroups.size - 2
                    doDeviceControlRequest(haDevice[mIndexDevice].sid)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        })
    }

    /**
     * Builds the body from mDeviceSCS's area and zone, this device's sid and the target tag. A
     * JSONException is only logged, and the command is still sent with whatever fields were put.
     */
    private fun doDeviceControlRequest(mBindTag : String){

        val body = JSONObject()
        try {
            body.put("area", mDeviceSCS!!.area)
            body.put("zone", mDeviceSCS!!.zone)
            body.put("device_sid", mDeviceID)
            body.put("bind_device_tag", mBindTag)

        } catch (e: JSONException) {
            LogUtils.d("climax.4secure", e.message!!)
        }

        sendRESTCommand(HomePortalCommands.SET_DEVICES_POST, GlobalInfo.sToken, body, PANEL_DEVICE_SETResponseListener(this, true),
                PANEL_DEVICE_SETErrorListener(this, true, HomePortalCommands.SET_DEVICES_POST), false , null)
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so mDeviceSCS is reloaded and the spinner rebuilt each time the
        // screen returns; skipped if no groups listener is assigned.
        if (mGroupsCenterListener != null) {
            GroupsCenter.getInstace().requestDataUpdate(null, this, mGroupsCenterListener!!, true)
        }
    }

    //update device list
    private fun putDevice(){
        // Sent with an empty body, only after SET_DEVICES_POST was accepted; its success handler
        // starts the devices center refresh.
        val body = JSONObject()
        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_PUT, GlobalInfo.sToken, body, PutDeviceResponseListener(this, true),
                PutDeviceErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_PUT), true , null)
    }

    /**
     * True when the tag contains "ZB:", "ZW:" or "RF:" anywhere, for example "ZB:01"; every other
     * tag, including "", is treated as a group id.
     */
    private fun isDevice(mBindDeviceTag : String): Boolean{
        if(mBindDeviceTag.contains("ZB:") || mBindDeviceTag.contains("ZW:") || mBindDeviceTag.contains("RF:")){
            return true
        }
        else{
            return false
        }
    }

    /**
     * Continues the chain with putDevice only when checkCommandResponseAndShowServerErrorToast
     * returns true; otherwise the chain stops here.
     */
    private class PANEL_DEVICE_SETResponseListener(outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val referencedFragment = referencedFragment as SCSDetailFragment

            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                referencedFragment.putDevice()
            }
        }
    }

    /**
     * Only an error whose text is exactly "com.android.volley.TimeoutError" gets a dialog here;
     * other errors get no further handling in this override. The button and cancel handlers are
     * empty, so the dialog just closes, and adding it to mDialogs lets the fragment keep track of
     * it.
     */
    class PANEL_DEVICE_SETErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            val errorString = volleyError.toString()

            if (errorString.toString() == "com.android.volley.TimeoutError") {
                val errorDialogBuilder = AlertDialog.Builder(referencedFragment.context)
                errorDialogBuilder.setMessage(R.string.v2_mg_action_timeout)
                errorDialogBuilder.setPositiveButton(R.string.v2_ok) { dialog, which -> }
                errorDialogBuilder.setOnCancelListener { dialog ->  }
                val errorDialog = errorDialogBuilder.create()
                errorDialog.setCancelable(true)
                errorDialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(errorDialog)
                errorDialog.show()
            }
        }
    }

    /**
     * Last step of the chain; passes mDevicesCenterListener so the binding is redrawn once the
     * refreshed device data arrives.
     */
    private class PutDeviceResponseListener (outerclass: CommandFragment, mShowProgressDialog: Boolean) : VolleyResponseListener(outerclass, mShowProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            val referencedFragment = referencedFragment as SCSDetailFragment

            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                if (referencedFragment.mDevicesCenterListener != null) {
                    DevicesCenter.getInstace().requestDataUpdate(null, referencedFragment, referencedFragment.mDevicesCenterListener!!, false)
                }
            }
        }
    }

    /**
     * Same timeout dialog as the SET_DEVICES_POST error listener, here for PANEL_DEVICE_PUT.
     */
    class PutDeviceErrorListener(outerclass: CommandFragment, mShowProgressDialog: Boolean, mCommandName: String) : VolleyErrorListener(outerclass, mShowProgressDialog, mCommandName) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {

            val errorString = volleyError.toString()

            if (errorString == "com.android.volley.TimeoutError") {
                val errorDialogBuilder = AlertDialog.Builder(referencedFragment.context)
                errorDialogBuilder.setMessage(R.string.v2_mg_action_timeout)
                errorDialogBuilder.setPositiveButton(R.string.v2_ok) { dialog, which -> }
                errorDialogBuilder.setOnCancelListener { dialog ->  }
                val errorDialog = errorDialogBuilder.create()
                errorDialog.setCancelable(true)
                errorDialog.setCanceledOnTouchOutside(true)
                referencedFragment.mDialogs.add(errorDialog)
                errorDialog.show()
            }
        }
    }

    companion object {

        /**
         * Sets mDeviceID directly on the new fragment; onCreateView needs it to find the device.
         */
        fun newInstance(deviceID: String): SCSDetailFragment {
            val fragment = SCSDetailFragment()

            fragment.mDeviceID = deviceID
            return fragment
        }
    }

}
