/*
 * Draws a centred row of equal dots, one per step. The dot at the current index is opaque white
 * and the others are white at alpha 100. setCount asks for both a new measure and a redraw,
 * because the row width depends on the count; setCurrent only redraws. Sizes are in density-scaled
 * pixels.
 */
package com.garlenex.fourSecure.wifiSetup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Step dots of the Wi-Fi setup wizard: count dots in a row, the one at current filled, the others
 * faint. The layout's steps_indicator is one; the wizard screens set count and current.
 * (me.relex:circleindicator, the served library of that name, has no count/current API.)
 */
public class CircleIndicator extends View {
    private int mCount = 0;
    private int mCurrent = 0;
    private final float mRadius;
    private final float mGap;
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 4 dp radius and 8 dp gap: at density 2 each dot is 16 px wide with 16 px between dots,
        // so 3 dots need 3*16 + 2*16 = 80 px.
        mRadius = 4 * density;
        mGap = 8 * density;
        mSelectedPaint.setColor(Color.WHITE);
        mUnselectedPaint.setColor(Color.WHITE);
        mUnselectedPaint.setAlpha(100);
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        // A negative count is stored as 0, which draws nothing and measures as padding only.
        mCount = Math.max(0, count);
        requestLayout();
        invalidate();
    }

    public int getCurrent() {
        return mCurrent;
    }

    public void setCurrent(int current) {
        // The value is not clamped: an index outside 0..count-1 leaves every dot faint.
        mCurrent = current;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is the row plus padding; resolveSize then keeps it within an exact or
        // at-most size set by the parent.
        int width = (int) Math.ceil(mCount * 2 * mRadius + Math.max(0, mCount - 1) * mGap) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount == 0) return;
        float rowWidth = mCount * 2 * mRadius + (mCount - 1) * mGap;
        // x starts at the centre of the first dot so the row is centred in the full view width;
        // padding changes only the measured size, not where the dots are drawn.
        float x = (getWidth() - rowWidth) / 2f + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCount; i++) {
            canvas.drawCircle(x, y, mRadius, i == mCurrent ? mSelectedPaint : mUnselectedPaint);
            x += 2 * mRadius + mGap;
        }
    }
}
