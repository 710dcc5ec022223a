/*
 * Shows one sensor device's readings (lux, temperature, humidity, PM2.5 air-quality and CO2) as
 * tappable blocks, choosing which blocks appear from the device type and, for air-quality devices,
 * from its aqsType. onCreateView looks the device up in DevicesCenter, installs a listener that
 * re-reads it and redraws, and binds the views before the first updateViews. Between onResume and
 * onPause the same listener is also registered with the websocket receiver for "DEVICE_STATUS", so
 * pushed status changes take the same redraw path. Tapping a block opens the history screen for
 * that attribute and device.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryActivity
import com.garlenex.fourSecure.haTab.device.deviceDetail.sensor.SensorHistoryFragment
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver

class AQSDetailFragment : PollingCommandFragment() {
    /**
     * Stays null if no ID was supplied; showHistory then does nothing.
     */
    private var mDeviceID: String? = null
    /**
     * While this is null, updateViews returns without touching any view.
     */
    private var mDevice: Device? = null

    /**
     * Container blocks; setDisplayViews resets their visibility on every redraw, and each opens
     * its own history attribute when clicked.
     */
    private lateinit var mLuxBlock: View
    private lateinit var mHumiBlock: View
    private lateinit var mTempBlock: View
    private lateinit var mPM25Block: View
    private lateinit var mCO2Block: View

    private lateinit var mLuxImageView: ImageView
    private lateinit var mTempImageView: ImageView
    private lateinit var mHumiImageView: ImageView
    private lateinit var mPM25ImageView: ImageView
    private lateinit var mCO2ImageView: ImageView

    private lateinit var mLuxTextView: TextView
    private lateinit var mTempTextView: TextView
    private lateinit var mHumiTextView: TextView
    private lateinit var mPM25TextView: TextView
    private lateinit var mCO2TextView: TextView
    /**
     * Unit label set together with the temperature value, so the number and its unit always follow
     * the same format setting.
     */
    private lateinit var mTempUnit: TextView

    companion object {
        /**
         * Text that setValue shows for a null or empty reading.
         */
        const val NON_VALUE = "-"

        private const val ARG_DEVICE_ID = "device_id"

        /**
         * Creates the fragment for a device ID; Android restores arguments when it recreates a
         * fragment, but not plain fields.
         */
        fun newInstance(deviceID: String): AQSDetailFragment {
            val fragment = AQSDetailFragment()
            // The device ID is kept in a field and in the arguments; onCreateView uses it to look
            // up the device.
            fragment.mDeviceID = deviceID
            val args = Bundle()
            args.putString(ARG_DEVICE_ID, deviceID)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The argument wins over the field, because after recreation only the arguments survive.
        mDeviceID = arguments?.getString(ARG_DEVICE_ID) ?: mDeviceID
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        // The listener is stored in the inherited field, so onResume can hand the same object to
        // the websocket receiver.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // Looks the device up again so updateViews reads the entry DevicesCenter now holds
                // rather than the one found at creation.
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                updateViews()
            }

            override fun onDataUpdatedFailed() {
            }

            override fun onDataUpdatedSuccessfulForControl() {
            }

        }
        // Requests a refresh; the outcome arrives through the listener, and only success triggers
        // a redraw.
        DevicesCenter.getInstace().requestDataUpdate(null,
            this,
            mDevicesCenterListener!!,
            false)


        val v = inflater.inflate(R.layout.fragment_aqs_detail, container, false)
        initViews(v)
        // Draws the device already cached, so values show before the refresh returns.
        updateViews()
        return v
    }

    /**
     * Must run before updateViews, since every view field is lateinit and reading one unassigned
     * throws.
     */
    private fun initViews(v: View) {

        mLuxBlock = v.findViewById(R.id.lux_block)
        mTempBlock = v.findViewById(R.id.aqs_temp_block)
        mHumiBlock = v.findViewById(R.id.aqs_humi_block)
        mPM25Block = v.findViewById(R.id.aqs_pm25_block)
        mCO2Block = v.findViewById(R.id.aqs_CO2_block)

        mLuxBlock.setOnClickListener {
            showHistory(SensorHistoryFragment.SensorAttributes.LUX)
        }
        mTempBlock.setOnClickListener {
            showHistory(SensorHistoryFragment.SensorAttributes.TEMPERATURE)
        }
        mHumiBlock.setOnClickListener {
            showHistory(SensorHistoryFragment.SensorAttributes.HUMIDITY)
        }
        mPM25Block.setOnClickListener {
            showHistory(SensorHistoryFragment.SensorAttributes.PM2_5)
        }
        mCO2Block.setOnClickListener {
            showHistory(SensorHistoryFragment.SensorAttributes.CO2)
        }

        mLuxImageView = v.findViewById(R.id.lux_img)
        mTempImageView = v.findViewById(R.id.aqs_temp_img)
        mHumiImageView = v.findViewById(R.id.aqs_humi_img)
        mPM25ImageView = v.findViewById(R.id.aqs_pm25_img)
        mCO2ImageView = v.findViewById(R.id.aqs_CO2_img)

        mLuxTextView = v.findViewById(R.id.lux_text)
        mTempTextView = v.findViewById(R.id.aqs_temp_text)
        mHumiTextView = v.findViewById(R.id.aqs_humi_text)
        mPM25TextView = v.findViewById(R.id.aqs_pm25_text)
        mCO2TextView = v.findViewById(R.id.aqs_CO2_text)

        mTempUnit = v.findViewById(R.id.aqs_temp_unit)
    }

    override fun onResume() {
        super.onResume()
        // The class name is the registration key; onPause removes with the same key, so only this
        // fragment's listener is dropped.
        WebsocketReceiver.getInstance()
            .setOnDataChangeListener("DEVICE_STATUS", this::class.java.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this::class.java.toString())
    }

    private fun updateViews() {
        // Nothing happens without a device, so the views keep whatever they showed last.
        val device = mDevice ?: return

        val lux = device.lightness
        val co2Status = device.getCO2Level()
        val aqsStatus = device.getAQSLevel()

        val co2value = device.getCO2LevelData()
        val aqsvalue = device.getAQSLevelData()
        val temp = device.temperature
        val hum = device.statusHumidity

        // Visibility is set first because the temperature branch below tests whether its block is
        // visible.
        setDisplayViews(device)
        mLuxTextView.text = setValue(lux)

        // Temperature is formatted only when shown; the other values are written even into hidden
        // blocks.
        if (mTempBlock.visibility == View.VISIBLE) {
            // With format "F" the reading is converted and the unit becomes the F string; a null
            // conversion result shows as "-". Any other format value keeps the raw reading with
            // the C unit.
            val t = when (GlobalInfo.sTempertureFormat) {
                "F" -> {
                    mTempUnit.text = getString(R.string.v2_degree_f)
                    val temp = ThermostatController.converCtoFregular(temp)
                    temp?.toString()
                }
                else -> {
                    mTempUnit.text = getString(R.string.v2_degree_c)
                    temp
                }
            }

            mTempTextView.text = setValue(t)
        }
        mHumiTextView.text = setValue(hum)

        mPM25TextView.text = setValue(aqsvalue)
        mCO2TextView.text = setValue(co2value)

        // Status "1", "2" and "3" pick the three CO2 level icons; any other value, null included,
        // shows the not-available icon.
        when (co2Status) {
            "1" -> mCO2ImageView.setImageResource(R.drawable.sensor_co_2_detail_device_detail_co_2_g)
            "2" -> mCO2ImageView.setImageResource(R.drawable.sensor_co_2_detail_device_detail_co_2_y)
            "3" -> mCO2ImageView.setImageResource(R.drawable.sensor_co_2_detail_device_detail_co_2_r)
            else -> mCO2ImageView.setImageResource(R.drawable.sensor_co_2_detail_device_detail_co_2_na)
        }

        // Air-quality status "1" to "6" maps to six icons; anything else falls back to the
        // not-available icon.
        when (aqsStatus) {
            "1" -> mPM25ImageView.setImageResource(R.drawable.sensor_aqs_detail_device_detail_aqs_1)
            "2" -> mPM25ImageView.setImageResource(R.drawable.sensor_aqs_detail_device_detail_aqs_2)
            "3" -> mPM25ImageView.setImageResource(R.drawable.sensor_aqs_detail_device_detail_aqs_3)
            "4" -> mPM25ImageView.setImageResource(R.drawable.sensor_aqs_detail_device_detail_aqs_4)
            "5" -> mPM25ImageView.setImageResource(R.drawable.sensor_aqs_detail_device_detail_aqs_5)
            "6" -> mPM25ImageView.setImageResource(R.drawable.sensor_aqs_detail_device_detail_aqs_6)
            else -> mPM25ImageView.setImageResource(R.drawable.sensor_aqs_detail_device_detail_aqs_na)
        }
    }

    /**
     * Maps null or "" to NON_VALUE and returns anything else unchanged, e.g. "" gives "-" and "45"
     * stays "45".
     */
    private fun setValue(value: String?): String {
        return when (value) {
            null, "" -> NON_VALUE
            else -> value
        }
    }

    /**
     * Passes the attribute and device ID as the "history_attribute" and "device_id" extras.
     */
    private fun showHistory(attrs: SensorHistoryFragment.SensorAttributes) {
        mDeviceID ?.let {
            val myIntent = SensorHistoryActivity.newIntent(context)
            myIntent.putExtra("history_attribute", attrs)
            myIntent.putExtra("device_id", it)
            startNewActivity(false, myIntent)
        }
    }

    /**
     * Hides all five blocks, then shows only those the device type supports; an unknown type
     * leaves every block hidden. For example, "device_type.room_sensor" shows temperature and
     * humidity only.
     */
    private fun setDisplayViews(device: Device) {

        mLuxBlock.visibility = View.GONE
        mTempBlock.visibility = View.GONE
        mHumiBlock.visibility = View.GONE
        mPM25Block.visibility = View.GONE
        mCO2Block.visibility = View.GONE

        when (device.getType()) {
            "device_type.temperature_sensor",
            "device_type.occupancy_sensor" -> {
                mTempBlock.visibility = View.VISIBLE
            }
            "device_type.room_sensor" -> {
                mTempBlock.visibility = View.VISIBLE
                mHumiBlock.visibility = View.VISIBLE
            }
            "device_type.light_meter" -> {
                mLuxBlock.visibility = View.VISIBLE
            }
            "device_type.lmht" -> {
                mLuxBlock.visibility = View.VISIBLE
                mTempBlock.visibility = View.VISIBLE
                mHumiBlock.visibility = View.VISIBLE
            }
            "device_type.co2_detector" -> {
                mCO2Block.visibility = View.VISIBLE
            }
            "device_type.aqs" -> {
                // For AQS devices the variant decides. AQS_2_ZW shows only CO2, while AQS_3_ZW
                // shows temperature, humidity, PM2.5 and CO2. Any other variant leaves all blocks
                // hidden.
                when (device.aqsType) {
                    Device.AQSType.AQS_1_ZW -> {
                        mTempBlock.visibility = View.VISIBLE
                        mHumiBlock.visibility = View.VISIBLE
                        mPM25Block.visibility = View.VISIBLE
                    }
                    Device.AQSType.AQS_2_ZW -> {
                        mCO2Block.visibility = View.VISIBLE
                    }
                    Device.AQSType.AQS_3_ZW -> {
                        mTempBlock.visibility = View.VISIBLE
                        mHumiBlock.visibility = View.VISIBLE
                        mPM25Block.visibility = View.VISIBLE
                        mCO2Block.visibility = View.VISIBLE
                    }
                    Device.AQSType.AQS_4_ZW -> {
                        mTempBlock.visibility = View.VISIBLE
                        mHumiBlock.visibility = View.VISIBLE
                        mCO2Block.visibility = View.VISIBLE
                    }
                    Device.AQSType.AQS_ZB -> {
                        mPM25Block.visibility = View.VISIBLE
                        mCO2Block.visibility = View.VISIBLE
                    }
                    else -> {
                        ;
                    }
                }
            }
            else -> {}
        }

    }

}
