// Stand-in for com.skydoves.colorpickerpreference.ColorListener (skydoves ColorPickerPreference 1.0.x, not served
// by Maven Central): told the colour a ColorPickerView picks.
package com.skydoves.colorpickerpreference;

public interface ColorListener {
    void onColorSelected(ColorEnvelope colorEnvelope);
}
