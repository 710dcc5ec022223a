// Stand-in for MPAndroidChart 3.x (com.github.mikephil.charting, served only from JitPack, not Maven
// Central): a small line chart with the members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets = new ArrayList<>();

    public LineData(LineDataSet... sets) { dataSets.addAll(Arrays.asList(sets)); }

    public LineData(List<LineDataSet> sets) { dataSets.addAll(sets); }

    public List<LineDataSet> getDataSets() { return dataSets; }
    public void addDataSet(LineDataSet set) { dataSets.add(set); }
    public int getDataSetCount() { return dataSets.size(); }

    /** Sets the value text colour and size of every data set. */
    public void setValueTextColor(int color) { for (LineDataSet s : dataSets) s.setValueTextColor(color); }
    public void setValueTextSize(float size) { for (LineDataSet s : dataSets) s.setValueTextSize(size); }

    public int getEntryCount() {
        int n = 0;
        for (LineDataSet s : dataSets) n += s.getEntryCount();
        return n;
    }
}
