// Stand-in for MPAndroidChart (2.1.x API), which no registry serves (what it does: see charts/LineChart).
package com.github.mikephil.charting.data;

/** One point: its value and the index of its x label. */
public class Entry {

    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
