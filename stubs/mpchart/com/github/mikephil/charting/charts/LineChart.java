// Stand-in for MPAndroidChart 3.x (com.github.mikephil.charting, served only from JitPack, not Maven
// Central): a small line chart with the members the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Draws each data set of its LineData as a polyline (with dots) over the x and left-axis ranges,
 * with border, grid, axis labels and a legend. With no data it shows the no-data text.
 */
public class LineChart extends View {
    /**
     * The description is kept but never drawn here, unlike MPAndroidChart, which draws its text in
     * the chart's bottom-right corner.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Transformer leftTransformer = new Transformer(viewPortHandler);
    private final Transformer rightTransformer = new Transformer(viewPortHandler);
    private XAxisRenderer xAxisRenderer = new XAxisRenderer(viewPortHandler, xAxis, leftTransformer);
    private LineData data;
    private String noDataText = "No chart data available.";
    /**
     * These touch flags are only stored, because the stub handles no touch, whereas MPAndroidChart
     * lets the user drag, pinch-zoom and highlight values.
     */
    private boolean touchEnabled = true, dragEnabled = true, scaleEnabled = true, highlightPerDragEnabled = true;
    /**
     * drawGridBackground is stored but no background is painted, unlike MPAndroidChart, which
     * fills the content area when it is on.
     */
    private boolean drawGridBackground = false, drawBorders = false;
    private int borderColor = Color.BLACK;
    private float borderWidth = 1f;
    private float extraBottomOffset = 0f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) { super(context); }

    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public LineChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public ViewPortHandler getViewPortHandler() { return viewPortHandler; }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? rightTransformer : leftTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) { xAxisRenderer = renderer; }

    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    /** Recomputes the axis ranges from the data (custom minimum/maximum stay). */
    public void notifyDataSetChanged() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getValues()) {
                    xMin = Math.min(xMin, e.getX()); xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY()); yMax = Math.max(yMax, e.getY());
                }
            }
        }
        if (xMin > xMax) { xMin = 0f; xMax = 1f; yMin = 0f; yMax = 1f; }
        xAxis.calculate(xMin, xMax);
        // Both y axes take the exact data minimum and maximum, while MPAndroidChart's YAxis also
        // adds 10% space above and below by default.
        axisLeft.calculate(yMin, yMax);
        axisRight.calculate(yMin, yMax);
        invalidate();
    }

    public boolean isEmpty() { return data == null || data.getEntryCount() == 0; }

    public void setNoDataText(String text) { noDataText = text; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public boolean isDragEnabled() { return dragEnabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public boolean isHighlightPerDragEnabled() { return highlightPerDragEnabled; }
    public void setHighlightPerDragEnabled(boolean enabled) { highlightPerDragEnabled = enabled; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setDrawBorders(boolean enabled) { drawBorders = enabled; }
    public void setBorderColor(int color) { borderColor = color; }
    public void setBorderWidth(float width) { borderWidth = width; }
    public float getExtraBottomOffset() { return extraBottomOffset; }
    public void setExtraBottomOffset(float offset) { extraBottomOffset = offset; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEmpty()) {
            paint.setColor(Color.GRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            paint.setTextAlign(Paint.Align.LEFT);
            return;
        }
        // Offsets are fixed pixel values here, while MPAndroidChart measures label widths and the
        // legend to place the content area.
        float left = axisLeft.isEnabled() ? 40f : 10f;
        float top = 10f + (legend.isEnabled() ? legend.getTextSize() * 2 : 0f);
        float bottom = getHeight() - 10f - xAxis.getTextSize() * 3 - extraBottomOffset;
        viewPortHandler.setContent(left, top, getWidth() - 10f, bottom);
        for (YAxis axis : new YAxis[] { axisLeft, axisRight }) {
            getTransformer(axis.getAxisDependency()).prepareMatrixValuePx(xAxis.mAxisMinimum,
                    xAxis.mAxisMaximum - xAxis.mAxisMinimum, axis.mAxisMaximum - axis.mAxisMinimum, axis.mAxisMinimum);
        }
        drawGridAndBorders(canvas);
        xAxisRenderer.renderAxisLabels(canvas);
        // Only left-axis labels are drawn, so the right axis, enabled by default, shows no labels
        // here, unlike MPAndroidChart.
        drawLeftLabels(canvas);
        drawLines(canvas);
        drawLegend(canvas);
    }

    private void drawGridAndBorders(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        if (xAxis.isDrawGridLinesEnabled() || axisLeft.isDrawGridLinesEnabled()) {
            for (float v : xAxis.getLabelValues()) {
                float[] p = { v, axisLeft.mAxisMinimum };
                leftTransformer.pointValuesToPixel(p);
                paint.setColor(xAxis.getGridColor());
                paint.setStrokeWidth(xAxis.getGridLineWidth());
                if (xAxis.isDrawGridLinesEnabled()) canvas.drawLine(p[0], viewPortHandler.contentTop(), p[0], viewPortHandler.contentBottom(), paint);
            }
            for (float v : axisLeft.getLabelValues()) {
                float[] p = { xAxis.mAxisMinimum, v };
                leftTransformer.pointValuesToPixel(p);
                paint.setColor(axisLeft.getGridColor());
                paint.setStrokeWidth(axisLeft.getGridLineWidth());
                if (axisLeft.isDrawGridLinesEnabled()) canvas.drawLine(viewPortHandler.contentLeft(), p[1], viewPortHandler.contentRight(), p[1], paint);
            }
        }
        if (drawBorders) {
            paint.setColor(borderColor);
            paint.setStrokeWidth(borderWidth);
            canvas.drawRect(viewPortHandler.getContentRect(), paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawLeftLabels(Canvas canvas) {
        if (!axisLeft.isEnabled() || !axisLeft.isDrawLabelsEnabled()) return;
        paint.setColor(axisLeft.getTextColor());
        paint.setTextSize(axisLeft.getTextSize());
        paint.setTextAlign(Paint.Align.RIGHT);
        for (float v : axisLeft.getLabelValues()) {
            float[] p = { xAxis.mAxisMinimum, v };
            leftTransformer.pointValuesToPixel(p);
            canvas.drawText(axisLeft.getFormattedLabel(v), viewPortHandler.contentLeft() - 4f, p[1], paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLines(Canvas canvas) {
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = new ArrayList<>(set.getValues());
            Collections.sort(entries, (a, b) -> Float.compare(a.getX(), b.getX()));
            Transformer t = getTransformer(set.getAxisDependency());
            float[] pts = new float[entries.size() * 2];
            for (int i = 0; i < entries.size(); i++) { pts[2 * i] = entries.get(i).getX(); pts[2 * i + 1] = entries.get(i).getY(); }
            t.pointValuesToPixel(pts);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            for (int i = 2; i + 1 < pts.length; i += 2) canvas.drawLine(pts[i - 2], pts[i - 1], pts[i], pts[i + 1], paint);
            if (set.isDrawCirclesEnabled()) {
                paint.setColor(set.getCircleColor());
                for (int i = 0; i + 1 < pts.length; i += 2) canvas.drawCircle(pts[i], pts[i + 1], set.getCircleRadius(), paint);
            }
        }
    }

    /**
     * The legend always goes in one row above the content, starting at its left edge, because the
     * stub ignores the Legend's alignment, orientation and form, which MPAndroidChart honours
     * (default bottom left).
     */
    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) return;
        paint.setTextSize(legend.getTextSize());
        float x = viewPortHandler.contentLeft();
        float y = 4f + legend.getTextSize();
        for (LineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawRect(x, y - legend.getTextSize(), x + legend.getTextSize(), y, paint);
            x += legend.getTextSize() * 1.5f;
            paint.setColor(legend.getTextColor());
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, y, paint);
            x += paint.measureText(label) + legend.getTextSize();
        }
    }
}
