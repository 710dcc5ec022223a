/*
 * A compound view lets the user pick a radiator mode from a row of text buttons and keeps one
 * current mode in deviceMode. Every constructor runs init, which inflates the layout and binds the
 * buttons; all other methods depend on those bindings. setupSelector then chooses which buttons
 * are visible, sets their edge backgrounds and attaches click handlers to them. setDeviceStatus
 * shows a device's thermoMode, while a click goes through updateStatus and then notifies the
 * listener. Both paths first clear selection on the whole block, so at most one button is
 * selected.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail.radiator

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.Device

/**
 * Strings matched against Device.thermoMode in setDeviceStatus; the Boost value sets a mode but
 * has no button.
 */
private const val MODE_OFF = "0"
private const val MODE_HEATING = "4"
private const val MODE_ECO_ENERGY = "11"
private const val MODE_AWAY = "240"
private const val MODE_FULL_OPEN = "241"
private const val MODE_BOOST = "242"

class StatusSelector : ConstraintLayout {
    private var listener: StatusSelectListener? = null
    /**
     * Starts as Off, is overwritten by setDeviceStatus and clicks, and is what the listener
     * receives.
     */
    private var deviceMode = DeviceMode.Off
    private lateinit var offButton: TextView
    private lateinit var heatingButton: TextView
    private lateinit var ecoHeatingButton: TextView
    private lateinit var awayButton: TextView
    private lateinit var fullOpenButton: TextView
    private lateinit var mSelectorBlock: ViewGroup

    /**
     * Every manual mode carries "P" and only Schedule carries "S"; no code in this view ever sets
     * Schedule.
     */
    enum class DeviceMode(val mode: String) {
        Off("P"),
        Heating("P"),
        EcoHeating("P"),
        Away("P"),
        FullOpen("P"),
        Boost("P"),
        Schedule("S")
    }


    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr) { // ConstraintLayout 1.1.3 has no defStyleRes constructor
        init(context, attrs)
    }


    private fun init(context: Context, attrs: AttributeSet?) {
        inflate(context, R.layout.custom_status_selector, this)

        // Stops the child buttons from taking focus.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        offButton = findViewById(R.id.off_text_view)
        heatingButton = findViewById(R.id.heating_text_view)
        ecoHeatingButton = findViewById(R.id.eco_heating_text_view)
        awayButton = findViewById(R.id.away_text_view)
        fullOpenButton = findViewById(R.id.full_open_text_view)
        mSelectorBlock = findViewById(R.id.select_block)
    }

    private fun updateStatus(view: View) {
        // Clears every sibling first so the tapped view ends up as the only selected one.
        unSelectedAllChild(mSelectorBlock)
        view.isSelected = true
        // Compares by view identity; a clickable child of the block that is not one of the five
        // buttons maps to Off.
        deviceMode = when (view) {
            offButton -> DeviceMode.Off
            heatingButton -> DeviceMode.Heating
            ecoHeatingButton -> DeviceMode.EcoHeating
            awayButton -> DeviceMode.Away
            fullOpenButton -> DeviceMode.FullOpen
            else -> DeviceMode.Off
        }
    }

    fun setStatusSelectListener(listener: StatusSelectListener) {
        this.listener = listener
    }

    interface StatusSelectListener {
        fun onSelect(deviceMode: DeviceMode)
    }

    fun setDeviceStatus(device: Device?) {
        unSelectedAllChild(mSelectorBlock)
        // A null device or an unknown mode falls through to else and shows Off. Boost selects no
        // button, so after the reset nothing appears selected.
        when (device?.thermoMode) {
            MODE_OFF -> {
                offButton.isSelected = true
                deviceMode = DeviceMode.Off
            }
            MODE_HEATING -> {
                heatingButton.isSelected = true
                deviceMode = DeviceMode.Heating
            }
            MODE_ECO_ENERGY -> {
                ecoHeatingButton.isSelected = true
                deviceMode = DeviceMode.EcoHeating
            }
            MODE_AWAY -> {
                awayButton.isSelected = true
                deviceMode = DeviceMode.Away
            }
            MODE_FULL_OPEN -> {
                fullOpenButton.isSelected = true
                deviceMode = DeviceMode.FullOpen
            }
            MODE_BOOST -> {
                deviceMode = DeviceMode.Boost
            }
            else -> {
                offButton.isSelected = true
                deviceMode = DeviceMode.Off
            }
        }
    }

    //hide btn full open
    fun hideBtnFullOpen() {
        // Gives the heating button the right-edge drawable. A later setupSelector call reassigns
        // every visible background and overrides this.
        fullOpenButton.visibility = View.GONE
        val drawable =
            ContextCompat.getDrawable(context, R.drawable.selector_area_button_right_white)
        heatingButton.background = drawable
    }

    fun setupSelector(device: Device?) {
        // A null device leaves visibility, backgrounds and click handlers unchanged.
        device ?: return
        // This radiator type gets four buttons (Off, Heating, Eco, Away). Any other type gets
        // three (Off, Heating, Full open).
        if (device.getRadiatorType() == Device.RadiatorType.MCO_4901_ZW) {
            offButton.visibility = View.VISIBLE
            heatingButton.visibility = View.VISIBLE
            ecoHeatingButton.visibility = View.VISIBLE
            awayButton.visibility = View.VISIBLE
            fullOpenButton.visibility = View.GONE
        } else {
            offButton.visibility = View.VISIBLE
            heatingButton.visibility = View.VISIBLE
            fullOpenButton.visibility = View.VISIBLE
            ecoHeatingButton.visibility = View.GONE
            awayButton.visibility = View.GONE
        }

        val visibleView = mutableListOf<View>()
        // Walks only the direct children of the block, in layout order, so background position
        // follows child order.
        for (i in 0 until mSelectorBlock.childCount) {
            val view = mSelectorBlock.getChildAt(i)
            if (view.visibility == View.VISIBLE) {
                // Handlers go only on visible children, and a button hidden now keeps any handler
                // it got earlier. updateStatus runs before onSelect, so the listener gets the new
                // mode.
                view.setOnClickListener { updateStatus(it); listener?.onSelect(deviceMode) }
                visibleView.add(view)
            }
        }
        // One visible view gets the centre shape. For three views the loop gives left, centre,
        // right; for two it gives left, right; an empty list sets nothing.
        if (visibleView.size == 1) {
            visibleView.first().setBackgroundResource(R.drawable.selector_area_button_center_white)
        } else {
            visibleView.forEachIndexed { index, view ->
                val drawableRes = if (index == 0) {
                    R.drawable.selector_area_button_left_white
                } else if (index == visibleView.lastIndex) {
                    R.drawable.selector_area_button_right_white
                } else {
                    R.drawable.selector_area_button_center_white
                }
                view.setBackgroundResource(drawableRes)
            }
        }
    }

    /**
     * Resets every direct child, hidden ones included, so a hidden button cannot stay selected.
     */
    private fun unSelectedAllChild(block: ViewGroup) {
        for (i in 0 until block.childCount) {
            val view = block.getChildAt(i)
            view.isSelected = false
        }
    }
}
