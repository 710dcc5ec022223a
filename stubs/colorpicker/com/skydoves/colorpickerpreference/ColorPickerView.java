// Stand-in for com.skydoves.colorpickerpreference.ColorPickerView (ColorPickerPreference 1.x, not on
// Maven Central), with the members the app calls. A colour wheel: the angle around the centre is
// the hue, the distance from the centre the saturation (centre = white). Touching or dragging moves
// the selector there and reports the colour to the ColorListener.
package com.skydoves.colorpickerpreference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    private static final int SELECTOR_SIZE = 24;

    private ColorListener colorListener;
    private Drawable selectorDrawable;
    private final Point selectedPoint = new Point();
    private int selectedColor = Color.WHITE;
    private boolean pointSet = false;
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) { super(context); }

    public ColorPickerView(Context context, AttributeSet attrs) { super(context, attrs); }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setColorListener(ColorListener listener) { colorListener = listener; }

    public void setSelectorDrawable(Drawable drawable) {
        selectorDrawable = drawable;
        invalidate();
    }

    /** Moves the selector to the centre of the wheel (white), without telling the listener. */
    public void selectCenter() {
        selectedPoint.set(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        selectedColor = Color.WHITE;
        pointSet = true;
        invalidate();
    }

    public Point getSelectedPoint() { return new Point(selectedPoint); }

    public int getColor() { return selectedColor; }

    public int[] getColorRGB() {
        return new int[] { Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor) };
    }

    /** Shows the given colour: the selector moves to its place on the wheel. */
    public void setColor(int color) {
        selectedColor = color;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float radius = radius();
        double angle = Math.toRadians(hsv[0]);
        selectedPoint.set(getMeasuredWidth() / 2 + (int) Math.round(Math.cos(angle) * hsv[1] * radius),
                getMeasuredHeight() / 2 + (int) Math.round(Math.sin(angle) * hsv[1] * radius));
        pointSet = true;
        invalidate();
    }

    /** As setColor, and the listener is told of the colour. */
    public void updateColor(int color) {
        setColor(color);
        if (colorListener != null) colorListener.onColorSelected(new ColorEnvelope(color));
    }

    /** The stand-in keeps no saved selection; the selector goes back to the centre. */
    public void clearSavedData() {
        pointSet = false;
        selectCenter();
    }

    private float radius() { return Math.max(1, Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2f); }

    /** The wheel colour at (x, y); points outside the wheel take the colour at its rim. */
    private int colorAt(float x, float y) {
        float dx = x - getMeasuredWidth() / 2f;
        float dy = y - getMeasuredHeight() / 2f;
        float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        float saturation = Math.min(1f, (float) Math.hypot(dx, dy) / radius());
        return Color.HSVToColor(new float[] { hue, saturation, 1f });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[] { (i * 60) % 360, 1f, 1f });
        huePaint.setShader(new SweepGradient(w / 2f, h / 2f, hues, null));
        saturationPaint.setShader(new RadialGradient(w / 2f, h / 2f, radius(), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
        if (!pointSet) selectCenter();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius(), huePaint);
        canvas.drawCircle(cx, cy, radius(), saturationPaint);
        if (selectorDrawable != null) {
            int half = SELECTOR_SIZE / 2;
            selectorDrawable.setBounds(selectedPoint.x - half, selectedPoint.y - half, selectedPoint.x + half, selectedPoint.y + half);
            selectorDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                selectedPoint.set((int) event.getX(), (int) event.getY());
                selectedColor = colorAt(event.getX(), event.getY());
                pointSet = true;
                invalidate();
                if (colorListener != null) colorListener.onColorSelected(new ColorEnvelope(selectedColor));
                if (event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() { return super.performClick(); }
}
