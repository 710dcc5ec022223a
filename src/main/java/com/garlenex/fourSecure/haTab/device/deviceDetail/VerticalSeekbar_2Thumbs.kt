/*
 * Draws a vertical track with up to two circular thumbs and maps each thumb's value linearly
 * between the padded track ends, with `maxValue` at the top. Each thumb keeps its state in
 * two-slot arrays for value, label and visibility, where slot 0 is the upper thumb and slot 1 the
 * lower one. The setters clamp values into the range and call `invalidate`. `onTouchEvent` runs a
 * drag in three stages. `ACTION_DOWN` picks the nearest shown thumb within two radii,
 * `ACTION_MOVE` turns the finger's y into that thumb's value, and `ACTION_UP` or `ACTION_CANCEL`
 * releases it. Each stage reports the thumb index and value to the listener.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.UIHelper

/**
 * A vertical slider with two thumbs (index 0 the upper one, 1 the lower one) over the range
 * minValue..maxValue (top = maxValue). Used by the slider versions of the thermostat and radiator
 * screens for cool/heat setpoints; each thumb shows its own text and may be hidden.
 */
class VerticalSeekbar_2Thumbs(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    interface OnDoubleThumbActionInterface {
        fun OnThumbDown(thumbIndex: Int, thumbValue: Float)
        fun OnThumbMove(thumbIndex: Int, thumbValue: Float)
        fun OnThumbUp(thumbIndex: Int, thumbValue: Float)
    }

    private var mMinValue = 0f
    private var mMaxValue = 100f
    /**
     * With the default range, these start values put the upper thumb at the top (100) and the
     * lower thumb at the bottom (0).
     */
    private val mValues = floatArrayOf(100f, 0f)
    private val mStrings = arrayOf("", "")
    private val mShow = booleanArrayOf(true, true)
    /**
     * -1 means no drag is in progress; move and up events are then refused.
     */
    private var mTouchedThumb = -1
    private var mListener: OnDoubleThumbActionInterface? = null
    /**
     * The radius also insets both track ends, so a thumb at either limit is drawn whole inside the
     * padding.
     */
    private val mThumbRadius = UIHelper.mapDPToPixel(16, context)

    private val mTrackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.radiator_slider_background)
        strokeWidth = UIHelper.mapDPToPixel(4, context)
    }
    private val mThumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.thermostat_mode_heat)
    }
    private val mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.generalTextColor)
        textSize = UIHelper.mapSPToPixel(14, context)
    }

    fun setMinValue(value: Int) { mMinValue = value.toFloat(); invalidate() }
    fun setMaxValue(value: Int) { mMaxValue = value.toFloat(); invalidate() }
    fun setThumbTextSize(size: Float) { mTextPaint.textSize = size; invalidate() }
    fun setShowUpperThumb(show: Boolean) { mShow[0] = show; invalidate() }
    fun setShowLowerThumb(show: Boolean) { mShow[1] = show; invalidate() }
    fun setUpperThumbValue(value: Float) { mValues[0] = clamp(value); invalidate() }
    fun setLowerThumbValue(value: Float) { mValues[1] = clamp(value); invalidate() }
    fun getUpperThumbValue(): Float = mValues[0]
    fun getLowerThumbValue(): Float = mValues[1]
    fun setUpperThumbString(text: String) { mStrings[0] = text; invalidate() }
    fun setLowerThumbString(text: String) { mStrings[1] = text; invalidate() }
    fun setOnThumbActionListener(listener: OnDoubleThumbActionInterface) { mListener = listener }

    /**
     * The bounds are ordered with `minOf` and `maxOf` because `coerceIn` throws when its lower
     * bound exceeds its upper bound, which happens if min is set above max.
     */
    private fun clamp(value: Float): Float = value.coerceIn(minOf(mMinValue, mMaxValue), maxOf(mMinValue, mMaxValue))

    private fun top(): Float = paddingTop + mThumbRadius
    private fun bottom(): Float = height - paddingBottom - mThumbRadius

    private fun valueToY(value: Float): Float {
        // Worked example with range 0..100, top 16 and bottom 216: value 25 gives y = 216 - 25/100
        // * 200 = 166. When min equals max, the range falls back to 1 to avoid dividing by zero,
        // and the clamped value then sits at the bottom.
        val range = if (mMaxValue == mMinValue) 1f else mMaxValue - mMinValue
        return bottom() - (value - mMinValue) / range * (bottom() - top())
    }

    private fun yToValue(y: Float): Float {
        val span = bottom() - top()
        // Before layout the height can leave no span; every y then maps to `minValue`.
        val fraction = if (span <= 0f) 0f else (bottom() - y) / span
        // This is the inverse of `valueToY`: with the same numbers, y 166 gives (216 - 166)/200 =
        // 0.25, so the value is 25. Clamping stops the value at the limits when the finger goes
        // past the track ends.
        return clamp(mMinValue + fraction * (mMaxValue - mMinValue))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val x = width / 2f
        canvas.drawLine(x, top(), x, bottom(), mTrackPaint)
        for (i in 0..1) {
            if (!mShow[i]) continue
            val y = valueToY(mValues[i])
            canvas.drawCircle(x, y, mThumbRadius, mThumbPaint)
            // The label starts 1.5 radii right of the thumb centre, and its baseline is lowered by
            // a third of the text size so the text sits about level with the thumb.
            canvas.drawText(mStrings[i], x + mThumbRadius * 1.5f, y + mTextPaint.textSize / 3, mTextPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Worked example with thumbs at y 66 and 166 and radius 16: a touch at y 100 is
            // nearest thumb 0 (distance 34), but 34 exceeds the 32 px reach, so no thumb is taken.
            MotionEvent.ACTION_DOWN -> {
                // The nearest shown thumb within reach is taken.
                mTouchedThumb = (0..1).filter { mShow[it] }
                    .minByOrNull { Math.abs(valueToY(mValues[it]) - event.y) }
                    ?.takeIf { Math.abs(valueToY(mValues[it]) - event.y) <= mThumbRadius * 2 } ?: -1
                // Returning false on a down event means this view gets no further events of that
                // gesture.
                if (mTouchedThumb < 0) return false
                // This keeps a scrolling parent from taking over the vertical drag while a thumb
                // is held.
                parent?.requestDisallowInterceptTouchEvent(true)
                mListener?.OnThumbDown(mTouchedThumb, mValues[mTouchedThumb])
            }
            MotionEvent.ACTION_MOVE -> {
                if (mTouchedThumb < 0) return false
                // The value follows the finger's absolute position, so the thumb centre jumps to
                // the finger on the first move.
                mValues[mTouchedThumb] = yToValue(event.y)
                mListener?.OnThumbMove(mTouchedThumb, mValues[mTouchedThumb])
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (mTouchedThumb < 0) return false
                parent?.requestDisallowInterceptTouchEvent(false)
                mListener?.OnThumbUp(mTouchedThumb, mValues[mTouchedThumb])
                // The index is cleared only after the listener has been given the final value.
                mTouchedThumb = -1
            }
        }
        // Every handled event redraws the view, so the thumb follows the finger and a released
        // thumb is redrawn at its final value.
        invalidate()
        return true
    }
}
