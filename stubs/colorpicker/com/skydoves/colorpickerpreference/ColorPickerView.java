// Stand-in for com.skydoves.colorpickerpreference.ColorPickerView (skydoves ColorPickerPreference 1.0.x, not served
// by Maven Central). A round hue/saturation wheel: the angle of a touch from the centre gives the hue, its distance
// the saturation (centre = white); each touch moves the selector there and tells the ColorListener the colour.
package com.skydoves.colorpickerpreference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private ColorListener colorListener;
    private Drawable selectorDrawable;
    private Point selectedPoint = new Point(0, 0);
    private int selectedColor = Color.WHITE;

    public ColorPickerView(Context context) {
        super(context);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorListener(ColorListener colorListener) {
        this.colorListener = colorListener;
    }

    public void setSelectorDrawable(Drawable drawable) {
        selectorDrawable = drawable;
        invalidate();
    }

    /** Moves the selector to the centre (white) without telling the listener. */
    public void selectCenter() {
        selectedPoint = new Point(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        selectedColor = colorAt(selectedPoint.x, selectedPoint.y);
        invalidate();
    }

    public Point getSelectedPoint() {
        return selectedPoint;
    }

    public int getColor() {
        return selectedColor;
    }

    public int[] getColorRGB() {
        return new int[] {Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor)};
    }

    /** Selects the point (x, y) of the wheel and tells the listener its colour. */
    public void selectPoint(int x, int y) {
        selectedPoint = new Point(x, y);
        selectedColor = colorAt(x, y);
        invalidate();
        if (colorListener != null) colorListener.onColorSelected(new ColorEnvelope(selectedColor));
    }

    private int colorAt(int x, int y) {
        float cx = getMeasuredWidth() / 2f;
        float cy = getMeasuredHeight() / 2f;
        float radius = Math.max(1f, Math.min(cx, cy));
        double dx = x - cx;
        double dy = y - cy;
        float hue = (float) ((Math.toDegrees(Math.atan2(-dy, dx)) + 360) % 360);
        float saturation = (float) Math.min(1.0, Math.hypot(dx, dy) / radius);
        return Color.HSVToColor(new float[] {hue, saturation, 1f});
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE
                || event.getAction() == MotionEvent.ACTION_UP) {
            selectPoint((int) event.getX(), (int) event.getY());
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selectorDrawable != null) {
            int half = Math.max(1, Math.min(getWidth(), getHeight()) / 16);
            selectorDrawable.setBounds(selectedPoint.x - half, selectedPoint.y - half, selectedPoint.x + half, selectedPoint.y + half);
            selectorDrawable.draw(canvas);
        }
    }
}
