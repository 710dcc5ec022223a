/*
 * Holds the views of one device row in a RecyclerView list and switches which of them are shown.
 * Every child view is looked up by id once, when the holder is built, so rebinding a recycled
 * holder only sets text and visibility. Eleven lower-area control views go into a pool.
 * showDynamicControlType hides the whole pool and then shows the one view matching an integer from
 * the companion constants. initDynamicControlType sets the starting visibility of the parts inside
 * the AQS control, while the favorite checkbox is shown or hidden once, at construction, according
 * to AppType.current.
 */
package com.garlenex.fourSecure.haTab.device

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.AppType

/**
 * Each property below is assigned from findViewById on the inflated row, so every one of these ids
 * must exist in that layout for construction to succeed.
 */
class DeviceListRowViewHolder(mRootView: View) : RecyclerView.ViewHolder(mRootView) {

    /**
     * Kept as a property so setHasDetail can switch the clickability of the whole row.
     */
    var mRootView: View = mRootView

    var mIcon: ImageView = mRootView.findViewById(R.id.icon_image_view)
    var mDimmerIconBase: ImageView = mRootView.findViewById(R.id.dimmer_icon_base_image_view)
    var mStatusFaultWrapper: View = mRootView.findViewById(R.id.status_fault_wrapper)
    /**
     * Its visibility is driven by setHasDetail together with the row's clickability.
     */
    var mDetailMarker: View = mRootView.findViewById(R.id.more_marker)
    var mDetailMarkerforDBT: View = mRootView.findViewById(R.id.more_marker_dbt)
    var mIconFault: ImageView = mRootView.findViewById(R.id.status_supervision_fault_image_view)
    var mIconByPass: ImageView = mRootView.findViewById(R.id.status_bypass_fault_image_view)
    var mIconLowBattery: ImageView = mRootView.findViewById(R.id.status_low_battery_image_view)
    var mIconRssi: ImageView = mRootView.findViewById(R.id.status_rssi_image_view)
    /**
     * The visibility of this checkbox and of mSpaceHolder is set only in setHasFavorite, during
     * construction.
     */
    var mFavoriteIcon: CheckBox = mRootView.findViewById(R.id.favorite_checkbox)
    var mSpaceHolder: View = mRootView.findViewById(R.id.spaceholder)

    // TS, RS
    var mDescriptionTextView: TextView = mRootView.findViewById(R.id.description_text_view)
    var mRSTextview: TextView = mRootView.findViewById(R.id.humidity_text_view)
    var mTSextview: TextView = mRootView.findViewById(R.id.temperature_text_view)
    var mRSTSView: View = mRootView.findViewById(R.id.rsts_component)
    var mRSPart: View = mRootView.findViewById(R.id.rs_part)
    var mRightPart: View = mRootView.findViewById(R.id.right_part)
    var mRSTSSeparator: View = mRootView.findViewById(R.id.tsrs_separator)

    // dimmer slider
    var mSeekbar: View = mRootView.findViewById(R.id.seekBar)

    // hue status
    var mIconHueColor: View = mRootView.findViewById(R.id.hue_status_block)
    var mIconHueShapeColor: ImageView = mRootView.findViewById(R.id.shape_hue_status)

    // text and status
    var mNameTextView: TextView = mRootView.findViewById(R.id.name_text_view)
    var mAreaTypeTextView: TextView = mRootView.findViewById(R.id.area_type_text_view)
    var mDeviceTypeTextView: TextView = mRootView.findViewById(R.id.device_type_text_view)
    var mStatusTextView: TextView = mRootView.findViewById(R.id.text_view)

    // switch toggle
    var mToggle: SwitchCompat = mRootView.findViewById(R.id.toggle)
    var mDoorLockToggle: ImageView = mRootView.findViewById(R.id.doorlock_toggle)
    var mSwitchStatusTextView: TextView = mRootView.findViewById(R.id.switch_status_text_view)

    // others
    var mImagebutton: ImageView = mRootView.findViewById(R.id.imagebutton)

    // dynamic control
    var mDynamicControl: View = mRootView.findViewById(R.id.lower_component)
    var mUpperComponent: View = mRootView.findViewById(R.id.upper_component)
    var mInrowSeparator: View = mRootView.findViewById(R.id.in_row_separator)
    var mDynamicControlStatusTextView: View = mRootView.findViewById(R.id.dynamic_control_text_only)
    var mDynamicControlShutterButtons: View = mRootView.findViewById(R.id.dynamic_control_window_covering_buttons)
    var mDynamicControlWssButtons: View = mRootView.findViewById(R.id.dynamic_control_wss_buttons)
    var mDynamicControlSeekbar: View = mRootView.findViewById(R.id.dynamic_control_dim_level_slider)
    var mDynamicControlThermostat: View = mRootView.findViewById(R.id.dynamic_control_thermostat)
    var mDynamicControlStatusImageView: View = mRootView.findViewById(R.id.dynamic_control_image_only)
    var mDynamicControlAQS: View = mRootView.findViewById(R.id.dynamic_control_aqs)
    var mDynamicControlLux: View = mRootView.findViewById(R.id.dynamic_control_lux)
    var mDynamicControlTaiseia: View = mRootView.findViewById(R.id.dynamic_control_taiseia)
    var mDynamicControlWCS: View = mRootView.findViewById(R.id.dynamic_control_wcs)
    var mDynamicControldbt: View = mRootView.findViewById(R.id.dynamic_control_dbt_textview)
    /**
     * Not added to mDynamicControlViewPool, so showDynamicControlType never hides or shows it.
     */
    var mDynamicControldbt_btn: View = mRootView.findViewById(R.id.dynamic_control_dbt_buttons)

    /**
     * showDynamicControlType resets visibility only for views in this list. A new control view
     * must be added here, and also given a constant and a branch, or it could stay visible from a
     * previous binding.
     */
    private val mDynamicControlViewPool = ArrayList<View>()

    /**
     * Kotlin runs property initializers and init blocks in textual order, so every view above and
     * the pool already exist when this block runs.
     */
    init {
        mDynamicControlViewPool.add(mDynamicControlStatusTextView)
        mDynamicControlViewPool.add(mDynamicControlShutterButtons)
        mDynamicControlViewPool.add(mDynamicControlWssButtons)
        mDynamicControlViewPool.add(mDynamicControlSeekbar)
        mDynamicControlViewPool.add(mDynamicControlThermostat)
        mDynamicControlViewPool.add(mDynamicControlStatusImageView)
        mDynamicControlViewPool.add(mDynamicControlAQS)
        mDynamicControlViewPool.add(mDynamicControlLux)
        mDynamicControlViewPool.add(mDynamicControlTaiseia)
        mDynamicControlViewPool.add(mDynamicControlWCS)
        mDynamicControlViewPool.add(mDynamicControldbt)
    }

    /**
     * Favorite visibility is fixed once for each holder. If AppType.current changes later, only
     * holders created after that change reflect it.
     */
    init {
        setHasFavorite(AppType.current == AppType._4Control)
    }

    /**
     * Both branches hide mSpaceHolder, so only the checkbox differs. Using GONE rather than
     * INVISIBLE means the checkbox takes no room in the row.
     */
    private fun setHasFavorite(hasFavorite: Boolean) {
        if (!hasFavorite) {
            mFavoriteIcon.visibility = View.GONE
            mSpaceHolder.visibility = View.GONE
        } else {
            mFavoriteIcon.visibility = View.VISIBLE
            mSpaceHolder.visibility = View.GONE
        }
    }

    /**
     * When there is no detail, the marker becomes INVISIBLE rather than GONE, so it keeps its
     * space and the rest of the row does not shift. At the same time, clicks on the root are
     * turned off.
     */
    fun setHasDetail(hasDetail: Boolean) {
        if ( !hasDetail ) {
            mRootView.isClickable = false
            mDetailMarker.visibility = View.INVISIBLE
        } else {
            mRootView.isClickable = true
            mDetailMarker.visibility = View.VISIBLE
        }
    }

    /**
     * The loop hides every pooled control first, because a recycled holder may still show the
     * control from its previous device. Example: after a call with 3, a call with 6 hides the
     * seekbar in the loop and shows only mDynamicControlAQS. A value outside 0 to 10 leaves every
     * pooled control hidden.
     */
    fun showDynamicControlType(controlType : Int) {
        for (view in mDynamicControlViewPool) {
            view.visibility = View.GONE
        }

        // Each constant is matched in order by an else-if chain, so at most one branch runs.
        if ( controlType == DYNAMIC_CONTROL_TYPE_TEXT_VIEW) {
            mDynamicControlStatusTextView.visibility = View.VISIBLE
        } else if ( controlType == DYNAMIC_CONTROL_TYPE_WINDOW_COVERING_BUTTONS) {
            mDynamicControlShutterButtons.visibility = View.VISIBLE
        } else if ( controlType == DYNAMIC_CONTROL_TYPE_WSS_BUTTONS) {
            mDynamicControlWssButtons.visibility = View.VISIBLE
        } else if ( controlType == DYNAMIC_CONTROL_TYPE_SEEKBAR) {
            mDynamicControlSeekbar.visibility = View.VISIBLE
        } else if ( controlType == DYNAMIC_CONTROL_TYPE_THERMOSTAT) {
            mDynamicControlThermostat.visibility = View.VISIBLE
        } else if ( controlType == DYNAMIC_CONTROL_TYPE_IMAGE) {
            mDynamicControlStatusImageView.visibility = View.VISIBLE
        } else if ( controlType == DYNAMIC_CONTROL_TYPE_AQS) {
            mDynamicControlAQS.visibility = View.VISIBLE
        } else if ( controlType == DYNAMIC_CONTROL_TYPE_LUX) {
            mDynamicControlLux.visibility = View.VISIBLE
        } else if ( controlType == DYNAMIC_CONTROL_TYPE_TAISEIA) {
            mDynamicControlTaiseia.visibility = View.VISIBLE
        } else if ( controlType == DYNAMIC_CONTROL_TYPE_SWITCH) {
            mDynamicControlWCS.visibility = View.VISIBLE
        } else if ( controlType == DYNAMIC_CONTROL_TYPE_DBT) {
            mDynamicControldbt.visibility = View.VISIBLE
        }
    }

    /**
     * Only DYNAMIC_CONTROL_TYPE_AQS (6) has an effect; any other value returns with nothing
     * changed. This method does not change the visibility of mDynamicControlAQS itself, which is
     * controlled by showDynamicControlType, so the two calls are independent.
     */
    fun initDynamicControlType(controlType: Int) {
        if ( controlType == DYNAMIC_CONTROL_TYPE_AQS) {
            // Sub-views are looked up inside mDynamicControlAQS on every call rather than cached.
            // Temperature shows its block, image and value text, with the non text hidden.
            val temp_block = mDynamicControlAQS.findViewById<View>(R.id.aqs_temp_block)
            val temp_img = mDynamicControlAQS.findViewById<ImageView>(R.id.aqs_temp_img)
            val temp_text = mDynamicControlAQS.findViewById<TextView>(R.id.aqs_temp_text)
            val temp_non_text = mDynamicControlAQS.findViewById<TextView>(R.id.aqs_temp_non_text)
            temp_block.visibility = View.VISIBLE
            temp_img.visibility = View.VISIBLE
            temp_text.visibility = View.VISIBLE
            temp_non_text.visibility = View.GONE

            val humi_block = mDynamicControlAQS.findViewById<View>(R.id.aqs_humi_block)
            val humi_img = mDynamicControlAQS.findViewById<ImageView>(R.id.aqs_humi_img)
            val humi_text = mDynamicControlAQS.findViewById<TextView>(R.id.aqs_humi_text)
            val humi_non_text = mDynamicControlAQS.findViewById<TextView>(R.id.aqs_humi_non_text)
            // Because the humidity block is GONE as a whole, the VISIBLE settings on its image and
            // text below have no visible effect until something shows the block.
            humi_block.visibility = View.GONE
            humi_img.visibility = View.VISIBLE
            humi_text.visibility = View.VISIBLE
            humi_non_text.visibility = View.GONE

            val pm25_text = mDynamicControlAQS.findViewById<TextView>(R.id.pm25_text_view)
            val pm25_img = mDynamicControlAQS.findViewById<ImageView>(R.id.aqs_img)
            val pm25_non_text = mDynamicControlAQS.findViewById<TextView>(R.id.aqs_non_text)
            // For PM2.5 only the image is shown; both the value text and the non text are hidden.
            pm25_text.visibility = View.GONE
            pm25_img.visibility = View.VISIBLE
            pm25_non_text.visibility = View.GONE

            val co2_text = mDynamicControlAQS.findViewById<TextView>(R.id.co2_text_view)
            val co2_img = mDynamicControlAQS.findViewById<ImageView>(R.id.co2_level_img)
            val co2_non_text = mDynamicControlAQS.findViewById<TextView>(R.id.co2_non_text)
            // For CO2 both the image and the value text are shown, and only the non text is
            // hidden.
            co2_text.visibility = View.VISIBLE
            co2_img.visibility = View.VISIBLE
            co2_non_text.visibility = View.GONE
        }
    }


    /**
     * These are the control type ids passed to showDynamicControlType and initDynamicControlType,
     * running from 0 to 10. They are plain vals rather than const, and each one must stay
     * distinct, because a duplicate value would make the earlier else-if branch win.
     */
    companion object {
        val DYNAMIC_CONTROL_TYPE_TEXT_VIEW = 0
        val DYNAMIC_CONTROL_TYPE_WINDOW_COVERING_BUTTONS = 1
        val DYNAMIC_CONTROL_TYPE_WSS_BUTTONS = 2
        val DYNAMIC_CONTROL_TYPE_SEEKBAR = 3
        val DYNAMIC_CONTROL_TYPE_THERMOSTAT= 4
        val DYNAMIC_CONTROL_TYPE_IMAGE = 5
        val DYNAMIC_CONTROL_TYPE_AQS = 6
        val DYNAMIC_CONTROL_TYPE_LUX = 7
        val DYNAMIC_CONTROL_TYPE_TAISEIA = 8
        val DYNAMIC_CONTROL_TYPE_SWITCH = 9
        val DYNAMIC_CONTROL_TYPE_DBT = 10
    }
}
