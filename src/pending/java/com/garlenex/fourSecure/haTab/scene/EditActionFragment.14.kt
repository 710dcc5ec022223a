package com.garlenex.fourSecure.haTab.scene

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TimePicker
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.models.SceneAction
import com.skydoves.colorpickerpreference.ColorEnvelope
import com.skydoves.colorpickerpreference.ColorListener
import com.skydoves.colorpickerpreference.ColorPickerView

class EditActionFragment : CommandFragment() {

    // Layout variables - controls
    private lateinit var mHueBlock: View
    private lateinit var mSaturationBlock: View
    private lateinit var mColorPickerBlock: View
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mActualColorBlock: View
    private lateinit var mColorPresetBlock: View
    private lateinit var mExtraAttributeSpinnerBlock: View
    private lateinit var mBrightnessBlock: View
    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mWhitesPickerView: ColorPickerView
    private lateinit var mPresetColor1: Button
    private lateinit var mPresetColor2: Button
    private lateinit var mPresetColor3: Button
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    private lateinit var mPresetColor8: Button
    private lateinit var mPresetColor9: Button
    private lateinit var mAreaSpinner: Spinner
    private lateinit var mTimePicker: TimePicker
    lateinit var mSceneAction: SceneAction
    private var mLastColor: Int = 0
    private lateinit var mLastPoint: Point
    private lateinit var mLastColorRGB: IntArray
    /**
     * Set by either picker callback once the selector leaves the centre. mLastPoint is lateinit
     * and read before that throws. mLastColorRGB is set only by the whites picker, so this flag
     * alone does not guarantee it.
     */
    private var mFirstTouch: Boolean = false
    private var currentColorDrawable: GradientDrawable? = null

    private val AREA1 = 1
    private val AREA2 = 2
    private val AREA3 = 3
    private val AREA4 = 4
    private val AREA5 = 5
    private fun timeFix(c: Int): String {
        // Pads to two digits, e.g. 7 gives "07" and 12 stays "12".
        return if (c >= 10) c.toString()+"" else "0" + c.toString() + ""
    }

    //Added scene areas
    private fun getAreaFromSpinnerSelectedItem(): String {
        // Matches the item against the localized area label plus " 1" to " 5". Anything else,
        // including no selection, falls back to area 1.
        return if (mAreaSpinner.selectedItem == getString(R.string.v2_area)+" 1") {
            AREA1.toString() + ""
        } else if (mAreaSpinner.selectedItem == getString(R.string.v2_area)+" 2") {
            AREA2.toString() + ""
        } else if (mAreaSpinner.selectedItem == getString(R.string.v2_area)+" 3") {
            AREA3.toString() + ""
        } else if (mAreaSpinner.selectedItem == getString(R.string.v2_area)+" 4") {
            AREA4.toString() + ""
        } else if (mAreaSpinner.selectedItem == getString(R.string.v2_area)+" 5") {
            AREA5.toString() + ""
        } else AREA1.toString() + ""
    }

    /**
     * Hides the hue, saturation, extra-attribute, brightness and time controls and registers the
     * picker listeners. It reads mSceneAction, so that must be set first or the lateinit access
     * throws.
     */
    private fun showAllHueControls() {
        mHueBlock.visibility = View.GONE
        mSaturationBlock.visibility = View.GONE
        mExtraAttributeSpinnerBlock.visibility = View.GONE
        mBrightnessBlock.visibility = View.GONE
        mTimePicker.visibility = View.GONE
        initColorPicker()
        mSceneAction.mEmptyAction
    }

    /**
     * Leaves the spinner, brightness and time picker visibility as they are.
     */
    private fun hideAllHueControls() {
        mHueBlock.visibility = View.GONE
        mSaturationBlock.visibility = View.GONE
        mColorPickerBlock.visibility = View.GONE
        mColorPresetBlock.visibility = View.GONE
        mWhitesPickerBlock.visibility = View.GONE
        mActualColorBlock.visibility = View.GONE
    }

    private fun initColorPicker() {
        mColorPickerView.setColorListener(ColorListener { envelope: ColorEnvelope ->
            val center = Point(mColorPickerView.measuredWidth / 2,
                    mColorPickerView.measuredHeight / 2)
            // ignore the callback fired for the untouched centre position
            if (currentColorDrawable != null &&
                    mColorPickerView.selectedPoint != center) {
                mFirstTouch = true
                currentColorDrawable!!.setColor(envelope.color)
                // The selector is redrawn filled with the picked colour and ringed in light grey
                // so the choice shows on the wheel.
                mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, Color.parseColor("#eeeeee")))
                mLastPoint = mColorPickerView.selectedPoint
                mLastColor = mColorPickerView.color
            }
        })
        mWhitesPickerView.setColorListener(ColorListener { envelope: ColorEnvelope ->
            val center = Point(mWhitesPickerView.measuredWidth / 2,
                    mWhitesPickerView.measuredHeight / 2)
            // ignore the callback fired for the untouched centre position
            if (currentColorDrawable != null &&
                    mWhitesPickerView.selectedPoint != center) {
                mFirstTouch = true
                currentColorDrawable!!.setColor(envelope.color)
                mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, Color.parseColor("#eeeeee")))
                mLastPoint = mWhitesPickerView.selectedPoint
                mLastColor = mWhitesPickerView.color
                // Only the whites picker records the RGB array; the colour picker leaves it
                // unchanged.
                mLastColorRGB = mWhitesPickerView.colorRGB
            }
        })
    }

    /**
     * Sizes scale with density: at density 3 the oval is 120 px across with a 6 px ring. toInt
     * truncates fractional pixels.
     */
    private fun reDrawColorPickerSelector(fillcolor: Int, strokecolor: Int): GradientDrawable {
        val lineThickness = 2 * this.resources.displayMetrics.density
        val off: Float = 40 * this.resources.displayMetrics.density
        val gd = GradientDrawable()
        gd.shape = GradientDrawable.OVAL
        gd.setColor(fillcolor)
        gd.setSize(off.toInt(), off.toInt())
        gd.setStroke(lineThickness.toInt(), strokecolor)
        return gd
    }

    /**
     * Must run before any preset click, since the listener and updatePresetColorChecked read all
     * nine lateinit buttons.
     */
    private fun initPresetColor(view: View) {
        mPresetColor1 = view.findViewById(R.id.color_preset_1)
        mPresetColor2 = view.findViewById(R.id.color_preset_2)
        mPresetColor3 = view.findViewById(R.id.color_preset_3)
        mPresetColor4 = view.findViewById(R.id.color_preset_4)
        mPresetColor5 = view.findViewById(R.id.color_preset_5)
        mPresetColor6 = view.findViewById(R.id.color_preset_6)
        mPresetColor7 = view.findViewById(R.id.color_preset_7)
        mPresetColor8 = view.findViewById(R.id.color_preset_8)
        mPresetColor9 = view.findViewById(R.id.color_preset_9)
        mPresetColor1.setOnClickListener(presetColorBtnListener)
        mPresetColor2.setOnClickListener(presetColorBtnListener)
        mPresetColor3.setOnClickListener(presetColorBtnListener)
        mPresetColor4.setOnClickListener(presetColorBtnListener)
        mPresetColor5.setOnClickListener(presetColorBtnListener)
        mPresetColor6.setOnClickListener(presetColorBtnListener)
        mPresetColor7.setOnClickListener(presetColorBtnListener)
        mPresetColor8.setOnClickListener(presetColorBtnListener)
        mPresetColor9.setOnClickListener(presetColorBtnListener)
    }

    /**
     * The checked state is updated before the picker colour changes. Each preset sets the colour
     * and then calls updateColor with the same value.
     */
    private val presetColorBtnListener = View.OnClickListener { btn ->
        updatePresetColorChecked(btn)
        if (btn == mPresetColor1) {
            //255,249,188
            mColorPickerView.setColor(Color.rgb(255, 249, 188))
            mColorPickerView.updateColor(Color.rgb(255, 249, 188), true)
        } else if (btn == mPresetColor2) {
            //255, 212, 7
            mColorPickerView.setColor(Color.rgb(255, 212, 7))
            mColorPickerView.updateColor(Color.rgb(255, 212, 7), true)
        } else if (btn == mPresetColor3) {
            //255, 152, 0
            mColorPickerView.setColor(Color.rgb(255, 152, 0))
            mColorPickerView.updateColor(Color.rgb(255, 152, 0), true)
        } else if (btn == mPresetColor4) {
            //247, 92, 1
            mColorPickerView.setColor(Color.rgb(247, 92, 1))
            mColorPickerView.updateColor(Color.rgb(247, 92, 1), true)

        } else if (btn == mPresetColor5) {
            //247, 16, 15
            mColorPickerView.setColor(Color.rgb(247, 16, 15))
            mColorPickerView.updateColor(Color.rgb(247, 16, 15), true)
        } else if (btn == mPresetColor6) {
            //180, 0, 4
            mColorPickerView.setColor(Color.rgb(180, 0, 4))
            mColorPickerView.updateColor(Color.rgb(180, 0, 4), true)

        } else if (btn == mPresetColor7) {
            //102, 0, 108
            mColorPickerView.setColor(Color.rgb(102, 0, 108))
            mColorPickerView.updateColor(Color.rgb(102, 0, 108), true)
        } else if (btn == mPresetColor8) {
            //178, 179, 255
            mColorPickerView.setColor(Color.rgb(178, 179, 255))
            mColorPickerView.updateColor(Color.rgb(178, 179, 255), true)
        } else if (btn == mPresetColor9) {
            //130, 200, 232
            mColorPickerView.setColor(Color.rgb(130, 200, 232))
            mColorPickerView.updateColor(Color.rgb(130, 200, 232), true)
        }
    }

    /**
     * All nine are cleared first so at most one stays selected. A view that is none of them leaves
     * all unselected.
     */
    private fun updatePresetColorChecked(view: View) {
        mPresetColor1.isSelected = false
        mPresetColor2.isSelected = false
        mPresetColor3.isSelected = false
        mPresetColor4.isSelected = false
        mPresetColor5.isSelected = false
        mPresetColor6.isSelected = false
        mPresetColor7.isSelected = false
        mPresetColor8.isSelected = false
        mPresetColor9.isSelected = false
        if (view == mPresetColor1) mPresetColor1.isSelected = true else if (view == mPresetColor2) mPresetColor2.isSelected = true else if (view == mPresetColor3) mPresetColor3.isSelected = true else if (view == mPresetColor4) mPresetColor4.isSelected = true else if (view == mPresetColor5) mPresetColor5.isSelected = true else if (view == mPresetColor6) mPresetColor6.isSelected = true else if (view == mPresetColor7) mPresetColor7.isSelected = true else if (view == mPresetColor8) mPresetColor8.isSelected = true else if (view == mPresetColor9) mPresetColor9.isSelected = true
    }

    private fun mapHueValueToProgress(value: Int): Int {
        // Integer division truncates before the upper clamp, e.g. 127 * 1535 / 254 = 767 and 254
        // gives 1535. Inputs above 254 clamp to 1535; negative inputs are not clamped.
        val progress = value * 1535 / 254
        return if (progress > 1535) {
            1535
        } else progress
    }

    private fun mapProgressToHueValue(progress: Int): Int {
        // Inverse of mapHueValueToProgress but not an exact round trip: 767 * 254 / 1535 = 126, so
        // 127 comes back as 126. Progress above 1535 clamps to 254.
        val hue = progress * 254 / 1535
        return if (hue > 254) {
            254
        } else hue
    }
}
