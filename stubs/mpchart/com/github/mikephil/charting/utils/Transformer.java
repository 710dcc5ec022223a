// Stand-in for MPAndroidChart 3.x (com.github.mikephil.charting, served only from JitPack, not Maven
// Central): a small line chart with the members the app calls.
package com.github.mikephil.charting.utils;

/** Maps values (x, y) to pixels of the content area, for the axis ranges set by the chart. */
public class Transformer {
    private final ViewPortHandler viewPortHandler;
    private float minX = 0f, rangeX = 1f, minY = 0f, rangeY = 1f;

    public Transformer(ViewPortHandler viewPortHandler) { this.viewPortHandler = viewPortHandler; }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        minX = xChartMin;
        rangeX = deltaX == 0f ? 1f : deltaX;
        minY = yChartMin;
        rangeY = deltaY == 0f ? 1f : deltaY;
    }

    /** Turns value pairs [x0, y0, x1, y1, ...] into pixel pairs, in place. */
    public void pointValuesToPixel(float[] pts) {
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = viewPortHandler.contentLeft() + (pts[i] - minX) / rangeX * viewPortHandler.contentWidth();
            pts[i + 1] = viewPortHandler.contentBottom() - (pts[i + 1] - minY) / rangeY * viewPortHandler.contentHeight();
        }
    }
}
