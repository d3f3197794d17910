// Stand-in for MPAndroidChart (2.1.x API), which no registry serves (what it does: see charts/LineChart).
package com.github.mikephil.charting.components;

public class YAxis {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
