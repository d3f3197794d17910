// Stand-in for MPAndroidChart (2.1.x API), which no registry serves (what it does: see charts/LineChart).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

/** The x labels and the lines drawn over them. */
public class LineData {

    private final List<String> mXVals;
    private final List<LineDataSet> mDataSets;
    private ValueFormatter mValueFormatter;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }
}
