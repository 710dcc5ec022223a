// Stand-in for com.skydoves.colorpickerpreference.ColorEnvelope (skydoves ColorPickerPreference 1.0.x, not served
// by Maven Central): the picked colour as an ARGB int, its "#AARRGGBB" code and its RGB channels.
package com.skydoves.colorpickerpreference;

import android.graphics.Color;

public class ColorEnvelope {
    private final int color;

    public ColorEnvelope(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public String getHtmlCode() {
        return String.format("%08X", color);
    }

    public int[] getRgb() {
        return new int[] {Color.red(color), Color.green(color), Color.blue(color)};
    }
}
