package com.garlenex.fourSecure.haTab.scene

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.SceneAction

class EditActionFragment : CommandFragment() {
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mActionSpinnerBlock: View
    private lateinit var mAlarmSpinnerBlock: View
    private lateinit var mExtraAttributeSpinnerBlock: View
    private lateinit var mGroupSpinnerBlock: View
    private lateinit var mHueBlock: View
    private lateinit var mSaturationBlock: View
    private lateinit var mBrightnessBlock: View
    private lateinit var mActionTypeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private var mCurrentShownDeviceList: ArrayList<Device> = ArrayList()
    var mDevice: Device? = null
    lateinit var mSceneAction: SceneAction

    private fun setDeviceSpinnerWithDevicesList() {
        val area = toAreaValue(mAreaSpinner.selectedItem as String)
        val allDevices: ArrayList<Device> = ArrayList()
        // Collect the devices that can be used with the selected action type
        when (mActionTypeSpinner.selectedItem) {
            DEVICE_ACTION -> {
                for (device in DevicesCenter.getInstace().getDevices()) {
                    // && binds tighter than ||, so a dio52_do device counts only when its DIO52
                    // mode is not "3", and a vdp device only when isVDP3Cam() is true.
                    if (device.getType() == "device_type.power_switch_sensor"
                            || device.getType() == "device_type.power_switch_meter"
                            || device.getType() == "device_type.dimmer"
                            || device.getType() == "device_type.dimmer_meter"
                            || device.getType() == "device_type.shutter"
                            || device.getType() == "device_type.window_covering"
                            || device.getType() == "device_type.upic"
                            || device.getType() == "device_type.hue"
                            || device.getType() == "device_type.door_lock"
                            || device.getType() == "device_type.dido50"
                            || device.getType() == "device_type.dio52_do" && device.getDIO52Mode() != "3"
                            || device.getType() == "device_type.taiseia_hvac"
                            || device.getType() == "device_type.thermostat"
                            || device.getType() == "device_type.radiator"
                            || device.getType() == "device_type.vcm"
                            || device.getType() == "device_type.vdp"
                            && device.isVDP3Cam()) {
                        allDevices.add(device)
                    }
                }
            }
            ALARM -> {
                for (device in DevicesCenter.getInstace().getDevices()) {
                    // The AQS checks ignore the device type, so any device reporting AQS_1_ZW or
                    // AQS_3_ZW is listed for alarms.
                    if (device.getType() == "device_type.thermostat"
                            || device.getType() == "device_type.radiator"
                            || device.getType() == "device_type.temperature_sensor"
                            || device.getType() == "device_type.room_sensor"
                            || device.getType() == "device_type.power_switch_meter"
                            || device.getType() == "device_type.dimmer_meter"
                            || device.getType() == "device_type.power_meter"
                            || device.getType() == "device_type.taiseia_hvac"
                            || device.getType() == "device_type.lmht"
                            || device.getAQSType() == Device.AQSType.AQS_1_ZW
                            || device.getAQSType() == Device.AQSType.AQS_3_ZW) {
                        allDevices.add(device)
                    }
                }
            }
            REQUEST_VIDEO -> {
                for (device in DevicesCenter.getInstace().getDevices()) {
                    if (device.getType() == "device_type.ipcam" || device.getType() == "device_type.vdp") {
                        allDevices.add(device)
                    }
                }
            }
            REQUEST_IMAGE, REQUEST_IMAGE_NO_FLASH -> {
                for (device in DevicesCenter.getInstace().getDevices()) {
                    if (device.getType() == "device_type.ir_camera" || device.getType() == "device_type.ir_camcoder" || device.getType() == "device_type.out_view") {
                        allDevices.add(device)
                    }
                }
            }
            else -> {}
        }
        // Every block starts hidden on each refresh. Only the device block is shown again here,
        // and only when at least one device in the selected area matches.
        mCurrentShownDeviceList.clear()
        val views = arrayOf(mDeviceSpinnerBlock, mGroupSpinnerBlock,
                mActionSpinnerBlock, mExtraAttributeSpinnerBlock,
                mHueBlock, mSaturationBlock, mBrightnessBlock, mAlarmSpinnerBlock)
        for (v in views) {
            v.visibility = View.GONE
        }
        if (allDevices.isNotEmpty()) {
            mCurrentShownDeviceList = ArrayList()
            for (device in allDevices) {
                // The area from the spinner text is compared as a string with the device's area,
                // so a device in another area never appears.
                if (device.getArea() == area.toString()) {
                    mCurrentShownDeviceList.add(device)
                }
            }
            if (mCurrentShownDeviceList.isNotEmpty()) {
                mDeviceSpinnerBlock.visibility = View.VISIBLE
                val deviceAdapter = DeviceListSpinnerAdapter(context, R.layout.device_list_row_action_spinner,
                        toAreaZoneDescriptionList(mCurrentShownDeviceList))
                deviceAdapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
                deviceAdapter.setDevices(mCurrentShownDeviceList)
                mDeviceSpinner.adapter = deviceAdapter
                mDeviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                        // Position i lines up with mCurrentShownDeviceList because the adapter was
                        // built from that same list in the same order.
                        mDevice = mCurrentShownDeviceList[i]
                        LogUtils.d("climax.4secure", "[EditActionFragment][setDeviceSpinnerWithDevicesList] " + "onItemSelected device = " + mDevice)
                        if (mActionTypeSpinner.selectedItem == DEVICE_ACTION) {
                            setActionSpinnerWithDeviceType(mDevice!!.getType())
                        }else if(mActionTypeSpinner.selectedItem == ALARM){
                            setAlarmSpinner(mDevice!!.getType())
                        }
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>) {

                    }
                }
                // An existing action reselects its stored device by area and zone. A new, empty
                // action starts on the first device.
                if (!mSceneAction.getMEmptyAction()) {
                    mDeviceSpinner.setSelection(findDeviceIndex(mCurrentShownDeviceList,
                            mSceneAction.getMActionResult().area,
                            mSceneAction.getMActionResult().zone))
                } else {
                    mDeviceSpinner.setSelection(0)
                }
            }
        }
    }

    /**
     * Maps a stored switch-on time to its spinner position. The ":5" to ":100" values take
     * positions 0 to 10, and the plain minutes "2" to "30" take 11 to 19. For example, "15" maps
     * to 16. Any unknown value falls back to 0.
     */
    private fun getSwitchOnTimeIndex(timeInitial: String): Int {
        var time = timeInitial
        when (time) {
            ":5" -> time = "0"
            ":10" -> time = "1"
            ":20" -> time = "2"
            ":30" -> time = "3"
            ":40" -> time = "4"
            ":50" -> time = "5"
            ":60" -> time = "6"
            ":70" -> time = "7"
            ":80" -> time = "8"
            ":90" -> time = "9"
            ":100" -> time = "10"
            "2" -> time = "11"
            "3" -> time = "12"
            "4" -> time = "13"
            "5" -> time = "14"
            "10" -> time = "15"
            "15" -> time = "16"
            "20" -> time = "17"
            "25" -> time = "18"
            "30" -> time = "19"
            else -> time = "0"
        }
        return java.lang.Integer.parseInt(time)
    }

    /**
     * Returns the position of the time in blink_periods_numbs, or -1 when it is absent. A
     * non-numeric time throws NumberFormatException.
     */
    private fun getBinkForTime(time: String): Int {
        val intArray: kotlin.IntArray = resources.getIntArray(R.array.blink_periods_numbs)
        return intArray.indexOf(time.toInt())
    }

    /**
     * Entries are compared with their colons removed, so a stored "30" matches an entry ":30".
     * When nothing matches, position 0 is used.
     */
    private fun String.toSwitchOnUntilTimeIndex(): Int {
        val timeArray = resources.getStringArray(R.array.internal_action_switch_until_periods)
        return timeArray.indices.firstOrNull { this == timeArray[it].replace(":", "") }
                ?: 0
    }

}
