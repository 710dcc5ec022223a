// Stand-in for com.skydoves.colorpickerpreference.ColorListener (ColorPickerPreference 1.x, not on
// Maven Central): told of each colour the user picks on a ColorPickerView.
package com.skydoves.colorpickerpreference;

public interface ColorListener {
    void onColorSelected(ColorEnvelope envelope);
}
