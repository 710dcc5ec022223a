/*
 * Touch input turns horizontal pixel movement into ruler seconds through secondsPerPixel, and
 * every change of the value passes through setCurrentTime, which clamps it, redraws and notifies.
 * A fling hands the motion to an OverScroller; computeScroll then reads the scroller's position
 * and maps it back to a value until the scroller finishes, and only then reports the stop. Drawing
 * uses the same seconds-per-pixel scale. It turns each ruler value into a clock time through
 * mEnterTime, so the setters for the anchor's clock time, minute and second must agree with each
 * other.
 */
package com.garlenex.fourSecure.camTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The 24-hour ruler of SD-card playback. Its value runs over 0..86400 seconds, where 86400 is the
 * anchor moment (the right end, where it starts) and 0 is 24 hours before it. The centre line
 * marks the value; the view shows mBorderTime seconds on each side of it. The user drags or flings
 * the ruler: each move reports the new value through OnTimeChangedListener, and the end of a drag
 * or fling reports OnFlingStopListener. Recorded parts (TimePart, in ruler seconds) are drawn as
 * bars, hour ticks carry their clock time, and the tick at midnight carries the date.
 */
public class TimeRuleView extends View {
    public static final int MAX_TIME_VALUE = 86400;
    private static final int SECONDS_PER_HOUR = 3600;
    private static final int MINOR_TICK_SECONDS = 600;

    public interface OnTimeChangedListener {
        void onTimeChanged(int time);
    }

    public interface OnFlingStopListener {
        void onFlingStopped();
    }

    /** A recorded stretch, in ruler seconds. */
    public static class TimePart {
        public int startTime;
        public int endTime;

        public TimePart() {
        }
    }

    /** Seconds shown on each side of the centre line. */
    private float mBorderTime = SECONDS_PER_HOUR;
    /**
     * Only setCurrentTime changes this value, and it keeps it within 0..MAX_TIME_VALUE.
     */
    private int mCurrentTime = MAX_TIME_VALUE;
    /** Clock time (seconds of the day) at the anchor, and its minute and second part. */
    private int mEnterTime = 0;
    /**
     * mEnterMin and mEnterSec must match the minute and second part of mEnterTime for ticks to
     * land on whole ten-minute clock marks; the setters don't check this.
     */
    private int mEnterSec = 0;
    private int mEnterMin = 0;
    /**
     * Ruler value 0 falls on this moment, because hourLabel adds t seconds to it to get a tick's
     * date.
     */
    private Calendar mStartTimeCalendar;
    private List<TimePart> mTimePartList = new ArrayList<>();

    private OnTimeChangedListener mOnTimeChangedListener;
    private OnFlingStopListener mOnFlingStopListener;

    private final Paint mBackgroundPaint = new Paint();
    private final Paint mPartPaint = new Paint();
    private final Paint mTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterPaint = new Paint();

    private final OverScroller mScroller;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private VelocityTracker mVelocityTracker;
    /**
     * This is the x where a whole second was last applied, so small moves add up until they reach
     * one second.
     */
    private float mLastX;
    private boolean mFlinging = false;
    /** Ruler value at the start of a fling, and the fling's position then (pixels). */
    private int mFlingStartTime;
    /**
     * The scroller always starts at 0, so the fling's offset from here converts straight to
     * seconds.
     */
    private int mFlingStartX;

    public TimeRuleView(Context context) {
        this(context, null);
    }

    public TimeRuleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeRuleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        mBackgroundPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
        mPartPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        mTickPaint.setColor(Color.LTGRAY);
        mTickPaint.setStrokeWidth(density);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(11 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mCenterPaint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        mCenterPaint.setStrokeWidth(2 * density);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    //region setters and getters the screen uses
    public void setStartTimeCalendar(Calendar startTimeCalendar) {
        // The calendar is cloned, so later changes by the caller don't move the date labels.
        mStartTimeCalendar = startTimeCalendar == null ? null : (Calendar) startTimeCalendar.clone();
        invalidate();
    }

    public int getEnterTime() {
        return mEnterTime;
    }

    public void setEnterTime(int enterTime) {
        // The value is wrapped into 0..86399, even for negative input: -100 becomes 86300 and
        // 90000 becomes 3600.
        mEnterTime = ((enterTime % MAX_TIME_VALUE) + MAX_TIME_VALUE) % MAX_TIME_VALUE;
        invalidate();
    }

    public void setEnterSec(int enterSec) {
        mEnterSec = enterSec;
        invalidate();
    }

    public void setEnterMin(int enterMin) {
        mEnterMin = enterMin;
        invalidate();
    }

    public float getmBorderTime() {
        return mBorderTime;
    }

    /** The ruler value at the centre line. */
    public int getCurrentTime() {
        return mCurrentTime;
    }

    public void setTimePartList(List<TimePart> timePartList) {
        // Only the list is copied, not the TimePart objects. A null list becomes an empty one, so
        // onDraw needs no null check.
        mTimePartList = timePartList == null ? new ArrayList<TimePart>() : new ArrayList<>(timePartList);
        invalidate();
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mOnTimeChangedListener = listener;
    }

    public void setOnFlingStopListener(OnFlingStopListener listener) {
        mOnFlingStopListener = listener;
    }

    /** "HH:mm:ss" of a second count; 86400 gives "24:00:00". */
    public static String formatTimeHHmmss(int timeValue) {
        // For example, 3725 gives 01:02:05.
        int hours = timeValue / SECONDS_PER_HOUR;
        int minutes = (timeValue % SECONDS_PER_HOUR) / 60;
        int seconds = timeValue % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }
    //endregion

    //region value
    /** Seconds per pixel: the width spans twice mBorderTime. */
    private float secondsPerPixel() {
        int width = getWidth();
        // With a width of 720 px, this is 7200 / 720 = 10 seconds per pixel. Before layout the
        // width is 0 and this returns 0, which onDraw and the fling code treat as "not measured".
        return width > 0 ? (2 * mBorderTime) / width : 0;
    }

    private void setCurrentTime(int time) {
        // The listener fires only on a real change, so dragging against either end doesn't repeat
        // the same value.
        int clamped = Math.max(0, Math.min(MAX_TIME_VALUE, time));
        if (clamped != mCurrentTime) {
            mCurrentTime = clamped;
            invalidate();
            if (mOnTimeChangedListener != null) {
                mOnTimeChangedListener.onTimeChanged(mCurrentTime);
            }
        }
    }

    private void notifyStopped() {
        if (mOnFlingStopListener != null) {
            mOnFlingStopListener.onFlingStopped();
        }
    }
    //endregion

    //region touch
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops a running fling without reporting a stop, since the drag that
                // follows will report one.
                if (!mScroller.isFinished()) {
                    mScroller.forceFinished(true);
                }
                mFlinging = false;
                mLastX = event.getX();
                // This keeps a scrolling parent from taking the horizontal drag away from the
                // ruler.
                getParent().requestDisallowInterceptTouchEvent(true);
                // Returning true claims the gesture, so the later MOVE and UP events reach this
                // view.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - mLastX;
                // Dragging right moves the value to earlier times: at 10 s/px, a 30 px drag to the
                // right gives -300 seconds.
                int deltaSeconds = Math.round(-dx * secondsPerPixel());
                if (deltaSeconds != 0) {
                    setCurrentTime(mCurrentTime + deltaSeconds);
                    // mLastX only moves when a whole second was applied, so movements below one
                    // second accumulate instead of being lost.
                    mLastX = event.getX();
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // The velocity is in pixels per second, capped at the platform's maximum fling
                // velocity.
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocityX = mVelocityTracker.getXVelocity();
                recycleVelocityTracker();
                float secondsPerPixel = secondsPerPixel();
                if (Math.abs(velocityX) > mMinFlingVelocity && secondsPerPixel > 0) {
                    mFlinging = true;
                    mFlingStartTime = mCurrentTime;
                    mFlingStartX = 0;
                    // These scroller bounds map onto the value range. With a value of 80000 at 10
                    // s/px, minX is -640 (giving 86400) and maxX is 8000 (giving 0).
                    int minX = Math.round(-(MAX_TIME_VALUE - mCurrentTime) / secondsPerPixel);
                    int maxX = Math.round(mCurrentTime / secondsPerPixel);
                    mScroller.fling(0, 0, Math.round(velocityX), 0, minX, maxX, 0, 0);
                    postInvalidateOnAnimation();
                } else {
                    // A slow release ends the gesture here, with no fling to wait for.
                    notifyStopped();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                recycleVelocityTracker();
                notifyStopped();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void computeScroll() {
        // computeScroll runs on every draw, so it does nothing unless a fling started it.
        if (!mFlinging) {
            return;
        }
        if (mScroller.computeScrollOffset()) {
            int x = mScroller.getCurrX();
            // This uses the same mapping as a drag: a scroller x of 300 at 10 s/px moves the value
            // 3000 seconds earlier than at the fling's start.
            setCurrentTime(mFlingStartTime - Math.round((x - mFlingStartX) * secondsPerPixel()));
            postInvalidateOnAnimation();
        } else {
            mFlinging = false;
            notifyStopped();
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
    //endregion

    //region drawing
    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, mBackgroundPaint);
        float secondsPerPixel = secondsPerPixel();
        // Before layout only the background is drawn, which avoids dividing by zero below.
        if (secondsPerPixel <= 0) {
            return;
        }
        float centerX = width / 2f;
        float leftTime = mCurrentTime - mBorderTime;
        float rightTime = mCurrentTime + mBorderTime;

        // recorded parts
        float partTop = height * 0.55f;
        for (TimePart part : mTimePartList) {
            // Parts wholly outside the visible window are skipped, and the rest are clipped to the
            // view's edges.
            if (part.endTime < leftTime || part.startTime > rightTime) continue;
            float left = centerX + (part.startTime - mCurrentTime) / secondsPerPixel;
            float right = centerX + (part.endTime - mCurrentTime) / secondsPerPixel;
            canvas.drawRect(Math.max(0, left), partTop, Math.min(width, right), height, mPartPaint);
        }

        // ticks: the anchor's minute and second part aligns them with whole clock hours
        int anchorOffset = mEnterMin * 60 + mEnterSec;
        // Starting one step before the window leaves room for the alignment offset of up to 599
        // seconds. Ticks that still fall left of the window are skipped in the loop.
        int firstTick = (int) Math.floor(leftTime / MINOR_TICK_SECONDS) * MINOR_TICK_SECONDS - MINOR_TICK_SECONDS;
        // For example, anchor minutes 25 and seconds 30 give an offset of 1530 and an alignment of
        // 84870 mod 600 = 270. Ticks then sit at values ≡ 270 (mod 600), where the clock time is a
        // whole ten minutes.
        int alignment = ((MAX_TIME_VALUE - anchorOffset) % MINOR_TICK_SECONDS + MINOR_TICK_SECONDS) % MINOR_TICK_SECONDS;
        for (int t = firstTick + alignment; t <= rightTime; t += MINOR_TICK_SECONDS) {
            if (t < 0 || t > MAX_TIME_VALUE || t < leftTime) continue;
            float x = centerX + (t - mCurrentTime) / secondsPerPixel;
            int clock = clockTimeAt(t);
            // A tick is an hour tick when its clock time is a whole hour. Hour ticks are drawn
            // twice as tall and carry a label.
            boolean hourTick = clock % SECONDS_PER_HOUR == 0;
            float tickHeight = hourTick ? height * 0.3f : height * 0.15f;
            canvas.drawLine(x, 0, x, tickHeight, mTickPaint);
            if (hourTick) {
                // The label's baseline sits one text height below the tick.
                canvas.drawText(hourLabel(t, clock), x, tickHeight + mTextPaint.getTextSize(), mTextPaint);
            }
        }

        canvas.drawLine(centerX, 0, centerX, height, mCenterPaint);
    }

    /** Clock seconds of the day at ruler value t. */
    private int clockTimeAt(int t) {
        // With mEnterTime 50400 (14:00), t = 86400 gives 50400 and t = 82800 gives 46800 (13:00).
        // Earlier values wrap past midnight into the previous day.
        return ((mEnterTime - (MAX_TIME_VALUE - t)) % MAX_TIME_VALUE + MAX_TIME_VALUE) % MAX_TIME_VALUE;
    }

    private String hourLabel(int t, int clock) {
        // At midnight the label shows the date of that tick, found by adding t seconds to the
        // calendar of value 0. Without a calendar it falls back to "00:00".
        if (clock == 0 && mStartTimeCalendar != null) {
            Calendar day = (Calendar) mStartTimeCalendar.clone();
            day.add(Calendar.SECOND, t);
            return new SimpleDateFormat("MM/dd", Locale.getDefault()).format(day.getTime());
        }
        return String.format(Locale.US, "%02d:00", clock / SECONDS_PER_HOUR);
    }
    //endregion
}
