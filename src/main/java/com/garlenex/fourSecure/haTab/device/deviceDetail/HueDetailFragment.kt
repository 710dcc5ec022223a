/*
 * Shows a detail screen for a color-capable light, where the user picks a color from a color
 * wheel, a white from a whites picker, or one of nine preset buttons, and sends it to the panel as
 * a PANEL_DEVICE_CONTROL command. Device status comes from DevicesCenter and from websocket
 * DEVICE_STATUS pushes through one shared listener, which repaints the current-color swatch and
 * switches between the power-off and detail views. Three tab labels choose the visible picker
 * panel, and each switch clears the pending color, so Apply stays dimmed until a new pick. Pickers
 * and presets write the pending color, and for whites its RGB, into fields that changeSetting
 * reads. Apply sends either a color temperature or a hue and saturation on a 0..254 scale, updates
 * the cached Device before the reply arrives, and reloads that device's status if the request
 * fails.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.helpers.toCheckEnable
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.Device
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.websocket.WebsocketReceiver
import com.skydoves.colorpickerpreference.ColorEnvelope
import com.skydoves.colorpickerpreference.ColorListener
import com.skydoves.colorpickerpreference.ColorPickerView
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * mDevicesCenterListener and sendRESTCommand are inherited. The one listener assigned in
 * onCreateView is used by the first data request, by the websocket registration in onResume and by
 * the error listener's reload, so all three feed the same swatch and power-block update.
 */
class HueDetailFragment : PollingCommandFragment() {

    // Properties
    private lateinit var mColorPickerView: ColorPickerView
    private lateinit var mWhitesPickerView: ColorPickerView
    /**
     * The preset, color and whites blocks are the three alternative panels that updateColorPicker
     * switches between. The actual-color block is hidden in every branch there.
     */
    private lateinit var mColorPresetBlock: View
    private lateinit var mColorPickerBlock: View
    private lateinit var mWhitesPickerBlock: View
    private lateinit var mActualColorBlock: View
    private lateinit var mSelectBarBlock: ViewGroup
    private lateinit var mApplyButton: Button
    /**
     * The power-off and device-detail blocks are toggled as a pair by checkDevicePower, so exactly
     * one of them is visible after each status update.
     */
    private lateinit var mPowerOffBlock: View
    private lateinit var mDeviceDetailBlock: View
    private var mActualColor: View? = null

    private var mColorTextview: TextView? = null
    private var mWhitesTextview: TextView? = null
    private var mPresetTextview: TextView? = null
    /**
     * Holds whichever of the three tab labels was clicked last. updateColorPicker and
     * changeSetting compare it with these fields to pick the panel and the kind of command.
     */
    private var mCurrentSelected: TextView? = null

    private var mSelectorColor: GradientDrawable? = null
    /**
     * This is the background of the light_color view, shared by the presets, both pickers and the
     * status listener, so whichever of them writes last decides the swatch color.
     */
    private var currentColorDrawable: GradientDrawable? = null

    private var mDeviceID: String? = null
    private var mDevice: Device? = null

    /**
     * This is the pending color to apply, where 0 means nothing is picked. Zero keeps Apply dimmed
     * and makes its click do nothing. Colors are ARGB ints, so opaque black is still nonzero and
     * counts as a pick.
     */
    private var mLastColor: Int = 0
    /**
     * Holds the red, green and blue of the last white choice. Only the temperature branch of
     * changeSetting reads it, and only the whites picker and presets 8 and 9 write it, so a pick
     * of presets 1 to 7 leaves the previous values in place.
     */
    private var mLastColorRGB: IntArray = IntArray(3)
    private var mFirstTouch: Boolean = false
    private lateinit var mLastPoint: Point
    /**
     * Rebuilt on each changeSetting call and passed as extra request fields.
     */
    private var mParams: HashMap<String, Any>? = null

    private lateinit var mPresetColor1 : Button;
    private lateinit var mPresetColor2 : Button;
    private lateinit var mPresetColor3 : Button;
    private lateinit var mPresetColor4 : Button;
    private lateinit var mPresetColor5 : Button;
    private lateinit var mPresetColor6 : Button;
    private lateinit var mPresetColor7 : Button;
    private lateinit var mPresetColor8 : Button;
    private lateinit var mPresetColor9 : Button;

    /**
     * All nine preset buttons share this listener and are told apart by view id. Each case marks
     * its button, paints the swatch and stores the color as the pending value.
     */
    private val presetColorBtnListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v!!.id) {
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
                R.id.color_preset_8 -> {
                    updatePresetColorChecked(mPresetColor8)
                    currentColorDrawable!!.setColor(Color.parseColor("#fcecdc"))
                    mLastColor = Color.parseColor("#fcecdc")
                    // changeSetting sends presets 8 and 9 as a temperature and reads RGB rather
                    // than mLastColor there, so only these two cases fill mLastColorRGB.
                    mLastColorRGB[0] = Color.red(mLastColor)
                    mLastColorRGB[1] = Color.green(mLastColor)
                    mLastColorRGB[2] = Color.blue(mLastColor)
                }
                R.id.color_preset_9 -> {
                    updatePresetColorChecked(mPresetColor9)
                    currentColorDrawable!!.setColor(Color.parseColor("#f1a253"))
                    mLastColor = Color.parseColor("#f1a253")
                    mLastColorRGB[0] = Color.red(mLastColor)
                    mLastColorRGB[1] = Color.green(mLastColor)
                    mLastColorRGB[2] = Color.blue(mLastColor)
                }
            }
            // Each preset string parses to an opaque, and so nonzero, color, so a handled click
            // always brightens Apply. An unmatched id leaves mLastColor unchanged.
            if (mLastColor != 0) {
                val alpha: Drawable = mApplyButton.background
                alpha.alpha = 255
            }
        }
    }

    companion object {

        // hue gradient colors, from red around the color wheel back to red
        val MGRADIENT_COLORS = intArrayOf(
            Color.RED,
            Color.YELLOW,
            Color.GREEN,
            Color.CYAN,
            Color.BLUE,
            Color.MAGENTA,
            Color.RED
        )

        /**
         * The device id is kept in a field and also in the arguments Bundle.
         */
        fun newInstance(deviceID: String): HueDetailFragment {
            // The "deviceID" key must match the one onCreateView reads back when the field is
            // empty.
            val hueDetailFragment = HueDetailFragment()
            hueDetailFragment.mDeviceID = deviceID
            val args = Bundle()
            args.putString("deviceID", deviceID)
            hueDetailFragment.arguments = args
            return hueDetailFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // mDeviceID is set through newInstance and restored from the arguments after recreation.
        if (mDeviceID == null) mDeviceID = arguments?.getString("deviceID")
        // The listener below repeats this lookup on each successful update, so mDevice follows the
        // latest cached entry.
        mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                // If the id is not found, mDevice becomes null and the !! reads below throw.
                mDevice = DevicesCenter.getInstace().getDeviceBySID(mDeviceID)
                // Device status stores hue and saturation on a 0..254 scale, so both are rescaled
                // for HSV: hue 127 gives 127/254*360 = 180 degrees and saturation 127 gives 0.5.
                // The dim level is a 0..100 percentage (as scenes show it) and is rescaled to 0..1 as the
                // HSV value.
                val color = floatArrayOf((mDevice!!.statusHue.toFloat() / 254 * 360), (mDevice!!.statusSaturation.toFloat() / 254), (mDevice!!.statusDimLevel.toFloat() / 100))
                val tmpColor = Color.HSVToColor(color)
                // currentColorDrawable is only assigned further down in onCreateView, so this line
                // relies on it being set by the time the callback runs.
                currentColorDrawable!!.setColor(tmpColor)
                checkDevicePower(mDevice!!)
            }

            override fun onDataUpdatedFailed()  {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }
        // The initial request passes a null parameter object and true. The reload in the error
        // listener passes the device id and false.
        DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, true)

        val rootView = inflater.inflate(R.layout.fragment_hue_detail, container, false)

        mColorPickerView = rootView.findViewById(R.id.colorPickerView) as ColorPickerView
        mWhitesPickerView = rootView.findViewById(R.id.whitesPickerView) as ColorPickerView

        mColorTextview = rootView.findViewById(R.id.color_text_view) as TextView
        mWhitesTextview = rootView.findViewById(R.id.whites_text_view) as TextView
        mPresetTextview = rootView.findViewById(R.id.preset_text_view) as TextView

        mColorPresetBlock = rootView.findViewById(R.id.preset_block)
        mColorPickerBlock = rootView.findViewById(R.id.color_block)
        mWhitesPickerBlock = rootView.findViewById(R.id.whites_block)
        mActualColorBlock = rootView.findViewById(R.id.actualcolor_block)
        mSelectBarBlock = rootView.findViewById(R.id.selector_block) as ViewGroup
        mPowerOffBlock = rootView.findViewById(R.id.power_off_block)
        mDeviceDetailBlock = rootView.findViewById(R.id.device_detail_blcok)
        mApplyButton = rootView.findViewById(R.id.apply_button) as Button
        mActualColor = rootView.findViewById(R.id.light_color)

        // An alpha of 125 out of 255 renders Apply half transparent as its disabled look. The
        // pickers and presets raise it to 255 once mLastColor is nonzero.
        mApplyButton!!.background.alpha = 125
        mApplyButton!!.setOnClickListener { view ->
            if (mLastColor != 0) {
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.apply_btn))
                changeSetting()
            }
        }

        // Casts the swatch background to GradientDrawable. A background of another type makes this
        // cast throw, and a missing light_color view leaves the field null.
        currentColorDrawable = (if (mActualColor != null) {mActualColor!!.background} else {null}) as GradientDrawable?

        initColorPicker()
        // initSelectorBar must run before setDefaultSelection, because the default choice is a
        // performClick on a tab whose listener is installed here. That click runs
        // updateColorPicker, which touches the picker views and Apply.
        initSelectorBar()
        initPresetColor(rootView)
        setDefaultSelection(mSelectBarBlock)

        return rootView
    }

    /**
     * Binds the nine preset buttons to the shared listener. Their ids must match the cases in
     * presetColorBtnListener's when.
     */
    private fun initPresetColor(view: View) {
        mPresetColor1 = view.findViewById(R.id.color_preset_1);
        mPresetColor2 = view.findViewById(R.id.color_preset_2);
        mPresetColor3 = view.findViewById(R.id.color_preset_3);
        mPresetColor4 = view.findViewById(R.id.color_preset_4);
        mPresetColor5 = view.findViewById(R.id.color_preset_5);
        mPresetColor6 = view.findViewById(R.id.color_preset_6);
        mPresetColor7 = view.findViewById(R.id.color_preset_7);
        mPresetColor8 = view.findViewById(R.id.color_preset_8);
        mPresetColor9 = view.findViewById(R.id.color_preset_9);
        mPresetColor1.setOnClickListener(presetColorBtnListener);
        mPresetColor2.setOnClickListener(presetColorBtnListener);
        mPresetColor3.setOnClickListener(presetColorBtnListener);
        mPresetColor4.setOnClickListener(presetColorBtnListener);
        mPresetColor5.setOnClickListener(presetColorBtnListener);
        mPresetColor6.setOnClickListener(presetColorBtnListener);
        mPresetColor7.setOnClickListener(presetColorBtnListener);
        mPresetColor8.setOnClickListener(presetColorBtnListener);
        mPresetColor9.setOnClickListener(presetColorBtnListener);
    }

    /**
     * Clears all nine buttons, then selects the one equal to view. A view that matches none leaves
     * all of them cleared. The selected flag on buttons 8 and 9 is what changeSetting checks.
     */
    private fun updatePresetColorChecked(view: View?) {
        mPresetColor1.setSelected(false)
        mPresetColor2.setSelected(false)
        mPresetColor3.setSelected(false)
        mPresetColor4.setSelected(false)
        mPresetColor5.setSelected(false)
        mPresetColor6.setSelected(false)
        mPresetColor7.setSelected(false)
        mPresetColor8.setSelected(false)
        mPresetColor9.setSelected(false)

        when {
            view == mPresetColor1 -> {mPresetColor1.setSelected(true)}
            view == mPresetColor2 -> {mPresetColor2.setSelected(true)}
            view == mPresetColor3 -> {mPresetColor3.setSelected(true)}
            view == mPresetColor4 -> {mPresetColor4.setSelected(true)}
            view == mPresetColor5 -> {mPresetColor5.setSelected(true)}
            view == mPresetColor6 -> {mPresetColor6.setSelected(true)}
            view == mPresetColor7 -> {mPresetColor7.setSelected(true)}
            view == mPresetColor8 -> {mPresetColor8.setSelected(true)}
            view == mPresetColor9 -> {mPresetColor9.setSelected(true)}
        }
    }



    /**
     * Hides the tabs the device cannot use: color and presets follow hueSaturation, and whites
     * follows colorTemperature. With no cached device, the tabs keep their layout visibility. Each
     * tab's listener marks only itself selected, records itself in mCurrentSelected and refreshes
     * the panels.
     */
    private fun initSelectorBar() {
        if (mDevice != null) {
            if (mDevice!!.hueSaturation.toCheckEnable()) {
                mColorTextview!!.visibility = View.VISIBLE;
                mPresetTextview!!.visibility = View.VISIBLE;
            } else {
                mColorTextview!!.visibility = View.GONE;
                mPresetTextview!!.visibility = View.GONE;
            }
            if (!mDevice!!.colorTemperature.toCheckEnable()) {
                mWhitesTextview!!.visibility = View.GONE;
            } else {
                mWhitesTextview!!.visibility = View.VISIBLE;
            }
        }
        mColorTextview!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mColorTextview!!.setSelected(true)
                mWhitesTextview!!.setSelected(false)
                mPresetTextview!!.setSelected(false)
                mCurrentSelected = mColorTextview
                updateColorPicker()
            }
        })
        mWhitesTextview!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mColorTextview!!.setSelected(false)
                mWhitesTextview!!.setSelected(true)
                mPresetTextview!!.setSelected(false)
                mCurrentSelected = mWhitesTextview
                updateColorPicker()
            }
        })
        mPresetTextview!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                mColorTextview!!.setSelected(false)
                mWhitesTextview!!.setSelected(false)
                mPresetTextview!!.setSelected(true)
                mCurrentSelected = mPresetTextview
                updateColorPicker()
            }
        })
    }

    /**
     * Clicks the first visible child of the selector bar, so the opening tab follows layout order
     * after hiding by device capability. If no child is visible, nothing is clicked and no panel
     * is shown by code.
     */
    private fun setDefaultSelection(selector: ViewGroup) {
        val totalItems = selector.childCount
        for (i in 0..totalItems - 1) {
            val selectorItemView = selector.getChildAt(i) as View
            if (selectorItemView.visibility == View.VISIBLE) {
                selectorItemView.performClick()
                break
            }
        }
    }

    /**
     * Shows the panel for the current tab and clears the pending color, so after any tab switch
     * Apply needs a fresh pick. For the two pickers it also moves the selector to the center and
     * gives it a drawable with color 0 and alpha 0, which is invisible.
     */
    private fun updateColorPicker() {
        if (mCurrentSelected == mColorTextview) {
            mColorPickerBlock.visibility = View.VISIBLE
            mColorPresetBlock.visibility = View.GONE
            mWhitesPickerBlock.visibility = View.GONE
            mActualColorBlock.visibility = View.GONE
            // The listeners in initColorPicker ignore a selection at the exact center point, so
            // this reset is not taken as a user pick.
            mColorPickerView.selectCenter()
            mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))

            mLastColor = 0
            mApplyButton!!.background.alpha = 125
        } else if (mCurrentSelected == mWhitesTextview) {
            mColorPickerBlock.visibility = View.GONE
            mColorPresetBlock.visibility = View.GONE
            mWhitesPickerBlock.visibility = View.VISIBLE
            mActualColorBlock.visibility = View.GONE
            mWhitesPickerView.selectCenter()
            mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(0, 0))

            mLastColor = 0
            mApplyButton!!.background.alpha = 125
        } else if (mCurrentSelected == mPresetTextview) {
            mColorPickerBlock.visibility = View.GONE
            mColorPresetBlock.visibility = View.VISIBLE
            mWhitesPickerBlock.visibility = View.GONE
            mActualColorBlock.visibility = View.GONE

            mLastColor = 0
            mApplyButton!!.background.alpha = 125
        }
    }

    /**
     * Both listeners treat the center of their view, computed from its measured size, as no
     * selection. Otherwise they paint the swatch, redraw the selector as an opaque dot of the
     * picked color and store the pick. The whites listener also keeps colorRGB for the temperature
     * path.
     */
    private fun initColorPicker() {
        mColorPickerView.setColorListener(object : ColorListener {
            override fun onColorSelected(envelope: ColorEnvelope) {
                // For example, a 600 by 400 view gives a default point of (300, 200), and any
                // other selected point counts as a pick.
                val defaultPoint = Point(mColorPickerView.measuredWidth / 2, mColorPickerView.measuredHeight / 2)
                if (currentColorDrawable != null && mColorPickerView.selectedPoint != defaultPoint) {
                    mFirstTouch = true
                    currentColorDrawable!!.setColor(envelope.color)
                    mColorPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, 255))
                    mLastPoint = mColorPickerView.selectedPoint

                    mLastColor = mColorPickerView.color

                    if (mLastColor != 0) {
                        mApplyButton!!.background.alpha = 255
                    }
                }
            }
        })
        mWhitesPickerView.setColorListener(object : ColorListener {
            override fun onColorSelected(envelope: ColorEnvelope) {
                val defaultPoint = Point(mWhitesPickerView.measuredWidth / 2, mWhitesPickerView.measuredHeight / 2)
                if (currentColorDrawable != null && mWhitesPickerView.selectedPoint != defaultPoint) {
                    mFirstTouch = true
                    currentColorDrawable!!.setColor(envelope.color)
                    mWhitesPickerView.setSelectorDrawable(reDrawColorPickerSelector(envelope.color, 255))
                    mLastPoint = mWhitesPickerView.selectedPoint

                    mLastColor = mWhitesPickerView.color
                    mLastColorRGB = mWhitesPickerView.colorRGB

                    if (mLastColor != 0) {
                        mApplyButton!!.background.alpha = 255
                    }
                }
            }
        })
    }

    /**
     * Builds a round selector 40 dp across with a 2 dp light stroke, converted with display
     * density. At density 2.0 that is 80 px with a 4 px stroke. Alpha applies to the whole
     * drawable, so alpha 0 hides both fill and stroke.
     */
    private fun reDrawColorPickerSelector(color: Int, alpha: Int): GradientDrawable {
        val selectorStrokeWidth = 2 * resources.displayMetrics.density
        val selectorSize = 40 * resources.displayMetrics.density

        val selectorStrokeColor = Color.parseColor("#eeeeee")
        val selector = GradientDrawable()
        selector.shape = GradientDrawable.OVAL
        selector.setColor(color)
        selector.setSize(selectorSize.toInt(), selectorSize.toInt())
        selector.setStroke(selectorStrokeWidth.toInt(), selectorStrokeColor)
        selector.alpha = alpha
        return selector
    }

    /**
     * Registers the shared status listener for websocket DEVICE_STATUS pushes while the screen is
     * visible, keyed by class name. onPause removes the same key, so the two calls must stay
     * paired.
     */
    override fun onResume() {
        super.onResume()
        WebsocketReceiver.getInstance().setOnDataChangeListener("DEVICE_STATUS",
            this.javaClass.toString(), mDevicesCenterListener)
    }

    override fun onPause() {
        super.onPause()
        mColorPickerView.clearSavedData()
        mWhitesPickerView.clearSavedData()
        WebsocketReceiver.getInstance().removeOnDataChangeListener("DEVICE_STATUS", this.javaClass.toString())
    }

    private class PANEL_DEVICE_CONTROLResponseListener (outerclass: CommandFragment, showProgressDialogOnRequestSend: Boolean) :
            VolleyResponseListener(outerclass, showProgressDialogOnRequestSend) {

        /**
         * Only checks the reply for a server error and shows its toast. changeSetting has already
         * updated the cached Device, so a successful reply needs no further local change.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            checkCommandResponseAndShowServerErrorToast(responseJsonObject)
        }
    }

    private class PANEL_DEVICE_CONTROLErrorListener(outerclass:CommandFragment, showProgressDialogOnRequestSend: Boolean,
                                                    requestCommandName: String) :
            VolleyErrorListener(outerclass, showProgressDialogOnRequestSend, requestCommandName){

        /**
         * On any request error, asks DevicesCenter to reload this device's status, so that the
         * values changeSetting wrote before the reply are replaced with server state. A timeout
         * also shows a dialog.
         */
        override fun onErrorExecute(error: VolleyError, referencedFragment: CommandFragment) {
            val v2Fragment = referencedFragment as HueDetailFragment

                var jsonObject: JSONObject? = JSONObject()
                try {
                    jsonObject!!.put("deviceId", v2Fragment.mDeviceID)
                } catch (e: JSONException) {
                    // If putting the id fails, the reload still goes out with the object as built
                    // so far.
                    Helper.logExecptionStackTrace(e)
                }

                DevicesCenter.getInstace().requestDataUpdate(jsonObject, referencedFragment, v2Fragment.mDevicesCenterListener!!, false)

            // Matches by the error's toString text, so only an error whose string is exactly the
            // Volley timeout class name shows the dialog.
            if (error.toString() == "com.android.volley.TimeoutError") {
                DialogUtils.showCommonDialog(v2Fragment.context, referencedFragment.getString(R.string.v2_mg_action_timeout))
            }
        }
    }

    /**
     * Chooses between a color-temperature command and a hue-saturation command and sends it with
     * request value "1". It then marks the cached Device as on and stores the sent values without
     * waiting for the reply. It does nothing when no device is cached.
     */
    private fun changeSetting() {

        if (mDevice != null) {
            // A temperature is sent from the whites tab, and from the preset tab only when preset
            // 8 or 9 is selected.
            if (mCurrentSelected == mWhitesTextview || (mCurrentSelected == mPresetTextview &&
                    (mPresetColor8.isSelected || mPresetColor9.isSelected))) {
                // The mod field is "0" when sXML_Version is 2 and "1" otherwise. The color branch
                // uses "2" in place of "1".
                val sxml_v = if (GlobalInfo.sXML_Version == 2) "0" else "1"
                val currentTemperature = UIHelper.testRGBtoTemp(mLastColorRGB[0], mLastColorRGB[1], mLastColorRGB[2])
                // Divides one million by the value from UIHelper.testRGBtoTemp and rounds the
                // result. For example, 4000 gives 250, and 6500 gives about 153.8, which is sent
                // as 154.
                var ctemp = Math.round(Math.pow(10.0, 6.0) / currentTemperature).toInt()


            mParams = HashMap<String, Any>()
            mParams!!["temperature"] = ctemp
            mParams!!["mod"] = sxml_v
            doDeviceControlRequest(mDevice!!, "1", mParams)
            mDevice!!.setSwitchedOn()
            mDevice!!.statusCtemp = ctemp.toString()
            } else {
                val hsv = FloatArray(3)
                // Converts the pending ARGB color to HSV and rescales hue and saturation to
                // 0..254. For example, Color.CYAN has hue 180, which becomes 127, and saturation
                // 1.0, which becomes 254.
                Color.colorToHSV(mLastColor, hsv)

                val hue = (hsv[0] / 360 * 254).toInt()
                val saturation = (hsv[1] * 254).toInt()
                val brightness = hsv[2]
                val sxml_v = if (GlobalInfo.sXML_Version == 2) "0" else "2"

                mParams = HashMap<String, Any>()

                mParams!!["saturation"] = saturation
                mParams!!["hue"] = hue
                mParams!!["mod"] = sxml_v

                doDeviceControlRequest(mDevice!!, "1", mParams)
                // The cache is updated before any reply arrives. The error listener's reload is
                // what replaces these values if the request fails.
                mDevice!!.setSwitchedOn()
                mDevice!!.statusSaturation = saturation.toString()
                mDevice!!.statusHue = hue.toString()
            }

        }

    }

    /**
     * Multiplies its input by 254/10 in float math and truncates, so 5 gives 127. Inputs above 10
     * go past 254, since nothing clamps them.
     */
    private fun mapProgressLevelToSaturationValue(desiredSaturation: Int): Int {
        var progressLevel: Int= (desiredSaturation / 10.0f * 254).toInt()

        LogUtils.d("climax.4secure", "map progressLevel from " + desiredSaturation + " to Saturation " + progressLevel)
        return progressLevel
    }

    /**
     * Sends a PANEL_DEVICE_CONTROL request for the device; any extra parameters
     * are merged into the request body.
     */
    private fun doDeviceControlRequest(device: Device, requestValue: String, moreParams: HashMap<String, Any>?) {
        // Builds the body from the device's area, zone, sid and type plus the request value, then
        // copies in every extra entry. An extra key equal to a base key replaces it, because
        // JSONObject.put overwrites.
        var paramsJsonObj: JSONObject? = JSONObject()

        try {
            paramsJsonObj!!.put("area", device.area.toInt())
            paramsJsonObj!!.put("zone", device.zone.toInt())
            paramsJsonObj!!.put("device_sid", device.sid)
            paramsJsonObj!!.put("device_type", device!!.type)
            paramsJsonObj!!.put("request_value", requestValue)

            if (moreParams != null) {
                val iter = moreParams.keys
                for (key in iter) {
                    paramsJsonObj!!.put(key, moreParams.get(key))
                }
            }

        } catch (e: JSONException) {
            LogUtils.d("climax.4secure", e.message!!)
        }

        // If building the body failed part way, the partial object is still sent. Both listeners
        // are created with this fragment so their callbacks can reach it.
        sendRESTCommand(HomePortalCommands.PANEL_DEVICE_CONTROL, GlobalInfo.sToken, paramsJsonObj!!,
                PANEL_DEVICE_CONTROLResponseListener(this, true),
                PANEL_DEVICE_CONTROLErrorListener(this, true, HomePortalCommands.PANEL_DEVICE_CONTROL), true, null)
    }



    /**
     * Scales 0..1535 down to 0..254 with integer division, so 768 gives 195072 / 1535 = 127.
     * Anything above 1535 is clamped to 254, while negative inputs are not clamped.
     */
    private fun mapProgressToHueValue(value: Int): Int {
        val input = 1535
        val result = value * 254 / input
        return if (result > 254) 254 else result
    }

    /**
     * Called from the status listener on each successful update, so a power change pushed over the
     * websocket also swaps the panels.
     */
    private fun checkDevicePower(device: Device) {
        if (device!!.isSwitchedOn) {
            mDeviceDetailBlock.visibility = View.VISIBLE
            mPowerOffBlock.visibility = View.GONE
        } else {
            mDeviceDetailBlock.visibility = View.GONE
            mPowerOffBlock.visibility = View.VISIBLE
        }
    }

    private fun updateActualColor() {
    }
}
