// Stand-in for com.skydoves.colorpickerpreference.ColorEnvelope (ColorPickerPreference 1.x, not on
// Maven Central): the picked colour as an ARGB int, an HTML code and its RGB parts.
package com.skydoves.colorpickerpreference;

import android.graphics.Color;

public class ColorEnvelope {
    private final int color;

    public ColorEnvelope(int color) { this.color = color; }

    public int getColor() { return color; }

    public String getHtmlCode() { return String.format("%06X", color & 0xFFFFFF); }

    public int[] getRgb() { return new int[] { Color.red(color), Color.green(color), Color.blue(color) }; }
}
