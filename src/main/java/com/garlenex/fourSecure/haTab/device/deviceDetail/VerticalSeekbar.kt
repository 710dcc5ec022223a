/*
 * A vertical slider that inflates a layout holding a thumb view and a text view, lets the user
 * drag the thumb, and maps the thumb's top margin linearly onto thumbMinValue..thumbMaxValue, with
 * the top of the track giving the maximum. onMeasure stores the full height and onLayout stores a
 * child height; both feed the two mapping functions, so values are only meaningful after a measure
 * and layout pass. Dragging clamps the margin, reapplies the layout params and reports the mapped
 * value to the listener on down, move and up. onDraw paints a column of circles coloured by their
 * side of the thumb's centre, plus a text tip while a touch is active.
 */
package com.garlenex.fourSecure.haTab.device.deviceDetail

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper

class VerticalSeekbar(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {

    /**
     * Each callback receives the value mapped from the thumb's current top margin.
     */
    interface OnThumbActionInterface {
        fun OnThumbDown(thumbValue: Float)

        fun OnThumbMove(thumbValue: Float)

        fun OnThumbUp(thumbValue: Float)
    }

    private var _yDelta = 0
    private var _xDelta = 0

    private lateinit var mPaint: Paint
    private lateinit var mOvalPaint: Paint
    private lateinit var mGrayPaint: Paint

    /**
     * Space reserved above the track for the touch tip; it is also the smallest top margin a drag
     * allows.
     */
    private val mTipSpace = UIHelper.mapDPToPixel(35, context)
    private val mTipRectWidth = UIHelper.mapDPToPixel(25, context)
    private val mTipRectHeight = UIHelper.mapDPToPixel(40, context)
    /**
     * Halved with integer division to 8 loop passes in onDraw.
     */
    private val mTotalCircles: Int = 17

    private lateinit var mTouchTipPaint: Paint
    private lateinit var mTouchTipTextPaint: Paint
    /**
     * True only between ACTION_DOWN and ACTION_UP; onDraw paints the tip box only while it is set.
     */
    private var mDrawTouchTip: Boolean = false

    private var textBounds: Rect = Rect()

    private val mThumb: View
    private val mTempTextView: TextView

    /**
     * Shown both in the inflated text view and in the tip box drawn during a touch.
     */
    var thumbTempString: String = ""
        private set

    fun setThumbString(thumbTempString: String) {
        this.thumbTempString = thumbTempString
        mTempTextView.text = this.thumbTempString
    }

    private var mThumbMinValue: Float = 0f
    private var mThumbMaxValue: Float = 0f

    /**
     * Changing the range does not move the thumb, so the same margin maps to a new value on the
     * next getThumbValue call.
     */
    var thumbMinValue: Float
        get() = mThumbMinValue
        set(value) {
            mThumbMinValue = value
            invalidate()
            requestLayout()
        }
    var thumbMaxValue: Float
        get() = mThumbMaxValue
        set(value) {
            mThumbMaxValue = value
            invalidate()
            requestLayout()
        }

    /**
     * Reads the value back from the thumb's top margin rather than from a stored value.
     */
    fun getThumbValue():Float {
        val slideLayoutParams = mThumb.layoutParams as FrameLayout.LayoutParams
        return mapSliderYPositionToDegree(slideLayoutParams.topMargin)
    }

    /**
     * The value is not clamped, so a value outside min..max gives a margin outside the track.
     */
    fun setThumbValue(value: Float) {
        val yPosition = mapDegreeToSliderYPosition(value)
        val slideLayoutParams = mThumb.layoutParams as FrameLayout.LayoutParams
        slideLayoutParams.topMargin = yPosition
        invalidate()
        requestLayout()
    }

    /**
     * Set in onMeasure from the height spec; used by the drag clamp and both mapping functions.
     */
    private var mMeasuredHeight: Int = 0
    private var mThumbWidth: Int = 0
    private var mThumbHeight: Int = 0

    private var listener: OnThumbActionInterface? = null
    fun setOnThumbActionListener(listener: OnThumbActionInterface) { this.listener = listener}

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.VerticalSeekbar, 0, 0)
        try {
            // The thumb_text attribute must be set in XML, because a missing one makes the
            // non-null assertion throw.
            thumbTempString = typedArray.getString(R.styleable.VerticalSeekbar_thumb_text)!!

            mThumbMinValue = typedArray.getFloat(R.styleable.VerticalSeekbar_min_value, 0f)
            mThumbMaxValue = typedArray.getFloat(R.styleable.VerticalSeekbar_max_value, 100f)

        } finally {
            typedArray.recycle()
        }
        // Inflates the layout with this view as parent, so the thumb and text view can be found
        // just below.
        View.inflate(context, R.layout.custom_vertical_seekbar, this)

        mThumb = this.findViewById(R.id.thumb)
        mTempTextView = this.findViewById(R.id.temp_text_view)
        mTempTextView.text = thumbTempString
        mThumb.setOnTouchListener(object : OnTouchListener {

            @SuppressLint("ClickableViewAccessibility", "ObsoleteSdkInt")
            override fun onTouch(view: View, ev: MotionEvent): Boolean {

                val x = ev.rawX.toInt()
                val y = ev.rawY.toInt()

                // This is the slider's own parent, asked to stop or resume intercepting touches.
                val parent = parent
                when (ev.action and MotionEvent.ACTION_MASK) {
                    // when we start to click the thumb we should not allow the parent view to intercept our event.
                    MotionEvent.ACTION_DOWN -> {
                        parent.requestDisallowInterceptTouchEvent(true)
                        mDrawTouchTip = true

                        val slideLayoutParams = view.layoutParams as FrameLayout.LayoutParams
                        // Raw screen coordinates are used, so the finger-to-margin offset stays
                        // fixed while the thumb moves; pressing 10px below the thumb's top keeps
                        // it 10px below during the drag.
                        _yDelta = y - slideLayoutParams.topMargin

                        listener?.OnThumbDown(getThumbValue())
                    }

                    // when we just lift our fingers, we should allow our parent to intercept our event.
                    MotionEvent.ACTION_UP -> {
                        parent.requestDisallowInterceptTouchEvent(false)
                        mDrawTouchTip = false

                        listener?.OnThumbUp(getThumbValue())
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
                        layoutParams.topMargin = y - _yDelta
                        // Keeps the thumb below the reserved tip space so the tip box stays inside
                        // the view.
                        if (layoutParams.topMargin < mTipSpace.toInt()) {
                            layoutParams.topMargin = mTipSpace.toInt()
                        }
                        // Keeps the thumb's bottom edge inside the measured height.
                        if (layoutParams.topMargin + mThumbHeight > mMeasuredHeight)
                        {
                            LogUtils.d("sample.app", "mThumbHeight = $mThumbHeight")
                            LogUtils.d("sample.app", "measured height = $mMeasuredHeight")
                            LogUtils.d("sample.app", "375dp = ${UIHelper.mapDPToPixel(375, context)}")
                            layoutParams.topMargin = mMeasuredHeight - mThumbHeight
                        }
                        val degree = mapSliderYPositionToDegree(layoutParams.topMargin)
                        LogUtils.d("sample.app", "top margin = ${layoutParams.topMargin}, degree = $degree")
                        LogUtils.d("sample.app", "map degree to topmargin =${mapDegreeToSliderYPosition(degree)}")
                        // Reassigning the params makes the new margin take effect in the next
                        // layout.
                        view.layoutParams = layoutParams

                        listener?.OnThumbMove(getThumbValue())
                    }

                }
                // Redraws for every event so the circle colours and the tip box follow the thumb;
                // returning true consumes the gesture so MOVE and UP keep arriving.
                invalidate()
                return true
            }
        })
        // 初始变量
        init()
    }

    /**
     * Places every child at the origin with its measured size; the thumb's position comes from its
     * top margin inside the inflated layout.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int, ) {
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            val height = child.measuredHeight
            val width = child.measuredWidth
            // Only the first nonzero child height is kept; later layouts do not refresh it.
            if (mThumbHeight == 0) {
                mThumbHeight = height
                LogUtils.d("sample.app", "mThumbHeight = $mThumbHeight")
            }
            child.layout(0, 0, width, height)
        }
    }

    private fun init() {
        mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPaint.textSize = 50f
        mPaint.color = ContextCompat.getColor(context, R.color.generalTextColor)

        mOvalPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mOvalPaint.color = ContextCompat.getColor(context, R.color.thermostat_mode_heat)

        mGrayPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mGrayPaint.color = ContextCompat.getColor(context, R.color.radiator_slider_background)

        mTouchTipPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTouchTipPaint.color = ContextCompat.getColor(context, R.color.touch_tip_background_color)

        mTouchTipTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mTouchTipTextPaint.color = ContextCompat.getColor(context, R.color.touch_tip_text_color)
        mTouchTipTextPaint.textSize = UIHelper.mapSPToPixel(16, context)

        // A ViewGroup skips onDraw unless told otherwise, and the track is drawn there.
        setWillNotDraw(false)
        invalidate()
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Children are measured with the slider's own specs, and the slider takes the spec sizes
        // whatever their mode.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        val measuredWidth: Int = MeasureSpec.getSize(widthMeasureSpec)
        mMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(measuredWidth, mMeasuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Vertical span below the tip space that the circle column is spread over.
        val thumbEffectHeight = height - mTipSpace
        val distanceY = thumbEffectHeight / mTotalCircles
        val maxCircleRadius = (width*0.3f)/2
        val minCircleRadius = (width*0.1f)/2
        // With width 100 the radii run from 15 down to 5 in steps of 10/8 = 1.25, so the smallest
        // circle drawn has radius 6.25.
        val radiusStep = (maxCircleRadius - minCircleRadius) / (mTotalCircles/2)
        val slideLayoutParams = mThumb.layoutParams as FrameLayout.LayoutParams

        // Centre line of the thumb; circles above it are gray and the rest use the heat colour.
        val thumbYPosition = slideLayoutParams.topMargin + mThumbHeight/2
        // i = 0 draws two circles at the same centre, so 16 draw calls land on 15 positions that
        // shrink outward from the middle.
        for (i in 0 until mTotalCircles/2) {
            val yUpPosition = (thumbEffectHeight / 2 - distanceY * i + mTipSpace).toFloat()
            val yDownPosition =(thumbEffectHeight / 2 + distanceY * i + mTipSpace).toFloat()
            canvas.drawCircle(width.toFloat() / 2, yUpPosition, (maxCircleRadius - radiusStep * i).toFloat(), if (yUpPosition < thumbYPosition) mGrayPaint else mOvalPaint)
            canvas.drawCircle(width.toFloat() / 2, yDownPosition, (maxCircleRadius - radiusStep * i).toFloat(), if (yDownPosition < thumbYPosition) mGrayPaint else mOvalPaint)
        }

        if (mDrawTouchTip) {
            // The tip sits 35dp above the thumb's top, matching mTipSpace, so at the highest thumb
            // position it starts at y = 0.
            val slideTopMargin = slideLayoutParams.topMargin - UIHelper.mapDPToPixel(35, context)
            val slideBottomMargin = slideTopMargin + mTipRectHeight
            val slideLeftMargin = 0f
            canvas.drawRect(slideLeftMargin, slideTopMargin, mTipRectWidth, slideBottomMargin, mTouchTipPaint)

            // Text bounds centre the string inside the tip rectangle in both directions.
            mTouchTipTextPaint.getTextBounds(thumbTempString, 0, thumbTempString.length, textBounds)
            val textX = slideLeftMargin + mTipRectWidth / 2 -textBounds.width() / 2f
            val textY = slideTopMargin + mTipRectHeight / 2 + textBounds.height() / 2f
            canvas.drawText(thumbTempString, textX, textY, mTouchTipTextPaint)
        }
    }

    /**
     * Linear map from margin to value: with height 500, thumb height 100, tip space 35 and range
     * 0..100 the span is 365, so margin 35 gives 100, margin 400 gives 0 and margin 217.5 gives
     * 50.
     */
    private fun mapSliderYPositionToDegree(thumbTopMargin: Int): Float {
        // mMeasuredHeight includes mThumbHeight
        return thumbMaxValue - (thumbTopMargin - mTipSpace) *
                (thumbMaxValue - thumbMinValue) / ((mMeasuredHeight - mThumbHeight) - mTipSpace)
    }

    /**
     * Inverse of the map above, truncated to an int: value 50 in the same example gives 365 * 50 /
     * 100 + 35 = 217.5, stored as 217.
     */
    private fun mapDegreeToSliderYPosition(degree: Float): Int {
        return ((
                (mMeasuredHeight - mThumbHeight) - mTipSpace
                ) * (thumbMaxValue - degree) / (thumbMaxValue - thumbMinValue) + mTipSpace).toInt()
    }
}
