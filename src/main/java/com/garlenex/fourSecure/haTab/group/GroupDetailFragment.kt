/*
 * Shows one device group, offers a single group-wide control suited to the group's type, and lists
 * the group's member devices. onCreateView reads the Group from the arguments and loads or creates
 * the TagGroup row for the current mac id, user id and group id. It then shows only the control
 * blocks for that type: shutter, dimmer, hue, radiator or thermostat. Each control handler writes
 * its value into the shared mTagData and saves it through mTagDB straight away, so the stored tag
 * follows the latest choice, and the apply button passes the fragment to GroupDetailClickListener.
 * The device list comes from DevicesCenter at creation and is refreshed through
 * mDevicesCenterListener, which onResume passes to a data update request.
 */
package com.garlenex.fourSecure.haTab.group

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.graphics.drawable.shapes.Shape
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.haTab.device.ThermostatController
import com.garlenex.fourSecure.haTab.device.deviceDetail.HueDetailFragment
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroup
import com.garlenex.fourSecure.haTab.group.TagGroupDB.TagGroupsDatabaseHandler
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.device.Setpoint
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Group
import com.garlenex.fourSecure.ui.GroupSetpointSpinnerAdapter
import com.garlenex.fourSecure.ui.SetpointMode
import com.skydoves.colorpickerpreference.ColorEnvelope
import com.skydoves.colorpickerpreference.ColorListener
import com.skydoves.colorpickerpreference.ColorPickerView

import java.lang.ref.WeakReference

/**
 * Most state here is view references bound in onCreateView, plus mTagData, the persisted group
 * setting that the controls write to. mGroup has to be set from the arguments before any of it is
 * used.
 */
class GroupDetailFragment : PollingCommandFragment() {

    /**
     * Reassigned in onCreateView from the ARG_GROUP argument. Its mType picks which controls are
     * shown, and its mId keys both the tag row and the device lookup.
     */
    lateinit var mGroup: Group
    private var mAdapter: ListAdapter? = null

    private lateinit var mListEmptyView: TextView

    /**
     * The stored setting for this group, loaded or created by initTagData. Handlers that use !! on
     * it rely on onCreateView having run initTagData before any of them fires.
     */
    var mTagData: TagGroup? = null
    private lateinit var mTagDB: TagGroupsDatabaseHandler

    private lateinit var mSelectBarBlock: View

    private lateinit var mGlobalControlBlock: View

    private lateinit var mBrightnessBlock: View
    private lateinit var mHueBrightBlock: View
    private lateinit var mRadiatorBlock: View
    private lateinit var mLevelBlock: View

    private lateinit var mColorPresetBlock: View
    private lateinit var mColorPickerBlock: View
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mActualColorBlock: View

    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mWhitesPickerView: ColorPickerView

    private lateinit var mPresetColor1: Button
    private lateinit var mPresetColor2: Button
    private lateinit var mPresetColor3: Button
    private lateinit var mPresetColor4: Button
    private lateinit var mPresetColor5: Button
    private lateinit var mPresetColor6: Button
    private lateinit var mPresetColor7: Button
    lateinit var mPresetColor8: Button
    lateinit var mPresetColor9: Button

    var mWhitesTextview: TextView? = null
    private var mPresetTextview: TextView? = null
    private var mColorTextview: TextView? = null
    /**
     * Which of the three selector tabs (color, whites, preset) is active. It starts as
     * mColorTextview, and updateColorPicker and saveHueData compare it by identity.
     */
    var mCurrentSelected : TextView ?= null

    private lateinit var mHueBlock: View

    private lateinit var mLastPoint: Point
    /**
     * Color.TRANSPARENT here means nothing has been picked since the last tab change. That keeps
     * the apply button dimmed and makes saveHueData store the default temperature.
     */
    private var mLastColor: Int = 0
    /**
     * Only the whites picker and presets 8 and 9 update this triple, and saveHueData reads it only
     * on the whites path, so presets 1 to 7 leave it unchanged.
     */
    var mLastColorRGB = intArrayOf(0, 0, 0)

    private var mFirstTouch = false

    private var mActualColor: ImageView? = null
    /**
     * The preview's background drawable, which presets and pickers recolor in place. While it is
     * null the two picker listeners skip every change.
     */
    private var currentColorDrawable: GradientDrawable? = null

    private lateinit var mBrightnessTextView: TextView
    lateinit var mBrightnessSeek: SeekBar
    /**
     * Last non-zero brightness progress; the zero-level dialog's cancel action puts the bar back
     * to it.
     */
    private var mBrightnessSeekLastPos: Int = 0

    private lateinit var mHueSeek: SeekBar

    private lateinit var mHueBrightTextView: TextView // hue dimmer
    lateinit var mHueBrightSeek: SeekBar

    private lateinit var mLevelTextView: TextView
    lateinit var mLevelSeek: SeekBar

    /**
     * Same role as mBrightnessSeekLastPos, for the hue brightness bar.
     */
    private var mHueBrightnessLastPos: Int = 0

    internal lateinit var mRadiatorHeatSpinner: Spinner
    private lateinit var mRadiatorHeatAdapter: GroupSetpointSpinnerAdapter

    private lateinit var mThermoModeSpinner: Spinner
    private lateinit var mThermoModeAdapter: ArrayAdapter<String>
    lateinit var mThermoCoolSpinner: Spinner
    private lateinit var mThermoCoolAdapter: GroupSetpointSpinnerAdapter
    lateinit var mThermoHeatSpinner: Spinner
    private lateinit var mThermoHeatAdapter: GroupSetpointSpinnerAdapter

    private lateinit var mThermoModeBlock: View
    private lateinit var mThermoCoolBlock: View
    private lateinit var mThermoHeatBlock: View
    /**
     * Mode int of the current thermostat spinner choice, one of the THERMOSTAT_MODE_* values; it
     * is stored into thermostat_mode as a string.
     */
    var mThermoCurMode = THERMOSTAT_MODE_AUTO

    /**
     * Evaluated once when the fragment instance is built, so this instance does not see a later
     * change to GlobalInfo.sTempertureFormat.
     */
    val mIsTemperatureF = GlobalInfo.sTempertureFormat == "F"

    private lateinit var mApplyBtn: ImageView
    private lateinit var mRecyclerView: RecyclerView

    private lateinit var mAddDeviceImageView: View
    private lateinit var mDeleteDeviceImageView: View

    /**
     * Binds the nine preset buttons and sends all their clicks to one shared listener, which tells
     * them apart by view id.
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

    /***
     * Listen for change of color of the preset color buttons
     */
    private val presetColorBtnListener = object : View.OnClickListener {
        // Marks the clicked preset, paints the preview drawable with that preset's fixed color and
        // keeps it in mLastColor. The last two presets also fill mLastColorRGB so saveHueData can
        // turn them into a white temperature. The choice is saved at once. currentColorDrawable
        // must already be set; onCreateView takes it from the light_color background before
        // calling initPresetColor.
        override fun onClick(v: View) {
            when (v.id) {
                R.id.color_preset_1 -> {
                    updatePresetColorChecked(mPresetColor1)
                    currentColorDrawable!!.setColor(Color.parseColor("#d900ff"))
                    mLastColor = Color.parseColor("#d900ff")
                }
                R.id.color_preset_2 -> {
                    updatePresetColorChecked(mPresetColor2)
                    currentColorDrawable!!.setColor(Color.parseColor("#ff0080"))
                    mLastColor = Color.parseColor("#ff0080")
                }
                R.id.color_preset_3 -> {
                    updatePresetColorChecked(mPresetColor3)
                    currentColorDrawable!!.setColor(Color.parseColor("#ff6a00"))
                    mLastColor = Color.parseColor("#ff6a00")
                }

                R.id.color_preset_4 -> {
                    updatePresetColorChecked(mPresetColor4)
                    currentColorDrawable!!.setColor(Color.parseColor("#fff700"))
                    mLastColor = Color.parseColor("#fff700")
                }
                R.id.color_preset_5 -> {
                    updatePresetColorChecked(mPresetColor5)
                    currentColorDrawable!!.setColor(Color.parseColor("#26ff00"))
                    mLastColor = Color.parseColor("#26ff00")
                }
                R.id.color_preset_6 -> {
                    updatePresetColorChecked(mPresetColor6)
                    currentColorDrawable!!.setColor(Color.parseColor("#0d00ff"))
                    mLastColor = Color.parseColor("#0d00ff")
                }
                R.id.color_preset_7 -> {
                    updatePresetColorChecked(mPresetColor7)
                    currentColorDrawable!!.setColor(Color.parseColor("#00f7ff"))
                    mLastColor = Color.parseColor("#00f7ff")
                }
                R.id.color_preset_8 -> { // white preset, also kept as RGB
                    updatePresetColorChecked(mPresetColor8)
                    currentColorDrawable!!.setColor(Color.parseColor("#fcecdc"))
                    mLastColor = Color.parseColor("#fcecdc")
                    mLastColorRGB[0] = Color.red(mLastColor) // R
                    mLastColorRGB[1] = Color.green(mLastColor) // G
                    mLastColorRGB[2] = Color.blue(mLastColor) // B
                }
                R.id.color_preset_9 -> { // white preset, also kept as RGB
                    updatePresetColorChecked(mPresetColor9)
                    currentColorDrawable!!.setColor(Color.parseColor("#f1a253"))
                    mLastColor = Color.parseColor("#f1a253")
                    mLastColorRGB[0] = Color.red(mLastColor) // R
                    mLastColorRGB[1] = Color.green(mLastColor) // G
                    mLastColorRGB[2] = Color.blue(mLastColor) // B
                }
            }
            // A six-digit color string parses as fully opaque, so it is never Color.TRANSPARENT
            // and each preset click enables the apply button. An id outside the nine leaves
            // mLastColor as it was.
            if (mLastColor != Color.TRANSPARENT) {
                mApplyBtn.alpha = 1f
                mApplyBtn.isEnabled = true
            }
            saveHueData()
        }
    }

    /***
     * Update whether which color button is currently chosen
     */
    private fun updatePresetColorChecked(colorButton: View) {
        // Clears all nine flags before setting one, so at most one preset is selected. saveHueData
        // reads the flags of presets 8 and 9 to choose between the whites and color paths.
        mPresetColor1.setSelected(false)
        mPresetColor2.setSelected(false)
        mPresetColor3.setSelected(false)
        mPresetColor4.setSelected(false)
        mPresetColor5.setSelected(false)
        mPresetColor6.setSelected(false)
        mPresetColor7.setSelected(false)
        mPresetColor8.setSelected(false)
        mPresetColor9.setSelected(false)

        // Compares by equality against the button fields; a view that matches none of them leaves
        // all nine cleared.
        when (colorButton) {
            mPresetColor1 -> mPresetColor1.setSelected(true)
            mPresetColor2 -> mPresetColor2.setSelected(true)
            mPresetColor3 -> mPresetColor3.setSelected(true)
            mPresetColor4 -> mPresetColor4.setSelected(true)
            mPresetColor5 -> mPresetColor5.setSelected(true)
            mPresetColor6 -> mPresetColor6.setSelected(true)
            mPresetColor7 -> mPresetColor7.setSelected(true)
            mPresetColor8 -> mPresetColor8.setSelected(true)
            mPresetColor9 -> mPresetColor9.setSelected(true)
        }
    }

    /**
     * Each tab click selects only the clicked tab, records it in mCurrentSelected, then calls
     * updateColorPicker. The assignment has to come first because updateColorPicker branches on
     * it.
     */
    private fun initSelectorBar() {
        mColorTextview!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                mColorTextview!!.isSelected = true
                mWhitesTextview!!.isSelected = false
                mPresetTextview!!.isSelected = false
                mCurrentSelected = mColorTextview
                updateColorPicker()
            }
        })
        mWhitesTextview!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                mColorTextview!!.isSelected = false
                mWhitesTextview!!.isSelected = true
                mPresetTextview!!.isSelected = false
                mCurrentSelected = mWhitesTextview
                updateColorPicker()
            }
        })
        mPresetTextview!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                mColorTextview!!.isSelected = false
                mWhitesTextview!!.isSelected = false
                mPresetTextview!!.isSelected = true
                mCurrentSelected = mPresetTextview
                updateColorPicker()
            }
        })
    }

    /**
     * Shows the block for the current tab and hides the others along with the actual-color
     * preview. It resets mLastColor so a color picked on an earlier tab is not carried over, and
     * lowers the apply button's alpha to match.
     */
    private fun updateColorPicker() {
        if (mCurrentSelected == mColorTextview) {
            mColorPickerBlock.setVisibility(View.VISIBLE)
            mColorPresetBlock.setVisibility(View.GONE)
            mWhitesPickerBlock.visibility = View.GONE
            mActualColorBlock.visibility = View.GONE
            // The picker listeners skip updates while the selector sits at the view's middle
            // point, so after this reset only a real move by the user changes mLastColor.
            mColorPickerView.selectCenter()
            // Drawn with a transparent fill and outline, the selector stays invisible until a move
            // makes the listener redraw it.
            mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(Color.TRANSPARENT, Color.TRANSPARENT) as Drawable?)
            mLastColor = Color.TRANSPARENT //Default color
            mApplyBtn.alpha = 0.5f
        } else if (mCurrentSelected == mWhitesTextview) {
            mColorPickerBlock.setVisibility(View.GONE)
            mColorPresetBlock.setVisibility(View.GONE)
            mWhitesPickerBlock.visibility = View.VISIBLE
            mActualColorBlock.visibility = View.GONE
            mWhitesPickerView.selectCenter()
            mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(Color.TRANSPARENT, Color.TRANSPARENT) as Drawable?)
            mLastColor = Color.TRANSPARENT
            mApplyBtn.alpha = 0.5f
        } else if (mCurrentSelected == mPresetTextview) {
            // The preset tab has no picker to reset, and the preset buttons keep their own
            // selected flags here.
            mColorPickerBlock.setVisibility(View.GONE)
            mColorPresetBlock.setVisibility(View.VISIBLE)
            mWhitesPickerBlock.visibility = View.GONE
            mActualColorBlock.visibility = View.GONE
            mLastColor = Color.TRANSPARENT
            mApplyBtn.alpha = 0.5f
        }
    }

    /**
     * Both pickers follow one pattern. A change is taken only when currentColorDrawable exists and
     * the selector is away from the view's middle, which comes from the measured size: a 600 by
     * 400 pixel view gives the point 300, 200. A taken change paints the preview, redraws the
     * selector filled with the color and a light outline, and records the point and color.
     * saveHueData runs on every callback, skipped or not, so the tag follows the current
     * mLastColor.
     */
    private fun initColorPicker() {
        mColorPickerView.setColorListener(object : ColorListener {
            override fun onColorSelected(envelope: ColorEnvelope?) {
                val defaultMiddlePoint = Point(mColorPickerView.measuredWidth / 2, mColorPickerView.measuredHeight / 2)
                if (currentColorDrawable != null && mColorPickerView.selectedPoint != defaultMiddlePoint) {
                    mFirstTouch = true
                    currentColorDrawable!!.setColor(envelope!!.color)
                    mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope!!.color, Color.parseColor("#eeeeee")) as Drawable?)//設置圖片資源
                    mLastPoint = mColorPickerView.selectedPoint
                    mLastColor = mColorPickerView.color
                    if (mLastColor != Color.TRANSPARENT) {
                        mApplyBtn!!.alpha = 1f
                        mApplyBtn.isEnabled = true
                    }
                }
                saveHueData()
            }
        })
        mWhitesPickerView.setColorListener(object : ColorListener {
            override fun onColorSelected(envelope: ColorEnvelope?) {
                val defaultMiddlePoint = Point(mWhitesPickerView.measuredWidth / 2, mWhitesPickerView.measuredHeight / 2)
                if (currentColorDrawable != null && mWhitesPickerView.selectedPoint != defaultMiddlePoint) {
                    mFirstTouch = true
                    currentColorDrawable!!.setColor(envelope!!.color)

                    // Set image resource
                    mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, Color.parseColor("#eeeeee")) as Drawable?)
                    mLastPoint = mWhitesPickerView.selectedPoint
                    mLastColor = mWhitesPickerView.color
                    // Only the whites picker fills mLastColorRGB from a picked point; saveHueData
                    // turns that triple into a color temperature.
                    mLastColorRGB = mWhitesPickerView.getColorRGB()
                    if (mLastColor != Color.TRANSPARENT) {
                        mApplyBtn!!.alpha = 1f
                        mApplyBtn.isEnabled = true
                    }
                }
                saveHueData()
            }
        })
    }

    /**
     * Return selector drawable
     *
     * @param fillcolor   Selector color fill
     * @param strokecolor edge color
     * @return the selector drawable
     */
    private fun reDrawColorPickerSelector(fillcolor: Int, strokecolor: Int): GradientDrawable {
        // Sizes are given in dp and multiplied by the screen density, then truncated to whole
        // pixels. At a density of 2.0 the oval is 80 pixels wide with a 4 pixel outline; at 1.5 it
        // is 60 with a 3 pixel outline.
        val borderWidth = 2 * resources.displayMetrics.density
        val diameter = 40 * resources.displayMetrics.density

        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.OVAL
        drawable.setColor(fillcolor)
        drawable.setSize(diameter.toInt(), diameter.toInt())
        drawable.setStroke(borderWidth.toInt(), strokecolor)
        return drawable
    }

    /**
     * Save the currently set color of hue
     */
    private fun saveHueData() {
        // Fills the hue fields of the tag from the current choice and saves the tag in every case.
        // On the whites path, and on the color path while nothing is picked, hue_hue gets the
        // string "ctemp" and hue_sat gets one million divided by the temperature, rounded: the
        // default 2700.0 gives 370.37, stored as 370. A picked color goes through HSV instead.
        var temperature: Double = 2700.0
        // The whites path runs for the whites tab and for the preset tab while preset 8 or 9 is
        // selected. Changing tabs does not clear the preset selection, so the current tab is
        // checked as well.
        if (mCurrentSelected === mWhitesTextview || (mCurrentSelected === mPresetTextview && (mPresetColor8.isSelected || mPresetColor9.isSelected))) {
            // A transparent last color keeps the 2700.0 default. Otherwise the temperature comes
            // from UIHelper.testRGBtoTemp on mLastColorRGB, which presets 8 and 9 and the whites
            // picker fill before they call here.
            if (mLastColor != Color.TRANSPARENT) {
                temperature = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2]).toDouble()
            }
            val temp = Math.round(Math.pow(10.0, 6.0) / temperature).toInt()
            mTagData!!.hue_hue = "ctemp"
            mTagData!!.hue_sat = temp.toString()
        } else {
            if (mLastColor == Color.TRANSPARENT) {
                val temp = Math.round(Math.pow(10.0, 6.0) / temperature).toInt()
                mTagData!!.hue_hue = "ctemp"
                mTagData!!.hue_sat = temp.toString()
            } else {
                // Only this branch writes hue_color; the "ctemp" branches leave the old value in
                // the tag.
                val hsv = FloatArray(3)
                Color.colorToHSV(mLastColor, hsv)
                // colorToHSV gives hue in 0..360 and saturation in 0..1, and both are scaled to
                // 0..254 and truncated. A hue of 180 degrees becomes 180 / 360 * 254 = 127, and a
                // saturation of 0.5 becomes 127.
                val hue = (hsv[0] / 360.0f * 254.0f).toInt()
                val sat = (hsv[1] * 254.0f).toInt()

                mTagData!!.hue_hue = hue.toString()
                mTagData!!.hue_sat = sat.toString()
                mTagData!!.hue_color = mLastColor.toString()
            }
        }
        mTagDB.updateTag(mTagData!!)
    }

    /**
     * Paints the hue bar's track with HueDetailFragment.MGRADIENT_COLORS spread across its current
     * width and clamped at the ends. It then insets the track by 3 dp top and bottom so it is
     * thinner than the bar. getWidth is 0 until the bar has been laid out, so a gradient built
     * before layout has no width.
     */
    private fun drawHueSeekbar() {
        val mLineWidth = mHueSeek.getWidth().toFloat()
        val gradient = LinearGradient(0f, 0f, mLineWidth, 0f, HueDetailFragment.MGRADIENT_COLORS, null, Shader.TileMode.CLAMP)
        val shape: Shape = RectShape()
        val shapeDrawable = ShapeDrawable(shape)
        val paint: Paint = shapeDrawable.paint
        paint.setShader(gradient)
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, resources.displayMetrics)
        val inset = InsetDrawable(shapeDrawable, 0, height.toInt(), 0, height.toInt())
        mHueSeek.setProgressDrawable(inset)
    }

    /**
     * Sets up the track through drawHueSeekbar and gives the bar a 0..1535 range, which
     * mapProgressToHueValue scales down.
     */
    private fun setupHueSeekbar(hueSetSeek: SeekBar) {
        drawHueSeekbar()
        hueSetSeek.max = 1535
    }

    // maps seek bar progress (0..1535) to hue value (0..254)
    private fun mapProgressToHueValue(progress: Int): Int {
        // Integer math scales the progress linearly onto 0..254, multiplying before dividing to
        // keep precision. 1535 gives 254, and 768 gives 195072 / 1535 = 127. The clamp caps larger
        // input, so 1600 would give 264 and be cut to 254.
        var value = progress * 254 / 1535
        if (value > 254) value = 254
        return value
    }

    /**
     * Fills the radiator spinner with the default TRV heat range for the current unit and writes
     * the chosen value to the tag's radiator field as a string. The value is taken from
     * heatOptions, the same list the adapter holds, so position and value line up. The write is
     * skipped while mTagData is still null, as it is for any selection fired before initTagData.
     */
    private fun initRadiatorSpinner(v: View) {
        mRadiatorHeatSpinner = v.findViewById(R.id.radiator_heat_setpoint_spinner)

        val tempFormat = if (mIsTemperatureF) "F" else "C"
        val range = Setpoint.getDefaultTRVTempRange(tempFormat)
        val heatOptions = range.heatTempList
        mRadiatorHeatAdapter = GroupSetpointSpinnerAdapter(context, R.layout.spinner_text, SetpointMode.Heat, GlobalInfo.sTempertureFormat, heatOptions)

        mRadiatorHeatSpinner.adapter = mRadiatorHeatAdapter
        mRadiatorHeatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                mTagData?.let { tagData ->
                    val value = heatOptions[position] as Int
                    tagData.radiator = value.toString()
                    mTagDB.updateTag(tagData)
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
    }

    /**
     * Sets up three spinners. The mode spinner lists every ThermoMode by its localized label, and
     * the cool and heat spinners list the default thermostat ranges for the unit. A mode change
     * stores the mode and reshows the setpoints for it. A setpoint change first enforces the
     * minimum gap through checkSetpointTempOffset, then reloads the spinners from the tag so any
     * value it moved shows up. The offset is read once here and captured by both setpoint
     * listeners.
     */
    private fun initThermoSpinner(view: View) {
        mThermoModeSpinner = view.findViewById(R.id.mode_spinner)
        val thermoModes = ThermoMode.values()
        val options = thermoModes.map { it.toString() }.toList()
        mThermoModeAdapter = ArrayAdapter(context, R.layout.spinner_text, options)
        mThermoModeAdapter.setDropDownViewResource(R.layout.spinner_text_left)
        mThermoModeSpinner.setAdapter(mThermoModeAdapter)
        mThermoModeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                // options holds ThermoMode.toString labels in enum order, so the position indexes
                // the same label the spinner shows.
                val selectedModeString = options[position]
                val mode = getThermoModeByOption(selectedModeString)
                // updateSetpointUi reads the mode from the spinner's selected item, not from this
                // field, so the order of these two lines does not affect the blocks it shows.
                mThermoCurMode = mode.mode
                updateSetpointUi()
                mTagData?.let { tagData ->
                    tagData.thermostat_mode = mThermoCurMode.toString()
                    mTagDB.updateTag(tagData)
                }
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        // prepare cool and heat setpoint options
        val tempFormat = if (mIsTemperatureF) "F" else "C"
        // Range and offset depend only on the unit, which is fixed for this instance by
        // mIsTemperatureF.
        val range = Setpoint.getDefaultTMSTTempRange(tempFormat)
        val offset = Setpoint.getDefaultTempOffset(tempFormat)

        mThermoCoolSpinner = view.findViewById(R.id.thermo_cool_setpoint_spinner)
        val coolOptions = range.coolTempList
        mThermoCoolAdapter = GroupSetpointSpinnerAdapter(context, R.layout.spinner_text, SetpointMode.Cool, tempFormat, coolOptions)
        mThermoCoolSpinner.adapter = mThermoCoolAdapter
        mThermoCoolSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                // The returned flag is not used here; updateSetpointUi reloads both spinners from
                // the tag either way.
                checkSetpointTempOffset(SetpointMode.Cool, offset)
                updateSetpointUi()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }

        mThermoHeatSpinner = view.findViewById(R.id.thermo_heat_setpoint_spinner)
        val heatOptions = range.heatTempList
        mThermoHeatAdapter = GroupSetpointSpinnerAdapter(context, R.layout.spinner_text, SetpointMode.Heat, tempFormat, heatOptions)
        mThermoHeatSpinner.adapter = mThermoHeatAdapter
        mThermoHeatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, p2: Int, p3: Long) {
                checkSetpointTempOffset(SetpointMode.Heat, offset)
                updateSetpointUi()
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {}
        }
    }

    /**
     * Keeps cool at least offset above heat, saves both to the tag, and returns true when a value
     * had to move. The side that was not just changed gives way: with offset 2, cool 24 and heat
     * 23, a cool change lowers heat to 22 and a heat change raises cool to 25. Auto and Away read
     * both values from the spinners, while Cool and Heat read the hidden side from the tag.
     * Nothing happens while mTagData is null.
     */
    private fun checkSetpointTempOffset(fromMode: SetpointMode, offset: Int): Boolean {
        var result = false
        mTagData?.let { tagData ->
            val selectedModeString = mThermoModeSpinner.selectedItem as String
            val thermoMode = getThermoModeByOption(selectedModeString)
            when (thermoMode) {
                ThermoMode.Auto -> {
                    var cool = mThermoCoolSpinner.selectedItem as Int
                    var heat = mThermoHeatSpinner.selectedItem as Int
                    when (fromMode) {
                        SetpointMode.Cool -> {
                            if ((cool - heat) < offset) {
                                heat = cool - offset
                                result = true
                            }
                        }
                        SetpointMode.Heat -> {
                            if ((cool - heat) < offset) {
                                cool = heat + offset
                                result = true
                            }
                        }
                        else -> {}
                    }
                    tagData.thermostat_cool = cool.toString()
                    tagData.thermostat_heat = heat.toString()
                }

                ThermoMode.Cool -> {
                    var cool = mThermoCoolSpinner.selectedItem as Int
                    // In Cool mode the heat block is hidden, so the heat value comes from the tag
                    // string instead of the spinner.
                    var heat = tagData.thermostat_heat.toInt()
                    when (fromMode) {
                        SetpointMode.Cool -> {
                            if ((cool - heat) < offset) {
                                heat = cool - offset
                                result = true
                            }
                        }
                        SetpointMode.Heat -> {
                            if ((cool - heat) < offset) {
                                cool = heat + offset
                                result = true
                            }
                        }
                        else -> {}
                    }
                    tagData.thermostat_cool = cool.toString()
                    tagData.thermostat_heat = heat.toString()
                }

                ThermoMode.Heat -> {
                    // In Heat mode the cool block is hidden, so the cool value comes from the tag
                    // string.
                    var cool = tagData.thermostat_cool.toInt()
                    var heat = mThermoHeatSpinner.selectedItem as Int
                    when (fromMode) {
                        SetpointMode.Cool -> {
                            if ((cool - heat) < offset) {
                                heat = cool - offset
                                result = true
                            }
                        }
                        SetpointMode.Heat -> {
                            if ((cool - heat) < offset) {
                                cool = heat + offset
                                result = true
                            }
                        }
                        else -> {}
                    }
                    tagData.thermostat_cool = cool.toString()
                    tagData.thermostat_heat = heat.toString()
                }
                // Away reads both spinners like Auto but keeps its values in the away fields, so
                // Away and the other modes hold separate setpoints.
                ThermoMode.Away -> {
                    var cool = mThermoCoolSpinner.selectedItem as Int
                    var heat = mThermoHeatSpinner.selectedItem as Int
                    when (fromMode) {
                        SetpointMode.Cool -> {
                            if ((cool - heat) < offset) {
                                heat = cool - offset
                                result = true
                            }
                        }
                        SetpointMode.Heat -> {
                            if ((cool - heat) < offset) {
                                cool = heat + offset
                                result = true
                            }
                        }
                        else -> {}
                    }
                    tagData.thermostat_cool_away = cool.toString()
                    tagData.thermostat_heat_away = heat.toString()
                }

                else -> { }
            }
            // Saved even when nothing moved, because the spinner value that triggered the call is
            // itself new.
            mTagDB.updateTag(tagData)
        }
        return result
    }

    /**
     * Turns the stored int mode back into its label and selects that label in the mode spinner. An
     * unknown int falls back to Auto through getThermoModeByMode.
     */
    private fun updateCurrentMode() {
        mTagData?.let { tagData ->
            val mode = tagData.thermostat_mode.toInt()
            val thermoMode = getThermoModeByMode(mode)
            val position = mThermoModeAdapter.getPosition(thermoMode.toString())
            mThermoModeSpinner.setSelection(position)
        }
    }

    /**
     * Shows the setpoint blocks that apply to the mode selected in the spinner. Each visible
     * spinner is moved to the stored value after ThermostatController.roundSetPoint, looked up
     * with getItemPosition. Auto, Cool and Heat read thermostat_cool and thermostat_heat, and Away
     * reads the away fields; a hidden spinner keeps its last selection.
     */
    private fun updateSetpointUi() {
        mTagData?.let { tagData ->
            val selectedModeString = mThermoModeSpinner.selectedItem as String
            val thermoMode = getThermoModeByOption(selectedModeString)
            when (thermoMode) {
                ThermoMode.Auto -> {
                    mThermoCoolBlock.visibility = View.VISIBLE
                    mThermoHeatBlock.visibility = View.VISIBLE
                    val cool = ThermostatController.roundSetPoint(tagData.thermostat_cool.toFloat())
                    val heat = ThermostatController.roundSetPoint(tagData.thermostat_heat.toFloat())
                    val coolAdapterPosition = mThermoCoolAdapter.getItemPosition(cool)
                    val heatAdapterPosition = mThermoHeatAdapter.getItemPosition(heat)
                    mThermoCoolSpinner.setSelection(coolAdapterPosition)
                    mThermoHeatSpinner.setSelection(heatAdapterPosition)
                }
                ThermoMode.Cool -> {
                    mThermoCoolBlock.visibility = View.VISIBLE
                    mThermoHeatBlock.visibility = View.GONE
                    val cool = ThermostatController.roundSetPoint(tagData.thermostat_cool.toFloat())
                    val coolAdapterPosition = mThermoCoolAdapter.getItemPosition(cool)
                    mThermoCoolSpinner.setSelection(coolAdapterPosition)
                }
                ThermoMode.Heat -> {
                    mThermoCoolBlock.visibility = View.GONE
                    mThermoHeatBlock.visibility = View.VISIBLE
                    val heat = ThermostatController.roundSetPoint(tagData.thermostat_heat.toFloat())
                    val heatAdapterPosition = mThermoHeatAdapter.getItemPosition(heat)
                    mThermoHeatSpinner.setSelection(heatAdapterPosition)
                }
                ThermoMode.Away -> {
                    mThermoCoolBlock.visibility = View.VISIBLE
                    mThermoHeatBlock.visibility = View.VISIBLE
                    val cool = ThermostatController.roundSetPoint(tagData.thermostat_cool_away.toFloat())
                    val heat = ThermostatController.roundSetPoint(tagData.thermostat_heat_away.toFloat())
                    val coolAdapterPosition = mThermoCoolAdapter.getItemPosition(cool)
                    val heatAdapterPosition = mThermoHeatAdapter.getItemPosition(heat)
                    mThermoCoolSpinner.setSelection(coolAdapterPosition)
                    mThermoHeatSpinner.setSelection(heatAdapterPosition)
                }

                else -> {}
            }
        }
    }

    /**
     * Matches by localized label; any other string, null included, yields Auto.
     */
    private fun getThermoModeByOption(option: String?): ThermoMode {
        return ThermoMode.values().firstOrNull { it.toString() == option } ?: ThermoMode.Auto
    }

    /**
     * Any int other than the four mode values yields Auto.
     */
    private fun getThermoModeByMode(mode: Int): ThermoMode {
        return ThermoMode.values().firstOrNull { it.mode == mode } ?: ThermoMode.Auto
    }

    /**
     * Setup order matters. mTagDB is created before initTagData, and the text views are bound
     * before any progress or selection is set, because the listeners write to those views and to
     * mTagData. initTagData runs before the per-type block that reads mTagData with !!. All
     * control blocks start hidden, and only those for mGroup.mType are then shown.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The cast expects the ARG_GROUP entry to hold a Group, as newInstance puts there.
        mGroup = requireArguments().getSerializable(ARG_GROUP) as Group
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_group_detail, container, false)
        // Opened before initTagData and before any listener can fire, since all of them save
        // through it.
        mTagDB = TagGroupsDatabaseHandler(context)
        mListEmptyView = view.findViewById(R.id.list_empty)

        mAddDeviceImageView = view.findViewById(R.id.add_image_view)
        mAddDeviceImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                addDevice()
            }
        })

        mDeleteDeviceImageView = view.findViewById(R.id.delete_image_view)
        mDeleteDeviceImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                deleteDevice()
            }
        })

        mGlobalControlBlock = view.findViewById(R.id.group_control)

        mBrightnessBlock = view.findViewById(R.id.brightness_block)
        mHueBrightBlock = view.findViewById(R.id.hue_bright_block) // hue dimmer
        mHueBlock = view.findViewById(R.id.hue_block)
        mLevelBlock = view.findViewById(R.id.level_block)
        mRadiatorBlock = view.findViewById(R.id.radiator_heat_setpoint_block)
        mThermoModeBlock = view.findViewById(R.id.thermo_mode_block)
        mThermoCoolBlock = view.findViewById(R.id.thermo_cool_setpoint_block)
        mThermoHeatBlock = view.findViewById(R.id.thermo_heat_setpoint_block)

        mBrightnessSeek = view.findViewById(R.id.brightness_seekBar)

        mColorPickerView = view.findViewById(R.id.colorPickerView)
        mWhitesPickerView = view.findViewById(R.id.whitesPickerView)
        mColorTextview = view.findViewById(R.id.color_text_view)
        mWhitesTextview = view.findViewById(R.id.whites_text_view)
        mPresetTextview = view.findViewById(R.id.preset_text_view)
        mColorPresetBlock = view.findViewById(R.id.preset_block)
        mColorPickerBlock = view.findViewById(R.id.color_block)
        mWhitesPickerBlock = view.findViewById(R.id.whites_block)
        mActualColorBlock = view.findViewById(R.id.actualcolor_block)
        mSelectBarBlock = view.findViewById(R.id.selector_block)
        mActualColor = view.findViewById(R.id.light_color)

        mBrightnessSeek = view.findViewById(R.id.brightness_seekBar)
        // The dimmer bar is not allowed to rest at 0. Reaching 0 disables the bar and opens a
        // dialog whose cancel action restores mBrightnessSeekLastPos and re-enables the bar. The
        // label shows ten percent per step, so progress 7 reads 70%. Every change, the 0 included,
        // is written to the dimmer field at once, and the restore fires this listener again and
        // overwrites it.
        mBrightnessSeek!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (progress == 0) {
                    seekBar.isEnabled = false
                    showInvalidRequesDialog()
                }
                val barStepVal = progress * 10
                mBrightnessTextView!!.setText("$barStepVal%")
                mTagData!!.dimmer = progress.toString() // Dimmer level
                mTagDB.updateTag(mTagData!!)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Only a non-zero release is remembered, so the restore position is never 0.
                if (seekBar.progress != 0) mBrightnessSeekLastPos = seekBar.progress
            }
        })

        mHueBrightSeek = view.findViewById(R.id.hue_bright_seekBar) // hue dimmer
        // Same rules as the dimmer bar, writing hue_bright and restoring mHueBrightnessLastPos.
        mHueBrightSeek!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (progress == 0) {
                    seekBar.isEnabled = false
                    showInvalidRequesDialog()
                }
                val barStepVal = progress * 10
                mHueBrightTextView!!.setText("$barStepVal%")
                mTagData!!.hue_bright = progress.toString()
                mTagDB.updateTag(mTagData!!)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (seekBar.progress != 0) mHueBrightnessLastPos = seekBar.progress
            }
        })

        mLevelSeek = view.findViewById(R.id.level_seekBar)

        // The preview drawable is the light_color view's background cast to GradientDrawable; it
        // stays null if that view is missing.
        mActualColor?.let { imageview ->
            currentColorDrawable = imageview.background as GradientDrawable?
        }

        // The color tab starts selected, matching mCurrentSelected, before the tab listeners are
        // attached.
        mColorTextview!!.setSelected(true)
        mCurrentSelected = mColorTextview
        initPresetColor(view)
        initColorPicker()
        initSelectorBar()

        mLevelSeek = view.findViewById(R.id.level_seekBar)
        // Unlike the two brightness bars, the shutter level bar accepts 0. It shows ten percent
        // per step and writes the shutter field.
        mLevelSeek!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val barStepVal = progress * 10
                mLevelTextView!!.setText("$barStepVal%")
                mTagData!!.shutter = progress.toString()
                mTagDB.updateTag(mTagData!!)
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        initRadiatorSpinner(view)
        initThermoSpinner(view)

        mBrightnessTextView = view.findViewById(R.id.brightness_value)
        mHueBrightTextView = view.findViewById(R.id.hue_bright_value) // hue dimmer

        mLevelTextView = view.findViewById(R.id.level_value)

        // hide all control blocks at first
        mGlobalControlBlock.setVisibility(View.GONE)
        // A "switch" group, or any type the when below does not list, keeps every block hidden.
        mBrightnessBlock.setVisibility(View.GONE)
        mHueBrightBlock.visibility = View.GONE // hue dimmer
        mSelectBarBlock.setVisibility(View.GONE)
        mHueBlock.setVisibility(View.GONE)
        mLevelBlock.setVisibility(View.GONE)
        mRadiatorBlock.setVisibility(View.GONE)
        mThermoModeBlock.setVisibility(View.GONE)
        mThermoCoolBlock.setVisibility(View.GONE)
        mThermoHeatBlock.setVisibility(View.GONE)

        mApplyBtn = view.findViewById(R.id.group_apply_image_view)
        // Only hue groups start with the apply button dimmed and disabled; a color choice later
        // enables it.
        if (mGroup.mType == "hue") {
            // Hue light: apply button disabled by default
            mApplyBtn!!.alpha = 0.5f
            mApplyBtn.isEnabled = false
        }

        // What apply sends is decided inside GroupDetailClickListener, which gets this fragment.
        mApplyBtn!!.setOnClickListener(GroupDetailClickListener(this))

        // Must run before the type switch below, which dereferences mTagData.
        initTagData()

        when (mGroup!!.mType) {
            "shutter" -> {
                mGlobalControlBlock.visibility = View.VISIBLE
                mLevelBlock.visibility = View.VISIBLE
                // Tag values are strings and are parsed here. Setting progress fires the bar's
                // listener when the value differs, and it writes the same value back to the tag.
                mLevelSeek!!.progress = mTagData!!.shutter.toInt() // Shutter controller initial progress
            }
            "dimmer" -> {
                mGlobalControlBlock.visibility = View.VISIBLE
                mBrightnessBlock.setVisibility(View.VISIBLE)
                // The loaded level also becomes the restore point for the zero guard.
                mBrightnessSeek?.progress = mTagData!!.dimmer.toInt() //Brightness regulator
                mBrightnessSeekLastPos = mBrightnessSeek!!.progress
            }
            "switch" -> {}
            "hue" -> {
                mSelectBarBlock!!.setVisibility(View.VISIBLE)
                mGlobalControlBlock.visibility = View.VISIBLE
                mHueBrightBlock.visibility = View.VISIBLE // hue dimmer
                mHueBlock.visibility = View.VISIBLE
                // The label is set here too, because the listener only runs if the progress
                // actually changes.
                mHueBrightSeek?.progress = mTagData!!.hue_bright.toInt() //Brightness regulator Initial
                mHueBrightTextView?.setText("${mHueBrightSeek!!.progress * 10}%")
                mHueBrightnessLastPos = mHueBrightSeek!!.progress // hue dimmer
            }
            "radiator" -> {
                mGlobalControlBlock.visibility = View.VISIBLE
                mRadiatorBlock.visibility = View.VISIBLE
                // The stored radiator value selects the spinner entry that holds the same value.
                val value = mTagData!!.radiator.toInt()
                val position = mRadiatorHeatAdapter.getItemPosition(value)
                mRadiatorHeatSpinner.setSelection(position)
            }
            "thermostat" -> {
                mGlobalControlBlock.visibility = View.VISIBLE
                mThermoModeBlock.visibility = View.VISIBLE
                mThermoCoolBlock.visibility = View.VISIBLE
                mThermoHeatBlock.visibility = View.VISIBLE
                // The mode spinner is set from the tag first, so updateSetpointUi picks blocks and
                // values for the stored mode.
                updateCurrentMode()
                updateSetpointUi()
            }
        }


        // Handed to DevicesCenter in onResume. On a successful update it refreshes the empty-state
        // view and reloads this group's devices into the adapter; failures and control-only
        // updates are ignored.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                val devices = DevicesCenter.getInstace().getDevicesByGroupID(mGroup.mId)
                mAdapter!!.setDevices(devices)
                mAdapter!!.notifyDataSetChanged()
            }

            override fun onDataUpdatedSuccessfulForControl() {}
            override fun onDataUpdatedFailed() {}
        }

        val groupType = mGroup!!.mType
        // The first list is what DevicesCenter holds for this group id when the view is created.
        val devices = DevicesCenter.getInstace().getDevicesByGroupID(mGroup.mId)
        mAdapter = ListAdapter(groupType, devices, this)
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView.setLayoutManager(LinearLayoutManager(activity))
        mRecyclerView.setAdapter(mAdapter)
        return view
    }

    /***
     * Load tag preference from db
     */
    private fun initTagData() {
        // Looks up the tag by mac id, user id and group id. When none exists, a new TagGroup with
        // those keys is created and added to the database, so mTagData is non-null afterwards and
        // the same row is found next time.
        val macID = GlobalInfo.sMacID
        val userID = GlobalInfo.sUserID
        val groupID = mGroup!!.mId
        mTagData = mTagDB.getTag(macID, userID, groupID)
        if (mTagData == null) {
            mTagData = TagGroup(macID, userID, mGroup.mId)
            mTagDB.addTag(mTagData!!)
        }
    }

    /**
     * Both device actions open an activity built for this group; when the user comes back,
     * onResume requests fresh data, which refreshes the list.
     */
    private fun addDevice() {
        val intent = GroupAddDeviceActivity.newIntent(context, mGroup)
        startNewActivity(false, intent)
    }

    private fun deleteDevice() {
        val intent = GroupDeleteDeviceActivity.newIntent(context, mGroup)
        startNewActivity(false, intent)
    }

    /**
     * When the fragment is destroyed, every plain file in the app's external pictures directory is
     * deleted and logged; subdirectories are kept.
     */
    override fun onDestroy() {
        super.onDestroy()

        // clean temp photo file
        val outputDir = context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        outputDir.let {
            val files = it.listFiles()

            LogUtils.d("homeapp.log", "temp photo files in ${it.absolutePath} count = ${files.size}")

            files.forEach {
                if (!it.isDirectory) {
                    it.delete()
                    LogUtils.d("homeapp.log", "clean temp photo file ${it.absolutePath}")
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Rows are redrawn from the current list first, then DevicesCenter is asked for fresh data
        // using the listener set in onCreateView; nothing is requested while that listener is
        // null.
        mAdapter!!.notifyDataSetChanged()

        mDevicesCenterListener?.let { listener ->
            DevicesCenter.getInstace()
                    .requestDataUpdate(null, this, listener, false)
        }
    }

    /**
     * Holds a row's views, found once when the row is created.
     */
    private inner class ListRowViewHolder(var mRoot: View) : RecyclerView.ViewHolder(mRoot) {
        var mNameTextView: TextView
        var mIcon: ImageView
        var mAreaTypeTextView: TextView
        var mDeviceType: TextView
        var mDimmerIconBase: ImageView
        var mIconHueColor: ImageView

        init {
            mDimmerIconBase = mRoot.findViewById(R.id.dimmer_icon_base_image_view)
            mNameTextView = mRoot.findViewById(R.id.name_text_view)
            mAreaTypeTextView = mRoot.findViewById(R.id.area_type_text_view)
            mIcon = mRoot.findViewById(R.id.icon_image_view)
            mDeviceType = mRoot.findViewById(R.id.device_type_text_view)

            mIconHueColor = mRoot.findViewById(R.id.shape_hue_status)
        }
    }

    /**
     * Binds one row per device, with mType, the group type, deciding the extra styling a row gets.
     * setDevices only swaps the list, so callers must notify the adapter afterwards, as the data
     * listener does.
     */
    private inner class ListAdapter(type: String, devices: ArrayList<Device>, fragment: CommandFragment) : RecyclerView.Adapter<ListRowViewHolder>() {
        private var mType = type
        private var mDevices = devices

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListRowViewHolder {
            val inflater = LayoutInflater.from(activity)
            val view = inflater.inflate(R.layout.device_list_row, parent, false)
            return ListRowViewHolder(view)
        }

        /**
         * Rows are recycled, so the icon alpha and the dimmer base alpha are reset on every bind
         * before any type-specific styling.
         */
        override fun onBindViewHolder(holder: ListRowViewHolder, position: Int) {
            val device = mDevices[position]
            val deviceName = UIHelper.getDeviceNameOrZone(device)
            holder.mNameTextView.text = deviceName

            val areaName = UIHelper.getAreaName(device)
            holder.mAreaTypeTextView.text = areaName

            val deviceType = UIHelper.getDeviceTypeString(device)
            holder.mDeviceType.text = deviceType

            var deviceIconDrawableID: Int
            // The types device_type.dio52_do and device_type.dio52_di get fixed icons; every other
            // type goes through UIHelper.mapTypeToDeviceIconResourceID.
            when (device.type){
                "device_type.dio52_do" -> deviceIconDrawableID = R.drawable.device_dio52_do_m2
                "device_type.dio52_di" -> deviceIconDrawableID = R.drawable.device_dio52_di_m2
                else -> {
                    deviceIconDrawableID = UIHelper.mapTypeToDeviceIconResourceID(device)
                }
            }

            holder.mIcon.setImageResource(deviceIconDrawableID)
            holder.mIcon.alpha = 1f

            holder.mDimmerIconBase.alpha = 0f

            when (mType) {
                "dimmer" -> {
                    // In dimmer groups only hue devices get the hue base image and the default hue
                    // color on their status shape.
                    if(device.type == "device_type.hue"){
                        holder.mDimmerIconBase.setImageResource(R.drawable.device_h_u_e)
                        val hue_default_corlor = holder.mIconHueColor.background as GradientDrawable
                        hue_default_corlor.setColor(ContextCompat.getColor(requireContext(), R.color.hue_default_corlor))
                    }
                }
                "hue" -> {
                    val hue_default_corlor = holder.mIconHueColor.background as GradientDrawable
                    hue_default_corlor.setColor(ContextCompat.getColor(requireContext(), R.color.hue_default_corlor))
                }
                "shutter" -> {
                    // The shutter icon follows the device's dim level in bands of 20. 0 uses
                    // shutter_5, 1 to 20 uses shutter_4, and so on down to 81 to 100, which uses
                    // shutter_0; 35, for example, falls in 21 to 40 and shows shutter_3. A level
                    // outside 0 to 100 keeps the icon set above.
                    val dimlevel = Integer.valueOf(device.statusDimLevel)
                    if (dimlevel == 0) holder.mIcon.setImageResource(R.drawable.device_shutter_5) // _shutter_5
                    else if (1 <= dimlevel && 20 >= dimlevel) holder.mIcon.setImageResource(R.drawable.device_shutter_4) // _shutter_4
                    else if (21 <= dimlevel && 40 >= dimlevel) holder.mIcon.setImageResource(R.drawable.device_shutter_3) // _shutter_3
                    else if (41 <= dimlevel && 60 >= dimlevel) holder.mIcon.setImageResource(R.drawable.device_shutter_2) // _shutter_2
                    else if (61 <= dimlevel && 80 >= dimlevel) holder.mIcon.setImageResource(R.drawable.device_shutter_1) // _shutter_1
                    else if (81 <= dimlevel && 100 >= dimlevel) holder.mIcon.setImageResource(R.drawable.device_shutter_0) // _shutter_0
                }
            }
        }

        override fun getItemCount(): Int {
            return mDevices.size
        }

        fun setDevices(devices: ArrayList<Device>) {
            mDevices = devices
        }

        /**
         * Sets the title on the host activity's support action bar when it has one.
         */
        private fun updateToolbarTitle(resId: Int) {
            val activity = activity as AppCompatActivity?
            val toolbar = activity!!.supportActionBar
            toolbar?.setTitle(resId)
        }
    }

    /**
     * Shows the list when the group has at least one device and the empty-state text otherwise. It
     * queries DevicesCenter again rather than reading the adapter's list.
     */
    private fun checkEmptyList() {
        val devices = DevicesCenter.getInstace().getDevicesByGroupID(mGroup!!.mId)
        if (devices.size > 0) {
            mRecyclerView.visibility = View.VISIBLE
            mListEmptyView.visibility = View.GONE
        } else {
            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the zero-level message, whose cancel action puts the bar for this group type back to
     * its last non-zero position and re-enables it. Other group types have no bar to restore.
     */
    private fun showInvalidRequesDialog() {
        val cancelOnClickListener: () -> Unit = {
            when(mGroup!!.mType){
                "dimmer" -> {
                    mBrightnessSeek!!.progress = mBrightnessSeekLastPos // dim level of dimmer cannot be 0
                    mBrightnessSeek!!.isEnabled = true
                }
                "hue" -> {
                    mHueBrightSeek!!.progress = mHueBrightnessLastPos  // Brightness of dimmer can not be 0
                    mHueBrightSeek!!.isEnabled = true
                }
            }
        }
        DialogUtils.showCommonDialog(context, null, null, null,
            getString(R.string.v2_mg_dim_leve_cannot_be_zero), cancelOnClickListener)
    }

    /**
     * Holds the fragment weakly so a pending Volley request does not keep it alive. On a response
     * it logs the body decoded as UTF-8 and clears the sent dialog only while the fragment is
     * still added.
     */
    private class AUTH_MOBILE_TOKENResponseListener(fragment: GroupDetailFragment) : Response.Listener<NetworkResponse> {
        private val mFragmentWeakReference: WeakReference<GroupDetailFragment>

        init {
            mFragmentWeakReference = WeakReference(fragment)
        }

        override fun onResponse(response: NetworkResponse) {
            val jsonString = String(response.data)
            LogUtils.d("homeapp.log", jsonString)

            val fragment = mFragmentWeakReference.get()
            if (null != fragment && fragment.isAdded) {
                fragment.clearCommandSentDialog()
            }
        }
    }

    /**
     * Uses the same weak-reference guard. On failure it clears the dialog and passes the error to
     * VolleyClient.handleVolleyClientError with HomePortalCommands.ROOM_IMAGE.
     */
    private class AUTH_MOBILE_TOKENErrorListener(fragment: GroupDetailFragment) : Response.ErrorListener {
        private val mFragmentWeakReference: WeakReference<GroupDetailFragment>

        init {
            mFragmentWeakReference = WeakReference(fragment)
        }

        override fun onErrorResponse(error: VolleyError) {
            val fragment = mFragmentWeakReference.get()
            if (null != fragment && fragment.isAdded) {
                fragment.clearCommandSentDialog()
                VolleyClient.handleVolleyClientError(HomePortalCommands.ROOM_IMAGE, error)
            }
        }
    }

    /**
     * Each mode carries the int stored in the tag. toString gives the localized label that the
     * spinner shows and getThermoModeByOption matches against, so the four labels must be
     * distinct.
     */
    enum class ThermoMode(val mode: Int) {
        Auto(GroupDetailFragment.THERMOSTAT_MODE_AUTO),
        Cool(GroupDetailFragment.THERMOSTAT_MODE_COOL),
        Heat(GroupDetailFragment.THERMOSTAT_MODE_HEAT),
        Away(GroupDetailFragment.THERMOSTAT_MODE_AWAY);

        override fun toString(): String {
            return when (this) {
                Auto -> UIHelper.getResString(R.string.v2_ha_thermostat_auto)
                Cool -> UIHelper.getResString(R.string.v2_ha_thermostat_cool)
                Heat -> UIHelper.getResString(R.string.v2_ha_thermostat_heat)
                Away -> UIHelper.getResString(R.string.v2_ha_thermostat_away)
            }
        }
    }

    companion object {
        private const val ARG_GROUP = "group"

        /**
         * The group also goes into the arguments, where onCreateView reads it, so a fragment the
         * system recreates has it too.
         */
        fun newInstance(group: Group): GroupDetailFragment {
            val fragment = GroupDetailFragment()
            fragment.mGroup = group
            fragment.arguments = Bundle().apply { putSerializable(ARG_GROUP, group) }
            return fragment
        }

        /**
         * Mode ints written to thermostat_mode as strings and matched by getThermoModeByMode; the
         * ThermoMode entries reuse them.
         */
        val THERMOSTAT_MODE_AUTO = 0
        val THERMOSTAT_MODE_COOL = 1
        val THERMOSTAT_MODE_HEAT = 2
        val THERMOSTAT_MODE_AWAY = 3
    }
}
