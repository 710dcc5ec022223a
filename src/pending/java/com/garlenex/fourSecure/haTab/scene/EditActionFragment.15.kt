package com.garlenex.fourSecure.haTab.scene

import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.util.TypedValue
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.haTab.device.deviceDetail.HueDetailFragment

class EditActionFragment: CommandFragment() {
    /**
     * Last non-zero brightness level, restored when the zero-level dialog is confirmed. It starts
     * at 0 until a drag ends on a non-zero level.
     */
    private var mBrightnessSeekLastPos: Int = 0

    private lateinit var mHueSeekbar: SeekBar

    private fun drawHueSeekbar() {
        val xGradientPos = mHueSeekbar.width.toFloat()
        val hueGradient = LinearGradient(0f, 0f, xGradientPos, 0f, HueDetailFragment.MGRADIENT_COLORS, null, Shader.TileMode.CLAMP)
        val shape = RectShape()

        val shapeDrawable = ShapeDrawable(shape)
        val paint = shapeDrawable.paint
        paint.shader = hueGradient

        val dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            3f, // this is value in DP
            resources.displayMetrics
        ).toInt()

        // The 3dp top and bottom insets make the colored track thinner than the bar's full height.
        val insetDrawable = InsetDrawable(shapeDrawable, 0, dp, 0, dp)
        mHueSeekbar.progressDrawable = insetDrawable
    }

    private fun setupHueSeekbar(seekBar: SeekBar) {
        drawHueSeekbar()

        seekBar.max = 1535
    }

    private fun setupSaturationSeekbar(seekbar: SeekBar) {
        val seekListener = object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Each level is 10%, so level 7 shows "70%".
                val dimLevel = progress * 10
                mSaturationTextView.text = "$dimLevel%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        }

        seekbar.setOnSeekBarChangeListener(seekListener)
    }

    // Maps a saturation value (0..254) to a seek bar level (0..10), rounding half up
    private fun mapSaturationValueToProgressLevel(saturationValue: Int): Int {
        // The percentage is truncated before rounding. For example, 140 gives 55.1%, which becomes
        // remain 5 and level 6, and 254 gives level 10.
        val percentage = saturationValue / 254f * 100
        val remain= percentage.toInt() % 10
        val quotient = percentage.toInt() / 10
        val level = if (remain >= 5) quotient +1 else quotient

        return level
    }

    private fun setupBrightnessSeekbar(seekbar: SeekBar) {
        val seekListener = object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, index: Int, fromUser: Boolean) {
                // Level 0 is rejected. The bar stays disabled until the dialog's OK button
                // restores the last position.
                if (index == 0) {
                    seekBar.isEnabled = false
                    showInvalidRequesDialog()
                }
                val dimLevel = index*10
                mBrightnessTextView.text = "$dimLevel%"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Only non-zero positions are kept, so the restore target is never 0 once a drag
                // has set it.
                if (seekBar.progress != 0) {
                    mBrightnessSeekLastPos = seekBar.progress
                }
            }
        }

        seekbar.setOnSeekBarChangeListener(seekListener)
    }

    private fun showInvalidRequesDialog() {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.v2_mg_dim_leve_cannot_be_zero)
        builder.setPositiveButton(R.string.v2_ok) { _, _ ->
            mBrightnessSeekbar.progress = mBrightnessSeekLastPos
            mBrightnessSeekbar.isEnabled = true
        }
        val alert: AlertDialog = builder.create()
        // The OK button is the only path that re-enables the bar. Dismissing the dialog any other
        // way would leave it disabled.
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        mDialogs.add(alert)
        alert.show()
    }
}
