package com.garlenex.fourSecure.healthcareTab

import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.models.MedicalUser
import com.garlenex.fourSecure.models.MedicalsCenter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HCDeviceDetailFragment : PollingCommandFragment() {

    private var mDeviceArea = ""
    private var mDeviceZone = ""

    private var mUserList = ArrayList<MedicalUser>()
    private var mCurUser = 0

    private lateinit var mUserName:TextView
    private lateinit var mBPLastSys:TextView
    private lateinit var mBPLastDia:TextView
    private lateinit var mBPLastPulse:TextView
    private lateinit var mBPLastRecodDate:TextView
    private lateinit var mBGLastType:TextView
    private lateinit var mBGLastValue:TextView
    private lateinit var mBGLastRecodDate:TextView

    // Shows the latest blood pressure and blood glucose readings of the selected user.
    @Throws(ParseException::class)
    private fun updateView(){

        // Throws NullPointerException when no medical device is registered for this area and zone.
        val mm =
            MedicalsCenter.instace.getMedicalByAreaZone(mDeviceArea, mDeviceZone)!!
        // Measurement data is keyed by a one-based user number, while mCurUser is a zero-based
        // index into mUserList; index 0 reads key "1".
        val mmData = mm.getMeasureData((mCurUser+1).toString())
        val ui = mUserList[mCurUser]

        val name = ui.getmName()
        if(!name.isNullOrEmpty()) mUserName.text = name
        else mUserName.text = resources.getString(R.string.v2_user) + " " + mCurUser.toString()

        // With no measurement, values show "-" and dates and glucose type are left blank.
        if( mmData == null ){
            mBPLastSys.text = "-"
            mBPLastDia.text = "-"
            mBPLastPulse.text = "-"
            mBPLastRecodDate.text = ""
            mBGLastType.text = ""
            mBGLastValue.text = "-"
            mBGLastRecodDate.text = ""
        } else {
            // The 'Z' is quoted, so it is matched as a literal and the timestamp is read in the
            // device's default time zone rather than as UTC.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())

            //桌機格式Default
            var dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())

            // Any value other than 0, 1 or 2 keeps the default pattern, which also shows seconds.
            when (GlobalInfo.sUserInfo.mDateFormat) {
                0 -> dateFormat = SimpleDateFormat(
                    "yyyy/MM/dd HH:mm",
                    Locale.getDefault()
                )  //切換格式YYYY/MM/DD HH:mm
                1 -> dateFormat = SimpleDateFormat(
                    "dd/MM/yyyy HH:mm",
                    Locale.getDefault()
                )  //切換格式DD/MM/YYYY HH:mm
                2 -> dateFormat = SimpleDateFormat(
                    "MM/dd/yyyy HH:mm",
                    Locale.getDefault()
                )  //切換格式MM/DD/YYYY HH:mm
            }

            // Null or empty readings show "-".
            mmData.getmSystolic()?.takeIf { it.isNotEmpty() }?.let { mBPLastSys.text = it }?:run{ mBPLastSys.text = "-"}
            mmData.getmDiastolic()?.takeIf { it.isNotEmpty() }?.let { mBPLastDia.text = it }?:run{ mBPLastDia.text = "-"}

            mmData.getmPulse()?.takeIf { it.isNotEmpty() }?.let { mBPLastPulse.text = it }?:run{ mBPLastPulse.text = "-"}

            if( !mmData.getmBp_Data().isNullOrEmpty()){
                // A malformed timestamp throws ParseException, which propagates out of updateView.
                val date: Date = formatter.parse(mmData.getmBp_Data()!!)
                mBPLastRecodDate.text =  dateFormat.format(date)
            }else{
                mBPLastRecodDate.text = ""
            }

            // Glucose type codes outside "0" to "3" leave the label blank.
            if( !mmData.getmGlucose_type().isNullOrEmpty() ){
                when (mmData.getmGlucose_type()) {
                    "0" -> mBGLastType.text = resources.getString(R.string.v2_de_bg_general)
                    "1" -> mBGLastType.text = resources.getString(R.string.v2_de_bg_ac)
                    "2" -> mBGLastType.text = resources.getString(R.string.v2_de_bg_pc)
                    "3" -> mBGLastType.text = resources.getString(R.string.v2_de_bg_qc)
                    else -> mBGLastType.text = ""
                }
            } else{
                mBGLastType.text = ""
            }

            mmData.getmGlucose()?.takeIf { it.isNotEmpty() }?.let {  mBGLastValue.text = it }?:run{ mBGLastValue.text = "-"}
            if( mmData.getmBg_Data().isNullOrEmpty() == false ){
                val date: Date = formatter.parse(mmData.getmBg_Data()!!)
                mBGLastRecodDate.text =  dateFormat.format(date)
            }else{
                mBGLastRecodDate.text = ""
            }

        }
    }

}
