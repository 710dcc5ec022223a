/*
 * Holds the views of one healthcare device list row, each looked up by id once when the holder is
 * built, so the code that binds rows can fill them without searching the layout again. The row has
 * an upper block and a user block, separate blood pressure, blood glucose and BRPD blocks, and a
 * separator inside the row. This class only stores the references; whatever binds the row decides
 * which blocks to show and what text and images go into them.
 */
package com.garlenex.fourSecure.healthcareTab

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R

/**
 * Every field is a non-null Kotlin type assigned from findViewById, so building the holder throws
 * if the inflated layout lacks any of these ids.
 */
class HCDeviceListRowViewHolder(var mRootView: View): RecyclerView.ViewHolder(mRootView) {
    var mUpperBlock: View = mRootView.findViewById(R.id.upper_component)
    var mBPBlock: View = mRootView.findViewById(R.id.bp_block)
    var mBGBlock: View = mRootView.findViewById(R.id.bg_block)
    var mBRPDBlock: View = mRootView.findViewById(R.id.brpd_block)
    var mInrowSeparator: View = mRootView.findViewById(R.id.in_row_separator)
    var mUserBlock: View = mRootView.findViewById(R.id.hc_user_block)
    var mIcon: ImageView = mRootView.findViewById(R.id.icon_image_view)
    var mNameTextView: TextView = mRootView.findViewById(R.id.name_text_view)
    var mAreaTypeTextView: TextView = mRootView.findViewById(R.id.area_type_text_view)
    var mExtendImageView: ImageView = mRootView.findViewById(R.id.extend_image_view)
    /**
     * Blood pressure readings have two date text views plus separate systolic, diastolic and pulse
     * fields.
     */
    var mBpDate1TextView: TextView = mRootView.findViewById(R.id.bp_date1)
    var mBpDate2TextView: TextView = mRootView.findViewById(R.id.bp_date2)
    var mBPSysTextView: TextView = mRootView.findViewById(R.id.bp_sys_text)
    var mBpDiaTextView: TextView = mRootView.findViewById(R.id.bp_dia_text)
    var mBpPulseTextView: TextView = mRootView.findViewById(R.id.bp_pulse_text)
    var mBgDate1TextView: TextView = mRootView.findViewById(R.id.bg_date1)
    var mBgDate2TextView: TextView = mRootView.findViewById(R.id.bg_date2)
    /**
     * The glucose value and its unit sit in separate text views, so each is filled on its own.
     */
    var mBgGlucoseTextView: TextView = mRootView.findViewById(R.id.bg_value)
    var mBgUnitTextView: TextView = mRootView.findViewById(R.id.bg_unit)
    var mBRPDNameTextView: TextView  = mRootView.findViewById(R.id.brpd_name_text)
    var mBRPDAreaTextView: TextView = mRootView.findViewById(R.id.brpd_area_text)
    var mBRPDConnectIcon: ImageView = mRootView.findViewById(R.id.br_connect_icon)
    /**
     * Low-battery indicator for the row's device.
     */
    var mLowBatteryImage: ImageView = mRootView.findViewById(R.id.status_low_battery_image_view)
}
