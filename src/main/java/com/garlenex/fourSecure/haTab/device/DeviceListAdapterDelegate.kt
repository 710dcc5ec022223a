/*
 * Each bind runs four steps in order: basics, status icons, dynamic control, then detail and click
 * handling. Each step sets or resets the views it owns, so state left by an earlier bind of a
 * recycled holder is overwritten. getItemViewType returns the same control type that
 * setDeviceDynamicControl shows, so holders are pooled per control. The toggle and door-lock
 * controls change the Device model and call notifyDataSetChanged on the owning adapter, which
 * binds the rows again from that model. Long-pressing a multi-sensor row opens DialogManager,
 * whose deletes end with one reload of the device list from DevicesCenter.
 */
package com.garlenex.fourSecure.haTab.device

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.device.deviceDetail.DeviceDetailActivity
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.isShowFaultBackground
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import org.json.JSONObject

/**
 * Binds one device row (DeviceListRowViewHolder) for the adapters that list devices: the HA device
 * list, the all-devices tab and the favorites list. It picks the row's dynamic control from the
 * device type, sends the row controls as PANEL_DEVICE_CONTROL commands, and opens the device
 * detail screen when the row is tapped.
 */
class DeviceListAdapterDelegate(val mCommandFragment: PollingCommandFragment, private val mAdapter: RecyclerView.Adapter<*>) {

    /**
     * True when the owning adapter is the all-devices tab. Then only HA devices open details, and
     * non-HA devices show their open/close status.
     */
    private var mIsAllDevicesRow = false

    fun setIsAllDevicesRow(isAllDevicesRow: Boolean) {
        mIsAllDevicesRow = isAllDevicesRow
    }

    /**
     * Every view type inflates the same device_list_row layout; the holder shows the part for its
     * type at bind time.
     */
    fun onCreateViewHolder(parent: ViewGroup): DeviceListRowViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.device_list_row, parent, false)
        return DeviceListRowViewHolder(view)
    }

    /**
     * Returns -1 for types with no dynamic control. Thermostat and radiator share one type, as do
     * the four camera types.
     */
    fun getItemViewType(device: Device): Int = controlTypeOf(device)

    fun onBindViewHolder(holder: DeviceListRowViewHolder, device: Device) {
        setDeviceBasics(holder, device)
        setDeviceStatusIcons(holder, device)
        setDeviceDynamicControl(holder, device)
        setDeviceDetail(holder, device)
    }

    //region basics
    private fun setDeviceBasics(holder: DeviceListRowViewHolder, device: Device) {
        holder.mIcon.setImageResource(UIHelper.mapTypeToDeviceIconResourceID(device))
        // Alpha is reset to full because setDimmer may have set it to 0 on a recycled holder. For
        // dimmers, setDimmer runs later and sets it again.
        holder.mIcon.alpha = 1f
        holder.mNameTextView.text = UIHelper.getDeviceNameOrZone(device)
        val area = UIHelper.getAreaName(device)
        holder.mAreaTypeTextView.text = area
        // An empty area name hides the line instead of leaving an empty gap.
        holder.mAreaTypeTextView.visibility = if (area.isEmpty()) View.GONE else View.VISIBLE
        holder.mDeviceTypeTextView.text = UIHelper.getDeviceTypeString(device)
        // Colour 0 is fully transparent, clearing a fault tint a recycled row may still carry. The
        // tint needs both a fault and a true isShowFaultBackground.
        holder.mRootView.setBackgroundColor(
            if (device.statusFault.isNotEmpty() && device.isShowFaultBackground())
                UIHelper.getResColor(R.color.outOfOrderColorDeviceNameColor) else 0)
    }

    private fun setDeviceStatusIcons(holder: DeviceListRowViewHolder, device: Device) {
        val faults = device.statusFault
        // Faults are split by text. Any fault containing battery lights the low-battery icon and
        // any other fault lights the fault icon. A device with both kinds shows both icons, and an
        // empty list shows neither.
        val lowBattery = faults.any { it.contains("battery") }
        val supervision = faults.any { !it.contains("battery") }
        holder.mIconLowBattery.visibility = if (lowBattery) View.VISIBLE else View.GONE
        holder.mIconFault.visibility = if (supervision) View.VISIBLE else View.GONE
        holder.mIconByPass.visibility = if (device.isBypassed) View.VISIBLE else View.GONE
        holder.mIconRssi.visibility = View.GONE
        holder.mStatusFaultWrapper.visibility =
            if (lowBattery || supervision || device.isBypassed) View.VISIBLE else View.GONE
    }

    /**
     * Rows open the detail screen only while their detail marker is shown (setHasDetail); the
     * all-devices tab shows details for HA devices only.
     */
    private fun setDeviceDetail(holder: DeviceListRowViewHolder, device: Device) {
        // The clickable flag comes from the root view as laid out. In the all-devices tab a row
        // also needs HAPredicate, so non-HA devices there get no detail.
        val hasDetail = holder.mRootView.isClickable &&
                (!mIsAllDevicesRow || DevicesCenter.HAPredicate.apply(device))
        // INVISIBLE, unlike GONE, keeps the marker's space in the layout.
        holder.mDetailMarker.visibility = if (hasDetail) View.VISIBLE else View.INVISIBLE
        holder.mDetailMarkerforDBT.visibility = View.GONE
        if (hasDetail) {
            holder.mRootView.setOnClickListener {
                // The fragment may already be detached when the tap arrives; its context is then
                // null and the tap is ignored.
                val context = mCommandFragment.context ?: return@setOnClickListener
                // The sid is captured at bind time, and the detail screen gets only that sid,
                // through DeviceDetailActivity's extra.
                mCommandFragment.startNewActivity(false, DeviceDetailActivity.newIntent(context, device.sid))
            }
        } else {
            holder.mRootView.setOnClickListener(null)
        }
        // The group lookup scans every device in DevicesCenter on each bind of each row.
        if (isMultiSensor(device)) {
            holder.mRootView.setOnLongClickListener {
                DialogManager(device).showMultiSensorDeleteDialog()
                true
            }
        } else {
            // Clearing the listener does not clear the long-clickable flag that an earlier
            // listener set on a recycled row, so the flag is reset explicitly.
            holder.mRootView.setOnLongClickListener(null)
            holder.mRootView.isLongClickable = false
        }
    }
    //endregion

    //region dynamic control
    private fun controlTypeOf(device: Device): Int = when (device.type) {
        // Dimmers also appear in hasToggle, so a dimmer row has both a seek bar and a toggle.
        Device.TYPE_DIMMER, Device.TYPE_DIMMER_METER -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_SEEKBAR
        Device.TYPE_SHUTTER, Device.TYPE_WINDOW_COVERING -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_WINDOW_COVERING_BUTTONS
        Device.TYPE_THERMOSTAT, Device.TYPE_RADIATOR -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_THERMOSTAT
        Device.TYPE_AQS -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_AQS
        Device.TYPE_LIGHT_METER -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_LUX
        Device.TYPE_TAISEIA -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_TAISEIA
        Device.TYPE_IPCAM, Device.TYPE_OV, Device.TYPE_IRCAM, Device.TYPE_IRCAMCORDER -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_IMAGE
        // Power switch meters show the power and energy text and also a toggle.
        Device.TYPE_POWER_METER, Device.TYPE_POWER_SWITCH_METER -> DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_TEXT_VIEW
        else -> -1
    }

    /**
     * Lists the devices switched on or off from the row. Thermostats and radiators are included,
     * but their toggle goes through ThermostatController instead of the plain handler.
     */
    private fun hasToggle(device: Device): Boolean = when (device.type) {
        Device.TYPE_SWITCH, Device.TYPE_POWER_SWITCH_METER, Device.TYPE_POWER_SWITCH_SENSOR,
        Device.TYPE_NIGHT_SWITCH, Device.TYPE_DIO52_DO, Device.TYPE_HUE, Device.TYPE_VCM,
        Device.TYPE_DIMMER, Device.TYPE_DIMMER_METER, Device.TYPE_THERMOSTAT, Device.TYPE_RADIATOR -> true
        else -> false
    }

    private fun setDeviceDynamicControl(holder: DeviceListRowViewHolder, device: Device) {
        val controlType = controlTypeOf(device)
        holder.showDynamicControlType(controlType)
        holder.initDynamicControlType(controlType)
        // A negative type, from the else branch of controlTypeOf, hides the whole control area.
        // The separator copies its visibility.
        holder.mDynamicControl.visibility = if (controlType < 0) View.GONE else View.VISIBLE
        holder.mInrowSeparator.visibility = holder.mDynamicControl.visibility
        // These optional views all start hidden, and only the type-specific helpers below show
        // theirs again, so none survives from a recycled holder of another type.
        holder.mDynamicControldbt_btn.visibility = View.GONE
        holder.mRSTSView.visibility = View.GONE
        holder.mIconHueColor.visibility = View.GONE
        holder.mDoorLockToggle.visibility = View.GONE
        holder.mImagebutton.visibility = View.GONE
        holder.mDimmerIconBase.visibility = View.GONE
        holder.mStatusTextView.visibility = View.GONE
        holder.mSwitchStatusTextView.visibility = View.GONE

        // The toggle is handled for every device before the control; hasToggle decides whether it
        // shows.
        setToggle(holder, device)
        // There is no branch for -1: devices without a control leave the area hidden.
        when (controlType) {
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_SEEKBAR -> setDimmer(holder, device)
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_WINDOW_COVERING_BUTTONS -> setShutter(holder, device)
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_THERMOSTAT ->
                (holder.mDynamicControlThermostat as TextView).text = thermostatText(device)
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_AQS -> setAQS(holder, device)
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_LUX ->
                (holder.mDynamicControlLux as TextView).text = "${device.lightness} lux"
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_TAISEIA ->
                (holder.mDynamicControlTaiseia as TextView).text = taiseiaText(device)
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_IMAGE -> setCamera(holder, device)
            DeviceListRowViewHolder.DYNAMIC_CONTROL_TYPE_TEXT_VIEW ->
                (holder.mDynamicControlStatusTextView as TextView).text =
                    "${device.statusPower} W / ${device.statusTotalEnergy} ${UIHelper.getResString(R.string.v2_kilo_watt_hour)}"
        }
        // This second pass looks at the exact type, independent of the control type. Temperature,
        // humidity and room sensors have no dynamic control and fill the status views instead.
        when (device.type) {
            Device.TYPE_TEMPERATURE, Device.TYPE_RH, Device.TYPE_ROOM_SENSOR -> setTemperatureHumidity(holder, device)
            Device.TYPE_HUE -> setHueStatus(holder, device)
            Device.TYPE_DOOR_LOCK -> setDoorLock(holder, device)
        }
        // Only the all-devices tab shows open/close state, and only for devices outside
        // HAPredicate.
        if (mIsAllDevicesRow && !DevicesCenter.HAPredicate.apply(device)) {
            setSecurityStatus(holder, device)
        }
    }

    private fun setToggle(holder: DeviceListRowViewHolder, device: Device) {
        val toggle = holder.mToggle
        // Types without a toggle also lose any click handler a recycled row had, so a hidden
        // toggle cannot send commands.
        if (!hasToggle(device)) {
            toggle.visibility = View.GONE
            toggle.setOnClickListener(null)
            return
        }
        toggle.visibility = View.VISIBLE
        toggle.isChecked = device.isSwitchedOn
        // Thermostats and radiators get their handler from ThermostatController and skip the
        // switch request built below.
        if (device.type == Device.TYPE_THERMOSTAT || device.type == Device.TYPE_RADIATOR) {
            ThermostatController.setToggleHandler(mCommandFragment, View.OnClickListener { },
                DeviceControlResponseListener(this, DeviceToggle5Response1, device, mCommandFragment, true),
                DeviceControlErrorListener(this, DeviceToggle5Error1, device, mCommandFragment, true, HomePortalCommands.DEVICE_THERMOSTAT),
                true, toggle, device)
            return
        }
        toggle.setOnClickListener {
            val on = toggle.isChecked
            device.doNotUpdate(1)
            // The model changes before the request, so the row shows the new state at once;
            // onError puts the old state back.
            if (on) device.setSwitchedOn() else device.setSwitchedOff()
            val params: MutableMap<String, String>? =
                if (on && (device.type == Device.TYPE_DIMMER || device.type == Device.TYPE_DIMMER_METER)) {
                    // A dimmer switched on from the row comes back at its last level, 100 % when that was 0.
                    val level = device.statusDimLevel.toIntOrNull()?.takeIf { it > 0 } ?: 100
                    device.setStatusDimLevel(level.toString())
                    hashMapOf("dimmer_power_level" to level.toString())
                } else null
            // Example: switching on a dimmer stored at level 0 sends request_value ON with
            // dimmer_power_level 100 and stores 100, so the seek bar shows it after
            // notifyDataSetChanged.
            doDeviceControlRequest(device, if (on) Device.REQUEST_VALUE_STATUS_ON else Device.REQUEST_VALUE_STATUS_OFF, params,
                { mAdapter.notifyDataSetChanged() },
                {
                    // The panel refused: the row goes back to the state it had.
                    if (on) device.setSwitchedOff() else device.setSwitchedOn()
                    mAdapter.notifyDataSetChanged()
                })
        }
    }

    private fun setDimmer(holder: DeviceListRowViewHolder, device: Device) {
        val seekBar = holder.mSeekbar as SeekBar
        val percent = holder.mDynamicControlSeekbar.findViewById<TextView>(R.id.seekbar_value)
        // A switched-off dimmer shows 0 whatever its stored level; an unparsable level also counts
        // as 0.
        val level = if (device.isSwitchedOn) device.statusDimLevel.toIntOrNull() ?: 0 else 0
        // The bar has ten steps of 10 %. Level 57 gives progress 5 and the text 50%, the level
        // rounded down to a step.
        seekBar.max = 10
        seekBar.progress = level / 10
        percent.text = "${(level / 10) * 10}%"
        // A level of 0 makes the device icon fully transparent, so only the base icon shown next
        // is visible.
        holder.mIcon.alpha = if (level > 0) 1f else 0f
        holder.mDimmerIconBase.visibility = View.VISIBLE
        // A new listener replaces the one set by an earlier bind of this holder.
        seekBar.setOnSeekBarChangeListener(DynamicControlSeekBarListener(this, percent, device, holder))
    }

    private fun setShutter(holder: DeviceListRowViewHolder, device: Device) {
        // The icon follows the stored dim level, or 0 when that is missing or not a number.
        updateShutterIconDimLevel(holder, device.statusDimLevel.toIntOrNull() ?: 0)
        val buttons = holder.mDynamicControlShutterButtons
        // Shutter request values as in ShutterDetailFragment: "1" up, "2" stop, "0" down.
        buttons.findViewById<View>(R.id.btn_shutter_up).setOnClickListener {
            // The shutter buttons send with empty callbacks, so they change nothing on the row
            // themselves.
            doDeviceControlRequest(device, "1", null, {}, {})
        }
        buttons.findViewById<View>(R.id.btn_shutter_stop).setOnClickListener {
            doDeviceControlRequest(device, "2", null, {}, {})
        }
        buttons.findViewById<View>(R.id.btn_shutter_down).setOnClickListener {
            doDeviceControlRequest(device, "0", null, {}, {})
        }
    }

    /**
     * The shutter icon shows the opening in six steps: 0 % closed ... 100 % open.
     */
    fun updateShutterIconDimLevel(holder: DeviceListRowViewHolder, dimLevel: Int) {
        val icons = intArrayOf(R.drawable.device_shutter_0, R.drawable.device_shutter_1, R.drawable.device_shutter_2,
            R.drawable.device_shutter_3, R.drawable.device_shutter_4, R.drawable.device_shutter_5)
        // The level rounds up to 20 % steps: 0 gives step 0, 1 to 20 give 1, 21 gives 2 and 100
        // gives 5. coerceIn keeps out-of-range levels inside the six icons.
        val step = (dimLevel.coerceIn(0, 100) + 19) / 20
        holder.mIcon.setImageResource(icons[step])
    }

    private fun thermostatText(device: Device): String {
        val temperature = device.temperature
        // A null or empty temperature gives an empty text, without a unit.
        if (temperature.isNullOrEmpty()) return ""
        // The unit follows the app-wide format; any value other than F gives Celsius.
        val unit = UIHelper.getResString(
            if (GlobalInfo.sTempertureFormat == "F") R.string.v2_degree_f else R.string.v2_degree_c)
        return "$temperature$unit"
    }

    private fun taiseiaText(device: Device): String {
        // The Taiseia room temperature is always shown in Celsius, whatever the app's temperature
        // format.
        val roomTemp = device.taiseiaRoomTemp ?: ""
        return if (roomTemp.isEmpty()) "" else roomTemp + UIHelper.getResString(R.string.v2_degree_c)
    }

    private fun setAQS(holder: DeviceListRowViewHolder, device: Device) {
        val view = holder.mDynamicControlAQS
        view.findViewById<TextView>(R.id.aqs_temp_text).text = thermostatText(device)
        view.findViewById<TextView>(R.id.aqs_humi_text).text = "${device.statusHumidity}%"
        view.findViewById<TextView>(R.id.co2_text_view).text = UIHelper.co2Text()
        val level = device.aqsLevel
        // The current flavor draws the level picture. An empty level hides the image and shows the
        // placeholder text instead.
        if (!level.isNullOrEmpty()) {
            FlavorFactory.getFlavorInstance()
                .onPost_DeviceListAdapterDelegate_setDeviceDynamicControl_AQS(view, level, view.context, true)
        } else {
            view.findViewById<ImageView>(R.id.aqs_img).visibility = View.GONE
            view.findViewById<TextView>(R.id.aqs_non_text).visibility = View.VISIBLE
        }
    }

    private fun setTemperatureHumidity(holder: DeviceListRowViewHolder, device: Device) {
        holder.mRSTSView.visibility = View.VISIBLE
        holder.mTSextview.text = thermostatText(device)
        val humidity = device.statusHumidity
        // Without humidity, the humidity part and its separator are hidden; the text below is
        // still set but not seen.
        holder.mRSPart.visibility = if (humidity.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.mRSTSSeparator.visibility = holder.mRSPart.visibility
        holder.mRSTextview.text = "$humidity%"
    }

    private fun setHueStatus(holder: DeviceListRowViewHolder, device: Device) {
        // The colour icon shows only while the light is on, but the colour is still set below when
        // it is off.
        holder.mIconHueColor.visibility = if (device.isSwitchedOn) View.VISIBLE else View.GONE
        // An unparsable hue returns here and leaves the colour filter as it was.
        val hue = device.statusHue.toFloatOrNull() ?: return
        // Saturation is stored as 0..100 and scaled to 0..1, defaulting to 100 when missing, and
        // brightness is fixed at 1. Example: hue 120 with saturation 50 gives HSV (120, 0.5, 1).
        val saturation = (device.statusSaturation.toFloatOrNull() ?: 100f) / 100f
        holder.mIconHueShapeColor.setColorFilter(android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, 1f)))
    }

    private fun setDoorLock(holder: DeviceListRowViewHolder, device: Device) {
        holder.mDoorLockToggle.visibility = View.VISIBLE
        holder.mDoorLockToggle.isSelected = device.isSwitchedOn
        holder.mDoorLockToggle.setOnClickListener {
            // The requested state is the opposite of the model's. The model and the row change
            // only after the panel accepts, so a failed request leaves both as they were. Example:
            // a device that is switched on sends 0 and is switched off on success.
            val lock = !device.isSwitchedOn
            doDeviceControlRequest(device, if (lock) "1" else "0", null, {
                if (lock) device.setSwitchedOn() else device.setSwitchedOff()
                mAdapter.notifyDataSetChanged()
            }, {})
        }
    }

    private fun setCamera(holder: DeviceListRowViewHolder, device: Device) {
        holder.mImagebutton.visibility = View.VISIBLE
        // A tap takes a snapshot (cameras) or starts a recording (camcorders); the answer is toasted
        // by DeviceControlResponseListener.
        holder.mImagebutton.setOnClickListener {
            doDeviceControlRequest(device, Device.REQUEST_VALUE_STATUS_ON, null, {}, {})
        }
    }

    private fun setSecurityStatus(holder: DeviceListRowViewHolder, device: Device) {
        val open = device.statusOpen
        // A null or empty status leaves the text hidden, as reset in setDeviceDynamicControl.
        if (open.isNullOrEmpty()) return
        holder.mStatusTextView.visibility = View.VISIBLE
        // Only STATUS_DC_OPEN reads as open; any other non-empty value reads as closed.
        holder.mStatusTextView.text = UIHelper.getResString(if (open == Device.STATUS_DC_OPEN) R.string.v2_open else R.string.v2_close)
    }
    //endregion

    //region commands
    /**
     * Sends PANEL_DEVICE_CONTROL for one device: area, zone, device_sid, device_type and
     * request_value, plus the extra params (dimmer_power_level ...). onSuccess runs when the answer
     * passes the check, onError on a refused answer or a network error.
     */
    fun doDeviceControlRequest(device: Device, requestValue: String, params: MutableMap<String, String>?,
                               onSuccess: () -> Unit, onError: () -> Unit) {
        // The base keys go in first and the extra params after them, so a param with the same key
        // replaces the base value.
        val json = JSONObject()
        json.put("area", device.area)
        json.put("zone", device.zone)
        json.put("device_sid", device.sid)
        json.put("device_type", device.type)
        json.put("request_value", requestValue)
        params?.forEach { (k, v) -> json.put(k, v) }
        val command = HomePortalCommands.PANEL_DEVICE_CONTROL
        // The same onError lambda reaches both listeners, so a refused answer and a network
        // failure undo the row in the same way.
        mCommandFragment.sendRESTCommand(command, GlobalInfo.sToken, json,
            DeviceControlResponseListener(this, Response.Listener { onSuccess() }, device, mCommandFragment, false, onError),
            DeviceControlErrorListener(this, Response.ErrorListener { onError() }, device, mCommandFragment, false, command),
            false, null)
    }
    //endregion

    //region multi-sensor delete
    /**
     * A multi-sensor is one physical device reported as several zones that share its mpid.
     */
    private fun isMultiSensor(device: Device): Boolean = getMultiSensorGroupOf(device).size > 1

    private fun getMultiSensorGroupOf(device: Device): List<Device> {
        val mpid = device.mpid
        // Without an mpid a device is its own group of one, so it never counts as a multi-sensor.
        if (mpid.isNullOrEmpty()) return listOf(device)
        // Zones must match on both mpid and mac, so equal mpids on different panels stay apart.
        // The group includes the device itself when DevicesCenter lists it.
        return DevicesCenter.getInstace().getDevices().filter { it.mpid == mpid && it.mac == device.mac }
    }

    /**
     * Holds the long-pressed device and carries the delete flow for its group; a new one is
     * created on each long press.
     */
    inner class DialogManager(val device: Device) {
        val delegate: DeviceListAdapterDelegate get() = this@DeviceListAdapterDelegate
        /**
         * Holds the pending deletes. Each answer removes the head entry, and the list reload waits
         * until the list is empty.
         */
        val mRecordingDevices: MutableList<Device> = ArrayList()

        fun getMultiSensorGroup(sid: String): List<Device> {
            // An sid not found in DevicesCenter gives an empty group.
            val device = DevicesCenter.getInstace().getDeviceBySID(sid) ?: return emptyList()
            return getMultiSensorGroupOf(device)
        }

        fun showMultiSensorDeleteDialog() {
            MultiSensorDeleteDialog(this).invoke().show()
        }

        /**
         * Deletes one panel device (PANEL_DEVICE, DELETE). A refusal with code "008" tells the user
         * the device can't be deleted; after the last answer the device list is read again.
         */
        fun doDeletePanelDevice(sid: String) {
            val json = JSONObject().put("device_id", sid)
            // The command string carries the DELETE prefix, and the error listener gets the same
            // string.
            val command = "DELETE:" + HomePortalCommands.PANEL_DEVICE
            mCommandFragment.sendRESTCommand(command, GlobalInfo.sToken, json,
                object : VolleyResponseListener(mCommandFragment, true) {
                    override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                        if (responseJsonObject.optString("code") == "008") {
                            PermissionDialog(this@DialogManager).invoke().show()
                        } else {
                            CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)
                        }
                        // This runs on both the response path and the error path, so each answer
                        // lowers the pending count.
                        onDeleteAnswered()
                    }
                },
                object : VolleyErrorListener(mCommandFragment, true, command) {
                    override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                        onDeleteAnswered()
                    }
                }, true, null)
        }

        private fun onDeleteAnswered() {
            // The guard keeps an answer with nothing pending from failing; an empty list then
            // reloads at once. Example: with two pending deletes, the list reloads after the
            // second answer.
            if (mRecordingDevices.isNotEmpty()) mRecordingDevices.removeAt(0)
            if (mRecordingDevices.isEmpty()) {
                // There is no reload when the fragment has no devices listener.
                val listener = mCommandFragment.mDevicesCenterListener ?: return
                DevicesCenter.getInstace().requestDataUpdate(null, mCommandFragment, listener, false)
            }
        }

        /** Lists the sensors of the group in the delete dialog: name and area. */
        inner class MultiSensorAdapter(context: Context, private val layoutRes: Int, items: List<Device>) :
            ArrayAdapter<Device>(context, layoutRes, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Reuses the recycled row view when the list passes one.
                val view = convertView ?: LayoutInflater.from(context).inflate(layoutRes, parent, false)
                val sensor = getItem(position)!!
                view.findViewById<ImageView>(R.id.icon_image_view).setImageResource(UIHelper.mapTypeToDeviceIconResourceID(sensor))
                view.findViewById<TextView>(R.id.name_text_view).text = UIHelper.getDeviceNameOrZone(sensor)
                view.findViewById<TextView>(R.id.area_type_text_view).text = UIHelper.getAreaName(sensor)
                return view
            }
        }
    }
    //endregion
}
