/*
 * Builds the setpoint temperatures a user can pick for thermostats (separate cool and heat lists)
 * and for radiator valves (a heat list only), plus a setpoint offset. All values are degrees
 * scaled by 100, so 2150 means 21.5. Each list comes from stepping an IntRange by a step that is
 * also scaled by 100. The getDefault functions choose only by the format string, while the device
 * versions also branch on the Device's type, model and, for radiators, the control mode. Only a
 * format equal to "F" picks Fahrenheit; any other value takes the Celsius branch.
 */
package com.garlenex.fourSecure.helpers.device

import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.device.deviceDetail.TRVDetailFragment2
import com.garlenex.fourSecure.models.Device

import java.util.ArrayList

import kotlin.ranges.IntRange
import kotlin.ranges.step

object Setpoint {
    /**
     * Cool and heat setpoint lists of one thermostat, in degrees scaled by 100.
     */
    data class TMSTModeDetail(
        val coolTempList: ArrayList<Int>,
        val heatTempList: ArrayList<Int>
    )

    data class TRVModeDetail(
        val heatTempList: ArrayList<Int>
    )

    /**
     * With a step of 100, Celsius gives cool 11..32 and heat 9..30 (22 values each), and
     * Fahrenheit gives cool 53..89 and heat 49..85 (37 values each).
     */
    fun getDefaultTMSTTempRange(tempFormat: String): TMSTModeDetail {
        val coolTempList: ArrayList<Int> = ArrayList()
        val heatTempList: ArrayList<Int> = ArrayList()
        val defaultStep = getDefaultStep("device_type.thermostat", tempFormat)

        val coolTempRange = if (tempFormat.equals("F")) {
            5300..8900
        } else {
            1100..3200
        }
        val heatTempRange = if (tempFormat.equals("F")) {
            4900..8500
        } else {
            900..3000
        }

        /**
         * IntRange.step starts at first and never passes last, so last is included only when the
         * span is a multiple of the step.
         */
        for (i in (coolTempRange step defaultStep)) {
            coolTempList.add(i)
        }
        for (i in (heatTempRange step defaultStep)) {
            heatTempList.add(i)
        }

        return TMSTModeDetail(coolTempList, heatTempList)
    }

    /**
     * The two MCO models widen the Celsius ranges to cool 6..37 and heat 5..36. Every other model
     * uses the default ranges. The Fahrenheit ranges are the same for all models.
     */
    fun getTMSTTempRange(device: Device): TMSTModeDetail {
        val coolTempList: ArrayList<Int> = ArrayList()
        val heatTempList: ArrayList<Int> = ArrayList()
        val tempFormat = device.tempFormat
        val step = getStep(device)

        val coolTempRange: IntRange
        val heatTempRange: IntRange
        when (device.thermostatType) {
            Device.ThermostatType.MCO_4919_ZW -> {
                coolTempRange = if (tempFormat.equals("F")) {
                    5300..8900
                } else {
                    600..3700
                }
                heatTempRange = if (tempFormat.equals("F")) {
                    4900..8500
                } else {
                    500..3600
                }
            }

            Device.ThermostatType.MCO_MH_3928_ZW -> {
                coolTempRange = if (tempFormat.equals("F")) {
                    5300..8900
                } else {
                    600..3700
                }
                heatTempRange = if (tempFormat.equals("F")) {
                    4900..8500
                } else {
                    500..3600
                }
            }

            else -> {
                coolTempRange = if (tempFormat.equals("F")) {
                    5300..8900
                } else {
                    1100..3200
                }
                heatTempRange = if (tempFormat.equals("F")) {
                    4900..8500
                } else {
                    900..3000
                }
            }
        }

        for (i in (coolTempRange step step)) {
            coolTempList.add(i)
        }
        for (i in (heatTempRange step step)) {
            heatTempList.add(i)
        }

        return TMSTModeDetail(coolTempList, heatTempList)
    }

    /**
     * In Celsius, 5..30 stepped by 50 gives 51 values. In Fahrenheit, both ends of the same range
     * are converted first and the step is 100.
     */
    fun getDefaultTRVTempRange(tempFormat: String): TRVModeDetail {
        val heatTempList: ArrayList<Int> = ArrayList()
        val defaultStep = getDefaultStep("device_type.radiator", tempFormat)

        val heatTempRange: IntRange = if (tempFormat.equals("F")) {
            convertCtoF(500..3000)
        } else {
            500..3000
        }

        for (i in (heatTempRange step defaultStep)) {
            heatTempList.add(i)
        }

        return TRVModeDetail(heatTempList)
    }

    /**
     * MCO_4901_ZW depends on the control mode: Heating uses 5..36, and EcoHeating and Away use
     * 0..37. AeoTec_ZW uses 8..28 and all other models use 5..30. Each range is converted when the
     * format is Fahrenheit.
     */
    fun getTRVTempRange(
        device: Device,
        radiatorControl: TRVDetailFragment2.RadiatorControl
    ): TRVModeDetail {
        val heatTempList: ArrayList<Int> = ArrayList()
        val tempFormat = device.tempFormat
        val step = getStep(device)
        // Kept for MCO_4901_ZW in any other control mode, and on that path it is not converted to
        // Fahrenheit.
        var heatTempRange: IntRange = 500..3000

        when (device.radiatorType) {
            Device.RadiatorType.MCO_4901_ZW -> {
                when (radiatorControl) {
                    TRVDetailFragment2.RadiatorControl.Heating -> {
                        heatTempRange = 500..3600
                        if (tempFormat.equals("F")) {
                            heatTempRange = convertCtoF(heatTempRange)
                        }
                    }

                    TRVDetailFragment2.RadiatorControl.EcoHeating, TRVDetailFragment2.RadiatorControl.Away -> {
                        heatTempRange = 0..3700
                        if (tempFormat.equals("F")) {
                            heatTempRange = convertCtoF(heatTempRange)
                        }
                    }

                    else -> {}
                }
            }

            Device.RadiatorType.AeoTec_ZW -> {
                heatTempRange = 800..2800
                if (tempFormat.equals("F")) {
                    heatTempRange = convertCtoF(heatTempRange)
                }
            }

            else -> {
                heatTempRange = 500..3000
                if (tempFormat.equals("F")) {
                    heatTempRange = convertCtoF(heatTempRange)
                }
            }
        }

        // Example: an AeoTec_ZW in Celsius steps 800..2800 by 50, which gives 41 values.
        for (i in (heatTempRange step step)) {
            heatTempList.add(i)
        }

        return TRVModeDetail(heatTempList)
    }

    /**
     * Chosen from a type string rather than a Device. Only radiators in Celsius get 0.5 (50);
     * every other case gets 1 (100).
     */
    private fun getDefaultStep(
        deviceType: String,
        tempFormat: String
    ): Int {
        return when (deviceType) {
            "device_type.thermostat" -> {
                1f
            }

            "device_type.radiator" -> {
                if (tempFormat.equals("F")) {
                    1f
                } else {
                    0.5f
                }
            }

            else -> {
                1f
            }
        }.times(100).toInt()
    }

    /**
     * Gives 50 only for radiators other than MCO_4901_ZW in Celsius. Thermostats, MCO_4901_ZW in
     * either format, and all other device types get 100.
     */
    private fun getStep(device: Device): Int {
        val tempFormat = device.tempFormat
        var step = 1f
        when (device.type) {
            "device_type.thermostat" -> {
                step = 1f
            }

            "device_type.radiator" -> {
                when (device.radiatorType) {
                    Device.RadiatorType.MCO_4901_ZW -> {
                        step = if (tempFormat.equals("F")) {
                            1f
                        } else {
                            1f
                        }
                    }

                    else -> {
                        step = if (tempFormat.equals("F")) {
                            1f
                        } else {
                            0.5f
                        }
                    }
                }
            }

            else -> {
                step = 1f
            }
        }

        return step.times(100).toInt()
    }

    /**
     * Gives 400 for Fahrenheit and 200 otherwise, the same as a thermostat that is not one of the
     * MCO models.
     */
    fun getDefaultTempOffset(tempFormat: String): Int {
        val offset = if (tempFormat.equals("F")) {
            4
        } else {
            2
        }

        return offset * 100
    }

    /**
     * Only thermostats vary: the two MCO models get 200 in Fahrenheit and 100 in Celsius, and
     * other thermostats get 400 and 200. All other device types return 200 in any format.
     */
    fun getTempOffset(device: Device): Int {
        val tempFormat = device.tempFormat
        var offset = 2

        when (device.type) {
            "device_type.thermostat" -> {
                when (device.thermostatType) {
                    Device.ThermostatType.MCO_4919_ZW,
                    Device.ThermostatType.MCO_MH_3928_ZW -> {
                        offset = if (tempFormat.equals("F")) {
                            2
                        } else {
                            1
                        }
                    }

                    else -> {
                        offset = if (tempFormat.equals("F")) {
                            4
                        } else {
                            2
                        }
                    }
                }
            }

            else -> {}
        }

        return offset * 100
    }

    /**
     * Passes each end of the range as a string to ThermostatController.converCtoF and multiplies
     * each result by 100. The caller's step is then applied to these new ends.
     */
    private fun convertCtoF(from: IntRange): IntRange {
        val first = ThermostatController.converCtoF(from.first.toString()) * 100
        val last = ThermostatController.converCtoF(from.last.toString()) * 100
        return first..last
    }
}
