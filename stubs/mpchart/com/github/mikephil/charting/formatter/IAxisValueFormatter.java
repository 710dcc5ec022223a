// Stand-in for MPAndroidChart 3.x (com.github.mikephil.charting, served only from JitPack, not Maven
// Central): a small line chart with the members the app calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
