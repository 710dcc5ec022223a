package com.garlenex.fourSecure.haTab.rule

import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.toAreaValue
import com.garlenex.fourSecure.helpers.toTriggerAlarmValue
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import java.text.SimpleDateFormat

class EditTriggerFragment : CommandFragment() {
    private val SCHEDULE_EVERY_HOUR_INDEX = 8
    private val SCHEDULE_EVERY_30MINS_INDEX = 7
    private val SCHEDULE_EVERY_20MINS_INDEX = 6
    private val SCHEDULE_EVERY_15MINS_INDEX = 5
    private val SCHEDULE_EVERY_10MINS_INDEX = 4
    private var SCHEDULE_ONCE_INDEX = 3
    private val SCHEDULE_EVERY_MONTH_INDEX = 2
    private val SCHEDULE_EVERY_WEEK_INDEX = 1
    private var MODE_EXIT_ARM_INDEX = 1
    private var AIR_QUALITY_GOOD = 0
    private val AIR_QUALITY_FAIR = 1
    private val AIR_QUALITY_POOR = 2

    private lateinit var mAreaSpinner: Spinner
    private lateinit var mModeSpinner: Spinner
    private lateinit var mDeviceSpinner: Spinner
    private lateinit var mSceneButtonSpinner: Spinner
    private lateinit var mAlarmSpinner: Spinner
    private lateinit var mTemperatureSpinner: Spinner
    private lateinit var mHumiditySpinner: Spinner
    private lateinit var mLuxnumberPicker: NumberPicker
    private lateinit var mDCforaWhileactionSpinner: Spinner
    private lateinit var mPowerEditText: EditText
    private lateinit var mScheduleSpinner: Spinner
    private var strTime: String? = null
    val selWeekList = ArrayList<Int>()
    var mSelectedDate: String = ""
    private var mSelDayOfMonth: String? = null
    private lateinit var mAQSSpinner: Spinner

    private lateinit var mTriggerTypeSpinner: Spinner

    private var mCurrentShownDeviceList = ArrayList<Device>()
    private lateinit var mRegionSpinner: Spinner

    /**
     * Builds the trigger expression from the values chosen in the spinners and pickers.
     * Returns null when no fitting device, trigger type or schedule is selected.
     */
    private fun produceTriggerString(): String? {
        var triggerString: String? = null

        // The selected item is compared against the Triggers constants. A type with no branch
        // leaves the result null.
        val triggerType = mTriggerTypeSpinner.selectedItem
        when (triggerType) {
            Triggers.DC_CLOSE -> {
                // Spinner reports -1 when nothing is selected, and -1 always passes this size
                // check, so the inner != -1 test is what rejects it. Together they keep the list
                // index in range.
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        // The cast throws if the area spinner's selected item is not a String.
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.close"
                    }
                }
            }
            Triggers.DC_CLOSE_For_Awhile -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        var timerValue = ""
                        // Each list position maps to a fixed threshold. Position 11 gives 120, so
                        // area 1, zone 3 produces {a1z3.close}>=120. The table must stay in step
                        // with the items shown in mDCforaWhileactionSpinner.
                        when (mDCforaWhileactionSpinner.selectedItemPosition) {
                            0  -> timerValue = "5"
                            1  -> timerValue = "10"
                            2  -> timerValue = "20"
                            3  -> timerValue = "30"
                            4  -> timerValue = "40"
                            5  -> timerValue = "50"
                            6  -> timerValue = "60"
                            7  -> timerValue = "70"
                            8  -> timerValue = "80"
                            9  -> timerValue = "90"
                            10  -> timerValue = "100"
                            11  -> timerValue = "120"
                            12  -> timerValue = "180"
                            13  -> timerValue = "240"
                            14  -> timerValue = "300"
                            15  -> timerValue = "600"
                            16  -> timerValue = "900"
                            17  -> timerValue = "1200"
                            18  -> timerValue = "1500"
                            19  -> timerValue = "1800"
                            // unknown duration gives an empty trigger
                            else -> return ""
                        }
                        triggerString = "{a${area}z${zone}.close}>=" + timerValue

                    }
                }
            }
            Triggers.DC_OPEN -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.open"
                    }
                }
            }

            Triggers.DC_OPEN_For_Awhile -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        var timerValue = ""
                        // The same position-to-threshold table as the close-for-a-while case.
                        // Position 0 gives 5 and position 19 gives 1800.
                        when (mDCforaWhileactionSpinner.selectedItemPosition) {
                            0  -> timerValue = "5"
                            1  -> timerValue = "10"
                            2  -> timerValue = "20"
                            3  -> timerValue = "30"
                            4  -> timerValue = "40"
                            5  -> timerValue = "50"
                            6  -> timerValue = "60"
                            7  -> timerValue = "70"
                            8  -> timerValue = "80"
                            9  -> timerValue = "90"
                            10  -> timerValue = "100"
                            11  -> timerValue = "120"
                            12  -> timerValue = "180"
                            13  -> timerValue = "240"
                            14  -> timerValue = "300"
                            15  -> timerValue = "600"
                            16  -> timerValue = "900"
                            17  -> timerValue = "1200"
                            18  -> timerValue = "1500"
                            19  -> timerValue = "1800"
                            // unknown duration gives an empty trigger
                            else -> return ""
                        }

                        triggerString = "{a${area}z${zone}.open}>=" + timerValue
                    }
                }
            }
            Triggers.DIDO_OPEN -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.open"
                    }
                }
            }
            Triggers.DIDO_CLOSE -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.close"
                    }
                }
            }
            Triggers.DIO52_DI_CLOSE -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.close"
                    }
                }
            }
            Triggers.DIO52_DI_OPEN -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.open"
                    }
                }
            }
            Triggers.MOTION -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        // The device is looked up again by area and zone, because its type and
                        // bind tag decide which motion expression is written.
                        val targetDevice = DevicesCenter.getInstace().getDeviceByAreaZone(area.toString(), zone)
                        when {
                            // These two device types use .trigger instead of .motion.
                            targetDevice.type == "device_type.svgs" || targetDevice.type == "device_type.glass" -> {
                                triggerString = "a${area}z${zone}.trigger"
                            }
                            targetDevice.type == "device_type.ipcam" -> {
                                // camera motion trigger
                                val triggerRegion = mRegionSpinner.selectedItemPosition + 1
                                if (triggerRegion <= 2)
                                    triggerString = "a${area}z${zone}.motion==${triggerRegion}"
                                else
                                    triggerString = "a${area}z${zone}.motion"
                            }
                            else -> {
                                // VDP motion trigger
                                if (targetDevice.getmBindDeviceTag() == "VDP3")
                                    // Devices bound with the "VDP3" tag always compare motion
                                    // against the fixed value 9.
                                    triggerString = "a${area}z${zone}.motion==9"
                                else
                                    triggerString = "a${area}z${zone}.motion"
                            }
                        }
                    }
                }
            }
            Triggers.NO_MOTION -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        triggerString = "a${area}z${device.zone}.no_motion"
                    }
                }
            }
            Triggers.SCENE_BUTTON -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        // Button numbers start at 1, so the first spinner item is button 1.
                        triggerString =
                            "a${area}z${zone}.button==${mSceneButtonSpinner.selectedItemPosition + 1}"
                    }
                }
            }
            Triggers.VDP_BUTTON_PRESSED -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        triggerString = "a${area}z${zone}.button==1"
                    }
                }
            }
            Triggers.TRIGGER_ALARM -> {
                // The alarm trigger is area-wide and needs no device, so it skips the device-list
                // checks.
                val area = toAreaValue(mAreaSpinner.selectedItem as String)
                val alarmValue = toTriggerAlarmValue(mAlarmSpinner.selectedItem as String)
                // "0" stands for any alarm
                if (alarmValue == "0")
                    triggerString = "a${area}.alarm>${alarmValue}"
                else
                    triggerString = "a${area}.alarm==${alarmValue}"
            }
            Triggers.TEMP_ABOVE -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        triggerString =
                            "a${area}z${zone}.temp>=${(mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()}"
                    }
                }
            }
            Triggers.AIR_QUALITY_INDEX -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        // The three bands meet without gap or overlap: good is up to 50, fair is
                        // above 50 up to 100, and poor is above 100. Any other position falls back
                        // to the good band.
                        when (mAQSSpinner.selectedItemPosition) {
                            AIR_QUALITY_GOOD -> {
                                triggerString = "a${area}z${zone}.pm2_5_aqi<=50"
                            }
                            AIR_QUALITY_FAIR -> {
                                triggerString =
                                    "a${area}z${zone}.pm2_5_aqi>50&&a${area}z${zone}.pm2_5_aqi<=100"
                            }
                            AIR_QUALITY_POOR -> {
                                triggerString = "a${area}z${zone}.pm2_5_aqi>100"
                            }
                            else -> {
                                triggerString = "a${area}z${zone}.pm2_5_aqi<=50"
                            }
                        }
                    }
                }
            }
            Triggers.AIR_QUALITY_CO2 -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        // The same banding on CO2, with edges at 800 and 1000. An unknown position
                        // falls back to the good band.
                        when (mAQSSpinner.selectedItemPosition) {
                            AIR_QUALITY_GOOD -> {
                                triggerString = "a${area}z${zone}.co2<=800"
                            }
                            AIR_QUALITY_FAIR -> {
                                triggerString =
                                    "a${area}z${zone}.co2>800&&a${area}z${zone}.co2<=1000"
                            }
                            AIR_QUALITY_POOR -> {
                                triggerString = "a${area}z${zone}.co2>1000"
                            }
                            else -> {
                                triggerString = "a${area}z${zone}.co2<=800"
                            }
                        }
                    }
                }
            }
            Triggers.TEMP_BELOW -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone
                        triggerString =
                            "a${area}z${zone}.temp<=${(mTemperatureSpinner.selectedItem as String).toTriggerTemperatureValue()}"
                    }
                }
            }
            Triggers.HUMIDITY_ABOVE -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        // The percent sign is removed, so "60%" becomes humi>=60.
                        val triggerHumidity = (mHumiditySpinner.selectedItem as String).replace("%", "")

                        triggerString = "a${area}z${zone}.humi>=${triggerHumidity}"
                    }
                }
            }
            Triggers.LUX_ABOVE -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        // The picker's integer value is written as the threshold, so a value of 4
                        // gives lux>=4.
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        val triggerLux = mLuxnumberPicker.value.toString().replace("level ", "")

                        triggerString = "a${area}z${zone}.lux>=${triggerLux}"
                    }
                }
            }
            Triggers.LUX_BELOW -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        // Same threshold as LUX_ABOVE, compared with <= instead.
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        val triggerLux = mLuxnumberPicker.value.toString().replace("level ", "")

                        triggerString = "a${area}z${zone}.lux<=${triggerLux}"
                    }
                }
            }
            Triggers.HUMIDITY_BELOW -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        // Same stripping as above, so "40%" becomes humi<=40.
                        val triggerHumidity = (mHumiditySpinner.selectedItem as String).replace("%", "")

                        triggerString = "a${area}z${zone}.humi<=${triggerHumidity}"
                    }
                }
            }
            Triggers.POWER_CONSUMPTION -> {
                if (mCurrentShownDeviceList.size > mDeviceSpinner.selectedItemPosition) {
                    if (mDeviceSpinner.selectedItemPosition != -1) {
                        val area = toAreaValue(mAreaSpinner.selectedItem as String)
                        val device = mCurrentShownDeviceList[mDeviceSpinner.selectedItemPosition]
                        val zone = device.zone

                        // The entered number is multiplied by ten, so "25" is sent as power>=250.
                        // Empty or non-numeric text makes toInt throw NumberFormatException.
                        val triggerPower = mPowerEditText.text.toString().toInt() * 10

                        triggerString = "a${area}z${zone}.power>=${triggerPower}"
                    }
                }
            }

            Triggers.MODE_CHANGE -> {
                // Mode triggers are area-wide and ignore the device spinner.
                val area = toAreaValue(mAreaSpinner.selectedItem as String)
                // The spinner position is used directly as the mode number, so the item order must
                // match the mode values.
                triggerString = "a${area}.mode==${mModeSpinner.selectedItemPosition}"
            }

            Triggers.MODE_CHANGE_EXIT -> {
                val area = toAreaValue(mAreaSpinner.selectedItem as String)
                // Only the position equal to MODE_EXIT_ARM_INDEX yields 1, and every other
                // position yields 2. Mode and exit are compared against the same value.
                val m = if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX) "1" else "2"
                triggerString = "a${area}.mode==${m}&&a$area.exit==${m}"
            }

            Triggers.MODE_CHANGE_ENTRY -> {
                val area = toAreaValue(mAreaSpinner.selectedItem as String)
                // Same mapping as the exit case, with entry in place of exit.
                val m = if (mModeSpinner.selectedItemPosition == MODE_EXIT_ARM_INDEX) "1" else "2"
                triggerString = "a${area}.mode==${m}&&a$area.entry==${m}"
            }

            Triggers.SCHEDULE -> {
                // day-first and month-first dates are brought into yyyy/MM/dd order
                val ed =
                    when (GlobalInfo.sUserInfo.mDateFormat) {
                        // SimpleDateFormat.parse throws ParseException when mSelectedDate does not
                        // match the pattern chosen by mDateFormat.
                        1 -> SimpleDateFormat("yyyy/MM/dd").format(SimpleDateFormat("dd/MM/yyyy").parse(mSelectedDate))
                        2 -> SimpleDateFormat("yyyy/MM/dd").format(SimpleDateFormat("MM/dd/yyyy").parse(mSelectedDate))
                        else -> mSelectedDate
                    }

                // Removing the slashes turns yyyy/MM/dd into the eight-digit yyyyMMdd form used by
                // the YYYYMMDD range.
                val newDateString = ed.replace("/", "")

                // Schedule positions without a constant, including position 0, match no branch and
                // leave the result null.
                when (mScheduleSpinner.selectedItemPosition) {
                    SCHEDULE_EVERY_WEEK_INDEX -> {
                        // When all seven days are selected, the per-day terms collapse into one
                        // daily HHMM window. Otherwise each day gets its own WHHMM term, joined by
                        // || and wrapped in parentheses. For example, [1, 3] with strTime "0830"
                        // gives (WHHMM_10830_10830||WHHMM_30830_30830). An empty list gives "()".
                        if (selWeekList.size == 7) {
                            // Start and end of the HHMM window are both strTime.
                            triggerString = "HHMM_$strTime"+"_"+strTime
                        } else {
                            var strResult = ""
                            for (i in 0 until selWeekList.size) {
                                if (i == (selWeekList.size - 1)) strResult += "WHHMM_${selWeekList[i]}${strTime}_${selWeekList[i]}${strTime}"
                                else strResult += "WHHMM_${selWeekList[i]}${strTime}_${selWeekList[i]}${strTime}||"
                            }
                            triggerString = "($strResult)"
                        }
                    }

                    SCHEDULE_EVERY_MONTH_INDEX -> {
                        // The day-of-month test and the time window must both hold. A null
                        // mSelDayOfMonth or strTime is written as the text "null" by the string
                        // template.
                        triggerString = "day==${mSelDayOfMonth}&&HHMM_$strTime"+"_"+strTime
                    }

                    SCHEDULE_ONCE_INDEX -> {
                        // The same date is used as both start and end of the range, so the trigger
                        // is limited to that one day at strTime.
                        triggerString = "YYYYMMDD_${newDateString}_${newDateString}&&HHMM_$strTime"+"_"+strTime
                    }

                    SCHEDULE_EVERY_10MINS_INDEX -> {
                        // The minute list is combined with the full-day window 0000 to 2359, so it
                        // matches at those minutes in every hour.
                        triggerString ="(min==0||min==10||min==20||min==30||min==40||min==50)&&HHMM_0000_2359"
                    }

                    SCHEDULE_EVERY_15MINS_INDEX -> {
                        triggerString = "(min==0||min==15||min==30||min==45)&&HHMM_0000_2359"
                    }

                    SCHEDULE_EVERY_20MINS_INDEX -> {
                        triggerString = "(min==0||min==20||min==40)&&HHMM_0000_2359"
                    }

                    SCHEDULE_EVERY_30MINS_INDEX -> {
                        triggerString = "(min==0||min==30)&&HHMM_0000_2359"
                    }

                    SCHEDULE_EVERY_HOUR_INDEX -> {
                        // Matches at minute zero of every hour across the whole day.
                        triggerString = "min==0&&HHMM_0000_2359"
                    }

                }
            }
        }



        // Null here means no complete trigger could be built. An empty string comes only from an
        // unknown duration position.
        return triggerString
    }
}
