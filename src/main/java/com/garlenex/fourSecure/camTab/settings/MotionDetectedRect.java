package com.garlenex.fourSecure.camTab.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * One motion-detection region drawn over the camera picture: a framed rectangle with its label.
 * The user drags it to move it and drags its lower-right corner to resize it; it always stays
 * inside the parent border (setParentBorder). Its place and size are the View's x, y, width and
 * height, which MotionDetectedFragment maps to the camera's 640x360 space.
 */
public class MotionDetectedRect extends View {
    private static final float MIN_SIZE_DP = 24;
    private static final float CORNER_DP = 24;

    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mMinSize;
    private final float mCornerSize;

    private int mParentWidth = 0;
    private int mParentHeight = 0;
    private String mText = "";

    private boolean mResizing = false;
    private float mDownRawX;
    private float mDownRawY;
    private float mStartX;
    private float mStartY;
    private float mStartWidth;
    private float mStartHeight;

    public MotionDetectedRect(Context context) {
        this(context, null);
    }

    public MotionDetectedRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mMinSize = MIN_SIZE_DP * density;
        mCornerSize = CORNER_DP * density;
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(2 * density);
        mFramePaint.setColor(Color.rgb(0xFF, 0x98, 0x00));
        mFillPaint.setColor(Color.argb(0x40, 0xFF, 0x98, 0x00));
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(12 * density);
    }

    /** The area the rectangle must stay in, in pixels of the parent. */
    public void setParentBorder(int width, int height) {
        mParentWidth = width;
        mParentHeight = height;
    }

    /** Sets width and height in pixels, kept inside the parent border. */
    public void setSize(float width, float height) {
        float w = Math.max(mMinSize, width);
        float h = Math.max(mMinSize, height);
        if (mParentWidth > 0) w = Math.min(w, mParentWidth - getX());
        if (mParentHeight > 0) h = Math.min(h, mParentHeight - getY());
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = Math.round(w);
            params.height = Math.round(h);
            setLayoutParams(params);
        }
        // Laid out at once, so width and height read back the new size before the next pass.
        layout(getLeft(), getTop(), getLeft() + Math.round(w), getTop() + Math.round(h));
        invalidate();
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        invalidate();
    }

    /** Moves the top-left corner to (x, y) pixels of the parent, kept inside the parent border. */
    public void setPosition(int x, int y) {
        moveTo(x, y);
    }

    private void moveTo(float x, float y) {
        float maxX = mParentWidth > 0 ? mParentWidth - getWidth() : Float.MAX_VALUE;
        float maxY = mParentHeight > 0 ? mParentHeight - getHeight() : Float.MAX_VALUE;
        setX(Math.max(0, Math.min(x, Math.max(0, maxX))));
        setY(Math.max(0, Math.min(y, Math.max(0, maxY))));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mStartX = getX();
                mStartY = getY();
                mStartWidth = getWidth();
                mStartHeight = getHeight();
                mResizing = event.getX() >= getWidth() - mCornerSize && event.getY() >= getHeight() - mCornerSize;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                if (mResizing) {
                    setSize(mStartWidth + dx, mStartHeight + dy);
                } else {
                    moveTo(mStartX + dx, mStartY + dy);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mResizing = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(0, 0, w, h, mFillPaint);
        float inset = mFramePaint.getStrokeWidth() / 2;
        canvas.drawRect(inset, inset, w - inset, h - inset, mFramePaint);
        canvas.drawRect(w - mCornerSize / 2, h - mCornerSize / 2, w, h, mFramePaint);
        canvas.drawText(mText, 4 * inset + inset, mTextPaint.getTextSize() + 2 * inset, mTextPaint);
    }
}
