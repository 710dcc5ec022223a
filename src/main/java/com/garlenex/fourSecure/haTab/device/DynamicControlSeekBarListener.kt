/*
 * Drives a device's level slider in a list row. While the user drags, the percent label and the
 * row icon follow the slider, and when the drag ends a single control request sends the final
 * level. Each progress unit counts as 10 percent. The device gets doNotUpdate(0) when the drag
 * starts and doNotUpdate(1) when it ends, bracketing the drag.
 */
package com.garlenex.fourSecure.haTab.device

import android.widget.SeekBar
import android.widget.TextView
import com.garlenex.fourSecure.models.Device
import java.util.HashMap

class DynamicControlSeekBarListener (
    private val delegate: DeviceListAdapterDelegate,
    private val percentTextView: TextView,
    private val device: Device,
    private val holder: DeviceListRowViewHolder
):  SeekBar.OnSeekBarChangeListener
{
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
    {
        if (!fromUser)
        {
            // We're not changing the seekbar so this was called
            // automatically.  Disregard it.
            return
        }
        // Progress 7 becomes 70, so the label reads 70%.
        val dimLevel = progress * 10
        // Update the display
        percentTextView.text = "$dimLevel%"
        if (device.type == "device_type.dimmer"
            || device.type == "device_type.dimmer_meter")
        {
            // update dimmer icon
            if (dimLevel > 0)
                // Dimmer icons are fully opaque at any level above zero and hidden at zero.
                holder.mIcon.alpha = 1f
            else
                holder.mIcon.alpha = 0f
        }
        if (device.type == "device_type.shutter")
            delegate.updateShutterIconDimLevel(holder, dimLevel)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar)
    {
        device.doNotUpdate(0)
        // keep the parent view from taking the touch event
        seekBar.parent.requestDisallowInterceptTouchEvent(true)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar)
    {
        device.doNotUpdate(1)
        // let the parent view take touch events again
        seekBar.parent.requestDisallowInterceptTouchEvent(false)
        val level = seekBar.progress * 10
        // Level 0 marks the device off and sends command 0 with no parameters. Any other level,
        // e.g. 50, marks it on, stores "50" as its dim level and sends command 1 with
        // dimmer_power_level=50. Each call passes a callback that sets the row toggle to match.
        if (level == 0)
        {
            device.setSwitchedOff()
            delegate.doDeviceControlRequest(device, "0", null, { holder.mToggle.isChecked = false }, {})
        }
        else
        {
            device.setSwitchedOn()
            device.setStatusDimLevel(level.toString())
            val map: MutableMap<String, String> = HashMap()
            map["dimmer_power_level"] = "$level"
            delegate.doDeviceControlRequest(device, "1", map, { holder.mToggle.isChecked = true }, {})
        }
    }
}
