package com.garlenex.fourSecure.haTab.rule

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.haTab.scene.DeviceListSpinnerAdapter
import com.garlenex.fourSecure.helpers.findDeviceIndex
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toAreaZoneDescriptionList
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter

/**
 * Edits a rule trigger. The trigger type and area chosen decide which devices and parameter blocks
 * are offered.
 */
class EditTriggerFragment : CommandFragment() {

    private lateinit var mTriggerTypeSpinner: Spinner
    private lateinit var mAreaSpinner: Spinner

    private lateinit var mSceneButtonSpinnerBlock: View
    private lateinit var mTemperatureBlock: View
    private lateinit var mHumidityBlock: View
    private lateinit var mPowerBlock: View
    private lateinit var mRegionBlock: View
    private lateinit var mLuxBlock: View
    private lateinit var mAQSBlock: View
    private lateinit var mDeviceSpinnerBlock: View
    private lateinit var mDCforaWhileactionBlock: View

    /**
     * When mEmptyRuleCondition is true, a new rule is being created and every spinner falls back
     * to its first entry.
     */
    private lateinit var mCondition: ParsedRuleCondition

    private lateinit var mDeviceSpinner: Spinner

    /**
     * Holds exactly the devices shown in the device spinner, in spinner order. It is rebuilt on
     * every call.
     */
    private var mCurrentShownDeviceList: ArrayList<Device> = arrayListOf()

   /**
    * Rebuilds the device spinner and shows the parameter block for the selected trigger type. Only
    * devices in the selected area are listed, and the existing condition's device is reselected.
    */
   private fun setDeviceSpinnerWithDevicesList() {

        var haDevices: MutableList<Device> = mutableListOf()

        // A trigger with no branch here leaves haDevices empty, so no device picker or parameter
        // block is shown.
        when (mTriggerTypeSpinner.selectedItem) {

            Triggers.DC_OPEN, Triggers.DC_CLOSE , Triggers.DC_OPEN_For_Awhile, Triggers.DC_CLOSE_For_Awhile ->
                haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.door_contact" }.toMutableList()

            Triggers.AIR_QUALITY_CO2 ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.getAQSType() == Device.AQSType.AQS_ZB ||
                        it.getAQSType() == Device.AQSType.AQS_3_ZW ||
                        it.type == "device_type.co2_detector"
                }.toMutableList()

                Triggers.AIR_QUALITY_INDEX ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.aqs"
                }.toMutableList()

            // Flavor flags decide which device types count as motion sources. The Blaupunkt set
            // takes precedence over the motion-detected set.
            Triggers.MOTION ->

                if (FlavorFactory.getFlavorInstance().isFilterBlaupunktMotionDevice) {

                    // for Blaupunkt
                    haDevices = DevicesCenter.getInstace().devices.filter {
                        it.type == "device_type.pir" ||
                                it.type == "device_type.svgs" ||
                                it.type == "device_type.glass" ||
                                it.type == "device_type.ir_camera" ||
                                it.type == "device_type.ir_camcoder" ||
                                it.type == "device_type.out_view"
                    }.toMutableList()

                } else {

                    if(FlavorFactory.getFlavorInstance().isEnableMotionDetected) {
                        haDevices = DevicesCenter.getInstace().devices.filter {
                            it.type == "device_type.pir" ||
                                    it.type == "device_type.svgs" ||
                                    it.type == "device_type.glass" ||
                                    it.type == "device_type.ipcam" ||
                                    it.getmHwver() == "VDP3" ||
                                    it.type == "device_type.occupancy_sensor"
                        }.toMutableList()
                    } else {
                        haDevices = DevicesCenter.getInstace().devices.filter {
                            it.type == "device_type.pir" ||
                                    it.type == "device_type.svgs" ||
                                    it.type == "device_type.glass"
                        }.toMutableList()
                    }
                }
            Triggers.NO_MOTION ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.pir" ||
                            it.type == "device_type.occupancy_sensor"
                }.toMutableList()

            Triggers.SCENE_BUTTON ->
                haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.wss" }.toMutableList()

            Triggers.VDP_BUTTON_PRESSED ->
                haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.vdp" }.toMutableList()

            Triggers.TEMP_ABOVE , Triggers.TEMP_BELOW  ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.temperature_sensor" ||
                            it.type == "device_type.room_sensor" ||
                            it.type == "device_type.radiator" ||
                            it.type == "device_type.thermostat" ||
                            it.type == "device_type.taiseia_hvac" ||
                            it.type == "device_type.lmht" ||
                            it.getAQSType() == Device.AQSType.AQS_1_ZW ||
                            it.getAQSType() == Device.AQSType.AQS_3_ZW
                }.toMutableList()

            Triggers.HUMIDITY_ABOVE , Triggers.HUMIDITY_BELOW  ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.room_sensor" ||
                            it.type == "device_type.lmht" ||
                            it.getAQSType() == Device.AQSType.AQS_1_ZW ||
                            it.getAQSType() == Device.AQSType.AQS_3_ZW
                }.toMutableList()

            Triggers.POWER_CONSUMPTION ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.power_meter" ||
                            it.type == "device_type.power_switch_meter"   ||
                            it.type == "device_type.dimmer_meter"
                }.toMutableList()

            Triggers.LUX_ABOVE , Triggers.LUX_BELOW ->
                haDevices = DevicesCenter.getInstace().devices.filter {
                    it.type == "device_type.light_meter" ||
                            it.type == "device_type.lmht" ||
                            it.type == "device_type.lmht" }.toMutableList()

            Triggers.DIDO_OPEN , Triggers.DIDO_CLOSE ->
                haDevices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.dido50" }.toMutableList()

            Triggers.DIO52_DI_OPEN, Triggers.DIO52_DI_CLOSE -> {
                var DIO52Devices = DevicesCenter.getInstace().devices.filter { it.type == "device_type.dio52_di" }.toMutableList()

                // A DI is offered only when its paired DO (same sid without the last two characters) is in mode "2" or "1"
                for (dio52 in DIO52Devices) {

                    // The paired DO shares the DI's sid minus its last two characters; for
                    // example, sid "A1B2C301" gives the prefix "A1B2C3".
                    var id = dio52.sid.dropLast(2)

                    // DOs are taken from the HAPredicate subset, while DIs come from the full
                    // device list.
                    var DoDevices = DevicesCenter.getInstace().getDevices(DevicesCenter.HAPredicate).filter { it.type == "device_type.dio52_do" && it.sid.startsWith(id) }.toMutableList()

                    // Only the first matching DO decides: the DI is offered when that DO's mode is
                    // "2" or "1", and skipped otherwise.
                    if (DoDevices[0].getDIO52Mode() == "2" || DoDevices[0].getDIO52Mode() == "1") {
                        haDevices.add(dio52)
                    }
                }

            }

        }

       // All optional blocks are hidden first, so only the blocks for the current trigger and area
       // are left showing. If no device matches, the whole editor below stays hidden.
       mCurrentShownDeviceList.clear()

        mDeviceSpinnerBlock.setVisibility(View.GONE)
        mSceneButtonSpinnerBlock.setVisibility(View.GONE)
        mTemperatureBlock.setVisibility(View.GONE)
        mHumidityBlock.setVisibility(View.GONE)
        mPowerBlock.setVisibility(View.GONE)
        mRegionBlock.setVisibility(View.GONE)
        mLuxBlock.setVisibility(View.GONE)
        mAQSBlock.setVisibility(View.GONE)
        mDCforaWhileactionBlock.setVisibility(View.GONE)


        if (haDevices.isNotEmpty()) {

            // The area spinner's items must be Strings, or this cast throws.
            var areaName = mAreaSpinner.selectedItem as String
            var areaInt = areaName.toAreaValue()
            // Device areas are stored as strings, so the numeric area from the area spinner is
            // compared in its string form.
            mCurrentShownDeviceList = haDevices.filter { it.area == areaInt.toString() }.toMutableList().toCollection(ArrayList())

           if (mCurrentShownDeviceList.isNotEmpty()) {

               // The device picker and its parameter block appear only when the selected area has
               // at least one matching device.
               mDeviceSpinnerBlock.setVisibility(View.VISIBLE)

               when (mTriggerTypeSpinner.selectedItem) {

                   Triggers.SCENE_BUTTON ->
                       mSceneButtonSpinnerBlock.setVisibility(View.VISIBLE)

                   Triggers.TEMP_ABOVE , Triggers.TEMP_BELOW ->
                       mTemperatureBlock.setVisibility(View.VISIBLE)

                   Triggers.HUMIDITY_ABOVE , Triggers.HUMIDITY_BELOW ->
                       mHumidityBlock.setVisibility(View.VISIBLE)

                   Triggers.POWER_CONSUMPTION ->
                       mPowerBlock.setVisibility(View.VISIBLE)

                   Triggers.LUX_ABOVE , Triggers.LUX_BELOW ->
                       mLuxBlock.setVisibility(View.VISIBLE)

                   Triggers.AIR_QUALITY_INDEX , Triggers.AIR_QUALITY_CO2 ->
                       mAQSBlock.setVisibility(View.VISIBLE)

                   Triggers.MOTION ->
                       mRegionBlock.setVisibility(View.VISIBLE)

                   Triggers.DC_OPEN_For_Awhile, Triggers.DC_CLOSE_For_Awhile -> {
                       mDCforaWhileactionBlock.setVisibility(View.VISIBLE)
                   }
               }

               val zonlist = mCurrentShownDeviceList.toAreaZoneDescriptionList()

               var adapter = DeviceListSpinnerAdapter(
                       context,
                       R.layout.device_list_row_action_spinner,
                       zonlist)

               adapter.setDropDownViewResource(R.layout.device_list_row_action_spinner)
               // The adapter gets the same list, in the same order, as the descriptions, so
               // spinner position i is mCurrentShownDeviceList[i].
               adapter.setDevices(mCurrentShownDeviceList)
               mDeviceSpinner.adapter = adapter

               if (!mCondition.mEmptyRuleCondition) {
                   // An existing condition reselects its own device by area and zone. A new rule
                   // starts at the first device.
                   mDeviceSpinner.setSelection(mCurrentShownDeviceList.findDeviceIndex(mCondition.mArea , mCondition.mZone))
               } else {
                   mDeviceSpinner.setSelection(0);
               }

               mDeviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                   override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {

                       // This corrects the MOTION case: the region block stays visible only when
                       // the selected device is an ipcam and motion detection is enabled for the
                       // flavor. Every other selection hides it.
                       if (mTriggerTypeSpinner.selectedItem == Triggers.MOTION && FlavorFactory.getFlavorInstance().isEnableMotionDetected && mCurrentShownDeviceList[i].type == "device_type.ipcam") {

                           mRegionBlock.setVisibility(View.VISIBLE)

                           // The saved region is restored only when the chosen camera is the one
                           // whose area and zone the existing condition names. Any other camera
                           // starts at the first region.
                           var currentSelectIsCondition = i == mCurrentShownDeviceList.findDeviceIndex(mCondition.mArea , mCondition.mZone)

                           if (!mCondition.mEmptyRuleCondition ){
                               if (mCondition.mMotionRegion != "" && currentSelectIsCondition) {
                                   // The stored motion region is 1-based and the region spinner is
                                   // 0-based, so "3" selects index 2.
                                   mRegionSpinner.setSelection(mCondition.mMotionRegion.toInt() - 1)
                               } else {
                                   mRegionSpinner.setSelection(0)
                               }
                           } else {
                               mRegionSpinner.setSelection(0)
                           }


                       } else {
                           mRegionBlock.setVisibility(View.GONE)
                       }
                   }
                   override fun onNothingSelected(adapterView: AdapterView<*>) {
                   }
               }

           }

        }

    }
}
