/*
 * A fragment that steps through the device records passed in the activity intent, one record per
 * fragment instance, and lets the user change each record's area, zone and name. Confirm sends a
 * set-devices POST holding both the current and the new area and zone. When the reply code is
 * "000", a panel-device PUT follows. After the PUT succeeds, the flow either bumps the companion
 * `sIndex` and swaps in a fresh instance, or calls `reset` and shows a completion dialog picked by
 * the entry point. Cancel in the add flow sends a DELETE for every device, and each DELETE is
 * followed by the same PUT. `ErrorListener` turns server error codes into dialogs.
 */
package com.garlenex.fourSecure.allDevicesTab

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.OwnHttpClientStack
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.PanelCenter
import com.google.gson.Gson

import java.io.Serializable

import org.json.JSONObject

/**
 * Holds no record index of its own: every instance reads the shared `sIndex` and the intent list,
 * so a replacement instance picks up the next record.
 */
class EditDeviceFragment : CommandFragment() {

    private lateinit var mDeviceImageView: ImageView
    private lateinit var mDeviceTypeTextView: TextView
    /**
     * Set only by the cancel button; `doPutPanelDevice` checks it so a PUT after a cancel-driven
     * delete finishes the activity instead of moving to the next device.
     */
    private var isCancel: Boolean = false
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mZoneSpinner: Spinner
    private lateinit var mNameEditText: EditText
    /**
     * Expects the version string to contain a '.' with at least one character before it. For
     * example, "0.12" yields '0' and zones 1..40, while "1.05" or "2.3" yield 1..50.
     */
    private fun getMPanelZoneRange(FMVersion: String): IntRange {
        // the digit right before the first '.' of the firmware version selects the zone range
        val firstDigit= StringBuilder(FMVersion).run {
            this[this.indexOf(".")-1]
            }
        return when(firstDigit){
            '0'-> IntRange(1,40)
            '1'-> IntRange(1,50)
            else->IntRange(1,50)
        }
    }
    /**
     * Read lazily from the activity intent on first use; `reset` clears this list, which makes the
     * "more devices remain" checks false.
     */
    private val mDeviceInfos: ArrayList<DeviceInfo> by lazy {
        requireActivity().intent.getSerializableExtra(EditDeviceActivity.EXTRA_KEY_DEVICE_INFOS) as ArrayList<DeviceInfo>
    }

    /**
     * Kept as a plain `Serializable` and compared against `EntryPointType` in `when` blocks; any
     * other value makes those blocks do nothing.
     */
    private val mEntryPointType: Serializable? by lazy {
        requireActivity().intent.getSerializableExtra(EditDeviceActivity.EXTRA_KEY_ENTRY_POINT)
    }

    /**
     * Shown when the add flow reaches its last device; it cannot be cancelled or dismissed by
     * touch, so OK, which finishes the activity, is the only way out.
     */
    private val mAddDeviceCompleteDialog: AlertDialog by lazy {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(UIHelper.getResString(R.string.v2_mg_add_device_complete))
        builder.setPositiveButton(R.string.v2_ok) { _, _ ->
            requireActivity().finish()
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog
    }

    /**
     * End-of-flow dialog for the edit entry point; like the add dialog, its OK button is the only
     * exit and finishes the activity.
     */
    private val mUpdateCompleteDialog: AlertDialog by lazy {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.v2_mg_update_successful)
        builder.setPositiveButton(R.string.v2_ok) { dialogInterface, _ ->
            dialogInterface?.dismiss()
            requireActivity().finish()
        }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog
    }

    /**
     * Passed to every REST command sent here; it maps the server's error code to one of the
     * dialogs below and always clears the progress dialog.
     */
    inner class ErrorListener(showProgressDialog: Boolean, commandName: String) : VolleyErrorListener(this@EditDeviceFragment, showProgressDialog, commandName) {

        /**
         * Used for server code "008"; OK finishes the activity, which ends the whole flow.
         */
        private val mPermissionDialog: AlertDialog by lazy {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.v2_mg_device_cannot_delete)
            builder.setPositiveButton(R.string.v2_ok) { dialogInterface, _ ->
                dialogInterface?.dismiss()
                requireActivity().finish()
            }
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog
        }

        /**
         * Used for server code "996"; OK only dismisses, so the user stays on the same device and
         * can pick another zone and confirm again.
         */
        private val mZoneInUseDialog: AlertDialog by lazy {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.v2_mg_zone_already_in_use)
            builder.setPositiveButton(R.string.v2_ok) { dialogInterface, _ ->
                dialogInterface?.dismiss()
            }
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog
        }

        /**
         * Used for any other code. On OK the flow carries on as if the device had succeeded: it
         * moves to the next device, or resets and shows the add-complete or update-failed dialog.
         */
        private val mOperationFailDialog: AlertDialog by lazy {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.v2_mg_device_edit_failed)
            builder.setPositiveButton(R.string.v2_ok) { dialogInterface, _ ->
                dialogInterface?.dismiss()
                val toNextDevice = sIndex < mDeviceInfos.size - 1
                when (toNextDevice) {
                    true -> {
                        sIndex++
                        UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, instance())
                    }
                    false -> {
                        reset()
                        when (mEntryPointType) {
                            EntryPointType.ADD_DEVICE -> mAddDeviceCompleteDialog.show()
                            EntryPointType.EDIT_DEVICE -> mUpdateFailDialog.show()
                        }

                    }
                }
            }
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog
        }

        /**
         * Ends an edit flow whose last device failed; OK finishes the activity.
         */
        val mUpdateFailDialog: AlertDialog by lazy {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.v2_mg_update_failed)
            builder.setPositiveButton(R.string.v2_ok) { dialogInterface, _ ->
                dialogInterface?.dismiss()
                requireActivity().finish()
            }
            val dialog = builder.create()
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog
        }

        /**
         * The error body is decoded as UTF-8 and parsed by Gson into a map. If there is no body,
         * the JSON does not parse, or it has no "code" key, no dialog is shown and only the
         * progress dialog is cleared.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
            Helper.logExecptionStackTrace(volleyError)
            val data = volleyError.networkResponse?.data
            if (data != null) {
                val jsonString: String = data.toString(Charsets.UTF_8)
                val map: Map<*, *>? = try { Gson().fromJson(jsonString, Map::class.java) } catch (e: Exception) { null }
                if (map != null && map.containsKey("code")) {
                    when (map["code"]?.toString()) {
                        "008" -> mPermissionDialog.show()
                        "996" -> mZoneInUseDialog.show()
                        else -> mOperationFailDialog.show()
                    }
                }
            }
            clearCommandSentDialog()
        }
    }

    /**
     * Lets a later flow start again from the first record.
     */
    fun reset() {
        mDeviceInfos.clear()
        sIndex = 0
    }

    /**
     * Zeroes the index only when the activity is finishing, so a fragment destroyed and recreated
     * within a living activity keeps its position.
     */
    override fun onDestroy() {
        if (activity?.isFinishing == true) {
            sIndex = 0
        }
        super.onDestroy()
    }


    /**
     * Builds the screen for the record at `sIndex`; `sIndex` must be within `mDeviceInfos`, so the
     * list must be non-empty.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val selectedDeviceInfo = (mDeviceInfos)[sIndex]

        val view = inflater.inflate(R.layout.fragment_device_info, container, false)

        mDeviceImageView = view.findViewById(R.id.device_image_view)
        mDeviceImageView.setImageResource(UIHelper.mapDeviceTypeToDeviceIconResourceID(selectedDeviceInfo.type))

        mDeviceTypeTextView = view.findViewById(R.id.device_type_text_view)
        mDeviceTypeTextView.text = UIHelper.mapTypeToReadableTypeNameByType(selectedDeviceInfo.type)

        initAreaSpinner(view, selectedDeviceInfo)

        initZoneSpinner(view, selectedDeviceInfo)

        mNameEditText = view.findViewById(R.id.device_name_edit_text)
        // A blank name is prefilled from the zone: a record with zone "5" and an empty name shows
        // the `v2_zone` string followed by " 5".
        mNameEditText.setText(if (selectedDeviceInfo.name.isEmpty()) {
            UIHelper.getResString(R.string.v2_zone) + " " + selectedDeviceInfo.zone
        } else {
            (selectedDeviceInfo).name
        })

        view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
            isCancel=true
            // Flag first, then act: the deletes below end in PUTs whose success path reads
            // `isCancel`.
            when (mEntryPointType) {
                EntryPointType.ADD_DEVICE -> {
                    // Each DELETE success triggers its own PUT; the first successful PUT sees
                    // `isCancel`, resets and finishes the activity.
                    mDeviceInfos.forEach { deviceInfo ->
                        doDeletePanelDevice(deviceInfo)
                    }

                }
                EntryPointType.EDIT_DEVICE -> {
                    requireActivity().finish()
                }
            }
        }
        val confirmButton: Button = view.findViewById(R.id.confirm_button)
        // With 3 devices, `sIndex` 0 or 1 gives "Next" and `sIndex` 2 gives "Save".
        val toNextDevice = sIndex < mDeviceInfos.size - 1
        when (toNextDevice) {
            true -> confirmButton.setText(R.string.v2_next)
            false -> confirmButton.setText(R.string.v2_save)
        }

        confirmButton.setOnClickListener {
            doPostPanelDeviceSet()
        }

        return view
    }

    /**
     * When `sXML_Version` is 2, the header and spinner are hidden and never get an adapter;
     * `doPostPanelDeviceSet` then reuses the record's own area instead of reading the spinner.
     */
    private fun initAreaSpinner(v: View, selectedDeviceInfo: DeviceInfo) {
        val txtHeader = v.findViewById<TextView>(R.id.area_header)
        mAreaSpinner = v.findViewById(R.id.area_spinner)

        if(GlobalInfo.sXML_Version==2){
            txtHeader.visibility=View.GONE
            mAreaSpinner.visibility=View.GONE
            return
        }
        val items = ArrayList<String>()
        with(PanelCenter.instace.panel) {
            // Builds the labels "1" through the panel's `mNumberOfAreas`; the preselection below
            // matches the record's area string against them.
            val range = IntRange(1, mNumberOfAreas)
            range.forEach {
                items.add(it.toString())
            }
        }
        val adapter = SpinnerAdapter(context!!, items)

        val selection: Int = adapter.getPosition(selectedDeviceInfo.area)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        mAreaSpinner.adapter = adapter
        mAreaSpinner.setSelection(selection)
    }

    /**
     * Version 2 panels get the firmware-dependent range from `getMPanelZoneRange`; all others list
     * zones 1..80. The record's zone string is matched against the labels to preselect it.
     */
    private fun initZoneSpinner(v: View, selectedDeviceInfo: DeviceInfo) {
        mZoneSpinner = v.findViewById(R.id.zone_spinner)
        val items = ArrayList<String>()

        val range = if(GlobalInfo.sXML_Version==2)
                    getMPanelZoneRange(GlobalInfo.sFMVersion)
                    else IntRange(1, 80)
        range.forEach {
            items.add(it.toString())
        }
        val adapter = SpinnerAdapter(context!!, items)
        val selection: Int = adapter.getPosition(selectedDeviceInfo.zone)
        mZoneSpinner.adapter = adapter
        mZoneSpinner.setSelection(selection)
    }

    enum class EntryPointType {
        ADD_DEVICE,
        EDIT_DEVICE
    }

    /**
     * Sends the first of two requests for the current device; the PUT in `doPutPanelDevice` runs
     * only after this POST reports success.
     */
    private fun doPostPanelDeviceSet() {
        val command = HomePortalCommands.SET_DEVICES_POST

        val params = JSONObject()
        val selectedDeviceInfo = (mDeviceInfos)[sIndex]

        val newArea=if(GlobalInfo.sXML_Version==2) selectedDeviceInfo.area else mAreaSpinner.selectedItem.toString()
        val newZone=mZoneSpinner.selectedItem.toString()

        val deviceSid = selectedDeviceInfo.sid
        val deviceName=mNameEditText.text.toString()
        // The current area and zone are sent next to the new ones so the server can find the
        // device being changed even when both are altered.
        params.put("area", selectedDeviceInfo.area)//current
        params.put("new_area",  newArea )
        params.put("zone", selectedDeviceInfo.zone)//current
        params.put("new_zone", newZone  )
        params.put("device_sid", deviceSid)
        params.put("name", deviceName)

        // Cleared in the response listener, or by `ErrorListener` on failure.
        showCommandSentDialog()

        sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(this@EditDeviceFragment, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val isSuccess = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                clearCommandSentDialog()
                if (responseJsonObject.has("code")) {
                    val responseCode = responseJsonObject.getString("code")
                    // The PUT runs only when the response check passes and the code is exactly
                    // "000"; otherwise the user stays on this device.
                    if (isSuccess && responseCode == "000") {
                        doPutPanelDevice()
                    }
                }
            }
        }, ErrorListener(false, command), false, null)
    }

    /**
     * Sends an empty-body PUT; its success drives the flow, either finishing after a cancel or
     * moving on to the next device or the end dialog.
     */
    private fun doPutPanelDevice() {
        val command = HomePortalCommands.PANEL_DEVICE_PUT
        val params = JSONObject()
        showCommandSentDialog()
        sendRESTCommand(command, GlobalInfo.sToken, params, object : VolleyResponseListener(this@EditDeviceFragment, false) {
            override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                val isSuccess = checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                clearCommandSentDialog()
                if (isSuccess) {
                    if(isCancel){
                        reset()
                        referencedFragment.requireActivity().finish()
                    }else{
                        // Same advance-or-finish choice as in `mOperationFailDialog`; `reset` runs
                        // before the end dialog, so the list is already empty when it shows.
                        val toNextDevice = sIndex < mDeviceInfos.size - 1
                        when (toNextDevice) {
                            true -> {
                                sIndex++
                                UIHelper.replaceFragmentWithAnimationNext(activity as SingleFragmentActivity, EditDeviceFragment.instance())
                            }
                            false -> {
                                reset()
                                when (mEntryPointType) {
                                    EntryPointType.ADD_DEVICE -> mAddDeviceCompleteDialog.show()
                                    EntryPointType.EDIT_DEVICE -> mUpdateCompleteDialog.show()
                                }

                            }
                        }
                    }
                }
            }
        }, ErrorListener(false, command), false, null)
    }

    /**
     * Sends the DELETE through its own Volley queue with a user agent of package name, "/" and
     * version code. Nothing is sent when the fragment has no context.
     */
    private fun doDeletePanelDevice(deviceInfo: DeviceInfo) {
        val context = context
        if (context != null) {
            val packageName = context.packageName
            val pInfo = context.packageManager.getPackageInfo(packageName, 0)
            val agent = packageName + "/" + pInfo.versionCode
            val requestQueue = Volley.newRequestQueue(context, OwnHttpClientStack(agent))
            val command=HomePortalCommands.PANEL_DEVICE
            val deviceUrl = UIHelper.getResString(R.string.base_url) + command

            showCommandSentDialog()
            val stringRequest = object : StringRequest(Request.Method.DELETE, deviceUrl, Response.Listener { responseJsonStr ->
                requestQueue.stop()
                clearCommandSentDialog()
                if (responseJsonStr != null) {
                    val responseJsonObject = JSONObject(responseJsonStr)
                    // The "result" field is only logged; `doPutPanelDevice` is called whatever it
                    // holds.
                    if (responseJsonObject.has("result")) {
                        val result = responseJsonObject.getString("result")
                        when (result) {
                            "true" -> {
                                LogUtils.d("climax.4secure", "Device has been removed.")
                            }
                        }
                    }
                }
                doPutPanelDevice()

            }, Response.ErrorListener { error ->
                requestQueue.stop()
                Helper.logExecptionStackTrace(error)
                // A failed delete ends the activity without running the PUT.
                activity?.finish()
            }) {

                // The session token goes in a "token" header rather than the body.
                override fun getHeaders(): Map<String, String> {
                    val params = HashMap<String, String>()
                    params["token"] = GlobalInfo.sToken
                    return params
                }

                override fun getBody(): ByteArray {
                    //Important: for multi parameter, use "&"
                    val body=StringBuilder().apply {
                        append("device=")
                        // Version 2 panels identify the device by zone, others by sid; for zone
                        // "7" the body is "device=7".
                        if(GlobalInfo.sXML_Version==2){
                            append(deviceInfo.zone.toString())
                        }else{
                            append(deviceInfo.sid.toString())
                        }

                    }
                    return body.toString().toByteArray()
                }
            }
            requestQueue.add(stringRequest)

        }

    }


    /**
     * Inflates a new view on every call and ignores `convertView`; the closed spinner uses
     * `edit_device_spinner_text` and the open list uses the dropdown layout.
     */
    private class SpinnerAdapter(context: Context,private val objects: ArrayList<String>)
        : ArrayAdapter<String>(context, R.layout.edit_device_spinner_text_dropdown, objects) {
        private val mInflater = LayoutInflater.from(context)

        override fun getItem(position: Int): String {
            return objects[position]
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = mInflater.inflate(R.layout.edit_device_spinner_text, parent, false)
            with(view.findViewById<TextView>(R.id.item_text_view)) {
                this.text = getItem(position)
            }
            return view
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = mInflater.inflate(R.layout.edit_device_spinner_text_dropdown, parent, false)
            with(view.findViewById<TextView>(R.id.item_text_view)) {
                this.text = getItem(position)
            }
            return view
        }
    }

    /**
     * All fields are strings and the class is `Serializable`, so a list of these can travel as an
     * intent extra; zone and area are matched as text against the spinner labels.
     */
    open class DeviceInfo(open var sid: String, open var type: String, open var area: String, open var zone: String, open var name: String) : Serializable


    companion object {
        // index of the device being edited, shared across the fragment instances of one flow
        var sIndex = 0

        /**
         * Takes no arguments because each instance gets its state from the activity intent and
         * `sIndex`.
         */
        fun instance(): EditDeviceFragment {
            return EditDeviceFragment()
        }
    }
}
