/*
 * Binds the rows of a health-device RecyclerView list for an adapter that hands its create and
 * bind calls to this class. onBindViewHolder first fills the row's icon, name and readings through
 * setDeviceName, then lets setDeviceDetailView decide whether a tap opens the device detail
 * screen. The device type string picks one of three layouts: BRPD/WTR rows show a bind record from
 * BRPDDatabaseHandler and a BLE connection flag from shared preferences; weight scale, ear
 * thermometer and PVT rows reuse the glucose block for their single reading; all other rows show
 * blood pressure and glucose blocks. Readings come from the Medical's measurement list, indexed by
 * the user id of a HealthUser record that getUserData creates on first lookup. Because holders are
 * recycled, binding resets the click listener, the low-battery icon and block visibilities before
 * setting them for the current row.
 */
package com.garlenex.fourSecure.healthcareTab

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.drawerMenu.brpd.BRPDDB.BRPDDatabaseHandler
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUser
import com.garlenex.fourSecure.haTab.group.TagGroupDB.HealthUsersDatabaseHandler
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Medical

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Uses the fragment for context, resources and navigation; the health-users database handler is
 * built from the fragment's context when the delegate is constructed.
 */
class HCDeviceListAdapterDelegate(private val mCommandFragment: PollingCommandFragment, mAdapter: RecyclerView.Adapter<*>) {
    private val mAdapter: RecyclerView.Adapter<*>
    /**
     * Name of the shared preferences file whose boolean entries, keyed by a bound device's mac,
     * mark a BRPD device as connected.
     */
    private val SHARED_PREFERENCES = "brpdsharedpreferences"
    private lateinit var mUserDB: HealthUsersDatabaseHandler

    init {
        this.mAdapter = mAdapter
        mUserDB = HealthUsersDatabaseHandler(mCommandFragment.context)
    }

    /**
     * Inflates without attaching to the parent, because RecyclerView attaches the row view itself.
     */
    fun onCreateViewHolder(parent: ViewGroup): HCDeviceListRowViewHolder {
        val view = LayoutInflater.from(mCommandFragment.context)
                .inflate(R.layout.device_list_row_medical, parent, false)
        return HCDeviceListRowViewHolder(view)
    }

    /**
     * Fills the row content first, then sets its click handling.
     */
    fun onBindViewHolder(holder: HCDeviceListRowViewHolder, medical: Medical) {
        setDeviceName(holder, medical)

        setDeviceDetailView(holder, medical)
    }

    private fun setDeviceDetailView(holder: HCDeviceListRowViewHolder, medical: Medical){
        val type = medical.type

        // Cleared first so a recycled row that was clickable for another device stops opening that
        // device.
        holder.mRootView.setOnClickListener(null)
        // A row is clickable only when its extend arrow is visible and the type is not BRPD or
        // WTR.
        if (holder.mExtendImageView.visibility == View.VISIBLE) {
            if (!isBRPDDevice(type)) {
                holder.mRootView.setOnClickListener (object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The detail screen is keyed by the row's area and zone.
                        mCommandFragment.startNewActivity(false, HCDeviceDetailActivity.newIntent(mCommandFragment.context, medical.getArea(), medical.getZone()))
                    }
                })
            }
        }
    }

    private fun setDeviceName(holder: HCDeviceListRowViewHolder, medical: Medical) {
        val area = medical.getArea()
        val zone = medical.getZone()
        // Binding can write to the database, because getUserData inserts a default user when none
        // exists for this area and zone.
        val userData = getUserData(area, zone)
        holder.mIcon.setVisibility(View.VISIBLE)
        val type = medical.type
        holder.mIcon.setImageResource(UIHelper.mapDeviceTypeToDeviceIconResourceID(type))
        // Hidden by default; the branches below show it only when they find a low-battery
        // indication.
        holder.mLowBatteryImage.setVisibility(View.GONE)
        if (isBRPDDevice(type)) {
            holder.mUpperBlock.setVisibility(View.GONE)
            holder.mBRPDBlock.setVisibility(View.VISIBLE)
            holder.mBPBlock.setVisibility(View.GONE)
            holder.mBGBlock.setVisibility(View.GONE)
            // Name fallback order: the stored name, then the WTR type string for WTR devices, then
            // the zone label plus the zone, e.g. an unnamed BRPD device in zone "3" shows the zone
            // label followed by " 3".
            if (medical.getName() != null && medical.getName().length > 0) holder.mBRPDNameTextView.setText(medical.getName()) else if (medical.type == "device_type.wtr") holder.mBRPDNameTextView.setText(UIHelper.getResString(R.string.v2_de_type_wtr)) else holder.mBRPDNameTextView.setText(UIHelper.getResString(R.string.v2_zone) + " " + medical.getZone())
            // The sid fills the area text and is hidden when null or empty.
            if (medical.getSid() != null && medical.getSid().length > 0) { holder.mBRPDAreaTextView.setText(medical.getSid()); holder.mBRPDAreaTextView.setVisibility(View.VISIBLE) } else holder.mBRPDAreaTextView.setVisibility(View.GONE)
            val sMacID = GlobalInfo.sMacID
            val sUserID = GlobalInfo.sUserID
            val brpdDB = BRPDDatabaseHandler(mCommandFragment.context)
            // The bind record is looked up by the current MAC, the current user id and the
            // device's sid.
            val bindData = brpdDB.getBindByDeviceID(sMacID, sUserID, medical.getSid())

            // set error health icon
            if (bindData != null) {
                // Any nonzero lowB value shows the low-battery icon.
                if (bindData.lowB == 0) holder.mLowBatteryImage.setVisibility(View.GONE) else holder.mLowBatteryImage.setVisibility(View.VISIBLE)
                val sp = mCommandFragment.requireActivity().getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE)
                // A mac with no stored entry counts as disconnected.
                val brpdIsConnected = sp?.getBoolean(bindData.mac,false) ?: false
                if (brpdIsConnected) holder.mBRPDConnectIcon.setImageResource(R.drawable.icon_ble_connected) else holder.mBRPDConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            } else {
                holder.mBRPDConnectIcon.setImageResource(R.drawable.icon_ble_disconnect)
            }
            // Returning here skips the shared title and reading code below, so BRPD/WTR rows never
            // read measurements.
            return
        } else if (medical.type == "device_type.weight_scale" || medical.type == "device_type.ear_thermometer" || medical.type == "device_type.pvt"){
            holder.mUpperBlock.setVisibility(View.VISIBLE)
            holder.mInrowSeparator.setVisibility(View.GONE)
            holder.mBPBlock.setVisibility(View.GONE)
            holder.mBRPDBlock.setVisibility(View.GONE)
            holder.mUserBlock.setVisibility(View.GONE)
            // Fault statuses come from the device registry; when no device matches this area and
            // zone, the low-battery icon stays hidden.
            val device = DevicesCenter.getInstace().getDeviceByAreaZone(medical.getArea(), medical.getZone())
            if (device != null)
            {
                // set error health icon
                val status = device.getStatusFault()
                // Shows the icon when any fault status equals the low-battery status; duplicate
                // entries just set it again.
                status.filter { it == "device_status.low_battery" }.forEach { holder.mLowBatteryImage.setVisibility(View.VISIBLE) }
            }
        } else {
            holder.mUpperBlock.setVisibility(View.VISIBLE)
            holder.mBRPDBlock.setVisibility(View.GONE)
            // a recycled weight/thermometer/PVT row had these hidden
            holder.mInrowSeparator.setVisibility(View.VISIBLE)
            holder.mUserBlock.setVisibility(View.VISIBLE)
        }
        // set title icon
        if (isBPDevice(type)) holder.mBPBlock.setVisibility(View.VISIBLE) else holder.mBPBlock.setVisibility(View.GONE)
        // The glucose block also holds the single value of weight scale, ear thermometer and PVT
        // rows.
        if (isBGDevice(type) || medical.type == "device_type.weight_scale" || medical.type == "device_type.ear_thermometer" || medical.type == "device_type.pvt") holder.mBGBlock.setVisibility(View.VISIBLE) else holder.mBGBlock.setVisibility(View.GONE)

        // A null or empty name falls back to the readable name of the device type.
        if (medical.getName() != null) {
            if (medical.getName().length != 0){
                holder.mNameTextView.setText(medical.getName())
            } else{
                holder.mNameTextView.setText(UIHelper.mapTypeToReadableTypeNameByType(type))
            }
        }else{
            holder.mNameTextView.setText(UIHelper.mapTypeToReadableTypeNameByType(type))
        }
        val measurements = medical.getmMeasurements()
        // a recycled row may have had its unit hidden; the branches below hide it again where needed
        holder.mBgUnitTextView.setVisibility(View.VISIBLE)
        // The user id string, converted to Int, picks the measurement slot; e.g. id "1" needs at
        // least two measurements, otherwise the else branch fills placeholders.
        if (measurements != null && measurements.size > userData.getUser_id().toInt()) {
            val measurement = measurements[userData.getUser_id().toInt()]
            val mesName = measurement.getmName()
            var last_upload_date: String?
            val df1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            var sdf2 = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()) // yyyy/MM/dd Or dd/MM/yyyy Or MM/dd/yyyy depending on app settings
            val sdf3 = SimpleDateFormat("HH:mm", Locale.getDefault())
            // Date format setting 0, 1 or 2 picks the pattern; any other value keeps the
            // yyyy/MM/dd default set above.
            when (GlobalInfo.sUserInfo.mDateFormat) {
                0 -> sdf2 = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                1 -> sdf2 = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                2 -> sdf2 = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
            }
            // Without a measurement name the label is "User n" with n = id + 1, e.g. id "0" shows
            // "User 1".
            if (mesName != null && mesName.length != 0) holder.mAreaTypeTextView.setText(mesName) else holder.mAreaTypeTextView.setText(mCommandFragment.resources.getString(R.string.v2_user) + " " + (userData.getUser_id().toInt() + 1).toString())

            // This value, from getmBp_Data, fills the blood pressure date fields.
            val bg_date = measurement.getmBp_Data()
            if (bg_date != null && bg_date.length != 0) {
                last_upload_date = bg_date
                var up_date: Date
                try {
                    up_date = df1.parse(last_upload_date)

                } catch (e: ParseException) {
                    // An unparseable timestamp shows the current time instead of failing the bind.
                    up_date = Calendar.getInstance().time
                }
                holder.mBpDate1TextView.setText(sdf2.format(up_date))
                holder.mBpDate2TextView.setText(sdf3.format(up_date))
            } else {
                holder.mBpDate1TextView.setText("-")
                holder.mBpDate2TextView.setText("")
            }
            // Systolic, diastolic and pulse each show "-" when null or empty.
            var bp_sys = measurement.getmSystolic()
            if (bp_sys != null && bp_sys.length != 0) holder.mBPSysTextView.setText(bp_sys) else holder.mBPSysTextView.setText("-")
            var bp_dia = measurement.getmDiastolic()
            if (bp_dia != null && bp_dia.length != 0) holder.mBpDiaTextView.setText(bp_dia) else holder.mBpDiaTextView.setText("-")
            var bp_pulse = measurement.getmPulse()
            if (bp_pulse != null && bp_pulse.length != 0) holder.mBpPulseTextView.setText(bp_pulse) else holder.mBpPulseTextView.setText("-")

            // This value, from getmBg_Data, fills the glucose date fields; the weight, thermometer
            // and PVT branches below overwrite them.
            val bp_date = measurement.getmBg_Data()
            if (bp_date != null && bp_date.length != 0) {
                last_upload_date = bp_date
                var up_date: Date
                try {
                    up_date = df1.parse(last_upload_date)
                } catch (e: ParseException) {
                    up_date = Calendar.getInstance().time
                }
                holder.mBgDate1TextView.setText(sdf2.format(up_date))
                holder.mBgDate2TextView.setText(sdf3.format(up_date))
            } else {
                holder.mBgDate1TextView.setText("-")
                holder.mBgDate2TextView.setText("")
            }

            var bg_glu = measurement.getmGlucose()
            if (bg_glu != null && bg_glu.length != 0)
                holder.mBgGlucoseTextView.setText(bg_glu)
            else {
                holder.mBgGlucoseTextView.setText("-")
                // The unit is hidden only when the reading is missing.
                holder.mBgUnitTextView.setVisibility(View.GONE)
            }

            // Overwrites the glucose value, unit and dates set above with the weight reading.
            if (medical.type == "device_type.weight_scale") {
                var weight = measurement.getmWeight()
                var weightDate =  measurement.getmWeightLatestDate()

                var weightUnit = mCommandFragment.getResources().getString(R.string.v2_de_weight_kg);
                // With the pound setting the stored kilogram value is converted; an empty weight
                // is left unconverted and shows "-".
                if (GlobalInfo.sWeightFormat == HCDeviceDetailFragment.WEIGHT_UNIT_LB){
                    weightUnit = mCommandFragment.getResources().getString(R.string.v2_de_weight_lb);
                    if (!weight.isNullOrEmpty()) weight = ThermostatController.convertKGtoLB(weight).toString()
                }

                holder.mBgUnitTextView.setText(weightUnit)
                // shown again: the glucose block above hid it, as these devices have no glucose reading
                holder.mBgUnitTextView.setVisibility(View.VISIBLE)

                // An empty date shows "-"; an unparseable one shows the current time.
                if(weightDate != null && weightDate.length > 0){
                    try {
                        var up_date = df1.parse(weightDate)
                        holder.mBgDate1TextView.setText(sdf2.format(up_date))
                        holder.mBgDate2TextView.setText(sdf3.format(up_date))
                    } catch (e: ParseException) {
                        val up_date = Calendar.getInstance().time
                        holder.mBgDate1TextView.setText(sdf2.format(up_date))
                        holder.mBgDate2TextView.setText(sdf3.format(up_date))
                    }
                } else {
                    holder.mBgDate1TextView.setText("-")
                    holder.mBgDate2TextView.setText("")
                }

                if (weight != null && weight.length != 0)
                    holder.mBgGlucoseTextView.setText(weight)
                else {
                    holder.mBgGlucoseTextView.setText("-")
                    // With no weight the unit is hidden again, leaving only "-".
                    holder.mBgUnitTextView.setVisibility(View.GONE)
                }
            }

            // Overwrites the glucose fields with the temperature reading and its own latest date.
            if (medical.type == "device_type.ear_thermometer") {
                var temperature = measurement.getmTemperature()
                var temperatureDate =  measurement.getmTemperatureLatestDate()

                var temperatureUnit = mCommandFragment.getResources().getString(R.string.v2_degree_c);
                // Only the setting "F" converts to Fahrenheit; any other value keeps Celsius.
                if (GlobalInfo.sTempertureFormat == "F"){
                    temperatureUnit = mCommandFragment.getResources().getString(R.string.v2_degree_f);
                    temperature = ThermostatController.converCtoFregular(temperature).toString()
                }

                holder.mBgUnitTextView.setText(temperatureUnit)
                holder.mBgUnitTextView.setVisibility(View.VISIBLE)

                // Same date handling as the weight branch: "-" when empty, current time when
                // unparseable.
                if(temperatureDate != null && temperatureDate.length > 0){
                    try {
                        var up_date = df1.parse(temperatureDate)
                        holder.mBgDate1TextView.setText(sdf2.format(up_date))
                        holder.mBgDate2TextView.setText(sdf3.format(up_date))
                    } catch (e: ParseException) {
                        val up_date = Calendar.getInstance().time
                        holder.mBgDate1TextView.setText(sdf2.format(up_date))
                        holder.mBgDate2TextView.setText(sdf3.format(up_date))
                    }
                } else {
                    holder.mBgDate1TextView.setText("-")
                    holder.mBgDate2TextView.setText("")
                }

                if (temperature != null && temperature.length != 0)
                    holder.mBgGlucoseTextView.setText(temperature)
                else {
                    holder.mBgGlucoseTextView.setText("-")
                    holder.mBgUnitTextView.setVisibility(View.GONE)
                }
            }

            // PVT rows show a fixed last-intake label in place of a value, with no unit, and the
            // date of the latest intake.
            if (medical.type == "device_type.pvt") {
                var mTakenLatestDate =  measurement.getmTakenLatestDate()

                holder.mBgUnitTextView.setVisibility(View.GONE)

                holder.mBgGlucoseTextView.setText(mCommandFragment.getResources().getString(R.string.v2_de_pvt_last_pill_intake))

                if(mTakenLatestDate != null && mTakenLatestDate.length > 0){
                    try {
                        var up_date = df1.parse(mTakenLatestDate)
                        holder.mBgDate1TextView.setText(sdf2.format(up_date))
                        holder.mBgDate2TextView.setText(sdf3.format(up_date))
                    } catch (e: ParseException) {
                        val up_date = Calendar.getInstance().time
                        holder.mBgDate1TextView.setText(sdf2.format(up_date))
                        holder.mBgDate2TextView.setText(sdf3.format(up_date))
                    }
                } else {
                    holder.mBgDate1TextView.setText("-")
                    holder.mBgDate2TextView.setText("")
                }

            }
        } else {
            // No measurement slot for this user: the label uses id + 1 and every reading shows "-"
            // with the unit hidden.
            holder.mAreaTypeTextView.setText(mCommandFragment.resources.getString(R.string.v2_user) + " " + (userData.getUser_id().toInt() + 1))
            holder.mBpDate1TextView.setText("-")
            holder.mBpDate2TextView.setText("")
            holder.mBPSysTextView.setText("-")
            holder.mBpDiaTextView.setText("-")
            holder.mBpPulseTextView.setText("-")

            holder.mBgDate1TextView.setText("-")
            holder.mBgDate2TextView.setText("")
            holder.mBgGlucoseTextView.setText("-")
            holder.mBgUnitTextView.setVisibility(View.GONE)
        }
    }

    /**
     * Looks up the user by MAC, area and zone; when none exists, a default HealthUser is created
     * and stored so later binds find the same record.
     */
    private fun getUserData(area: String, zone: String): HealthUser {
        var userData = mUserDB.getUser(GlobalInfo.sMacID, area, zone)
        if (userData == null) {
            userData = HealthUser(GlobalInfo.sMacID, area, zone)
            mUserDB.addUser(userData)
        }
        return userData
    }

    /**
     * Case-insensitive type match; bgpm counts as both a blood pressure and a glucose device.
     */
    private fun isBPDevice(type: String): Boolean {
        return (type.compareTo("device_type.bpm", ignoreCase = true) == 0) || (type.compareTo("device_type.bgpm", ignoreCase = true) == 0)
    }

    private fun isBGDevice(type: String): Boolean {
        return (type.compareTo("device_type.bgm", ignoreCase = true) == 0) || (type.compareTo("device_type.bgpm", ignoreCase = true) == 0)
    }

    /**
     * BRPD and WTR types share the BRPD layout and are never clickable.
     */
    private fun isBRPDDevice(type: String): Boolean {
        return (type.compareTo("device_type.brpd", ignoreCase = true) == 0 || type.compareTo("device_type.wtr", ignoreCase = true) == 0)
    }
}
